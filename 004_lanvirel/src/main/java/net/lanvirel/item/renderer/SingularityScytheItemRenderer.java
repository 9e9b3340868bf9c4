/*
 * Renders the scythe item through GeckoLib, with a static inventory mesh, first-person player arms
 * and blade trails added on top. renderByItem wraps the buffers, forces full-bright light for GUI
 * contexts, and tries the static mesh first; otherwise geckoAnimatedByItem starts trail state and
 * hands off to the GeckoLib render. That render reaches actuallyRender, which caches the buffer
 * source, render type and animatable. renderRecursively then reads those cached fields for each
 * bone, and the trail layer records bone pivot positions. geckoGuiPass is shared state: it is set
 * for the length of one renderByItem call and read by getRenderType.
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
	/**
	 * Bone pivots are in model pixels, 16 per block, so a pivot Y of 24 becomes 1.5 blocks before
	 * the pose matrix is applied.
	 */
	private static final float SCALE_RECIPROCAL = 1.0F / 16.0F;

	public SingularityScytheItemRenderer() {
		super(new SingularityScytheItemModel());
		// Registering the layer makes GeckoLib call renderForBone for each bone, which feeds pivot
		// positions to the blade trail.
		this.addRenderLayer(new UltimateBladeTrailLayer(this));
	}

	@Override
	public RenderType getRenderType(SingularityScytheItem animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		// The texture argument is ignored; the texture is looked up again from the animatable,
		// then drawn full-bright in the GUI pass and translucent elsewhere.
		ResourceLocation textureId = this.getTextureLocation(animatable);
		return this.geckoGuiPass ? GuiItemLighting.fullBright(textureId) : RenderType.entityTranslucent(textureId);
	}

	protected boolean renderArms = false;
	protected MultiBufferSource currentBuffer;
	protected RenderType renderType;
	/**
	 * Set in geckoAnimatedByItem before the base render, so renderRecursively can test for
	 * first-person contexts.
	 */
	public ItemDisplayContext transformType;
	protected SingularityScytheItem animatable;
	/**
	 * Any bone other than "arm" is hidden exactly when its name is in this set.
	 */
	private final Set<String> hiddenBones = new HashSet<>();
	private final Set<String> suppressedBones = new HashSet<>();
	/**
	 * True only while renderByItem is handling a GUI context; restored afterwards.
	 */
	private boolean geckoGuiPass;

	private void geckoAnimatedByItem(ItemStack stack, ItemDisplayContext transformType, PoseStack matrixStack, MultiBufferSource bufferIn,
			int combinedLightIn, int packedOverlayIn) {
		// Trail state is started with the stack and context name, which the layer later passes
		// back as its key.
		BladeTrailSupport.begin(stack, transformType.name());
		this.transformType = transformType;

		// The animatable here is the one cached by the previous actuallyRender, so on the very
		// first render this call is skipped.
		if (animatable != null)
			animatable.getTransformType(transformType);

		super.renderByItem(stack, transformType, matrixStack, bufferIn, combinedLightIn, packedOverlayIn);
	}

	@Override
	public void actuallyRender(PoseStack matrixStackIn, SingularityScytheItem animatable, BakedGeoModel model, RenderType type, MultiBufferSource renderTypeBuffer,
			VertexConsumer vertexBuilder, boolean isRenderer, float partialTicks, int packedLightIn, int packedOverlayIn, float red, float green, float blue, float alpha) {
		this.currentBuffer = renderTypeBuffer;
		this.renderType = type;
		this.animatable = animatable;
		super.actuallyRender(matrixStackIn, animatable, model, type, renderTypeBuffer, vertexBuilder, isRenderer, partialTicks, packedLightIn, packedOverlayIn, red, green, blue, alpha);
		if (renderArms) {
			renderArms = false;
		}
	}

	@Override
	public ResourceLocation getTextureLocation(SingularityScytheItem instance) {
		return super.getTextureLocation(instance);
	}

	private final class UltimateBladeTrailLayer extends GeoRenderLayer<SingularityScytheItem> {
		UltimateBladeTrailLayer(SingularityScytheItemRenderer renderer) {
			super(renderer);
		}

		@Override
		public void renderForBone(PoseStack pose, SingularityScytheItem item, GeoBone bone, RenderType type,
				MultiBufferSource buffers, VertexConsumer vertex, float partial, int light, int overlay) {
			// A null perspective gives an empty key, so every trail call in this layer uses the
			// same key format.
			String context = SingularityScytheItemRenderer.this.renderPerspective == null ? "" : SingularityScytheItemRenderer.this.renderPerspective.name();
			ItemStack stack = SingularityScytheItemRenderer.this.currentItemStack;
			// Bones the trail does not want return before any matrix work.
			if (!BladeTrailSupport.wants(stack, context, bone.getName())) return;
			// The scaled pivot is moved through the current pose matrix, so a pivot of (0, 16, 0)
			// enters the matrix as (0, 1, 0).
			Vector3f p = pose.last().pose().transformPosition(new Vector3f(
					(float) bone.getPivotX() * SCALE_RECIPROCAL,
					(float) bone.getPivotY() * SCALE_RECIPROCAL,
					(float) bone.getPivotZ() * SCALE_RECIPROCAL));
			BladeTrailSupport.draw(BladeTrailSupport.capture(stack, context, bone.getName(), p.x, p.y, p.z, partial), buffers);
		}
	}

	@Override
	public void renderRecursively(PoseStack stack, SingularityScytheItem animatable, GeoBone bone, RenderType type, MultiBufferSource buffer, VertexConsumer bufferIn, boolean isReRender, float partialTick, int packedLightIn, int packedOverlayIn, float red, float green, float blue, float alpha) {
		Minecraft mc = Minecraft.getInstance();
		String name = bone.getName();

		boolean renderingArms = false;
		// The "arm" bone is always hidden from the normal model pass; in first person the player's
		// own arm is drawn in its place.
		if ((name.equals("arm") || (name.equals("arm")))) {
			bone.setHidden(true);
			renderingArms = true;
		} else {
			// All other bones have their hidden flag reset on every frame.
			bone.setHidden(hiddenBones.contains(name));
		}

		// This path reads mc.player without a check, so it needs a local player to be present.
		if (transformType.firstPerson() && renderingArms) {
			AbstractClientPlayer player = mc.player;
			// An invisible player still gets faint arms, at 15% alpha.
			float armsAlpha = player.isInvisible() ? 0.15F : 1.0F;
			PlayerRenderer playerRenderer = (PlayerRenderer) mc.getEntityRenderDispatcher().getRenderer(player);
			PlayerModel<AbstractClientPlayer> model = playerRenderer.getModel();

			// This replays GeckoLib's bone transform order (translate, pivot, rotate, scale,
			// unpivot) inside a push and pop, so the arm lines up with the bone without changing
			// what its siblings see.
			stack.pushPose();
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			RenderUtils.translateAwayFromPivotPoint(stack, bone);

			ResourceLocation loc = player.getSkin().texture();
			// Both buffers use the player's skin: solid for the arm and translucent for the sleeve
			// overlay.
			VertexConsumer armBuilder = currentBuffer.getBuffer(RenderType.entitySolid(loc));
			VertexConsumer sleeveBuilder = currentBuffer.getBuffer(RenderType.entityTranslucent(loc));

			// Left-hand first person draws the left arm and sleeve; every other first-person
			// context draws the right ones.
			if (name.equals("arm") && transformType == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
				if (!AnimUtils.alignArmToCube(stack, bone, model.leftArm)) {
					// When alignment fails, the arm is moved one pixel outward and two pixels up;
					// the sign of X is mirrored for the right arm.
					stack.translate(-1 / 16f, 2 / 16f, 0);
				}
				AnimUtils.renderTexturedArmPart(model.leftArm, bone, stack, armBuilder, packedLightIn, OverlayTexture.NO_OVERLAY, armsAlpha, 2);
				AnimUtils.renderTexturedArmPart(model.leftSleeve, bone, stack, sleeveBuilder, packedLightIn, OverlayTexture.NO_OVERLAY, armsAlpha, 2);
			} else if (name.equals("arm")) {
				if (!AnimUtils.alignArmToCube(stack, bone, model.rightArm)) {
					stack.translate(1 / 16f, 2 / 16f, 0);
				}
				AnimUtils.renderTexturedArmPart(model.rightArm, bone, stack, armBuilder, packedLightIn, OverlayTexture.NO_OVERLAY, armsAlpha, 2);
				AnimUtils.renderTexturedArmPart(model.rightSleeve, bone, stack, sleeveBuilder, packedLightIn, OverlayTexture.NO_OVERLAY, armsAlpha, 2);
			}

			// The item's own translucent buffer is requested again after the skin buffers, before
			// control returns to the model pass.
			currentBuffer.getBuffer(RenderType.entityTranslucent(this.getTextureLocation(this.animatable)));
			stack.popPose();
		}

		// The base call still renders this bone's cubes, unless hidden, and recurses into its
		// children.
		super.renderRecursively(stack, animatable, bone, type, buffer, bufferIn, isReRender, partialTick, packedLightIn, packedOverlayIn, red, green, blue, alpha);
	}

	@Override
	public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		buffers = ExtraItemGlint.wrap(buffers, stack);
		// The previous flag is kept and restored in finally, so a nested or failing render cannot
		// leave GUI mode on.
		boolean previousGuiPass = this.geckoGuiPass;
		this.geckoGuiPass = context == ItemDisplayContext.GUI;
		try {
			// 0xF000F0 packs the maximum block and sky light.
			if (this.geckoGuiPass) light = 0xF000F0;
			// If no static mesh exists, the call falls through to the animated render with the GUI
			// flag still set.
			if (context == ItemDisplayContext.GUI && this.geckoStaticGui(stack, pose, buffers, light, overlay)) return;
			this.geckoAnimatedByItem(stack, context, pose, buffers, light, overlay);
		} finally {
			this.geckoGuiPass = previousGuiPass;
		}
	}

	// Draws a pre-built static mesh in inventory slots; returns false when no mesh is available.
	private boolean geckoStaticGui(ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		SingularityScytheItem item = (SingularityScytheItem) stack.getItem();
		BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(item));
		// A null mesh makes the method return false, and the caller then uses the animated path.
		float[] mesh = StaticItemGuiSupport.mesh(model, "arm;arm");
		if (mesh == null) return false;
		Lighting.setupForFlatItems();
		RenderType type = GuiItemLighting.fullBright(this.getGeoModel().getTextureResource(item));
		// The foil buffer adds glint only when stack.hasFoil() is true.
		VertexConsumer vertex = ItemRenderer.getFoilBufferDirect(buffers, type, true, stack.hasFoil());
		pose.pushPose();
		try {
			// The mesh is scaled by the renderer's width and height, then centred at (0.5, 0.51,
			// 0.5).
			pose.scale(this.scaleWidth, this.scaleHeight, this.scaleWidth);
			pose.translate(0.5F, 0.51F, 0.5F);
			StaticItemGuiSupport.draw(mesh, pose.last(), vertex, light, overlay, 0xFFFFFFFF);
			// The batch is ended here, on the supplied BufferSource if the unwrapped buffers are
			// one and on the client's main source otherwise, so the mesh is drawn while flat
			// lighting is still active.
			MultiBufferSource.BufferSource flush = ExtraItemGlint.unwrap(buffers) instanceof MultiBufferSource.BufferSource supplied
					? supplied : Minecraft.getInstance().renderBuffers().bufferSource();
			flush.endBatch();
		} finally {
			pose.popPose();
			// Depth test and 3D item lighting are restored even if drawing throws.
			RenderSystem.enableDepthTest();
			Lighting.setupFor3DItems();
		}
		return true;
	}
}
