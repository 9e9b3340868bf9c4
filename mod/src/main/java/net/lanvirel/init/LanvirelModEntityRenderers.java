/*
 * Registers the client-side renderers for the mod's entity types when NeoForge fires the renderer
 * registration event, binding each entity type to a factory that builds its renderer from the
 * provider context. Many projectile types reuse the vanilla ThrownItemRenderer, others get
 * dedicated renderer classes, and three use the nested ForwardItemProjectileRenderer with their
 * own scale, lighting, rotation and offset values. That nested renderer follows the
 * extract-then-submit pattern: extractRenderState copies the interpolated yaw, pitch and item
 * model into a State each frame, and submit reads only that State to position and draw the item.
 */
package net.lanvirel.init;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.lanvirel.client.renderer.AnyDimensionSpawnerRenderer;
import net.lanvirel.client.renderer.LanvirelDisplayEntityRenderer;
import net.lanvirel.client.renderer.AscendSphereAnimRenderer;
import net.lanvirel.client.renderer.BlockTestRenderer;
import net.lanvirel.client.renderer.ChronoShotRenderer;
import net.lanvirel.client.renderer.ChronoSpearShotRenderer;
import net.lanvirel.client.renderer.CrawlingRandomRenderer;
import net.lanvirel.client.renderer.DungeonTriggerRenderer;
import net.lanvirel.client.renderer.GenesisShotRenderer;
import net.lanvirel.client.renderer.GravitonShotRenderer;
import net.lanvirel.client.renderer.InsaneModeSpawnsRenderer;
import net.lanvirel.client.renderer.RandomLanviRelRenderer;
import net.lanvirel.client.renderer.RandomTermiteRenderer;
import net.lanvirel.client.renderer.RepellantRenderer;
import net.lanvirel.client.renderer.SinkholePortalRenderer;
import net.lanvirel.client.renderer.SphereAnimRenderer;
import net.lanvirel.client.renderer.TeleportGhostRenderer;
import net.lanvirel.client.renderer.TimeDistortionWaveRenderer;
import net.lanvirel.client.renderer.TormentorHitboxRenderer;
import net.lanvirel.client.renderer.TormentorTendrilRenderer;
import net.lanvirel.client.renderer.VenomSpitRenderer;
import net.lanvirel.client.renderer.WarpStaffDirectionRenderer;
import net.lanvirel.client.renderer.WebHarnessDownRenderer;
import net.lanvirel.client.renderer.WebHarnessRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(Dist.CLIENT)
public class LanvirelModEntityRenderers {
	/**
	 * Each call stores a factory that is invoked later with the provider context; the .get() calls
	 * need the entity types to already be registered when this event fires.
	 */
	@SubscribeEvent
	public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(LanvirelModEntities.TELEPORT_GHOST.get(), TeleportGhostRenderer::new);
		// ThrownItemRenderer draws the item the entity supplies as a camera-facing sprite, here
		// with its default scale and normal lighting.
		event.registerEntityRenderer(LanvirelModEntities.WEBBED_ARROW.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.WEB_HOOK.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.WEB_HARNESS.get(), WebHarnessRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.WEB_ROPE.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.POWER_HOOK.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.BLOODTHIRSTY_TENDRIL.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.INVISIBLE_ARROW.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.REPELLANT.get(), RepellantRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.AO_EFLAME.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.AO_EFLAME_2.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.WEB_HARNESS_DOWN.get(), WebHarnessDownRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.DISAPPEAR_INVISIBLE.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.BLOOD_PROJECTILE.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.DRACON_FIRE.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.HOMING_VOIDSEEKER.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.VOID_SPEAR.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.RANDOM_AR_PH_EX.get(), RandomLanviRelRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.OPAL_ARROW.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.ABYSS_EXPLOSIVE.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.JUDGEMENT_BLAST.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.VORTEX_BLAST.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.DUNGEON_TRIGGER.get(), DungeonTriggerRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.RANDOM_TERMITE.get(), RandomTermiteRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENT_BLAST.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.CRAWLING_RANDOM.get(), CrawlingRandomRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_TENDRIL.get(), TormentorTendrilRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.WIDOW_ARROW.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.TORMENT_RIFLE.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.MINIATURE_CORE.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.TORMENT_EXPLOSIVE.get(), context -> new ThrownItemRenderer(context));
		// The extra arguments give scale 1 and full brightness, so this entity is drawn at maximum
		// block light whatever its surroundings.
		event.registerEntityRenderer(LanvirelModEntities.SPINPARTITEST.get(), context -> new ThrownItemRenderer(context, 1f, true));
		event.registerEntityRenderer(LanvirelModEntities.SPHERE_ANIM.get(), SphereAnimRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.ASCENDANT_ARROW.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.ASCEND_SPHERE_ANIM.get(), AscendSphereAnimRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.WARP_STAFF_DIRECTION.get(), WarpStaffDirectionRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.INSANE_MODE_SPAWNS.get(), InsaneModeSpawnsRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.ANY_DIMENSION_SPAWNER.get(), AnyDimensionSpawnerRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.GENESIS_SHOT.get(), GenesisShotRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.CHRONO_SHOT.get(), ChronoShotRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TORMENTOR_HITBOX.get(), TormentorHitboxRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.TIME_DISTORTION_WAVE.get(), TimeDistortionWaveRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.CHRONO_SPEAR_SHOT.get(), ChronoSpearShotRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.SPACETIME_ANCHOR.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.BLOCK_TEST.get(), BlockTestRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.HOMING_SPARK.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.GRAVITON_SHOT.get(), GravitonShotRenderer::new);
		// Arguments follow the constructor order: scale 2.5, normal lighting, X rotation -90°, no
		// Y or Z rotation, right offset 0.5, no up or forward offset; orient turns this into
		// translate(0, 0, 0.5).
		event.registerEntityRenderer(LanvirelModEntities.ASCENDED_TORMENT_PROJECTILE.get(),
				context -> new ForwardItemProjectileRenderer<>(context, 2.5f, false, -90f, 0, 0, 0.5f, 0, 0));
		// Same layout as the entry above, but with scale 5 and a right offset of 1.85, which
		// orient applies as translate(0, 0, 1.85).
		event.registerEntityRenderer(LanvirelModEntities.COLOSSUS_WEB.get(),
				context -> new ForwardItemProjectileRenderer<>(context, 5.0f, false, -90f, 0, 0, 1.85f, 0, 0));

		event.registerEntityRenderer(LanvirelModEntities.WEB_GRAPPLE.get(), context -> new ThrownItemRenderer(context));
		event.registerEntityRenderer(LanvirelModEntities.VENOM_SPIT.get(), VenomSpitRenderer::new);
		// Uses an X rotation of +90° and forward -5; orient negates forward, giving translate(0,
		// 5, 0) in the rotated frame before any scaling.
		event.registerEntityRenderer(LanvirelModEntities.TORMENT_VOID_SPEAR.get(),
				context -> new ForwardItemProjectileRenderer<>(context, 5.0f, false, 90f, 0, 0, 0, 0, -5.0f));
		event.registerEntityRenderer(LanvirelModEntities.SINKHOLE_PORTAL.get(), SinkholePortalRenderer::new);
		event.registerEntityRenderer(LanvirelModEntities.LANVIREL_DISPLAY_ENTITY.get(), LanvirelDisplayEntityRenderer::new);
	}

	// Renders the entity's item turned along its yaw/pitch, with optional offset, scale and extra rotations.
	private static final class ForwardItemProjectileRenderer<T extends Entity & ItemSupplier>
			extends
				EntityRenderer<T, ForwardItemProjectileRenderer.State> {
		/**
		 * Uniform scale applied after the translation in orient, so the offsets stay in unscaled
		 * block units while the item model grows.
		 */
		private final float scale;
		/**
		 * Extra rotations in degrees about the local X, Y and Z axes, applied after scaling; a
		 * value of zero skips that rotation entirely.
		 */
		private final float xOffset;
		private final float yOffset;
		private final float zOffset;
		/**
		 * Translation applied in the frame left by the yaw and pitch rotations; orient maps up to
		 * local X, forward to negative local Y and right to local Z.
		 */
		private final float right;
		private final float up;
		private final float forward;
		/**
		 * When true, getBlockLightLevel reports 15 instead of the light at the entity's position.
		 */
		private final boolean fullBright;

		/**
		 * Taken from the context once and used during extraction to turn the entity's item stack
		 * into the renderable model held in state.item.
		 */
		private final net.minecraft.client.renderer.item.ItemModelResolver itemResolver;

		ForwardItemProjectileRenderer(EntityRendererProvider.Context context, float scale, boolean fullBright, float xOffset,
				float yOffset, float zOffset, float right, float up, float forward) {
			super(context);
			this.scale = scale;
			this.fullBright = fullBright;
			this.xOffset = xOffset;
			this.yOffset = yOffset;
			this.zOffset = zOffset;
			this.right = right;
			this.up = up;
			this.forward = forward;
			this.itemResolver = context.getItemModelResolver();
		}

		@Override
		protected int getBlockLightLevel(T entity, BlockPos pos) {
			// Only block light is replaced; sky light still comes from the superclass.
			return this.fullBright ? 15 : super.getBlockLightLevel(entity, pos);
		}

		/**
		 * Each mulPose and translate post-multiplies, so every step acts in the frame left by the
		 * one before it. Example: yaw 30° and pitch 10° give a -60° turn about Y, then a 100° tilt
		 * about the new Z axis, then the offset, scale and extra rotations.
		 */
		private void orient(PoseStack poseStack, float yaw, float pitch) {
			poseStack.mulPose(Axis.YP.rotationDegrees(yaw - 90f));
			poseStack.mulPose(Axis.ZP.rotationDegrees(pitch + 90f));
			if (this.right != 0 || this.up != 0 || this.forward != 0)
				poseStack.translate(this.up, -this.forward, this.right);
			poseStack.scale(this.scale, this.scale, this.scale);
			if (this.xOffset != 0)
				poseStack.mulPose(Axis.XP.rotationDegrees(this.xOffset));
			if (this.yOffset != 0)
				poseStack.mulPose(Axis.YP.rotationDegrees(this.yOffset));
			if (this.zOffset != 0)
				poseStack.mulPose(Axis.ZP.rotationDegrees(this.zOffset));
		}

		/**
		 * Extends ThrownItemRenderState so the item model, light coordinates and outline colour it
		 * carries are available to submit, and adds the interpolated yaw and pitch.
		 */
		private static final class State extends net.minecraft.client.renderer.entity.state.ThrownItemRenderState {
			float yaw;
			float pitch;
		}

		@Override
		public State createRenderState() {
			return new State();
		}

		@Override
		public void extractRenderState(T entity, State state, float partialTick) {
			super.extractRenderState(entity, state, partialTick);
			// getYRot and getXRot with the partial tick blend the previous and current rotation,
			// so the item turns smoothly between game ticks.
			state.yaw = entity.getYRot(partialTick);
			state.pitch = entity.getXRot(partialTick);
			// Refreshes state.item every frame from the entity's current item using the GROUND
			// display context; submit draws whatever model this call leaves in state.item.
			itemResolver.updateForNonLiving(state.item, ((net.minecraft.world.entity.projectile.ItemSupplier) entity).getItem(),
					net.minecraft.world.item.ItemDisplayContext.GROUND, entity);
		}

		@Override
		public void submit(State state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState camera) {
			// The push and the pop in finally keep the rotations, offset and scale from leaking
			// into later draws, even if submitting the item throws.
			poseStack.pushPose();
			try {
				this.orient(poseStack, state.yaw, state.pitch);
				state.item.submit(poseStack, submitNodeCollector, state.lightCoords,
						net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, state.outlineColor);
			} finally {
				poseStack.popPose();
			}
			// Called after the pose is popped, so the base renderer's own drawing uses the
			// untransformed entity frame rather than the rotated and scaled one.
			super.submit(state, poseStack, submitNodeCollector, camera);
		}
	}
}
