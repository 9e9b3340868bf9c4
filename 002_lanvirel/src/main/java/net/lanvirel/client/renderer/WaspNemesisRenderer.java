/*
 * Renders the wasp nemesis GeckoLib model translucently, scaled by a per-entity visual factor, and
 * answers texture and bounds queries for it. addRenderData stores that factor in the render state
 * under VISUAL_SCALE, and scaleModelForRender reads it back to enlarge both model scales. Bone
 * adjustment hides the hitbox and tag_name bones, turns the head bone, then applies
 * BonePoseSupport. Submission takes the first path that applies: a glow mask set through
 * geckoGlowPass, then AnimatedWorldMesh, then CubeGeometrySupport, with the GeckoLib default
 * reached only for a null render type or the missingno model.
 */
package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.lanvirel.entity.WaspNemesisEntity;
import net.lanvirel.entity.model.WaspNemesisModel;
import net.lanvirel.procedures.WaspNemesisEntityVisualScaleProcedure;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class WaspNemesisRenderer extends GeoEntityRenderer<WaspNemesisEntity, LivingEntityRenderState> implements GeckoRendererTextureSource, GeckoRendererBoundsSource {
	/**
	 * Carries the combined visual scale from addRenderData to scaleModelForRender; readers fall
	 * back to 1.0 when it is absent.
	 */
	public static final DataTicket<Float> VISUAL_SCALE = DataTicket.create("lanvirel_wasp_nemesis_visual_scale", Float.class);
	/**
	 * Non-null only while geckoGlowPass is running, and while it is set submitRenderTasks sends
	 * passes to the glow mask path.
	 */
	private Identifier geckoGlowMask;

	public WaspNemesisRenderer(EntityRendererProvider.Context context) {
		super(context, new WaspNemesisModel());
		AnimatedWorldMesh.init();
		this.shadowRadius = 2.3F;
	}

	@Override
	public RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
		// Visible entities always draw translucent with the resolved texture; invisible ones get
		// whatever the base renderer picks.
		if (!state.isInvisible) {
			return RenderTypes.entityTranslucent(texture);
		}
		return super.getRenderType(state, texture);
	}

	public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
		// Both helper bones are skipped together with their children, so nothing parented under
		// them draws; a missing bone is simply ignored.
		snapshots.ifPresent("hitbox", bone -> bone.skipRender(true).skipChildrenRender(true));
		snapshots.ifPresent("tag_name", bone -> bone.skipRender(true).skipChildrenRender(true));
		DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
		// Runs after the head rotation, so any pose it applies lands on top of the look direction.
		BonePoseSupport.apply(renderPassInfo.renderState(), snapshots);
	}

	@Override
	public void addRenderData(WaspNemesisEntity animatable, Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
		WaspNemesisEntity entity = animatable;
		entity.level();
		entity.getX();
		entity.getY();
		entity.getZ();
		// Example: a procedure result of 2.0 with a preview scale of 0.5 stores 1.0, leaving the
		// model at its normal size.
		float scale = (float) WaspNemesisEntityVisualScaleProcedure.execute(entity);
		renderState.addGeckolibData(VISUAL_SCALE, scale * animatable.geckoPreviewScale());
	}

	@Override
	public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
		float scale = renderPassInfo.renderState().getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
		// Both axes get the same factor, so a stored 1.5 turns width and height scales of 1 and 1
		// into 1.5 and 1.5 before the base scaling runs.
		super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
	}

	/**
	 * A zero maximum keeps any death rotation the base renderer scales by this value at nothing.
	 */
	protected float getDeathMaxRotation(GeoRenderState renderState) {
		return 0.0F;
	}

	@Override
	public String geckoRendererTexture(Entity raw, float partial) {
		if (raw instanceof WaspNemesisEntity entity) {
			// Builds a fresh state from the entity with no related object, so this works outside a
			// render pass.
			GeoRenderState state = ((GeoEntityRenderer) this).createRenderState(entity, (Void) null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			Identifier id = this.getGeoModel().getTextureResource(state);
			// Anything that is not a wasp nemesis, or a model with no texture, reports the string
			// default.
			return id == null ? "default" : id.toString();
		}
		return "default";
	}

	@Override
	public double[] geckoRendererDefaultBounds(Entity raw) {
		if (raw instanceof WaspNemesisEntity entity) {
			GeoRenderState state = ((GeoEntityRenderer) this).createRenderState(entity, (Void) null);
			this.getGeoModel().addAdditionalStateData(entity, null, state);
			BakedGeoModel model = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(state));
			// Width and depth share scaleWidth; for example scale 1.0, scaleWidth 1 and entity
			// scale 2 double all three model extents.
			double scale = state.getOrDefaultGeckolibData(VISUAL_SCALE, 1.0F);
			return ModelBoundsSupport.scaled(ModelBoundsSupport.model(model),
					scale * this.scaleWidth * entity.getScale(),
					scale * this.scaleHeight * entity.getScale(),
					scale * this.scaleWidth * entity.getScale());
		}
		// Non-matching entities get an all-zero three-element array.
		return new double[3];
	}

	// Renders with the given glow mask texture while draw runs, then restores the previous one
	public void geckoGlowPass(Identifier texture, Runnable draw) {
		// Restoring in finally clears the glow mode even if draw throws, and lets a nested call
		// fall back to the outer mask.
		Identifier previous = this.geckoGlowMask;
		try {
			this.geckoGlowMask = texture;
			draw.run();
		} finally {
			this.geckoGlowMask = previous;
		}
	}

	@Override
	public void submitRenderTasks(RenderPassInfo<LivingEntityRenderState> pass, OrderedSubmitNodeCollector tasks, RenderType type) {
		// The glow mask path wins over every other path while a mask is set, as long as there is a
		// render type and a real model.
		if (this.geckoGlowMask != null && type != null && !pass.model().isMissingno()) {
			GlowMaskSupport.submit(pass, tasks, type, this.geckoGlowMask, true);
			return;
		}
		EntityType<?> entityType = pass.renderState().entityType;
		// The animated mesh is tried only for visible entities of known type, keyed by the
		// registry id string; a false return falls through.
		if (entityType != null && type != null && !pass.renderState().isInvisible) {
			Identifier texture = this.getGeoModel().getTextureResource(pass.renderState());
			if (AnimatedWorldMesh.submit(pass, tasks, type, texture, BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString()))
				return;
		}
		// Any real model with a render type ends here, so the base submission runs only for a null
		// type or the missingno model.
		if (type != null && !pass.model().isMissingno()) {
			CubeGeometrySupport.submit(pass, tasks, type);
			return;
		}
		super.submitRenderTasks(pass, tasks, type);
	}
}
