/*
 * Moves a rider so it sits on a named GeckoLib bone of its mount instead of at the normal ride
 * height. seatFor is the shared path: it checks that the rider is the living mount's first
 * passenger in the client's level, then gets the bone pivot in world space from samplePivot and
 * caches it per mount. adjustPlayer shifts a player's render state onto that point, cameraOffset
 * gives the same shift for the camera, and tickSeat reports the seat height to the server and to
 * the mount. frame empties the per-mount caches.
 */
package net.lanvirel.client;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.util.RenderUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.Set;

import net.lanvirel.entity.RiderBoneMount;
import net.lanvirel.network.RiderSeatMessage;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class RiderBoneAttachment {
	private RiderBoneAttachment() {
	}

	/**
	 * One cached bone sample. It is reused only while level, tickCount, partial tick and bone name
	 * all match the mount's current values, and seat may be null to remember a failed lookup.
	 */
	private record Sample(
			Object level,
			int tick,
			float partialTick,
			String bone,
			Vec3 seat) {
	}

	/**
	 * Keyed by identity, so two distinct mount objects never share a sample.
	 */
	private static final IdentityHashMap<Entity, Sample> SAMPLES = new IdentityHashMap<>();
	private static final Set<Entity> PREPARING = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Mount-type-plus-bone keys that have already been logged, so each failing pair warns only
	 * once per run.
	 */
	private static final Set<String> WARNED = new HashSet<>();
	/**
	 * The last mount a seat height was sent for; it is reset to null on dismount so the next mount
	 * always triggers a send.
	 */
	private static Entity reportedSeatMount;

	public static void frame() {
		SAMPLES.clear();
		PREPARING.clear();
	}

	public static void adjustPlayer(Entity entity, EntityRenderState state, float partialTick) {
		if (!(entity instanceof Player)) {
			return;
		}
		Vec3 seat = seatFor(entity, partialTick);
		if (seat == null) {
			return;
		}
		// This is the interpolated position the renderer already placed the player at; only the
		// difference to the seat is added to the state.
		Vec3 original = new Vec3(
				Mth.lerp(partialTick, entity.xOld, entity.getX()),
				Mth.lerp(partialTick, entity.yOld, entity.getY()),
				Mth.lerp(partialTick, entity.zOld, entity.getZ()));
		if (state instanceof HumanoidRenderState humanoid && humanoid.isPassenger) {
			// Example: at scale 1.0 the target drops by 0.7040625 blocks, so a bone at y 65.0 puts
			// the player's origin at about 64.296.
			double hipAboveOrigin = 0.7040625F * humanoid.scale;
			seat = seat.add(0.0, -hipAboveOrigin, 0.0);
		}
		Vec3 delta = seat.subtract(original);
		if (!finite(delta)) {
			return;
		}
		state.x += delta.x;
		state.y += delta.y;
		state.z += delta.z;
	}

	/**
	 * Returns the offset from the rider's interpolated position to the seat, or null when there is
	 * no rider, follow is off on the mount, or there is no seat. Unlike adjustPlayer, it makes no
	 * hip adjustment and does not require the rider to be a player.
	 */
	public static Vec3 cameraOffset(Entity rider, float partialTick) {
		if (rider == null) {
			return null;
		}
		Entity mount = rider.getVehicle();
		if (!(mount instanceof RiderBoneMount settings) || !settings.ultimateRiderCameraFollow()) {
			return null;
		}
		Vec3 seat = seatFor(rider, partialTick);
		if (seat == null) {
			return null;
		}
		Vec3 original = new Vec3(
				Mth.lerp(partialTick, rider.xo, rider.getX()),
				Mth.lerp(partialTick, rider.yo, rider.getY()),
				Mth.lerp(partialTick, rider.zo, rider.getZ()));
		Vec3 delta = seat.subtract(original);
		return finite(delta) ? delta : null;
	}

	private static Vec3 seatFor(Entity rider, float partialTick) {
		Entity mount = rider.getVehicle();
		if (!(mount instanceof RiderBoneMount settings)
				|| mount.getFirstPassenger() != rider
				|| !mount.isAlive()) {
			return null;
		}
		Minecraft minecraft = Minecraft.getInstance();
		// The mount, the rider and the client's current level must all be the same level;
		// otherwise there is no seat.
		if (minecraft.level == null || mount.level() != minecraft.level || rider.level() != mount.level()) {
			return null;
		}
		String bone = settings.ultimateRiderBone();
		if (bone == null || bone.isBlank()) {
			return null;
		}
		var cached = SAMPLES.get(mount);
		// A cache hit needs exact float equality of partialTick, so every distinct partial tick
		// samples the bone again.
		if (cached == null
				|| cached.level() != mount.level()
				|| cached.tick() != mount.tickCount
				|| cached.partialTick() != partialTick
				|| !cached.bone().equals(bone)) {
			// Guards against re-entrant sampling of the same mount
			if (!PREPARING.add(mount)) {
				// A nested call for a mount that is already being sampled returns null and leaves
				// the cache untouched.
				return null;
			}
			Vec3 seat = null;
			try {
				seat = samplePivot(mount, bone, partialTick);
			} catch (RuntimeException ex) {
				String key = mount.getType() + ":" + bone;
				if (WARNED.add(key)) {
					LogUtils.getLogger().warn(
							"Rider bone '{}' could not be sampled for {}; using normal ride height",
							bone, mount.getType(), ex);
				}
			} finally {
				PREPARING.remove(mount);
			}
			cached = new Sample(mount.level(), mount.tickCount, partialTick, bone, seat);
			SAMPLES.put(mount, cached);
		}
		if (cached.seat() == null) {
			return null;
		}
		Vec3 result = cached.seat();
		return finite(result) ? result : null;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static Vec3 samplePivot(Entity mount, String name, float partialTick) {
		// Only a GeoEntityRenderer has bones to sample; any other renderer gives no seat.
		Object entityRenderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(mount);
		if (!(entityRenderer instanceof GeoEntityRenderer geo)) {
			return null;
		}
		EntityRenderState state = geo.createRenderState(mount, partialTick);
		GeoRenderer renderer = geo;
		PoseStack stack = new PoseStack();
		// A fresh PoseStack and an empty camera state are used, so the resulting pose is measured
		// from the origin and later offset by state.x/y/z.
		RenderPassInfo pass = RenderPassInfo.create(renderer, state, stack, new CameraRenderState(), false);
		Optional<GeoBone> bone = pass.model().getBone(name);
		if (bone.isEmpty()) {
			return null;
		}
		renderer.scaleModelForRender(pass, 1.0F, 1.0F);
		renderer.adjustRenderPose(pass);
		// The one-element array lets the lambda hand the point out; it stays null if renderPosed
		// never runs the callback.
		Vector3f[] point = {null};
		pass.renderPosed(() -> {
			RenderUtil.transformToBone(stack, bone.get());
			// Transforming the origin through the bone's pose gives the bone pivot relative to the
			// render state's position.
			point[0] = stack.last().pose().transformPosition(new Vector3f());
		});
		if (point[0] == null || !point[0].isFinite()) {
			return null;
		}
		Vec3 seat = new Vec3(
				state.x + point[0].x,
				state.y + point[0].y,
				state.z + point[0].z);
		return finite(seat) ? seat : null;
	}

	private static long reportedSeatTick = Long.MIN_VALUE;
	private static float reportedSeatHeight = Float.NaN;

	public static void tickSeat() {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer rider = minecraft.player;
		Entity mount = rider == null ? null : rider.getVehicle();
		if (minecraft.level == null
				|| !(mount instanceof RiderBoneMount)
				|| mount.getFirstPassenger() != rider
				|| !mount.isAlive()) {
			reportedSeatMount = null;
			reportedSeatTick = Long.MIN_VALUE;
			reportedSeatHeight = Float.NaN;
			return;
		}
		// While the game is paused nothing is sent and the last report is kept, so after resuming
		// the comparison is against the values from before the pause.
		if (minecraft.isPaused()) {
			return;
		}
		Vec3 seat = seatFor(rider, 0.0F);
		// Height is taken at partial tick 0 and measured from the mount's previous-tick y. For
		// example, seat.y 70.5 with yOld 69.0 gives 1.5; NaN means there is no bone seat.
		float height = seat == null ? Float.NaN : (float) (seat.y - mount.yOld);
		// Infinite heights and heights more than 256 blocks from the mount are sent as NaN.
		if (Float.isInfinite(height)
				|| Float.isFinite(height) && Math.abs(height) > 256.0F) {
			height = Float.NaN;
		}
		// If now is below reportedSeatTick the height is also resent. The initial Long.MIN_VALUE
		// makes the subtraction wrap negative, but the null reportedSeatMount already forces that
		// first send.
		long now = minecraft.level.getGameTime();
		// Two NaNs count as unchanged; otherwise a change must exceed 0.001 blocks.
		boolean changed = Float.isNaN(height) != Float.isNaN(reportedSeatHeight)
				|| Float.isFinite(height) && Math.abs(height - reportedSeatHeight) > 0.001F;
		// Resend on change, on a new mount, or at least every 10 game ticks
		if (reportedSeatMount == mount && !changed && now - reportedSeatTick < 10L && now >= reportedSeatTick) {
			return;
		}
		ClientPlayNetworking.send(new RiderSeatMessage(mount.getId(), height));
		((RiderBoneMount) mount).ultimatePredictSeatHeight(rider, height);
		reportedSeatMount = mount;
		reportedSeatTick = now;
		reportedSeatHeight = height;
	}

	private static boolean finite(Vec3 v) {
		return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}
}
