/*
 * Renders the AscendedTorment item through GeckoLib, adding an emissive glow texture pass and a
 * blade-trail layer over the base model. m_108829_ is the entry point: it wraps the buffers with
 * ExtraItemGlint, then for GUI tries a static full-bright mesh. Otherwise it runs the animated
 * GeckoLib path, which starts a trail frame and records the display context. During that pass,
 * actuallyRender stores the buffer source and animatable for renderRecursively, which swaps any
 * bone named arm for the local player's skinned arm in first person. The geckoGuiPass flag carries
 * the GUI decision into getRenderType and is restored when each call ends.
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
import net.lanvirel.item.AscendedTormentItem;
import net.lanvirel.item.model.AscendedTormentItemModel;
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

public class AscendedTormentItemRenderer extends GeoItemRenderer<AscendedTormentItem> {
    /**
     * One model pixel in block units; used to nudge the arm sideways by one pixel when it cannot
     * be aligned to its cube.
     */
    private static final float SCALE_RECIPROCAL = 1f / 16f;

    public AscendedTormentItemRenderer() {
        super(new AscendedTormentItemModel());
        addRenderLayer(new ItemGlowLayer(this));
        addRenderLayer(new UltimateBladeTrailLayer(this));
    }
    /**
     * During a GUI pass the texture uses GuiItemLighting's full-bright type, so the icon ignores
     * world light. Every other context uses RenderType.m_110473_ with the same texture.
     */
    @Override
    public RenderType getRenderType(AscendedTormentItem animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        ResourceLocation textureId = getTextureLocation(animatable);
        return this.geckoGuiPass ? GuiItemLighting.fullBright(textureId) : RenderType.m_110473_(textureId);
    }
    protected boolean renderArms = false;
	/**
	 * currentBuffer, renderType and animatable are refreshed by actuallyRender on each pass and
	 * read by renderRecursively, which runs inside it.
	 */
	protected MultiBufferSource currentBuffer;
	protected RenderType renderType;
	/**
	 * Set by geckoAnimatedByItem before any bone is drawn. renderRecursively dereferences it, so
	 * it must be assigned before a render reaches the bones.
	 */
	public ItemDisplayContext transformType;
	protected AscendedTormentItem animatable;
	/**
	 * Bones named here are hidden; nothing in this class adds to it, so every non-arm bone stays
	 * visible.
	 */
	private final Set<String> hiddenBones = new HashSet<>();
	private final Set<String> suppressedBones = new HashSet<>();
	/**
	 * True only while m_108829_ handles a GUI context; saved and restored there so an inner render
	 * call cannot leave it set.
	 */
	private boolean geckoGuiPass;
	/**
	 * BladeTrailSupport.begin runs first, so it precedes any capture the trail layer makes during
	 * the same render.
	 */
	private void geckoAnimatedByItem(ItemStack stack, ItemDisplayContext transformType, PoseStack matrixStack, MultiBufferSource bufferIn, int combinedLightIn, int combinedOverlayIn) {
		BladeTrailSupport.begin(stack, transformType.name());
 		this.transformType=transformType;
		super.m_108829_(stack, transformType, matrixStack, bufferIn, combinedLightIn, combinedOverlayIn);
 	}
	/**
	 * Stores the buffer source, render type and animatable for renderRecursively before super
	 * walks the bone tree.
	 */
	@Override
	public void actuallyRender(PoseStack matrixStackIn, AscendedTormentItem animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource renderTypeBuffer, VertexConsumer vertexBuilder, boolean seeThroughTranslucent, float partialTicks, int packedLightIn, int packedOverlayIn, float red, float green, float blue, float alpha) {
		this.currentBuffer=renderTypeBuffer;
		this.renderType=renderType;
		this.animatable=animatable;
        super.actuallyRender(matrixStackIn, animatable, model, renderType, renderTypeBuffer, vertexBuilder, seeThroughTranslucent, partialTicks, packedLightIn, packedOverlayIn, red, green, blue, alpha);
		if (renderArms){
			renderArms = false;
        }
    }
	@Override
	public void renderRecursively(PoseStack stack, AscendedTormentItem animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		Minecraft mc = Minecraft.m_91087_();
		String name = bone.getName();
		boolean renderingArms = false;
		// A bone named arm is always hidden, so its GeckoLib cube is never drawn; the player's arm
		// below takes its place. Other bones take their visibility from hiddenBones.
		if (!name.equals("arm") && !name.equals("arm")) {
			bone.setHidden(hiddenBones.contains(name));
		} else {
			bone.setHidden(true);
			renderingArms = true;
		}

		// The player arm is drawn only on a first pass (re-renders such as the glow layer's skip
		// it) and only in first-person contexts.
		if (!isReRender && transformType.m_269069_() && renderingArms) {
			final AbstractClientPlayer player;
			player = mc.f_91074_;
			final float armsAlpha;
			// Invisible players get arms at 0.15 alpha instead of fully opaque.
			armsAlpha = player.m_20145_() ? 0.15f : 1;
			final PlayerRenderer playerRenderer = (PlayerRenderer)mc.m_91290_().m_114382_(player);
			PlayerModel<AbstractClientPlayer> model = playerRenderer.m_7200_();
			// The push, the five RenderUtils steps and the later pop apply the bone's translation,
			// pivot, rotation and scale. The arm lands where the hidden cube sits without changing
			// the matrix super uses next.
			stack.m_85836_();
			RenderUtils.translateMatrixToBone(stack, bone);
			RenderUtils.translateToPivotPoint(stack, bone);
			RenderUtils.rotateMatrixAroundBone(stack, bone);
			RenderUtils.scaleMatrixForBone(stack, bone);
			RenderUtils.translateAwayFromPivotPoint(stack, bone);
			// Both buffers use the player's skin texture: the arm uses RenderType.m_110446_ and
			// the sleeve RenderType.m_110473_.
			final ResourceLocation loc = player.m_108560_();
			VertexConsumer armBuffer = currentBuffer.m_6299_(RenderType.m_110446_(loc));
			VertexConsumer sleeveBuffer = currentBuffer.m_6299_(RenderType.m_110473_(loc));
			// FIRST_PERSON_LEFT_HAND picks one pair of player-model parts, any other first-person
			// context the other. If alignArmToCube returns false, the arm shifts one pixel in x
			// (negative on the left, positive on the right) and 0.125 in y.
			if (name.equals("arm") && transformType == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
				if (!AnimUtils.alignArmToCube(stack, bone, model.f_102812_)) {
					stack.m_252880_(-SCALE_RECIPROCAL, 0.125F, 0.0F);
				}
				AnimUtils.renderTexturedArmPart(model.f_102812_, bone, stack, armBuffer, packedLight, OverlayTexture.f_118083_, armsAlpha, 2);
				AnimUtils.renderTexturedArmPart(model.f_103374_, bone, stack, sleeveBuffer, packedLight, OverlayTexture.f_118083_, armsAlpha, 2);
			}
			else if (name.equals("arm")) {
				if (!AnimUtils.alignArmToCube(stack, bone, model.f_102811_)) {
					stack.m_252880_(SCALE_RECIPROCAL, 0.125F, 0.0F);
				}
				AnimUtils.renderTexturedArmPart(model.f_102811_, bone, stack, armBuffer, packedLight, OverlayTexture.f_118083_, armsAlpha, 2);
				AnimUtils.renderTexturedArmPart(model.f_103375_, bone, stack, sleeveBuffer, packedLight, OverlayTexture.f_118083_, armsAlpha, 2);
			}
			// Requests the item texture's buffer again after the skin buffers, so it is the most
			// recently requested type when super resumes drawing.
			currentBuffer.m_6299_(RenderType.m_110473_(getTextureLocation(this.animatable)));
			stack.m_85849_();
		}
		// Runs for every bone, hidden or not, so child bones are still visited.
		super.renderRecursively(stack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}
	@Override
	public ResourceLocation getTextureLocation(AscendedTormentItem instance) {
		return super.getTextureLocation(instance);
	}

	/**
	 * A null perspective becomes the empty-string context. Bone pivots are in model pixels, so
	 * they are divided by 16 before the pose matrix turns them into a position: a pivot of (8, 24,
	 * 0) becomes (0.5, 1.5, 0) before transforming.
	 */
	private final class UltimateBladeTrailLayer extends GeoRenderLayer<AscendedTormentItem> {
		UltimateBladeTrailLayer(AscendedTormentItemRenderer renderer) {
			super(renderer);
		}

		public void renderForBone(PoseStack pose, AscendedTormentItem item, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer vertex, float partial, int light, int overlay) {
			String context = renderPerspective == null ? "" : renderPerspective.name();
			ItemStack stack = currentItemStack;
			if (!BladeTrailSupport.wants(stack, context, bone.getName())) return;
			org.joml.Vector3f p = pose.m_85850_().m_252922_().transformPosition(new org.joml.Vector3f(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f));
			BladeTrailSupport.draw(BladeTrailSupport.capture(stack, context, bone.getName(), p.x, p.y, p.z, partial), buffers);
		}
	}

	/**
	 * 15728880 is the packed full-brightness light value, forced for GUI. If the static GUI mesh
	 * draws, the animated path is skipped. Otherwise GUI falls through to it, still flagged as a
	 * GUI pass.
	 */
	@Override
	public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		buffers = net.lanvirel.extras.client.ExtraItemGlint.wrap(buffers, stack);
        boolean previousGuiPass = this.geckoGuiPass;
        this.geckoGuiPass = context == ItemDisplayContext.GUI;
        try {
            if (this.geckoGuiPass) light = 15728880;
            if (context == ItemDisplayContext.GUI && geckoStaticGui(stack, pose, buffers, light, overlay)) return;
			geckoAnimatedByItem(stack, context, pose, buffers, light, overlay);
        } finally {
            this.geckoGuiPass = previousGuiPass;
        }
	}

	/**
	 * Draws a flat icon from a mesh that StaticItemGuiSupport builds from the baked model with the
	 * argument "arm;arm". A null mesh returns false, so the caller uses the animated path.
	 */
	private boolean geckoStaticGui(ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		AscendedTormentItem item = (AscendedTormentItem) stack.m_41720_();
		software.bernie.geckolib.cache.object.BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(item));
		float[] mesh = StaticItemGuiSupport.mesh(model, "arm;arm");
		if (mesh == null) return false;
		// This Lighting change is undone in the finally block, together with the pose pop and the
		// depth-test reset.
		Lighting.m_84930_();
		RenderType type = GuiItemLighting.fullBright(this.getGeoModel().getTextureResource(item));
		VertexConsumer vertex = ItemRenderer.m_115222_(buffers, type, true, stack.m_41790_());
        pose.m_85836_();
        try {
            // Scales by the renderer's width and height factors, then moves the origin to (0.5,
            // 0.51, 0.5) before drawing.
            pose.m_85841_(this.scaleWidth, this.scaleHeight, this.scaleWidth);
            pose.m_252880_(0.5F, 0.51F, 0.5F);
            StaticItemGuiSupport.draw(mesh, pose.m_85850_(), vertex, light, overlay, -1);
            // Draws the same mesh a second time with the glow texture, at full light and no
            // overlay, over the base draw.
            RenderType glowType = GuiItemLighting.cutoutGlow(ITEM_GLOW_TEXTURE);
            StaticItemGuiSupport.draw(mesh, pose.m_85850_(), buffers.m_6299_(glowType), 15728880, OverlayTexture.f_118083_, -1);
			// The buffers are unwrapped to find a BufferSource whose batch can be ended. If the
			// caller's is not one, the client's shared buffer source is flushed, so the icon is
			// drawn before lighting is restored.
			MultiBufferSource.BufferSource flush = net.lanvirel.extras.client.ExtraItemGlint.unwrap(buffers) instanceof MultiBufferSource.BufferSource supplied ? supplied : Minecraft.m_91087_().m_91269_().m_110104_();
			flush.m_109911_();
        } finally {
            pose.m_85849_();
            RenderSystem.enableDepthTest();
			Lighting.m_84931_();
        }
        return true;
	}

	private static final ResourceLocation ITEM_GLOW_TEXTURE = new ResourceLocation("lanvirel", "textures/item/ascendedtormentglow.png");

	/**
	 * Re-renders the whole model once more per frame with the glow texture, full-bright light, no
	 * overlay and untinted opaque colour, so the glow ignores scene lighting.
	 */
	private static final class ItemGlowLayer extends GeoRenderLayer<AscendedTormentItem> {
		ItemGlowLayer(AscendedTormentItemRenderer renderer) { super(renderer); }

		@Override public void render(PoseStack pose, AscendedTormentItem item, software.bernie.geckolib.cache.object.BakedGeoModel model, RenderType baseType, MultiBufferSource buffers, VertexConsumer vertices, float partial, int light, int overlay) {
			RenderType type = GuiItemLighting.cutoutGlow(ITEM_GLOW_TEXTURE);
			this.getRenderer().reRender(model, pose, buffers, item, type, buffers.m_6299_(type), partial, 15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
		}
	}
}
