/*
 * Moves a player riding a RiderBoneMount onto a named bone of the mount's GeckoLib model, on the
 * client side. Both the render-state modifier and cameraOffset call seatFor. seatFor samples the
 * bone's pivot at most once per mount for a given tick and partial tick, and keeps the result in
 * SAMPLES until the next frame's Pre event clears it. samplePivot poses the model in a throwaway
 * render pass and reads the pivot in world coordinates. tickSeat sends the seat height above the
 * mount to the server and applies it locally, but only when the mount changes, the height changes
 * or ten game ticks pass.
 */
package net.lanvirel.client;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.Set;

import net.lanvirel.entity.RiderBoneMount;
import net.lanvirel.network.RiderSeatMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.joml.Vector3f;

/**
 * Places a player riding a {@link RiderBoneMount} on the mount's configured
 * rider bone, offsets the camera when the mount asks for it, and reports the
 * measured seat height to the server. When the bone cannot be sampled, the
 * methods return null and the normal ride position is used.
 */
@EventBusSubscriber(modid = "lanvirel", value = Dist.CLIENT)
public final class RiderBoneAttachment {
    private RiderBoneAttachment() {
    }

    /**
     * One cached bone result, reused only while level, mount tick count, partial tick and bone
     * name all match; seat is null after a failed sample, so a failure is cached for that key
     * instead of being retried.
     */
    private record Sample(Object level, int tick, float partialTick, String bone, Vec3 seat) {
    }

    /**
     * Identity keys give each entity instance its own entry whatever its equals does; the map is
     * emptied at every frame start.
     */
    private static final IdentityHashMap<Entity, Sample> SAMPLES = new IdentityHashMap<>();
    /**
     * Mounts whose bone is being sampled right now; a nested seatFor call for the same mount
     * returns null instead of sampling again.
     */
    private static final Set<Entity> PREPARING = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Keys of the form mount type plus bone that were already logged, so each failing pair warns
     * once while the class stays loaded.
     */
    private static final Set<String> WARNED = new HashSet<>();
    /**
     * Mount the last seat report went to; reset to null when the local player is not the live
     * first passenger of a RiderBoneMount.
     */
    private static Entity reportedSeatMount;

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        // Emptying both sets each frame limits them to entities seen in that frame and drops
        // references to removed entities.
        SAMPLES.clear();
        PREPARING.clear();
    }

    @EventBusSubscriber(modid = "lanvirel", value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void register(RegisterRenderStateModifiersEvent event) {
            // Registered for every entity renderer; only players get moved.
            event.registerEntityModifier(new TypeToken<EntityRenderer<Entity, EntityRenderState>>() {}, (entity, state) -> {
                if (!(entity instanceof Player))
                    return;
                Minecraft minecraft = Minecraft.getInstance();
                float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
                Vec3 seat = seatFor(entity, partial);
                if (seat == null)
                    return;

                // Interpolated position of the rider for this frame, so delta is the shift from
                // where it would be drawn to the seat.
                Vec3 original = new Vec3(Mth.lerp(partial, entity.xOld, entity.getX()),
                        Mth.lerp(partial, entity.yOld, entity.getY()),
                        Mth.lerp(partial, entity.zOld, entity.getZ()));
                if (state instanceof HumanoidRenderState humanoid && humanoid.isPassenger) {
                    // Lower the seat by the rider's hip height, scaled with the rider.
                    double hipAboveOrigin = 0.7040625f * humanoid.scale;
                    seat = seat.add(0.0, -hipAboveOrigin, 0.0);
                }
                Vec3 delta = seat.subtract(original);
                if (!finite(delta))
                    return;

                // Shift the rider's render position onto the sampled seat.
                state.x += delta.x;
                state.y += delta.y;
                state.z += delta.z;
            });
        }
    }

    /**
     * Returns the shift from the rider's interpolated position to the seat, lowered by the hip
     * height for players. It returns null when the mount has camera follow off, no seat can be
     * sampled, or the result is not finite.
     */
    public static Vec3 cameraOffset(Entity rider, float partialTick) {
        if (rider == null || !(rider.getVehicle() instanceof RiderBoneMount settings)
                || !settings.ultimateRiderCameraFollow())
            return null;
        Vec3 seat = seatFor(rider, partialTick);
        if (seat == null)
            return null;
        // Match the hip-height lowering applied to the rendered rider.
        if (rider instanceof Player player)
            seat = seat.add(0.0, -0.7040625f * player.getScale(), 0.0);
        Vec3 original = new Vec3(Mth.lerp(partialTick, rider.xo, rider.getX()),
                Mth.lerp(partialTick, rider.yo, rider.getY()),
                Mth.lerp(partialTick, rider.zo, rider.getZ()));
        Vec3 delta = seat.subtract(original);
        return finite(delta) ? delta : null;
    }

    /**
     * Requires the rider to be the mount's first passenger, a live mount, all three in the client
     * level, and a non-blank bone name; any other case yields null.
     */
    private static Vec3 seatFor(Entity rider, float partialTick) {
        Entity mount = rider.getVehicle();
        if (!(mount instanceof RiderBoneMount settings) || mount.getFirstPassenger() != rider || !mount.isAlive())
            return null;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || mount.level() != minecraft.level || rider.level() != mount.level())
            return null;
        String bone = settings.ultimateRiderBone();
        if (bone == null || bone.isBlank())
            return null;

        Sample cached = SAMPLES.get(mount);
        // Resample when the level, mount tick, partial tick or bone name no longer match; a mount
        // that advanced one tick misses the cache.
        if (cached == null || cached.level() != mount.level() || cached.tick() != mount.tickCount
                || cached.partialTick() != partialTick || !cached.bone().equals(bone)) {
            // A false result means this mount is already mid-sample higher up the call stack.
            if (!PREPARING.add(mount))
                return null;
            Vec3 seat = null;
            try {
                seat = samplePivot(mount, bone, partialTick);
            } catch (RuntimeException exception) {
                // Warn once per mount type and bone, then fall back to the normal ride height.
                String key = mount.getType() + ":" + bone;
                if (WARNED.add(key))
                    LogUtils.getLogger().warn("Rider bone '{}' could not be sampled for {}; using normal ride height", bone, mount.getType(), exception);
            } finally {
                // Runs even when sampling throws, so the mount is never left blocked.
                PREPARING.remove(mount);
            }
            // Stores null seats as well, so a missing bone is not sampled again for the same key.
            cached = new Sample(mount.level(), mount.tickCount, partialTick, bone, seat);
            SAMPLES.put(mount, cached);
        }
        if (cached.seat() == null)
            return null;
        Vec3 result = cached.seat();
        return finite(result) ? result : null;
    }

    /**
     * Returns null when the mount's renderer is not a GeoEntityRenderer or the model has no bone
     * of that name; other failures propagate to seatFor.
     */
    private static Vec3 samplePivot(Entity mount, String name, float partialTick) {
        EntityRenderer<?, ?> entityRenderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(mount);
        if (!(entityRenderer instanceof GeoEntityRenderer geo))
            return null;
        @SuppressWarnings({"unchecked", "rawtypes"})
        GeoRenderer renderer = geo;
        @SuppressWarnings("unchecked")
        EntityRenderState state = geo.createRenderState(mount, partialTick);
        // A fresh stack means the posed pivot is relative to the render state's origin, which is
        // added back below.
        PoseStack stack = new PoseStack();
        RenderPassInfo pass = RenderPassInfo.create(renderer, state, stack, new CameraRenderState(), false);
        Optional<GeoBone> bone = pass.model().getBone(name);
        if (bone.isEmpty())
            return null;

        /*
         * Apply the renderer's model scale and render pose, then capture the
         * bone's pivot inside the posed pass, offset by the render state's
         * position.
         */
        renderer.scaleModelForRender(pass, 1f, 1f);
        renderer.adjustRenderPose(pass);
        // One-element array so the lambda can hand back the transformed point.
        Vector3f[] point = {null};
        pass.renderPosed(() -> {
            RenderUtil.transformToBone(stack, bone.get());
            point[0] = stack.last().pose().transformPosition(new Vector3f());
        });
        if (point[0] == null || !point[0].isFinite())
            return null;
        Vec3 seat = new Vec3(state.x + point[0].x, state.y + point[0].y, state.z + point[0].z);
        return finite(seat) ? seat : null;
    }

    private static long reportedSeatTick = Long.MIN_VALUE;
    /**
     * NaN marks "no seat height" and is also what gets sent when no seat is available.
     */
    private static float reportedSeatHeight = Float.NaN;

    /**
     * Clearing the mount together with the tick and height means the next valid ride sends a
     * report at once, because the mount differs.
     */
    public static void tickSeat() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer rider = minecraft.player;
        Entity mount = rider == null ? null : rider.getVehicle();
        if (minecraft.level == null || !(mount instanceof RiderBoneMount) || mount.getFirstPassenger() != rider
                || !mount.isAlive()) {
            reportedSeatMount = null;
            reportedSeatTick = Long.MIN_VALUE;
            reportedSeatHeight = Float.NaN;
            return;
        }
        /*
         * Nothing is sent while paused. Otherwise the seat height is reported
         * when the mount changes, the height changes, or at least every 10
         * game ticks.
         */
        if (minecraft.isPaused())
            return;
        // Partial tick 0 samples the tick position; for example, seat.y 65.8 over mount.yOld 64
        // gives height 1.8.
        Vec3 seat = seatFor(rider, 0f);
        float height = seat == null ? Float.NaN : (float) (seat.y - mount.yOld);
        // Infinite heights, or heights more than 256 blocks from the mount, are sent as NaN.
        if (Float.isInfinite(height) || Float.isFinite(height) && Math.abs(height) > 256f)
            height = Float.NaN;

        long now = minecraft.level.getGameTime();
        // Changed when availability flips or the value moves more than 0.001: 1.8 to 1.8005 is not
        // a change, 1.8 to 1.802 is.
        boolean changed = Float.isNaN(height) != Float.isNaN(reportedSeatHeight)
                || Float.isFinite(height) && Math.abs(height - reportedSeatHeight) > 0.001f;
        // Game time earlier than the last report also counts as elapsed.
        boolean intervalElapsed = now < reportedSeatTick || now - reportedSeatTick >= 10L;
        if (reportedSeatMount != mount || changed || intervalElapsed) {
            ClientPacketDistributor.sendToServer(new RiderSeatMessage(mount.getId(), height));
            // Predict locally for immediate feedback.
            ((RiderBoneMount) mount).ultimatePredictSeatHeight(rider, height);
            reportedSeatMount = mount;
            reportedSeatTick = now;
            reportedSeatHeight = height;
        }
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }
}
