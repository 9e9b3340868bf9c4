/*
 * Renders SingularityScytheItem's GeckoLib model either as a flat full-bright mesh in GUI slots or
 * through GeckoLib's animated path. In first person, its "arm" bone is drawn with the player's own
 * skin arm and sleeve, and a layer passes bone pivot positions to BladeTrailSupport. The
 * overridden m_108829_ wraps the buffers with ExtraItemGlint, sets geckoGuiPass and tries
 * geckoStaticGui for the GUI context; otherwise geckoAnimatedByItem records transformType and
 * delegates to GeckoLib. During that render, actuallyRender stores the buffer and item that
 * renderRecursively later uses to draw the arms.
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
import net.lanvirel.extras.client.ExtraItemGlint;
import net.lanvirel.item.SingularityScytheItem;
import net.lanvirel.item.model.SingularityScytheItemModel;
import net.lanvirel.utils.AnimUtils;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

public class SingularityScytheItemRenderer extends GeoItemRenderer<SingularityScytheItem> {
	@Override
	public RenderType getRenderType(SingularityScytheItem animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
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
	protected SingularityScytheItem animatable;

	private final Set<String> hiddenBones = new HashSet<>();
	private final Set<String> suppressedBones = new HashSet<>();
	private boolean geckoGuiPass;

	private void geckoAnimatedByItem(ItemStack stack, ItemDisplayContext transformType, PoseStack matrixStack, MultiBufferSource bufferIn, int combinedLightIn, int combinedOverlayIn) {
		// begin runs before the GeckoLib render on the next line, because the trail layer calls
		// wants and capture during that render with the same stack and context name.
		BladeTrailSupport.begin(stack, transformType.name());
		// renderRecursively reads this field to decide whether to draw the player's arm, so it
		// must be set before the super call below.
		this.transformType = transformType;
		super.m_108829_(stack, transformType, matrixStack, bufferIn, combinedLightIn, combinedOverlayIn);
	}

	public SingularityScytheItemRenderer() {
		super(new SingularityScytheItemModel());
		this.addRenderLayer(new UltimateBladeTrailLayer(this));
	}

	@Override
	public void actuallyRender(PoseStack matrixStackIn, SingularityScytheItem animatable, BakedGeoModel model, RenderType type, MultiBufferSource renderTypeBuffer, VertexConsumer vertexBuilder,
			boolean isRenderer, float partialTicks, int packedLightIn, int packedOverlayIn, float red, float green, float blue, float alpha) {
		// renderRecursively draws the player arm into currentBuffer and looks up the texture of
		// the stored animatable, so these must be set before the super call walks the bones.
		this.currentBuffer = renderTypeBuffer;
		this.renderType = type;
		this.animatable = animatable;

		super.actuallyRender(matrixStackIn, animatable, model, type, renderTypeBuffer, vertexBuilder, isRenderer, partialTicks, packedLightIn, packedOverlayIn, red, green, blue, alpha);

		if (this.renderArms) {
			this.renderArms = false;
		}
	}

	@Override
	public void renderRecursively(PoseStack poseStack, SingularityScytheItem animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		Minecraft mc = Minecraft.m_91087_();
		String name = bone.getName();
		boolean renderingArms = false;

		// The arm bone is always hidden from GeckoLib's own drawing; any other bone is hidden only
		// if hiddenBones contains its name.
		if (name.equals("arm") || name.equals("arm")) {
			bone.setHidden(true);
			renderingArms = true;
		} else {
			bone.setHidden(this.hiddenBones.contains(name));
		}

		// In first person, draw the player's own arm and sleeve in place of the arm bones
		if (this.transformType.m_269069_() && renderingArms) {
			// Arm alpha is 0.15 when player.m_20145_() is true and 1.0 otherwise, and it applies
			// to both the arm and the sleeve below.
			AbstractClientPlayer player = mc.f_91074_;
			float armsAlpha = player.m_20145_() ? 0.15F : 1.0F;

			PlayerRenderer playerRenderer = (PlayerRenderer) mc.m_91290_().m_114382_(player);
			PlayerModel<AbstractClientPlayer> model = playerRenderer.m_7200_();

			poseStack.m_85836_();

			// These calls apply the bone's transform step by step: translate to the bone, move to
			// the pivot, rotate, scale, then move back from the pivot. The result places the
			// player arm where the hidden bone would be drawn.
			RenderUtils.translateMatrixToBone(poseStack, bone);
			RenderUtils.translateToPivotPoint(poseStack, bone);
			RenderUtils.rotateMatrixAroundBone(poseStack, bone);
			RenderUtils.scaleMatrixForBone(poseStack, bone);
			RenderUtils.translateAwayFromPivotPoint(poseStack, bone);

			ResourceLocation loc = player.m_108560_();
			// The arm and sleeve use different render types of the same player skin texture, so
			// each gets its own vertex consumer.
			VertexConsumer armBuilder = this.currentBuffer.m_6299_(RenderType.m_110446_(loc));
			VertexConsumer sleeveBuilder = this.currentBuffer.m_6299_(RenderType.m_110473_(loc));

			// For the left-hand first-person context, the left-side parts of the player model are
			// used, and the fallback offset is negative in x. Every other first-person context
			// uses the right-side parts with a positive offset.
			if (name.equals("arm") && this.transformType == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
				// If alignArmToCube returns false, the arm is nudged by 1/16 in x and 0.125 in y
				// instead.
				if (!AnimUtils.alignArmToCube(poseStack, bone, model.f_102812_))
					poseStack.m_252880_(-1 * SCALE_RECIPROCAL, 0.125F, 0.0F);

				AnimUtils.renderTexturedArmPart(model.f_102812_, bone, poseStack, armBuilder, packedLight, OverlayTexture.f_118083_, armsAlpha, 2);
				AnimUtils.renderTexturedArmPart(model.f_103374_, bone, poseStack, sleeveBuilder, packedLight, OverlayTexture.f_118083_, armsAlpha, 2);
			} else if (name.equals("arm")) {
				if (!AnimUtils.alignArmToCube(poseStack, bone, model.f_102811_))
					poseStack.m_252880_(1 * SCALE_RECIPROCAL, 0.125F, 0.0F);

				AnimUtils.renderTexturedArmPart(model.f_102811_, bone, poseStack, armBuilder, packedLight, OverlayTexture.f_118083_, armsAlpha, 2);
				AnimUtils.renderTexturedArmPart(model.f_103375_, bone, poseStack, sleeveBuilder, packedLight, OverlayTexture.f_118083_, armsAlpha, 2);
			}

			this.currentBuffer.m_6299_(RenderType.m_110473_(getTextureLocation(this.animatable)));

			// This pop matches the push above, so the bone transforms applied for the arm do not
			// carry into super.renderRecursively or later bones.
			poseStack.m_85849_();
		}

		// GeckoLib still processes the bone after the arm is drawn, and the hidden flag set above
		// is what keeps the arm cube itself from being drawn.
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	@Override
	public ResourceLocation getTextureLocation(SingularityScytheItem instance) {
		return super.getTextureLocation(instance);
	}

	/**
	 * GeckoLib invokes renderForBone for each bone while the model renders, so trail points are
	 * captured per bone in the same pose the bone is drawn in.
	 */
	private final class UltimateBladeTrailLayer extends GeoRenderLayer<SingularityScytheItem> {
		UltimateBladeTrailLayer(SingularityScytheItemRenderer renderer) {
			super(renderer);
		}

		@Override
		public void renderForBone(PoseStack pose, SingularityScytheItem item, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertex, float partial, int light, int overlay) {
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
		// The wrap happens before either path, so both the static GUI mesh and the animated render
		// draw through the wrapped buffers.
		buffers = ExtraItemGlint.wrap(buffers, stack);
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
		SingularityScytheItem item = (SingularityScytheItem) stack.m_41720_();
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(item));
		// The ColossalWeb renderer passes an empty string here; this one passes "arm;arm", the
		// bone name renderRecursively replaces with the player's arm. A null mesh returns false
		// before any lighting or pose change.
		float[] mesh = StaticItemGuiSupport.mesh(model, "arm;arm");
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
			pose.m_252880_(0.5F, 0.51F, 0.5F);
			StaticItemGuiSupport.draw(mesh, pose.m_85850_(), vertex, light, overlay, 0xFFFFFFFF);
			// The unwrapped buffers are tested, because the ExtraItemGlint wrapper from m_108829_
			// may not itself be a BufferSource. If the unwrapped source is not a BufferSource, the
			// client's shared buffer source is flushed instead.
			MultiBufferSource.BufferSource flush = ExtraItemGlint.unwrap(buffers) instanceof MultiBufferSource.BufferSource supplied ? supplied : Minecraft.m_91087_().m_91269_().m_110104_();
			flush.m_109911_();
		} finally {
			// The pose pushed above is popped and depth testing is re-enabled even if drawing
			// throws.
			pose.m_85849_();
			RenderSystem.enableDepthTest();
			Lighting.m_84931_();
		}
		return true;
	}
}
