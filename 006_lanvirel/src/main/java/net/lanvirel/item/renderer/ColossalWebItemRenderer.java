/*
 * Renders ColossalWebItem's GeckoLib model either as a flat full-bright mesh in GUI slots or
 * through GeckoLib's animated path, with a layer that passes bone pivot positions to
 * BladeTrailSupport. The overridden m_108829_ sets geckoGuiPass and, for the GUI context, tries
 * geckoStaticGui first. If that returns false, or the context is not GUI, geckoAnimatedByItem
 * starts a trail frame and delegates to GeckoLib. getRenderType reads geckoGuiPass during that
 * delegated render, and the trail layer reads the stack and perspective GeckoLib holds for the
 * current draw.
 */
package net.lanvirel.item.renderer;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.Set;

import net.lanvirel.client.renderer.BladeTrailSupport;
import net.lanvirel.client.renderer.GuiItemLighting;
import net.lanvirel.client.renderer.StaticItemGuiSupport;
import net.lanvirel.item.ColossalWebItem;
import net.lanvirel.item.model.ColossalWebItemModel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class ColossalWebItemRenderer extends GeoItemRenderer<ColossalWebItem> {
	@Override
	public RenderType getRenderType(ColossalWebItem animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		ResourceLocation textureId = getTextureLocation(animatable);
		// geckoGuiPass is true only inside m_108829_ for ItemDisplayContext.GUI, so only GUI draws
		// use the full-bright type; every other context uses RenderType.m_110473_ of the same
		// texture.
		return geckoGuiPass ? GuiItemLighting.fullBright(textureId) : RenderType.m_110473_(textureId);
	}

	private static final float SCALE_RECIPROCAL = 0.0625F;

	protected boolean renderArms = false;

	protected MultiBufferSource currentBuffer;
	protected RenderType renderType;
	public ItemDisplayContext transformType;
	protected ColossalWebItem animatable;

	private final Set<String> hiddenBones = new HashSet<>();
	private final Set<String> suppressedBones = new HashSet<>();
	private boolean geckoGuiPass;

	private void geckoAnimatedByItem(ItemStack stack, ItemDisplayContext transformType, PoseStack matrixStack, MultiBufferSource bufferIn, int combinedLightIn, int combinedOverlayIn) {
		// begin runs before the GeckoLib render on the next line, because the trail layer calls
		// wants and capture during that render with the same stack and context name.
		BladeTrailSupport.begin(stack, transformType.name());
		this.transformType = transformType;
		super.m_108829_(stack, transformType, matrixStack, bufferIn, combinedLightIn, combinedOverlayIn);
	}

	public ColossalWebItemRenderer() {
		super(new ColossalWebItemModel());
		this.addRenderLayer(new UltimateBladeTrailLayer(this));
	}

	@Override
	public void actuallyRender(PoseStack matrixStackIn, ColossalWebItem animatable, BakedGeoModel model, RenderType type, MultiBufferSource renderTypeBuffer, VertexConsumer vertexBuilder,
			boolean isRenderer, float partialTicks, int packedLightIn, int packedOverlayIn, float red, float green, float blue, float alpha) {
		this.currentBuffer = renderTypeBuffer;
		this.renderType = type;
		this.animatable = animatable;

		super.actuallyRender(matrixStackIn, animatable, model, type, renderTypeBuffer, vertexBuilder, isRenderer, partialTicks, packedLightIn, packedOverlayIn, red, green, blue, alpha);

		if (this.renderArms) {
			this.renderArms = false;
		}
	}

	@Override
	public ResourceLocation getTextureLocation(ColossalWebItem instance) {
		return super.getTextureLocation(instance);
	}

	/**
	 * GeckoLib invokes renderForBone for each bone while the model renders, so trail points are
	 * captured per bone in the same pose the bone is drawn in.
	 */
	private final class UltimateBladeTrailLayer extends GeoRenderLayer<ColossalWebItem> {
		UltimateBladeTrailLayer(ColossalWebItemRenderer renderer) {
			super(renderer);
		}

		@Override
		public void renderForBone(PoseStack pose, ColossalWebItem item, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertex, float partial, int light, int overlay) {
			// When no perspective is set, an empty context name is passed, so BladeTrailSupport
			// gets a string even outside a normal item render.
			String context = renderPerspective == null ? "" : renderPerspective.name();
			ItemStack stack = currentItemStack;
			if (!BladeTrailSupport.wants(stack, context, bone.getName()))
				return;
			// Bone pivots are in model pixels, so they are divided by 16 and then moved into the
			// current pose space. For example, a pivot of (8, 24, 0) becomes (0.5, 1.5, 0) before
			// the matrix is applied.
			Vector3f p = pose.m_85850_().m_252922_().transformPosition(new Vector3f(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f));
			BladeTrailSupport.draw(BladeTrailSupport.capture(stack, context, bone.getName(), p.x, p.y, p.z, partial), buffers);
		}
	}

	@Override
	public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		// The previous flag is restored in finally, so a nested or throwing render cannot leave a
		// later non-GUI draw using the full-bright type.
		boolean previousGuiPass = geckoGuiPass;
		geckoGuiPass = context == ItemDisplayContext.GUI;
		try {
			// Full-bright packed light for the inventory pass
			if (geckoGuiPass)
				light = 15728880;
			// A false result from geckoStaticGui means there is no static mesh, and control falls
			// through to the animated path with the same raised light value.
			if (context == ItemDisplayContext.GUI && geckoStaticGui(stack, pose, buffers, light, overlay))
				return;
			geckoAnimatedByItem(stack, context, pose, buffers, light, overlay);
		} finally {
			geckoGuiPass = previousGuiPass;
		}
	}

	private boolean geckoStaticGui(ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		ColossalWebItem item = (ColossalWebItem) stack.m_41720_();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(item));
		// A null mesh returns false before any lighting or pose changes, so the caller can fall
		// back with nothing to undo.
		float[] mesh = StaticItemGuiSupport.mesh(model, "");
		if (mesh == null)
			return false;

		// The lighting change made here is reversed by Lighting.m_84931_ in the finally block,
		// whether or not drawing throws.
		Lighting.m_84930_();
		RenderType type = GuiItemLighting.fullBright(getGeoModel().getTextureResource(item));
		VertexConsumer vertex = ItemRenderer.m_115222_(buffers, type, true, stack.m_41790_());
		pose.m_85836_();
		try {
			pose.m_85841_(scaleWidth, scaleHeight, scaleWidth);
			// The translation comes after the scale, so these offsets are in scaled units.
			pose.m_252880_(0.5F, 0.51F, 0.5F);
			StaticItemGuiSupport.draw(mesh, pose.m_85850_(), vertex, light, overlay, 0xFFFFFFFF);
			// The buffers are flushed here, inside the changed lighting state, instead of later
			// with the caller's batch. A supplied BufferSource is flushed directly; any other
			// MultiBufferSource falls back to the client's shared buffer source.
			MultiBufferSource.BufferSource flush = buffers instanceof MultiBufferSource.BufferSource supplied ? supplied : Minecraft.m_91087_().m_91269_().m_110104_();
			flush.m_109911_();
		} finally {
			pose.m_85849_();
			// The pose pushed above is popped and depth testing is re-enabled even if drawing
			// throws.
			RenderSystem.enableDepthTest();
			Lighting.m_84931_();
		}
		return true;
	}
}
