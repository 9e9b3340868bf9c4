package net.lanvirel.item.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiConsumer;

import net.lanvirel.client.renderer.BladeTrailSupport;
import net.lanvirel.client.renderer.GuiItemGlint;
import net.lanvirel.client.renderer.GuiItemLighting;
import net.lanvirel.client.renderer.StaticItemGuiSupport;
import net.lanvirel.item.ColossalWebItem;
import net.lanvirel.item.model.ColossalWebItemModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Renders the item through GeckoLib, adding a blade trail layer, a tinted enchant glint pass and,
 * in the GUI, a pre-baked static mesh with fixed slot extents.
 */
public class ColossalWebItemRenderer extends GeoItemRenderer<ColossalWebItem> {
	public ColossalWebItemRenderer() {
		super(new ColossalWebItemModel());
		this.withRenderLayer(new UltimateBladeTrailLayer(this));
	}

	/**
	 * Blade trail. The rendered stack is stored in the render state so the
	 * trail layer can resolve the trail bones for the current display context
	 * and capture each bone's position while the model is drawn.
	 */
	private static final DataTicket<ItemStack> TRAIL_STACK = DataTicket.create("lanvirel_colossal_web_trail_stack", ItemStack.class);

	private static final class UltimateBladeTrailLayer extends GeoRenderLayer<ColossalWebItem, RenderData, GeoRenderState> {
		UltimateBladeTrailLayer(ColossalWebItemRenderer renderer) {
			super(renderer);
		}

		@Override
		public void addPerBoneRender(RenderPassInfo<GeoRenderState> renderPassInfo, BiConsumer<GeoBone, PerBoneRender<GeoRenderState>> consumer) {
			// Skipped passes must not start a trail, or BladeTrailSupport would begin a frame that
			// no bone ever captures.
			if (!renderPassInfo.willRender()) return;
			// An empty stack stands in when no stack was captured, so the trail lookup still
			// receives a non-null stack.
			ItemStack stack = renderPassInfo.renderState().getOrDefaultGeckolibData(TRAIL_STACK, ItemStack.EMPTY);
			String context = renderPassInfo.renderState().getOrDefaultGeckolibData(DataTickets.ITEM_RENDER_PERSPECTIVE, ItemDisplayContext.NONE).name();
			BladeTrailSupport.begin(stack, context);
			// Only the bones BladeTrailSupport names for this stack and context get a trail hook.
			for (String bone : BladeTrailSupport.bones(stack, context))
				renderPassInfo.model().getBone(bone).ifPresent(geoBone -> consumer.accept(geoBone, (info, targetBone, bufferSource) -> {
					// Bone origin transformed by the current pose.
					Vector3f world = info.poseStack().last().pose().transformPosition(new Vector3f());
					// The transform runs while this bone's pose is current, so the captured point
					// follows the animated bone rather than the model origin.
					BladeTrailSupport.draw(BladeTrailSupport.capture(stack, context, targetBone.name(), world.x, world.y, world.z, info.renderState().getPartialTick()), bufferSource);
				}));
		}
	}

	@Override
	public RenderType getRenderType(GeoRenderState state, Identifier texture) {
		// GUI icons use full-bright lighting so they do not shade with world light; a null texture
		// falls through to GeckoLib's default.
		if (texture != null && state.getGeckolibData(DataTickets.ITEM_RENDER_PERSPECTIVE) == ItemDisplayContext.GUI)
			return GuiItemLighting.fullBright(texture);
		return super.getRenderType(state, texture);
	}

	/* Enchant glint tint, taken from the stack when it has one. */
	private static final DataTicket<Integer> GLINT_TINT = DataTicket.create("lanvirel_colossal_web_glint_tint", Integer.class);
	/** Null when the stack has no glint; otherwise the GUI or world glint type for the tint. */
	private RenderType glintType(GeoRenderState state) {
		// A missing HAS_GLINT entry counts as no glint.
		if (!state.getOrDefaultGeckolibData(DataTickets.HAS_GLINT, false)) return null;
		// A tint of -1 means the stack had no tint, since captureDefaultRenderState only stores
		// non-negative tints.
		int tint = state.getOrDefaultGeckolibData(GLINT_TINT, -1);
		return state.getGeckolibData(DataTickets.ITEM_RENDER_PERSPECTIVE) == ItemDisplayContext.GUI ? GuiItemGlint.guiType(tint) : GuiItemGlint.tintedWorldType(tint);
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> renderPassInfo, OrderedSubmitNodeCollector collector, RenderType renderType) {
		// The normal pass always runs first, so the glint is drawn over the finished texture pass.
		super.submitRenderTasks(renderPassInfo, collector, renderType);
		GeoRenderState state = renderPassInfo.renderState();
		// Only piggyback the main texture pass, and never the missingno model.
		if (renderType == null || renderType != getRenderType(state, getTextureLocation(state)) || renderPassInfo.model().isMissingno()) return;
		RenderType glint = glintType(state);
		if (glint != null) super.submitRenderTasks(renderPassInfo, collector, glint);
	}

	/* Cached GUI extents of the baked model, handed to the item render state for GUI framing. */
	private final StaticItemGuiSupport.BoundsCache guiBounds = new StaticItemGuiSupport.BoundsCache();

	@Override
	public void captureDefaultRenderState(ColossalWebItem animatable, RenderData renderData, GeoRenderState renderState, float partialTick) {
		super.captureDefaultRenderState(animatable, renderData, renderState, partialTick);
		// Negative tints are left out, so glintType later reads the -1 default.
		int tint = GuiItemGlint.tint(renderData.itemStack());
		if (tint >= 0) renderState.addGeckolibData(GLINT_TINT, tint);
		// The stack is stored for every perspective because the trail layer needs it outside the
		// GUI too.
		renderState.addGeckolibData(TRAIL_STACK, renderData.itemStack());
		// Everything below applies only to GUI rendering.
		if (renderData.renderPerspective() != ItemDisplayContext.GUI) return;

		// Full-bright packed light for the GUI view.
		renderState.addGeckolibData(DataTickets.PACKED_LIGHT, LightTexture.FULL_BRIGHT);

		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(renderState));
		/* No bones are hidden. */
		String hidden = "";
		float[] mesh = null;
		// A null mesh leaves the model path in submit in use.
		mesh = StaticItemGuiSupport.mesh(model, hidden);
		if (mesh != null) {
			renderState.addGeckolibData(GUI_MESH, mesh);
			// The GUI manager registers no controllers, so the baked static mesh is not animated.
			renderState.addGeckolibData(DataTickets.ANIMATABLE_MANAGER, GUI_MANAGER);
		}
		// Extents may be computed even when the mesh is null, and are passed to the vanilla state
		// only when that state accepts them.
		StaticItemGuiSupport.GuiExtents fixedExtents = guiBounds.get(model, hidden, scaleWidth, scaleHeight, mesh);
		if (fixedExtents != null && renderData.vanillaRenderState() instanceof StaticItemGuiSupport.BoundsState boundsState) {
			// Hand the mixins precomputed static extents for this item state.
			boundsState.geckoUseGuiExtents();
			renderState.addGeckolibData(StaticItemGuiSupport.GUI_EXTENTS, fixedExtents);
		}
	}

	/* Baked GUI mesh; when present, submit draws it directly instead of the model. */
	private static final DataTicket<float[]> GUI_MESH = DataTicket.create("lanvirel_colossal_web_gui_mesh", float[].class);
	/** Animation manager for the GUI view; it registers no controllers. */
	private static final AnimatableManager<?> GUI_MANAGER = new AnimatableManager<>(new GeoAnimatable() {
		@Override
		public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

		@Override
		public AnimatableInstanceCache getAnimatableInstanceCache() {
			// The GUI manager needs no instance cache, so any call to this fails fast.
			throw new UnsupportedOperationException("GUI cache has no animation instances");
		}
	});

	@Override
	public void submit(GeoRenderState renderState, PoseStack poseStack, SubmitNodeCollector collector, int packedLight) {
		float[] mesh = renderState.getOrDefaultGeckolibData(GUI_MESH, null);
		// Without a baked mesh, the normal GeckoLib model render is used.
		if (mesh == null) {
			super.submit(renderState, poseStack, collector, packedLight);
			return;
		}
		RenderType renderType = getRenderType(renderState, getTextureLocation(renderState));
		// A null render type means nothing is drawn for this pass.
		if (renderType == null) return;
		// Orientation is baked into the mesh; here we only apply the GUI
		// scale + centering translation.
		int light = renderState.getOrDefaultGeckolibData(DataTickets.PACKED_LIGHT, LightTexture.FULL_BRIGHT);
		int overlay = renderState.getOrDefaultGeckolibData(DataTickets.PACKED_OVERLAY, 0);
		int color = renderState.getOrDefaultGeckolibData(DataTickets.RENDER_COLOR, 0xFFFFFFFF);
		poseStack.pushPose();
		try {
			poseStack.scale(scaleWidth, scaleHeight, scaleWidth);
			// The Y offset of 0.51 is slightly above the 0.5 centre used for X and Z.
			poseStack.translate(0.5f, 0.51f, 0.5f);
			collector.submitCustomGeometry(poseStack, renderType, (saved, vertexConsumer) -> StaticItemGuiSupport.draw(mesh, saved, vertexConsumer, light, overlay, color));
			RenderType glint = glintType(renderState);
			if (glint != null) collector.submitCustomGeometry(poseStack, glint, (saved, vertexConsumer) -> StaticItemGuiSupport.drawGlint(mesh, saved, vertexConsumer));
		} finally {
			// Popping in finally keeps the pose stack balanced even when a submit throws.
			poseStack.popPose();
		}
	}
}
