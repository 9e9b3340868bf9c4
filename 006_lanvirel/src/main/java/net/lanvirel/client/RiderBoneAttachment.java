/*
 * Places a player riding a mount that names a rider bone onto that bone's sampled position, on the
 * client. seatFor asks the mount's renderer for the bone position and caches one sample per mount
 * in SAMPLES. That cache is keyed by level, tick, partial tick and bone, and beginFrame clears it.
 * renderOffset and cameraOffset turn the seat into a delta from the rider's interpolated position.
 * tickSeat sends the seat height above the mount to the server and to the mount's own prediction,
 * but only on change or at most every 10 ticks.
 */
package net.lanvirel.client;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.RiderBoneMount;
import net.lanvirel.network.RiderSeatMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class RiderBoneAttachment {
	private RiderBoneAttachment() {}

	/**
	 * seat may be null, so a failed or empty sample is also cached and is not retried while the
	 * key fields match.
	 */
	private record Sample(Object level, int tick, float partialTick, String bone, Vec3 seat) {}

	/**
	 * Keyed by identity, so entity equals overrides never merge two mounts; the map holds strong
	 * references until beginFrame.
	 */
	private static final IdentityHashMap<Entity, Sample> SAMPLES = new IdentityHashMap<>();
	/**
	 * Holds mounts whose sample is in progress, so a nested seatFor for the same mount returns
	 * null instead of recursing.
	 */
	private static final Set<Entity> PREPARING = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Never cleared, so each mount/bone key logs at most one warning.
	 */
	private static final Set<String> WARNED = new HashSet<>();
	private static Entity reportedSeatMount;

	public static void beginFrame() {
		SAMPLES.clear();
		PREPARING.clear();
	}

	/**
	 * Returns null for non-players, when there is no seat, or when the delta is not finite.
	 */
	public static Vec3 renderOffset(Entity rider, float partialTick) {
		if (!(rider instanceof Player))
			return null;
		Vec3 seat = seatFor(rider, partialTick);
		if (seat == null)
			return null;
		Vec3 original = new Vec3(Mth.m_14139_(partialTick, rider.f_19790_, rider.m_20185_()),
				Mth.m_14139_(partialTick, rider.f_19791_, rider.m_20186_()),
				Mth.m_14139_(partialTick, rider.f_19792_, rider.m_20189_()));
		Vec3 delta = seat.m_82546_(original);
		return finite(delta) ? delta : null;
	}

	/**
	 * Uses a different set of prior-position fields than renderOffset, so camera and model can be
	 * corrected from different baselines.
	 */
	public static Vec3 cameraOffset(Entity rider, float partialTick) {
		if (rider == null || !(rider.m_20202_() instanceof RiderBoneMount settings) || !settings.ultimateRiderCameraFollow())
			return null;
		Vec3 seat = seatFor(rider, partialTick);
		if (seat == null)
			return null;
		Vec3 original = new Vec3(Mth.m_14139_(partialTick, rider.f_19854_, rider.m_20185_()),
				Mth.m_14139_(partialTick, rider.f_19855_, rider.m_20186_()),
				Mth.m_14139_(partialTick, rider.f_19856_, rider.m_20189_()));
		Vec3 delta = seat.m_82546_(original);
		return finite(delta) ? delta : null;
	}

	private static Vec3 seatFor(Entity rider, float partialTick) {
		Entity mount = rider.m_20202_();
		if (!(mount instanceof RiderBoneMount settings) || mount.m_146895_() != rider || !mount.m_6084_())
			return null;
		// Sampling is limited to the client's current level, with rider and mount in the same
		// level.
		if (Minecraft.m_91087_().f_91073_ == null || mount.m_9236_() != Minecraft.m_91087_().f_91073_ || rider.m_9236_() != mount.m_9236_())
			return null;
		String bone = settings.ultimateRiderBone();
		if (bone == null || bone.isBlank())
			return null;
		Sample cached = SAMPLES.get(mount);
		// For example, a call at partial tick 0.25 and then 0.5 in the same tick resamples, but a
		// second call at 0.5 hits the cache.
		if (cached == null || cached.level() != mount.m_9236_() || cached.tick() != mount.f_19797_ || cached.partialTick() != partialTick
				|| !cached.bone().equals(bone)) {
			// add returns false when this mount is already being sampled further up the stack.
			if (!PREPARING.add(mount))
				return null;
			Vec3 seat = null;
			try {
				seat = samplePivot(mount, bone, partialTick);
			} catch (RuntimeException ex) {
				String key = String.valueOf(mount.m_6095_()) + ":" + bone;
				if (WARNED.add(key))
					LogUtils.getLogger().warn("Rider bone '{}' could not be sampled for {}; using normal ride height", bone, mount.m_6095_(), ex);
			} finally {
				// Runs even when sampling throws, so the mount never stays blocked.
				PREPARING.remove(mount);
			}
			// Stored even when seat is null, so a throwing sampler is not called again for the
			// same key.
			cached = new Sample(mount.m_9236_(), mount.f_19797_, partialTick, bone, seat);
			SAMPLES.put(mount, cached);
		}
		if (cached.seat() == null)
			return null;
		Vec3 result = cached.seat();
		// A sitting rider's hips sit above its origin, so lower the seat by that height
		if (mount.shouldRiderSit())
			result = result.m_82520_(0.0D, -0.7040625214576721D, 0.0D);
		return finite(result) ? result : null;
	}

	/**
	 * Only renderers implementing RiderBoneRenderer can sample; any other renderer yields null and
	 * the normal ride height.
	 */
	private static Vec3 samplePivot(Entity mount, String name, float partialTick) {
		Object renderer = Minecraft.m_91087_().m_91290_().m_114382_(mount);
		if (renderer instanceof RiderBoneRenderer sampler) {
			Vec3 seat = sampler.ultimateSampleSeat(mount, partialTick, name);
			return seat != null && finite(seat) ? seat : null;
		}
		return null;
	}

	/**
	 * Long.MIN_VALUE and NaN mean nothing has been reported yet.
	 */
	private static long reportedSeatTick = Long.MIN_VALUE;
	private static float reportedSeatHeight = Float.NaN;

	public static void tickSeat() {
		Minecraft minecraft = Minecraft.m_91087_();
		LocalPlayer rider = minecraft.f_91074_;
		Entity mount = rider == null ? null : rider.m_20202_();
		// Resetting here makes the next valid mount report at once.
		if (minecraft.f_91073_ == null || !(mount instanceof RiderBoneMount) || mount.m_146895_() != rider || !mount.m_6084_()) {
			reportedSeatMount = null;
			reportedSeatTick = Long.MIN_VALUE;
			reportedSeatHeight = Float.NaN;
			return;
		}
		// While paused, the last report is kept and nothing is sent.
		if (minecraft.m_91104_())
			return;
		Vec3 seat = seatFor(rider, 0.0F);
		// NaN means no seat; the height is measured against the mount's f_19791_ field.
		float height = seat == null ? Float.NaN : (float) (seat.f_82480_ - mount.f_19791_);
		// For example, a height of 300 becomes NaN, so no extreme value is sent.
		if (Float.isInfinite(height) || Float.isFinite(height) && Math.abs(height) > 256.0F)
			height = Float.NaN;
		long now = minecraft.f_91073_.m_46467_();
		// NaN never equals NaN, so two NaN heights count as unchanged; finite heights must differ
		// by more than 0.001.
		boolean changed = Float.isNaN(height) != Float.isNaN(reportedSeatHeight) || Float.isFinite(height) && Math.abs(height - reportedSeatHeight) > 0.001F;
		// For example, a last report at time 100 forces a resend at 110; time moving backwards
		// also resends.
		if (reportedSeatMount != mount || changed || now < reportedSeatTick || now - reportedSeatTick >= 10L) {
			LanvirelMod.PACKET_HANDLER.sendToServer(new RiderSeatMessage(mount.m_19879_(), height));
			((RiderBoneMount) mount).ultimatePredictSeatHeight(rider, height);
			reportedSeatMount = mount;
			reportedSeatTick = now;
			reportedSeatHeight = height;
		}
	}

	private static boolean finite(Vec3 v) {
		return Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
	}
}
