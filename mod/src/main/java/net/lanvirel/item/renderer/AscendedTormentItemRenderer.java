package net.lanvirel.item.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiConsumer;

import net.lanvirel.client.renderer.BladeTrailSupport;
import net.lanvirel.client.renderer.GuiItemGlint;
import net.lanvirel.client.renderer.GuiItemLighting;
import net.lanvirel.client.renderer.StaticItemGuiSupport;
import net.lanvirel.item.AscendedTormentItem;
import net.lanvirel.item.model.AscendedTormentItemModel;
import net.lanvirel.utils.AnimUtils;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * GeckoLib renderer for the Ascended Torment item.
 *
 * {@link ItemGlowLayer} draws the luminous overlay via
 * {@link GuiItemLighting#cutoutGlow(Identifier)} at full brightness.
 *
 * Also renders the player's vanilla arm in first person in place of the baked
 * "arm" bone, draws the blade trail, re-submits a tinted glint, and uses a
 * prebaked static mesh (without the "arm" bone) for GUI renders.
 */
public class AscendedTormentItemRenderer extends GeoItemRenderer<AscendedTormentItem> {
	public AscendedTormentItemRenderer() {
		super(new AscendedTormentItemModel());
		withRenderLayer(new ItemGlowLayer(this));
		withRenderLayer(new UltimateBladeTrailLayer(this));
		withRenderLayer(new FirstPersonArmLayer(this));
	}

	@Override
	public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Hide the baked "arm" bone everywhere; FirstPersonArmLayer submits the
		// vanilla arm part in its place.
		snapshots.ifPresent("arm", snapshot -> snapshot.skipRender(true));
		// The call repeats the one above; skipRender(true) is idempotent, so the second call only
		// sets the same flag again.
		snapshots.ifPresent("arm", snapshot -> snapshot.skipRender(true));
	}

	/**
	 * Submits the player's vanilla arm and sleeve in first person, aligned to
	 * the "arm" bone with {@code AnimUtils.alignArmToCube}.
	 */
	private static final class FirstPersonArmLayer extends GeoRenderLayer<AscendedTormentItem, RenderData, GeoRenderState> {
		/**
		 * Converts one model pixel to block units: 1/16 = 0.0625, the sideways nudge used when
		 * alignment fails.
		 */
		private static final float SCALE_RECIPROCAL = 1.0f / 16.0f;

		private FirstPersonArmLayer(GeoItemRenderer<AscendedTormentItem> renderer) {
			super(renderer);
		}

		@Override
		public void addPerBoneRender(RenderPassInfo<GeoRenderState> renderPassInfo, BiConsumer<GeoBone, PerBoneRender<GeoRenderState>> renderList) {
			if (!renderPassInfo.willRender()) {
				return;
			}
			ItemDisplayContext ctx = renderPassInfo.renderState().getOrDefaultGeckolibData(DataTickets.ITEM_RENDER_PERSPECTIVE, ItemDisplayContext.NONE);
			// Only first-person contexts draw the arm; GUI, third-person and ground renders keep
			// the arm bone hidden with nothing in its place.
			if (ctx == null || !ctx.firstPerson()) {
				return;
			}

			Minecraft mc = Minecraft.getInstance();
			// An invisible player gets no arm, which matches vanilla hiding the hand.
			if (mc.player == null || mc.player.isInvisible()) {
				return;
			}

			// Draw the vanilla arm with the "arm" bone's transform.
			renderPassInfo.model().getBone("arm").ifPresent(bone -> renderList.accept(bone,
					(info, geoBone, tasks) -> submitArm(info, geoBone, tasks, ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND)));
		}

		private static void submitArm(RenderPassInfo<GeoRenderState> renderPassInfo, GeoBone bone, SubmitNodeCollector renderTasks, boolean left) {
			Minecraft mc = Minecraft.getInstance();
			LocalPlayer player = mc.player;
			if (player == null) {
				return;
			}

			// The cast assumes the local player's renderer is an AvatarRenderer; any other
			// renderer would throw ClassCastException here.
			AvatarRenderer<?> renderer = (AvatarRenderer<?>)mc.getEntityRenderDispatcher().getRenderer(player);
			PlayerModel model = renderer.getModel();
			Identifier skin = player.getSkin().body().texturePath();
			ModelPart arm = left ? model.leftArm : model.rightArm;
			ModelPart sleeve = left ? model.leftSleeve : model.rightSleeve;

			// The shared player model may still hold a pose from the last entity render; resetting
			// and forcing visibility keeps that pose from leaking into the held-arm draw.
			arm.resetPose();
			sleeve.resetPose();
			arm.visible = true;
			sleeve.visible = true;

			PoseStack poseStack = renderPassInfo.poseStack();
			// Push and pop are paired so the alignment transform does not reach later bones.
			poseStack.pushPose();
			// Fall back to a fixed offset when the arm can't be aligned to the bone.
			if (!AnimUtils.alignArmToCube(poseStack, bone, arm)) {
				// The fallback moves the arm one pixel outward toward its side and 0.125 up, so
				// left and right mirror each other on x only.
				poseStack.translate((left ? -1.0F : 1.0F) * SCALE_RECIPROCAL, 0.125F, 0.0F);
			}
			AnimUtils.submitTexturedArmPart(arm, bone, poseStack, renderTasks, skin, renderPassInfo.packedLight(), 2);
			AnimUtils.submitTexturedArmPart(sleeve, bone, poseStack, renderTasks, skin, renderPassInfo.packedLight(), 2);
			poseStack.popPose();

		}
	}

	/**
	 * State slot that carries the live blade ItemStack from the extractor to the
	 * trail layer.
	 */
	private static final DataTicket<ItemStack> TRAIL_STACK =
			DataTicket.create("lanvirel_ascended_torment_trail_stack", ItemStack.class);

	/**
	 * Draws the blade trail at each trail bone named by {@link BladeTrailSupport}.
	 */
	private static final class UltimateBladeTrailLayer extends GeoRenderLayer<AscendedTormentItem, RenderData, GeoRenderState> {
		UltimateBladeTrailLayer(AscendedTormentItemRenderer renderer) {
			super(renderer);
		}

		@Override
		public void addPerBoneRender(RenderPassInfo<GeoRenderState> info, BiConsumer<GeoBone, PerBoneRender<GeoRenderState>> consumer) {
			if (!info.willRender()) return;

			// An empty stack is used when the extractor did not set TRAIL_STACK.
			ItemStack stack = info.renderState().getOrDefaultGeckolibData(TRAIL_STACK, ItemStack.EMPTY);
			String context = info.renderState().getOrDefaultGeckolibData(DataTickets.ITEM_RENDER_PERSPECTIVE, ItemDisplayContext.NONE).name();
			// begin runs once per render pass, before any bone captures its position.
			BladeTrailSupport.begin(stack, context);
			for (String tip : BladeTrailSupport.bones(stack, context)) {
				info.model().getBone(tip).ifPresent(bone -> consumer.accept(bone, (pass, b, tasks) -> {
					// Transforming the origin by the current pose gives the tip bone's position in
					// render space for this frame.
					Vector3f pos = pass.poseStack().last().pose().transformPosition(new Vector3f());
					// Capture the bone's current position and draw the resulting trail.
					BladeTrailSupport.draw(BladeTrailSupport.capture(stack, context, b.name(), pos.x, pos.y, pos.z, pass.renderState().getPartialTick()), tasks);
				}));
			}
		}

	}

	// GUI renders use a full-bright type; everything else passes through.
	@Override
	public RenderType getRenderType(GeoRenderState state, Identifier texture) {
		// Only GUI renders with a texture switch to full bright; a null texture falls through to
		// the base type.
		if (texture != null && state.getGeckolibData(DataTickets.ITEM_RENDER_PERSPECTIVE) == ItemDisplayContext.GUI) {
			return GuiItemLighting.fullBright(texture);
		}
		return super.getRenderType(state, texture);
	}

	// Glint tint captured from the stack; absent when the stack has none.
	private static final DataTicket<Integer> GLINT_TINT =
			DataTicket.create("lanvirel_ascended_torment_glint_tint", Integer.class);

	/**
	 * The tint-tracking additive overlay type for the captured glint tint.
	 */
	private RenderType glintType(GeoRenderState state) {
		// Null means no glint pass; callers must check before submitting.
		if (!state.getOrDefaultGeckolibData(DataTickets.HAS_GLINT, false)) return null;
		// With no captured tint, opaque white (0xFFFFFFFF) is used.
		int tint = state.getOrDefaultGeckolibData(GLINT_TINT, 0xFFFFFFFF);
		if (state.getGeckolibData(DataTickets.ITEM_RENDER_PERSPECTIVE) == ItemDisplayContext.GUI) {
			return GuiItemGlint.guiType(tint);
		}
		return GuiItemGlint.tintedWorldType(tint);
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType type) {
		super.submitRenderTasks(pass, tasks, type);
		// Re-submit with the glint type only after the base surface pass
		// (type non-null and equal to this render's own surface type).
		GeoRenderState state = pass.renderState();
		// The type is compared by identity, so only the base surface pass gets a glint copy; layer
		// passes and the missing model are skipped, which keeps the glint from being drawn twice.
		if (type == null || type != getRenderType(state, getTextureLocation(state)) || pass.model().isMissingno()) return;
		RenderType glint = glintType(state);
		if (glint == null) return;
		super.submitRenderTasks(pass, tasks, glint);
	}

	// Bones left out of the static GUI mesh.
	private static final String GUI_HIDE_BONES = "arm;arm";

	private final StaticItemGuiSupport.BoundsCache guiBounds = new StaticItemGuiSupport.BoundsCache();

	@Override
	public void captureDefaultRenderState(net.lanvirel.item.AscendedTormentItem item, RenderData related,
										  GeoRenderState state, float partialTick) {
		super.captureDefaultRenderState(item, related, state, partialTick);
		int tint = GuiItemGlint.tint(related.itemStack());
		// Only non-negative tints are stored, so a negative result leaves GLINT_TINT absent and
		// glintType falls back to white.
		if (tint >= 0) state.addGeckolibData(GLINT_TINT, tint);
		// The stack reference is kept for the trail layer, which runs after extraction.
		state.addGeckolibData(TRAIL_STACK, related.itemStack());

		// GUI renders use full brightness and a prebaked static mesh.
		if (related.renderPerspective() == ItemDisplayContext.GUI) {
			// LightTexture.FULL_BRIGHT packs block and sky light both at 15.
			state.addGeckolibData(DataTickets.PACKED_LIGHT, LightTexture.FULL_BRIGHT);
			com.geckolib.cache.model.BakedGeoModel baked = getGeoModel().getBakedModel(
					getGeoModel().getModelResource(state));
			float[] mesh = null;
			// The static mesh leaves out the arm bones listed in GUI_HIDE_BONES.
			mesh = StaticItemGuiSupport.mesh(baked, GUI_HIDE_BONES);
			if (mesh != null) {
				state.addGeckolibData(GUI_MESH, mesh);
				// The GUI_MANAGER swap happens only when a mesh was built; otherwise the normal
				// animated path stays in use.
				state.addGeckolibData(DataTickets.ANIMATABLE_MANAGER, GUI_MANAGER);
			}
			StaticItemGuiSupport.GuiExtents ext = guiBounds.get(baked, GUI_HIDE_BONES,
					scaleWidth, scaleHeight, mesh);
			// GUI extents are applied only when the vanilla render state can take them.
			if (ext != null
					&& related.vanillaRenderState() instanceof StaticItemGuiSupport.BoundsState bs) {
				bs.geckoUseGuiExtents();
				state.addGeckolibData(StaticItemGuiSupport.GUI_EXTENTS, ext);
			}

		}
	}

	// Static GUI mesh carried on the render state, and a shared animatable
	// manager that is never ticked.
	private static final DataTicket<float[]> GUI_MESH =
			DataTicket.create("lanvirel_ascended_torment_gui_mesh", float[].class);
	/**
	 * Shared across all GUI renders and never ticked; asking for its instance cache throws, so
	 * nothing may route animation lookups to it.
	 */
	private static final AnimatableManager<?> GUI_MANAGER =
			new AnimatableManager<>(new GeoAnimatable() {
				@Override
				public void registerControllers(AnimatableManager.ControllerRegistrar c) {}

				@Override
				public AnimatableInstanceCache getAnimatableInstanceCache() {
					throw new UnsupportedOperationException("GUI cache has no animation instances");
				}
			});

	@Override
	public void submit(GeoRenderState state, PoseStack poseStack, SubmitNodeCollector tasks, int light) {
		float[] mesh = state.getOrDefaultGeckolibData(GUI_MESH, null);
		// Without a GUI mesh this is a regular animated render.
		if (mesh == null) {
			super.submit(state, poseStack, tasks, light);
			return;
		}
		RenderType type = getRenderType(state, getTextureLocation(state));
		if (type == null) return;

		int meshLight = state.getOrDefaultGeckolibData(DataTickets.PACKED_LIGHT, LightTexture.FULL_BRIGHT);
		int overlay = state.getOrDefaultGeckolibData(DataTickets.PACKED_OVERLAY, 0);
		int color = state.getOrDefaultGeckolibData(DataTickets.RENDER_COLOR, 0xFFFFFFFF);
		poseStack.pushPose();
		try {
			poseStack.scale(scaleWidth, scaleHeight, scaleWidth);
			// Centres the mesh in the unit item space; 0.51 rather than 0.5 on y lifts it
			// slightly.
			poseStack.translate(0.5f, 0.51f, 0.5f);
			tasks.submitCustomGeometry(poseStack, type,
					(pose, vc) -> StaticItemGuiSupport.draw(mesh, pose, vc,
					meshLight, overlay, color));
			RenderType glint = glintType(state);
			if (glint != null) {
				tasks.submitCustomGeometry(poseStack, glint,
						(pose, vc) -> StaticItemGuiSupport.drawGlint(mesh, pose, vc));
			}
			// Full-bright glow texture drawn over the body.
			RenderType glowType = GuiItemLighting.cutoutGlow(ITEM_GLOW_TEXTURE);
			// The glow overlay uses full light (FULL_BRIGHT) and no overlay, so damage flash or
			// darkness does not dim it.
			tasks.submitCustomGeometry(poseStack, glowType,
					(pose, vc) -> StaticItemGuiSupport.draw(mesh, pose, vc,
					LightTexture.FULL_BRIGHT,
					net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, color));
		} finally {
			poseStack.popPose();
		}
	}


	/** The cutout glow overlay texture (drawn by the layer + the static shell). */
	private static final Identifier ITEM_GLOW_TEXTURE =
			Identifier.fromNamespaceAndPath("lanvirel", "textures/item/ascendedtormentglow.png");

	/**
	 * Glow pass for animated renders; it uses the same texture and cutout type as the static GUI
	 * shell so both paths look alike.
	 */
	private static final class ItemGlowLayer extends AutoGlowingGeoLayer<AscendedTormentItem, RenderData, GeoRenderState> {
		ItemGlowLayer(AscendedTormentItemRenderer renderer) {
			super(renderer);
		}

		@Override
		protected Identifier getTextureResource(GeoRenderState state) {
			return ITEM_GLOW_TEXTURE;
		}

		@Override
		protected int getBrightness(GeoRenderState state) {
			// FULL_BRIGHT is maximum packed light, so the glow ignores world lighting.
			return LightTexture.FULL_BRIGHT;
		}

		@Override
		protected RenderType getRenderType(GeoRenderState state) {
			// Same cutout glow type as the static GUI shell.
			return GuiItemLighting.cutoutGlow(ITEM_GLOW_TEXTURE);
		}
	}

}
