/*
 * Registers a client-side renderer for each custom entity type when the mod event bus fires the
 * renderer registration event, and defines a private item-based renderer for projectiles that must
 * point along their flight path. Most types reuse ThrownItemRenderer through its constructor
 * reference, a few get dedicated renderer classes, and three use ForwardItemProjectileRenderer
 * built by lambdas with per-type scale and offsets. That renderer turns the pose stack from the
 * entity's interpolated rotation and draws the entity's item. It then restores the stack before
 * handing control to the base renderer.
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
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribing on the MOD bus with Dist.CLIENT keeps this class and its renderer classes off a
 * dedicated server, where they could not load.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class LanvirelModEntityRenderers {
	/**
	 * Runs once during client setup; every entity type registered in LanvirelModEntities that is
	 * spawned on the client needs an entry here or it has no renderer.
	 */
	@SubscribeEvent
	public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
		// Each call pairs a type supplier's value with a factory that takes the provider context;
		// the raw EntityType cast lets factories whose generic types do not match the entity class
		// be accepted.
		event.registerEntityRenderer((EntityType) LanvirelModEntities.TELEPORT_GHOST.get(), TeleportGhostRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.WEBBED_ARROW.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.WEB_HOOK.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.WEB_HARNESS.get(), WebHarnessRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.WEB_ROPE.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.POWER_HOOK.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.BLOODTHIRSTY_TENDRIL.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.INVISIBLE_ARROW.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.REPELLANT.get(), RepellantRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.AO_EFLAME.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.AO_EFLAME_2.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.WEB_HARNESS_DOWN.get(), WebHarnessDownRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.DISAPPEAR_INVISIBLE.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.BLOOD_PROJECTILE.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.DRACON_FIRE.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.HOMING_VOIDSEEKER.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.VOID_SPEAR.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.RANDOM_AR_PH_EX.get(), RandomLanviRelRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.OPAL_ARROW.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.ABYSS_EXPLOSIVE.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.JUDGEMENT_BLAST.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.VORTEX_BLAST.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.DUNGEON_TRIGGER.get(), DungeonTriggerRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.RANDOM_TERMITE.get(), RandomTermiteRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.TORMENT_BLAST.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.CRAWLING_RANDOM.get(), CrawlingRandomRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.TORMENTOR_TENDRIL.get(), TormentorTendrilRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.WIDOW_ARROW.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.TORMENT_RIFLE.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.MINIATURE_CORE.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.TORMENT_EXPLOSIVE.get(), ThrownItemRenderer::new);
		// Uses the three-argument ThrownItemRenderer constructor with 1.0f and true, unlike the
		// method references, which use the one-argument constructor and its defaults.
		event.registerEntityRenderer((EntityType) LanvirelModEntities.SPINPARTITEST.get(), context -> (EntityRenderer) new ThrownItemRenderer(context, 1.0f, true));
		event.registerEntityRenderer((EntityType) LanvirelModEntities.SPHERE_ANIM.get(), SphereAnimRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.ASCENDANT_ARROW.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.ASCEND_SPHERE_ANIM.get(), AscendSphereAnimRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.WARP_STAFF_DIRECTION.get(), WarpStaffDirectionRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.INSANE_MODE_SPAWNS.get(), InsaneModeSpawnsRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.ANY_DIMENSION_SPAWNER.get(), AnyDimensionSpawnerRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.GENESIS_SHOT.get(), GenesisShotRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.CHRONO_SHOT.get(), ChronoShotRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.TORMENTOR_HITBOX.get(), TormentorHitboxRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.TIME_DISTORTION_WAVE.get(), TimeDistortionWaveRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.CHRONO_SPEAR_SHOT.get(), ChronoSpearShotRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.SPACETIME_ANCHOR.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.BLOCK_TEST.get(), BlockTestRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.HOMING_SPARK.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.GRAVITON_SHOT.get(), GravitonShotRenderer::new);
		// These projectiles draw their item model aligned with the direction of flight.
		event.registerEntityRenderer((EntityType) LanvirelModEntities.ASCENDED_TORMENT_PROJECTILE.get(), ctx -> new ForwardItemProjectileRenderer<>(ctx, 2.5f, false, -90.0f, 0.0F, 0.0F, 0.5F, 0.0F, 0.0F));
		// Same rotation as the entry above, but twice the scale and a right offset of 1.85, which
		// orient turns into a translation of (0, 0, 1.85) in the rotated frame.
		event.registerEntityRenderer((EntityType) LanvirelModEntities.COLOSSUS_WEB.get(), ctx -> new ForwardItemProjectileRenderer<>(ctx, 5.0f, false, -90.0f, 0.0F, 0.0F, 1.85F, 0.0F, 0.0F));
		event.registerEntityRenderer((EntityType) LanvirelModEntities.WEB_GRAPPLE.get(), ThrownItemRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.VENOM_SPIT.get(), VenomSpitRenderer::new);
		// Flipped to +90 degrees and given forward = -5, which orient turns into a translation of
		// (0, 5, 0); right and up are zero here.
		event.registerEntityRenderer((EntityType) LanvirelModEntities.TORMENT_VOID_SPEAR.get(), ctx -> new ForwardItemProjectileRenderer<>(ctx, 5.0f, false, 90.0f, 0.0F, 0.0F, 0.0F, 0.0F, -5.0F));
		event.registerEntityRenderer((EntityType) LanvirelModEntities.SINKHOLE_PORTAL.get(), SinkholePortalRenderer::new);
		event.registerEntityRenderer((EntityType) LanvirelModEntities.LANVIREL_DISPLAY_ENTITY.get(), LanvirelDisplayEntityRenderer::new);
	}

	/**
	 * Bounded by ItemSupplier so the entity can hand over the ItemStack to draw; the renderer
	 * itself keeps no per-entity state, so one instance serves every entity of its type.
	 */
	private static final class ForwardItemProjectileRenderer<T extends Entity & ItemSupplier> extends EntityRenderer<T> {
		/**
		 * Uniform factor applied to all three axes after the translation, so it enlarges the model
		 * but not the right/up/forward offsets.
		 */
		private final float scale;
		/**
		 * Despite the name, xOffset, yOffset and zOffset are angles used for extra rotations after
		 * scaling, not distances.
		 */
		private final float xOffset;
		private final float yOffset;
		private final float zOffset;
		/**
		 * right, up and forward are distances in the frame left by the yaw and pitch rotations,
		 * applied before scaling.
		 */
		private final float right;
		private final float up;
		private final float forward;
		/**
		 * All three registrations pass false, so the light level from the superclass is used for
		 * them.
		 */
		private final boolean fullBright;
		private final ItemRenderer itemRenderer;

		/**
		 * The parameter order (scale, fullBright, three angles, three distances) differs from the
		 * field order; callers must follow the parameter list, as the lambdas in
		 * registerEntityRenderers do.
		 */
		ForwardItemProjectileRenderer(EntityRendererProvider.Context context, float scale, boolean fullBright, float xOffset, float yOffset, float zOffset, float right, float up, float forward) {
			super(context);
			this.scale = scale;
			this.fullBright = fullBright;
			this.xOffset = xOffset;
			this.yOffset = yOffset;
			this.zOffset = zOffset;
			this.right = right;
			this.up = up;
			this.forward = forward;
			// Fetched once from the context and kept for every draw call.
			this.itemRenderer = context.m_174025_();
		}

		@Override
		protected int m_6086_(T entity, BlockPos pos) {
			// With fullBright set, 15 replaces whatever the superclass would compute for this
			// entity and position.
			return this.fullBright ? 15 : super.m_6086_(entity, pos);
		}

		/**
		 * Order matters: rotate to the flight direction, translate, scale, then apply the extra
		 * angles. Moving the scale before the translation would multiply the offsets, e.g. 1.85 ×
		 * 5 = 9.25 for the second registration.
		 */
		private void orient(PoseStack poseStack, float yRot, float xRot) {
			// Align the model with the entity's yaw and pitch.
			poseStack.m_252781_(Axis.f_252436_.m_252977_(yRot - 90.0F));
			// The +90 on the second axis and the -90 on the first shift the frame so that the
			// model's own axis lines up with the rotation values.
			poseStack.m_252781_(Axis.f_252403_.m_252977_(xRot + 90.0F));
			// Skipped only when all three distances are zero; each of the three registrations sets
			// at least one.
			if (this.right != 0.0F || this.up != 0.0F || this.forward != 0.0F) {
				// The offset is applied in the rotated frame, so the axes are swapped accordingly.
				poseStack.m_252880_(this.up, -this.forward, this.right);
			}
			poseStack.m_85841_(this.scale, this.scale, this.scale);
			// Each extra angle rotates the scaled model about its own origin; a zero angle is
			// skipped, so for the current registrations only the first rotation runs.
			if (this.xOffset != 0.0F) poseStack.m_252781_(Axis.f_252529_.m_252977_(this.xOffset));
			if (this.yOffset != 0.0F) poseStack.m_252781_(Axis.f_252436_.m_252977_(this.yOffset));
			if (this.zOffset != 0.0F) poseStack.m_252781_(Axis.f_252403_.m_252977_(this.zOffset));
		}

		@Override
		public void m_7392_(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
			// Like ThrownItemRenderer, skip the first ticks while the projectile is still close to the camera entity.
			if (entity.f_19797_ < 2 && this.f_114476_.f_114358_.m_90592_().m_20280_(entity) < 12.25D) return;
			// Push and the pop in finally keep the shared pose stack balanced even if item
			// rendering throws; an unbalanced stack would corrupt every later draw that frame.
			poseStack.m_85836_();
			try {
				// Yaw and pitch each blend a stored field with the entity's current value by
				// partialTicks, using different Mth helpers, so the model turns smoothly between
				// ticks.
				float yRot = Mth.m_14189_(partialTicks, entity.f_19859_, entity.m_146908_());
				float xRot = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_());
				orient(poseStack, yRot, xRot);
				// The item is drawn with the GROUND display context, the default overlay, and the
				// entity's level and id for per-entity model variation.
				this.itemRenderer.m_269128_(entity.m_7846_(), ItemDisplayContext.GROUND, packedLight,
						OverlayTexture.f_118083_, poseStack, buffer, entity.m_9236_(), entity.m_19879_());
			} finally {
				poseStack.m_85849_();
			}
			// Called after the pop so the base renderer works with the pose the caller passed in,
			// not the rotated and scaled one.
			super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
		}

		@Override
		public ResourceLocation m_5478_(T entity) {
			// Returns the same atlas location for every entity; the drawing itself goes through
			// itemRenderer rather than this texture.
			return TextureAtlas.f_118259_;
		}
	}
}
