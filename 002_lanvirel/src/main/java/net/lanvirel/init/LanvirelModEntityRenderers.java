/*
 * Binds each mod entity type to a client renderer factory through Fabric's EntityRendererRegistry,
 * mostly the vanilla thrown-item renderer or a dedicated renderer class. A nested renderer draws
 * an entity's item turned to the entity's interpolated yaw and pitch. Its extractRenderState
 * copies the angles and resolves the item model into a reusable state. Its submit then rotates,
 * offsets, scales and optionally turns the pose again before sending the item for drawing.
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
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.state.ThrownItemRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Fabric limits this class to the client environment, so clientLoad belongs in client
 * initialization code only.
 */
@Environment(EnvType.CLIENT)
public class LanvirelModEntityRenderers {

    /**
     * Each call pairs one entity type with a factory that receives the renderer context; the plain
     * method references use ThrownItemRenderer's one-argument constructor, which draws the
     * entity's item at scale 1.0 facing the camera without forced brightness.
     */
    public static void clientLoad() {
        EntityRendererRegistry.register(LanvirelModEntities.TELEPORT_GHOST, TeleportGhostRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.WEBBED_ARROW, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.WEB_HOOK, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.WEB_HARNESS, WebHarnessRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.WEB_ROPE, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.POWER_HOOK, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.BLOODTHIRSTY_TENDRIL, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.INVISIBLE_ARROW, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.REPELLANT, RepellantRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.AO_EFLAME, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.AO_EFLAME_2, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.WEB_HARNESS_DOWN, WebHarnessDownRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.DISAPPEAR_INVISIBLE, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.BLOOD_PROJECTILE, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.DRACON_FIRE, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.HOMING_VOIDSEEKER, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.VOID_SPEAR, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.RANDOM_AR_PH_EX, RandomLanviRelRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.OPAL_ARROW, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.ABYSS_EXPLOSIVE, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.JUDGEMENT_BLAST, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.VORTEX_BLAST, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.DUNGEON_TRIGGER, DungeonTriggerRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.RANDOM_TERMITE, RandomTermiteRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.TORMENT_BLAST, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.CRAWLING_RANDOM, CrawlingRandomRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_TENDRIL, TormentorTendrilRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.WIDOW_ARROW, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.TORMENT_RIFLE, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.MINIATURE_CORE, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.TORMENT_EXPLOSIVE, ThrownItemRenderer::new);
        // Same thrown-item renderer, but with an explicit scale of 1.0 and full brightness, so the
        // item ignores the block light around it.
        EntityRendererRegistry.register(LanvirelModEntities.SPINPARTITEST, c -> new ThrownItemRenderer<>(c, 1.0f, true));
        EntityRendererRegistry.register(LanvirelModEntities.SPHERE_ANIM, SphereAnimRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.ASCENDANT_ARROW, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.ASCEND_SPHERE_ANIM, AscendSphereAnimRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.WARP_STAFF_DIRECTION, WarpStaffDirectionRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.INSANE_MODE_SPAWNS, InsaneModeSpawnsRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.ANY_DIMENSION_SPAWNER, AnyDimensionSpawnerRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.GENESIS_SHOT, GenesisShotRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.CHRONO_SHOT, ChronoShotRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.TORMENTOR_HITBOX, TormentorHitboxRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.TIME_DISTORTION_WAVE, TimeDistortionWaveRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.CHRONO_SPEAR_SHOT, ChronoSpearShotRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.SPACETIME_ANCHOR, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.BLOCK_TEST, BlockTestRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.HOMING_SPARK, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.GRAVITON_SHOT, GravitonShotRenderer::new);
        // Arguments after the context are, in order: scale, fullBright, rotations about X, Y and Z
        // in degrees, then right, up and forward offsets; here the item is drawn 2.5 times larger,
        // turned -90 degrees about X, and moved 0.5 along the oriented Z axis.
        EntityRendererRegistry.register(LanvirelModEntities.ASCENDED_TORMENT_PROJECTILE,
                c -> new ForwardItemProjectileRenderer<>(c, 2.5f, false, -90f, 0f, 0f, 0.5f, 0f, 0f));
        // Twice the scale of the projectile above (5.0), with the same -90 degree X turn and a
        // larger sideways shift of 1.85 along the oriented Z axis.
        EntityRendererRegistry.register(LanvirelModEntities.COLOSSUS_WEB,
                c -> new ForwardItemProjectileRenderer<>(c, 5.0f, false, -90f, 0f, 0f, 1.85f, 0f, 0f));
        EntityRendererRegistry.register(LanvirelModEntities.WEB_GRAPPLE, ThrownItemRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.VENOM_SPIT, VenomSpitRenderer::new);
        // Turns +90 degrees about X instead of -90, and forward -5 becomes translate(0, 5, 0),
        // moving the item 5 units along the oriented Y axis before the 5.0 scale, so the shift
        // itself is not scaled.
        EntityRendererRegistry.register(LanvirelModEntities.TORMENT_VOID_SPEAR,
                c -> new ForwardItemProjectileRenderer<>(c, 5.0f, false, 90f, 0f, 0f, 0f, 0f, -5f));
        EntityRendererRegistry.register(LanvirelModEntities.SINKHOLE_PORTAL, SinkholePortalRenderer::new);
        EntityRendererRegistry.register(LanvirelModEntities.LANVIREL_DISPLAY_ENTITY, LanvirelDisplayEntityRenderer::new);
    }

    /**
     * Renders a projectile's item oriented along its yaw/pitch, with an optional scale, extra rotations and a
     * right/up/forward offset applied in the oriented frame.
     */
    private static final class ForwardItemProjectileRenderer<T extends Entity & ItemSupplier>
            extends EntityRenderer<T, ForwardItemProjectileRenderer.State> {

        /**
         * Uniform scale applied after the offset translation, so it enlarges the item but not the
         * offset.
         */
        private final float scale;
        /**
         * xOffset, yOffset and zOffset are rotation angles in degrees about the X, Y and Z axes,
         * applied after scaling; a value of exactly 0 skips that rotation.
         */
        private final float xOffset;
        private final float yOffset;
        private final float zOffset;
        /**
         * right, up and forward are translation distances in the oriented frame; orient passes
         * them to translate as (up, -forward, right).
         */
        private final float right;
        private final float up;
        private final float forward;
        /**
         * When true, the block light used for this entity is forced to 15 whatever its
         * surroundings.
         */
        private final boolean fullBright;
        /**
         * Taken from the renderer context at construction and used every frame to fill the item
         * render state.
         */
        private final ItemModelResolver itemResolver;

        /**
         * Adds the interpolated angles to the thrown-item state so that submit can orient the item
         * without access to the entity.
         */
        private static final class State extends ThrownItemRenderState {
            float yaw;
            float pitch;
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        public void extractRenderState(T entity, State reusedState, float partialTicks) {
            // Base extraction runs first so shared fields such as light coordinates and outline
            // color are filled, including light from getBlockLightLevel below.
            super.extractRenderState(entity, reusedState, partialTicks);
            // Angles are interpolated by partialTicks between the previous and current tick,
            // giving smooth rotation between updates.
            reusedState.yaw = entity.getYRot(partialTicks);
            reusedState.pitch = entity.getXRot(partialTicks);
            // The state object is reused across frames, so the item is resolved again on each
            // call, modeled in the GROUND display context.
            this.itemResolver.updateForNonLiving(reusedState.item, entity.getItem(), ItemDisplayContext.GROUND, entity);
        }

        @Override
        public void submit(State renderState, PoseStack poseStack,
                SubmitNodeCollector submitNodeCollector,
                CameraRenderState cameraRenderState) {
            // Push and pop in try/finally keep the pose stack balanced even if orienting or
            // submitting the item throws.
            poseStack.pushPose();
            try {
                orient(poseStack, renderState.yaw, renderState.pitch);
                renderState.item.submit(poseStack, submitNodeCollector, renderState.lightCoords,
                        OverlayTexture.NO_OVERLAY, renderState.outlineColor);
            } finally {
                poseStack.popPose();
            }
            // Base submission runs after the pop, so anything it draws uses the entity's
            // unrotated, unscaled pose.
            super.submit(renderState, poseStack, submitNodeCollector, cameraRenderState);
        }

        @Override
        protected int getBlockLightLevel(T entity, BlockPos pos) {
            // 15 is the highest block light level.
            return this.fullBright ? 15 : super.getBlockLightLevel(entity, pos);
        }

        /**
         * Parameter order differs from field declaration order: the three rotation angles come
         * before the right, up and forward offsets.
         */
        ForwardItemProjectileRenderer(EntityRendererProvider.Context context,
                float scale, boolean fullBright, float xOffset, float yOffset, float zOffset,
                float right, float up, float forward) {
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

        /**
         * Yaw minus 90 about Y, then pitch plus 90 about Z, aligns the item's axes with the
         * entity's facing; for yaw 0 and pitch 0 that is a -90 degree Y turn followed by a +90
         * degree Z turn.
         */
        private void orient(PoseStack poseStack, float yaw, float pitch) {
            poseStack.mulPose(Axis.YP.rotationDegrees(yaw - 90f));
            poseStack.mulPose(Axis.ZP.rotationDegrees(pitch + 90f));
            // The offset is applied after the orientation rotations, so it moves along the oriented frame.
            if (this.right != 0f || this.up != 0f || this.forward != 0f) {
                poseStack.translate(this.up, -this.forward, this.right);
            }
            // Scaling comes after the translation and before the extra rotations, so offsets are
            // in unscaled units while the rotations turn the already scaled item.
            poseStack.scale(this.scale, this.scale, this.scale);
            // Extra rotations are applied in X, Y, Z order, each multiplying onto the current
            // pose, so changing the order changes the final orientation.
            if (this.xOffset != 0f) poseStack.mulPose(Axis.XP.rotationDegrees(this.xOffset));
            if (this.yOffset != 0f) poseStack.mulPose(Axis.YP.rotationDegrees(this.yOffset));
            if (this.zOffset != 0f) poseStack.mulPose(Axis.ZP.rotationDegrees(this.zOffset));
        }


    }
}
