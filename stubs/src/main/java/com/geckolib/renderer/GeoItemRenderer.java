// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class GeoItemRenderer<T extends Item & GeoAnimatable> implements GeoRenderer<T, GeoItemRenderer.RenderData, GeoRenderState> {
	protected final GeoModel<T> model;
	protected final List<GeoRenderLayer<T, RenderData, GeoRenderState>> renderLayers = new ArrayList<>();
	protected float scaleWidth = 1;
	protected float scaleHeight = 1;

	public GeoItemRenderer(GeoModel<T> model) {
		this.model = model;
	}

	@Override
	public GeoModel<T> getGeoModel() {
		return this.model;
	}

	public GeoItemRenderer<T> withRenderLayer(GeoRenderLayer<T, RenderData, GeoRenderState> renderLayer) {
		this.renderLayers.add(renderLayer);
		return this;
	}

	public GeoRenderState extractRenderState(T animatable, RenderData renderData, float partialTick) {
		GeoRenderState renderState = new GeoRenderState.Impl();
		captureDefaultRenderState(animatable, renderData, renderState, partialTick);
		addRenderData(animatable, renderData, renderState, partialTick);
		this.model.addAdditionalStateData(animatable, renderData, renderState);
		// The instance id here is the stack object's identity hash, unlike the library, which
		// reads an id stored on the stack, so separate copies of one stack get separate managers
		// in this stub.
		this.model.handleAnimations(animatable, System.identityHashCode(renderData.itemStack()), renderState);
		return renderState;
	}

	@Override
	public void captureDefaultRenderState(T animatable, RenderData renderData, GeoRenderState renderState, float partialTick) {
		renderState.addGeckolibData(DataTickets.PARTIAL_TICK, partialTick);
		renderState.addGeckolibData(DataTickets.ITEM_RENDER_PERSPECTIVE, renderData.renderPerspective());
		renderState.addGeckolibData(DataTickets.HAS_GLINT, renderData.itemStack().hasFoil());
		renderState.addGeckolibData(DataTickets.RENDER_COLOR, getRenderColor(animatable, renderData, partialTick));
		renderState.addGeckolibData(DataTickets.PACKED_OVERLAY, OverlayTexture.NO_OVERLAY);
	}

	public void submit(GeoRenderState renderState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int packedLight) {
		BakedGeoModel bakedModel = this.model.getBakedModel(this.model.getModelResource(renderState));
		RenderPassInfo<GeoRenderState> pass = new RenderPassInfo<>(this, renderState, poseStack, bakedModel, null, renderState.getOrDefaultGeckolibData(DataTickets.PACKED_LIGHT, packedLight),
				renderState.getOrDefaultGeckolibData(DataTickets.PACKED_OVERLAY, OverlayTexture.NO_OVERLAY), renderState.getOrDefaultGeckolibData(DataTickets.RENDER_COLOR, 0xFFFFFFFF), true);
		poseStack.pushPose();
		try {
			preRenderPass(pass, submitNodeCollector);
			adjustRenderPose(pass);
			scaleModelForRender(pass, this.scaleWidth, this.scaleHeight);
			adjustModelBonesForRender(pass, new BoneSnapshots(bakedModel));
			submitRenderTasks(pass, submitNodeCollector, getRenderType(renderState, getTextureLocation(renderState)));
			for (GeoRenderLayer<T, RenderData, GeoRenderState> layer : this.renderLayers) {
				layer.addPerBoneRender(pass, (bone, task) -> task.submitRenderTask(pass, bone, submitNodeCollector));
				layer.submitRenderTask(pass, submitNodeCollector);
			}
		} finally {
			poseStack.popPose();
		}
	}

	public record RenderData(ItemStack itemStack, ItemDisplayContext renderPerspective, ItemStackRenderState vanillaRenderState) {
	}
}
