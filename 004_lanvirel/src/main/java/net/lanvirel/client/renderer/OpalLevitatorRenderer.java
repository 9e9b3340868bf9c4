/*
 * Renders the levitator entity with the stock slime model layer, one fixed texture in the lanvirel
 * namespace and a shadow radius of 0, and multiplies its pose by 0.1 on every axis.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lanvirel.entity.OpalLevitatorEntity;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class OpalLevitatorRenderer extends MobRenderer<OpalLevitatorEntity, SlimeModel<OpalLevitatorEntity>> {
	public OpalLevitatorRenderer(EntityRendererProvider.Context context) {
		super(context, new SlimeModel(context.m_174023_(ModelLayers.f_171241_)), 0f);
	}

	@Override
	protected void m_7546_(OpalLevitatorEntity entity, PoseStack poseStack, float partialTicks) {
		// Equal factors on all three axes keep the model's proportions, so a part one unit wide
		// comes out as 0.1.
		poseStack.m_85841_(0.1f, 0.1f, 0.1f);
	}

	@Override
	public ResourceLocation m_5478_(OpalLevitatorEntity entity) {
		// The same path is returned for every entity, whatever its state.
		return new ResourceLocation("lanvirel:textures/entities/scorpioidglow.png");
	}
}
