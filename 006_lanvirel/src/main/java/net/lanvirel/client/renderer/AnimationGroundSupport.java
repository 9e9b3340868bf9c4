/*
 * Bends animated two-bone legs so each foot meets the block surface beneath it. Callers register
 * legs with define and refresh settings each tick through apply or applyProbes. While an entity
 * marked by enterDraw is drawn, applyAnimatedDrawPose applies the other pose layers, runs
 * solvePose against that pose, and writes the hip and knee angles as one named layer. Probing,
 * planting, fallback planning and linear smoothing of the requested offset run once per game tick.
 * Rotation interpolation toward the solved correction advances with elapsed render time.
 * Per-entity State sits in a weak cache that is wiped when the client level changes.
 */
package net.lanvirel.client.renderer;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationProcessor;

public final class AnimationGroundSupport {
	/**
	 * MAX_LEGS caps the definitions per entity. FOOT_HISTORY is the length of each foot's ring
	 * buffer of tip heights. REJECTED_FOOT_MEMORY caps the remembered rejected plants; the oldest
	 * is dropped first.
	 */
	private static final int MAX_LEGS = 32, FOOT_HISTORY = 120, REJECTED_FOOT_MEMORY = 16;
	/**
	 * A standing body probes at most 3 times per idle cycle, at least 10 ticks apart. After its
	 * movement animation changes, a stationary ridden body waits 24 ticks before probing again.
	 */
	private static final int IDLE_SEARCH_ATTEMPTS = 3, IDLE_SEARCH_INTERVAL = 10, MOUNTED_PROBE_RESUME_TICKS = 24;
	private static final String OWNER = "geckorenderer_animation_ground";
	/**
	 * SMOOTHING_PER_TICK moves the applied offset 35% of the remaining gap each tick. For example,
	 * going from 0 toward 1 gives 0.35, then 0.5775.
	 */
	static final double MAX_HEIGHT_CORRECTION = 4.0D, PROBE_ABOVE = 2.0D, PROBE_BELOW = 6.0D, SMOOTHING_PER_TICK = 0.35D;
	/**
	 * These are degree limits for accepting a solve. The hip limit applies to the hip rotation
	 * itself and the knee limit to the change in local knee rotation. A solve over either limit is
	 * refused at that length.
	 */
	static final double MAX_HIP_CORRECTION = 75.0D, MAX_KNEE_CORRECTION = 110.0D;
	static final double INTERPOLATION_SPEED = 180.0D;
	static final boolean DEBUG = false;

	/**
	 * Weak keys let entities that are no longer referenced drop out. define refuses new entries at
	 * 128 entities, and valid clears the whole map on a level change.
	 */
	static final Map<Entity, State> CACHE = new WeakHashMap<>();
	/**
	 * Holds the last client level seen by valid, compared by identity, so a level switch can be
	 * detected without keeping the old level alive.
	 */
	static WeakReference<Object> LEVEL = new WeakReference<>(null);

	/**
	 * Per-leg runtime data for one animation profile. It holds a rolling window of model-space tip
	 * heights, the smoothed offset and inward fraction with last tick's values for partial-tick
	 * blending, a planted target with its bend reference, idle search counters and remembered
	 * rejected plants.
	 */
	static final class Foot {
		final double[] history = new double[FOOT_HISTORY];
		int stored, count;
		/**
		 * minimum is the lowest sample in the current window. previousApplied/appliedCorrection
		 * and previousInward/inwardProgress are blended by the partial tick. selectedSurface is
		 * NaN when the last probe found nothing.
		 */
		double minimum, previousApplied, appliedCorrection, previousInward, inwardProgress, selectedSurface = Double.NaN, requestedCorrection, requestedInward;
		/**
		 * bendReferenceTarget records which plant bendReferenceNormal belongs to; solvePose
		 * compares it with plantedTarget by identity.
		 */
		ChainMath.V plantedTarget, bendReferenceTarget, bendReferenceNormal;
		/**
		 * Becomes true once the interpolated hip and knee corrections are within 0.05 degrees of
		 * the solved ones. From then on the corrections follow the solver with no interpolation.
		 */
		boolean plantSettled;

		/**
		 * Counts idle probes since the last reset. At IDLE_SEARCH_ATTEMPTS, solvePose stops
		 * probing and reuses selectedSurface.
		 */
		int idleSearchAttempts;

		/**
		 * Set once the idle fallback has been planned for this cycle, even when the plan was
		 * refused and idleFallback stays null, so planning is not repeated every tick.
		 */
		boolean idleFallbackReady;

		Fallback idleFallback;

		/**
		 * Before this tick an idle foot holds its current offsets instead of probing.
		 */
		long nextIdleSearchTick;
		/**
		 * Starts a fresh idle cycle: the next tick may probe at once and the fallback is planned
		 * again.
		 */
		void resetIdleSearch() {
			idleSearchAttempts = 0;
			idleFallbackReady = false;
			idleFallback = null;
			nextIdleSearchTick = 0L;
		}
		/**
		 * Created on the first rejection. It is a bounded FIFO of REJECTED_FOOT_MEMORY targets.
		 */
		ArrayDeque<ChainMath.V> rejectedPlants;
		/**
		 * Moves the current plant into the rejection memory and unplants the foot. solvePose calls
		 * it only while plantedTarget is non-null, which matters because ArrayDeque refuses null
		 * elements.
		 */
		void rejectPlant() {
			if (rejectedPlants == null)
				rejectedPlants = new ArrayDeque<>();
			if (rejectedPlants.size() == REJECTED_FOOT_MEMORY)
				rejectedPlants.removeFirst();
			rejectedPlants.addLast(plantedTarget);
			plantedTarget = null;
		}
		/**
		 * A target matches a rejected one within 0.5 horizontally (squared distance at most 0.25)
		 * and within 0.25 vertically. For example, offsets of 0.3 in x and 0.3 in z give 0.18, so
		 * that counts as a match.
		 */
		boolean rejectedPlant(ChainMath.V target) {
			if (rejectedPlants == null)
				return false;
			for (ChainMath.V rejected : rejectedPlants) {
				double x = target.x() - rejected.x(), z = target.z() - rejected.z();
				if (x * x + z * z <= 0.25D && Math.abs(target.y() - rejected.y()) <= 0.25D)
					return true;
			}
			return false;
		}
		/**
		 * Long.MIN_VALUE forces the line test on the next moving fallback. fallbackLineClear
		 * caches the result until the next scheduled test.
		 */
		long nextFallbackLineTest = Long.MIN_VALUE;
		boolean fallbackLineClear;

		/**
		 * Set when a top face was hit but refused. It then suppresses the fallback height, so the
		 * foot does not drop past ground it declined.
		 */
		boolean rejectedSurface;

		/**
		 * nearest is the closest reachable compromise contact that considerNearest found during
		 * this tick's probes, and nearestError is its distance from the requested target.
		 * solvePose resets both before probing.
		 */
		ChainMath.V nearest;

		double nearestError;
		/**
		 * Stores y in the ring slot, advances the write index and recomputes minimum over the
		 * newest min(count, window) samples, walking backwards. With 120 slots and stored just
		 * wrapped to 0, i=0 reads (0-1+120)%120 = 119, the newest sample.
		 */
		void sample(double y, int window) {
			history[stored] = y;
			stored = (stored + 1) % history.length;
			count = Math.min(history.length, count + 1);
			minimum = Double.POSITIVE_INFINITY;
			for (int i = 0; i < Math.min(count, window); i++)
				minimum = Math.min(minimum, history[(stored - 1 - i + history.length) % history.length]);
		}
	}

	/**
	 * Identifies one solve: frame serial, partial tick and every setting. An equal request means
	 * this frame's pose is already solved.
	 */
	record RenderRequest(long frame, float partial, double maximumCorrection, double probeAbove, double probeBelow, double speed, double fallback, boolean limit, int progressiveSteps, boolean requireClear, boolean inspect) {
	}

	/**
	 * Ground data for one entity. legs, feet, hipCorrection and kneeCorrection are parallel arrays
	 * indexed by leg, so define rebuilds all of them together.
	 */
	static final class State {
		RenderRequest lastRequest;
		DrawSettings drawSettings;
		int lastConfiguredAge;
		/**
		 * Ordered like definitions, which is insertion order; replacing an existing key keeps its
		 * slot.
		 */
		String[][] legs = new String[0][];
		Set<String> wantedBones = Set.of();
		/**
		 * Long.MIN_VALUE makes the next solvePose run the per-tick work and treat it as
		 * non-sequential.
		 */
		long tick = Long.MIN_VALUE;
		long diagnosticTick = Long.MIN_VALUE;
		/**
		 * Origin, rotation and scale at the last rebase. solvePose compares against them to decide
		 * whether the body is moving.
		 */
		ChainMath.V placementOrigin;
		ChainMath.Q placementRotation;
		double placementScale;
		boolean bodyMoving;
		String animation = "";
		String movementAnimation;
		long mountedProbeResumeTick;
		/**
		 * Zero means no scale has been seen yet, so the first select never counts as a scale
		 * change.
		 */
		double scale;
		final LinkedHashMap<String, String[]> definitions = new LinkedHashMap<>();
		Foot[] feet = feet(0);
		/**
		 * The true flag gives access order, so the first key is the least recently used profile
		 * and is the one evicted once 8 are stored.
		 */
		final LinkedHashMap<String, Foot[]> profiles = new LinkedHashMap<>(8, .75f, true);
		/**
		 * NaN makes the first frame's elapsed time a fixed 1/60 second.
		 */
		double renderTime = Double.NaN;
		ChainMath.Q[] hipCorrection = identities(0), kneeCorrection = identities(0);
		/**
		 * Switches feet to the profile for activeKey. A scale change above 1e-5 clears every
		 * profile and drops plant, bend, rejection and idle data. A newly created profile is
		 * seeded with each old foot's minimum as a single sample. Smoothed offsets and inward
		 * progress are always carried over, so a switch never jumps the pose.
		 */
		void select(String activeKey, double activeScale) {
			boolean scaleReset = scale != 0.0D && Math.abs(activeScale - scale) > 1.0e-5D;
			if (scaleReset)
				profiles.clear();
			Foot[] activeFeet = profiles.get(activeKey);
			if (activeFeet == null) {
				activeFeet = feet(legs.length);
				// The old minimum gives the new history a floor until its own samples arrive;
				// after a scale reset that value would be in the wrong units.
				if (!scaleReset) {
					for (int index = 0; index < activeFeet.length; index++)
						if (feet[index].count > 0)
							activeFeet[index].sample(feet[index].minimum, FOOT_HISTORY);
				}
				if (profiles.size() >= 8)
					profiles.remove(profiles.keySet().iterator().next());
				profiles.put(activeKey, activeFeet);
			}
			// Copying runs even when a stored profile is reused, because its own offsets may be
			// stale while another profile was active.
			if (activeFeet != feet) {
				for (int index = 0; index < activeFeet.length; index++) {
					activeFeet[index].appliedCorrection = feet[index].appliedCorrection;
					activeFeet[index].previousApplied = feet[index].appliedCorrection;
					activeFeet[index].inwardProgress = feet[index].inwardProgress;
					activeFeet[index].previousInward = feet[index].inwardProgress;
					activeFeet[index].plantedTarget = scaleReset ? null : feet[index].plantedTarget;
					activeFeet[index].bendReferenceTarget = scaleReset ? null : feet[index].bendReferenceTarget;
					activeFeet[index].bendReferenceNormal = scaleReset ? null : feet[index].bendReferenceNormal;
					activeFeet[index].plantSettled = !scaleReset && feet[index].plantSettled;
					activeFeet[index].rejectedPlants = scaleReset ? null : feet[index].rejectedPlants;
					activeFeet[index].idleSearchAttempts = scaleReset ? 0 : feet[index].idleSearchAttempts;
					activeFeet[index].idleFallbackReady = !scaleReset && feet[index].idleFallbackReady;
					activeFeet[index].idleFallback = scaleReset ? null : feet[index].idleFallback;
					activeFeet[index].nextIdleSearchTick = scaleReset ? 0L : feet[index].nextIdleSearchTick;
					// The fallback line cache is carried even across a scale reset.
					activeFeet[index].nextFallbackLineTest = feet[index].nextFallbackLineTest;
					activeFeet[index].fallbackLineClear = feet[index].fallbackLineClear;
				}
			}
			feet = activeFeet;
			animation = activeKey;
			scale = activeScale;
		}
		static Foot[] feet(int count) {
			Foot[] result = new Foot[count];
			for (int index = 0; index < result.length; index++)
				result[index] = new Foot();
			return result;
		}
		/**
		 * Every slot holds the same instance; callers only replace slots and never change them in
		 * place.
		 */
		static ChainMath.Q[] identities(int count) {
			ChainMath.Q[] result = new ChainMath.Q[count];
			Arrays.fill(result, ChainMath.Q.identity());
			return result;
		}
	}

	/**
	 * Besides filtering the entity, it clears CACHE when the client level differs from LEVEL, so
	 * every public entry point sees a level change before reading state.
	 */
	private static boolean valid(Entity e) {
		Minecraft mc = Minecraft.m_91087_();
		if (!mc.m_18695_())
			return false;
		// Drop all cached state when the client level changes.
		if (LEVEL.get() != mc.f_91073_) {
			CACHE.clear();
			LEVEL = new WeakReference<>(mc.f_91073_);
		}
		return e != null && mc.f_91073_ != null && e.m_9236_() == mc.f_91073_ && !e.m_213877_();
	}
	/**
	 * Checked before trimming, so the 256-character limit counts surrounding spaces.
	 */
	private static boolean name(String value) {
		return value != null && !value.isBlank() && value.length() <= 256;
	}

	/**
	 * Registers or replaces leg key for the entity. It refuses a repeated hip, knee or tip bone, a
	 * new entity once 128 are cached, a new key once 32 legs exist, and a hip or knee already used
	 * as a hip or knee by another leg. An identical redefinition returns without touching state.
	 */
	public static void define(Entity e, String key, String parent, String hip, String knee, String tip) {
		if (!valid(e) || !name(key) || !name(parent) || !name(hip) || !name(knee) || !name(tip))
			return;
		key = key.trim();
		parent = parent.trim();
		hip = hip.trim();
		knee = knee.trim();
		tip = tip.trim();
		if (hip.equals(knee) || hip.equals(tip) || knee.equals(tip))
			return;
		State state = CACHE.get(e);
		if (state == null) {
			if (CACHE.size() >= 128)
				return;
			CACHE.put(e, state = new State());
		}
		String[] definition = {parent, hip, knee, tip};
		// Arrays.equals with a null entry is false, so a new key continues.
		if (Arrays.equals(state.definitions.get(key), definition))
			return;
		if (!state.definitions.containsKey(key) && state.definitions.size() >= MAX_LEGS)
			return;
		// Only hip and knee bones must be unique across legs. Parents and tips may be shared.
		for (Map.Entry<String, String[]> entry : state.definitions.entrySet()) {
			if (entry.getKey().equals(key))
				continue;
			String[] leg = entry.getValue();
			if (leg[1].equals(hip) || leg[2].equals(knee) || leg[1].equals(knee) || leg[2].equals(hip))
				return;
		}
		// Any accepted change resizes every per-leg array and resets profiles, smoothing, timing
		// and scale, because old foot data is indexed by the previous leg order.
		state.definitions.put(key, definition);
		state.legs = state.definitions.values().toArray(new String[0][]);
		HashSet<String> wanted = new HashSet<>();
		for (String[] leg : state.legs)
			Collections.addAll(wanted, leg);
		state.wantedBones = Set.copyOf(wanted);
		state.lastRequest = null;
		state.feet = State.feet(state.legs.length);
		state.profiles.clear();
		state.renderTime = Double.NaN;
		state.hipCorrection = State.identities(state.legs.length);
		state.kneeCorrection = State.identities(state.legs.length);
		state.tick = Long.MIN_VALUE;
		state.scale = 0.0D;
		// Removes the ground layer so no angles built for the old leg set stay on the bones.
		BonePoseSupport.clearLayer(e, OWNER);
	}

	/**
	 * Drops the entity's state and its ground layer. Calling it again is harmless.
	 */
	public static void clear(Entity e) {
		if (!valid(e))
			return;
		CACHE.remove(e);
		BonePoseSupport.clearLayer(e, OWNER);
	}

	/**
	 * The sampled frames for one leg. solvePose only builds it when all four bones were found.
	 */
	record Raw(ChainMath.F parent, ChainMath.F hip, ChainMath.F knee, ChainMath.F foot) {
	}

	record Correction(ChainMath.Q hip, ChainMath.Q knee) {
	}

	/**
	 * Computes the angle as 2·acos(|w|) in degrees. The absolute value treats w and -w alike, and
	 * the clamp to 1 absorbs rounding. For example, w = 0.7071 gives 90 degrees.
	 */
	static double degrees(ChainMath.Q q) {
		return Math.toDegrees(2.0D * Math.acos(Math.min(1.0D, Math.abs(q.w()))));
	}

	/**
	 * Turns current toward target by at most speed·seconds degrees. It snaps when speed is at most
	 * 0 and holds when seconds is at most 0. At 180 degrees per second and 0.05 seconds the step
	 * is 9 degrees; if only 5 degrees remain, target is returned exactly.
	 */
	static ChainMath.Q interpolate(ChainMath.Q current, ChainMath.Q target, double seconds, double speed) {
		if (speed <= 0.0D)
			return target;
		if (seconds <= 0.0D)
			return current;
		ChainMath.Q delta = current.inverse().mul(target);
		// Negating every component picks the shorter way around, so the angle below stays within 0
		// to 180 degrees.
		if (delta.w() < 0.0D)
			delta = new ChainMath.Q(-delta.x(), -delta.y(), -delta.z(), -delta.w());
		double angle = 2.0D * Math.acos(Math.max(0.0D, Math.min(1.0D, delta.w())));
		double step = Math.toRadians(speed) * seconds;
		if (angle <= step + 1.0e-10D)
			return target;
		return current.mul(ChainMath.Q.axis(new ChainMath.V(delta.x(), delta.y(), delta.z()), step));
	}

	/**
	 * Casts downward in column (x, z) and returns the Y of the first upward face hit from outside
	 * whose target is reachable, not previously rejected and has a clear leg path. The reach and
	 * path checks are skipped in legacy mode, but the rejection memory is not. It returns NaN on a
	 * miss, in an unloaded column or when the cast budget runs out. Refused top faces set
	 * foot.rejectedSurface and, outside legacy mode, are passed to considerNearest.
	 */
	private static double surfaceHeight(Entity entity, double x, double z, double top, double bottom, Raw pose, double baseline, double probeInward, boolean legacy, boolean inspect, String legName, Foot foot) {
		if (!(top > bottom))
			return Double.NaN;
		// Bounds the casts, for example top 10 and bottom 3 give ceil(7)+2 = 9 casts, never more
		// than 128.
		int limit = (int) Math.min(128.0D, Math.ceil(top - bottom) + 2.0D);
		BlockHitResult hit;
		// Each retry restarts just below the block that was hit last.
		for (double start = top; limit-- > 0 && start > bottom; start = Math.min(start - 1.0e-3D, hit.m_82425_().m_123342_() - 1.0e-3D)) {
			// An unloaded column ends the search instead of skipping past it.
			if (!entity.m_9236_().m_46805_(BlockPos.m_274561_(x, start, z)))
				return Double.NaN;
			hit = entity.m_9236_().m_45547_(new ClipContext(new Vec3(x, start, z), new Vec3(x, bottom, z), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
			boolean block = hit.m_6662_() == HitResult.Type.BLOCK;
			// Inside hits and side or bottom faces are not plant candidates, but the loop goes on
			// below them.
			boolean topFace = block && !hit.m_82436_() && hit.m_82434_() == Direction.UP;
			// The +0.01 raises the contact slightly above the face; subtracting baseline turns the
			// height into an offset from the animated tip.
			ChainMath.V candidate = topFace ? targetFor(pose, hit.m_82450_().f_82480_ + 0.01D - baseline, probeInward) : null;
			boolean reachableTarget = topFace && (legacy || reachable(pose, candidate));
			boolean previouslyRejected = topFace && foot.rejectedPlant(new ChainMath.V(x, hit.m_82450_().f_82480_ + 0.01D, z));
			boolean accepted = reachableTarget && !previouslyRejected && (legacy || legPathClear(entity, pose, candidate));
			if (inspect) {
				System.out.println("[GROUND PROBE] id=" + entity.m_19879_() + " leg=" + legName + " column=(" + x + "," + z + ") start=" + start + " bottom=" + bottom + " hit=" + hit.m_6662_() + " hitY=" + hit.m_82450_().f_82480_ + " block=" + hit.m_82425_() + " inside=" + hit.m_82436_() + " face=" + hit.m_82434_() + " inward=" + probeInward + " accepted=" + accepted + " reason=" + (!block ? "MISS" : !topFace ? "INSIDE_OR_NON_TOP" : previouslyRejected ? "PREVIOUS_PLANT_REJECTED" : !reachableTarget ? "IK_LIMIT_OR_REACH" : !accepted ? "BLOCKED_LEG_PATH" : "ACCEPTED"));
			}
			if (topFace && !accepted) {
				foot.rejectedSurface = true;
				if (!legacy)
					considerNearest(entity, pose, targetFor(pose, hit.m_82450_().f_82480_ + 0.01D - baseline, probeInward), hit.m_82450_().f_82480_ + 0.01D, foot);
			}
			// A miss means nothing solid remains down to bottom.
			if (!block)
				return Double.NaN;
			if (topFace && accepted)
				return hit.m_82450_().f_82480_;
		}
		return Double.NaN;
	}

	/**
	 * Searches fractions of the path from the current tip toward requested. It tries 1/2, 1/4 and
	 * so on down to 1/256; the first fraction that is valid, at or above surfaceY, brackets the
	 * answer in [s, 2s]. Eight bisection steps then push toward requested. It returns silently
	 * when even the current tip fails.
	 */
	static void considerNearest(Entity entity, Raw pose, ChainMath.V requested, double surfaceY, Foot foot) {
		// Find the reachable point closest to the requested target on the line from the
		// current tip, staying on or above the surface.
		ChainMath.V current = pose.foot().p();
		ChainMath.V direction = requested.sub(current);
		// -1 marks that no fraction has passed yet.
		double low = -1.0D, high = 1.0D;
		for (int i = 1; i <= 8; i++) {
			double scale = Math.scalb(1.0D, -i);
			ChainMath.V attempt = current.add(direction.mul(scale));
			if (!(attempt.y() + 1.0e-7 < surfaceY) && reachable(pose, attempt)) {
				low = scale;
				high = scale * 2.0D;
				break;
			}
		}
		if (low < 0.0D) {
			if (current.y() + 1.0e-7 < surfaceY || !reachable(pose, current))
				return;
			low = 0.0D;
			// With only the tip valid, the bisection searches the first 1/256 of the path.
			high = 1.0D / 256.0D;
		}
		for (int i = 0; i < 8; i++) {
			double middle = (low + high) * .5D;
			ChainMath.V attempt = current.add(direction.mul(middle));
			if (attempt.y() + 1.0e-7 >= surfaceY && reachable(pose, attempt))
				low = middle;
			else
				high = middle;
		}
		ChainMath.V target = current.add(direction.mul(low));
		double error = target.sub(requested).length();
		// Keep only the closest valid contact found during this search.
		if (error >= foot.nearestError)
			return;
		// The rejection memory and path check come after the distance compare, so the expensive
		// clip tests run only for improvements.
		if (foot.rejectedPlant(target) || !legPathClear(entity, pose, target))
			return;
		foot.nearest = target;
		foot.nearestError = error;
	}

	/**
	 * Fails when the block is not loaded or the target lies strictly inside one of its collision
	 * boxes. The 1e-7 margins treat points on a face as clear, so a target 0.01 above a top face
	 * passes.
	 */
	static boolean clearTip(Entity entity, ChainMath.V target) {
		BlockPos pos = BlockPos.m_274561_(target.x(), target.y(), target.z());
		if (!entity.m_9236_().m_46805_(pos))
			return false;
		VoxelShape shape = entity.m_9236_().m_8055_(pos).m_60742_(entity.m_9236_(), pos, CollisionContext.m_82750_(entity));
		double x = target.x() - pos.m_123341_(), y = target.y() - pos.m_123342_(), z = target.z() - pos.m_123343_();
		for (AABB box : shape.m_83299_())
			if (x > box.f_82288_ + 1.0e-7 && x < box.f_82291_ - 1.0e-7 && y > box.f_82289_ + 1.0e-7 && y < box.f_82292_ - 1.0e-7 && z > box.f_82290_ + 1.0e-7 && z < box.f_82293_ - 1.0e-7)
				return false;
		return true;
	}

	/**
	 * Walks the grid cells crossed by the segment from from to to. nextX, nextY and nextZ are the
	 * segment fractions where the next cell boundary on each axis is crossed, and deltaX and its
	 * siblings are the fraction per whole cell. It gives up after 128 cells.
	 */
	static boolean fallbackLineClear(Entity entity, ChainMath.V from, ChainMath.V to) {
		double dx = to.x() - from.x(), dy = to.y() - from.y(), dz = to.z() - from.z();
		if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
			return false;
		int x = Mth.m_14107_(from.x()), y = Mth.m_14107_(from.y()), z = Mth.m_14107_(from.z());
		int endX = Mth.m_14107_(to.x()), endY = Mth.m_14107_(to.y()), endZ = Mth.m_14107_(to.z());
		// Double.compare yields -1, 0 or 1, which serves directly as the cell step.
		int stepX = Double.compare(dx, 0.0D), stepY = Double.compare(dy, 0.0D), stepZ = Double.compare(dz, 0.0D);
		double deltaX = dx == 0.0D ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(dx);
		double deltaY = dy == 0.0D ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(dy);
		double deltaZ = dz == 0.0D ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(dz);
		double nextX = dx == 0.0D ? Double.POSITIVE_INFINITY : ((stepX > 0 ? x + 1 : x) - from.x()) / dx;
		double nextY = dy == 0.0D ? Double.POSITIVE_INFINITY : ((stepY > 0 ? y + 1 : y) - from.y()) / dy;
		double nextZ = dz == 0.0D ? Double.POSITIVE_INFINITY : ((stepZ > 0 ? z + 1 : z) - from.z()) / dz;
		// Walk the cells along the line and fail on any unloaded or solid one.
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int visited = 0; visited < 128; visited++) {
			pos.m_122178_(x, y, z);
			if (!entity.m_9236_().m_46805_(pos))
				return false;
			if (entity.m_9236_().m_8055_(pos).m_60838_(entity.m_9236_(), pos))
				return false;
			if (x == endX && y == endY && z == endZ)
				return true;
			double entry = Math.min(nextX, Math.min(nextY, nextZ));
			// No boundary remains before the segment ends, so only the end cell is left to test.
			if (entry >= 1.0D) {
				pos.m_122178_(endX, endY, endZ);
				return entity.m_9236_().m_46805_(pos) && !entity.m_9236_().m_8055_(pos).m_60838_(entity.m_9236_(), pos);
			}
			// Ties advance several axes in one step, crossing an edge or corner diagonally.
			if (nextX <= entry) {
				x += stepX;
				nextX += deltaX;
			}
			if (nextY <= entry) {
				y += stepY;
				nextY += deltaY;
			}
			if (nextZ <= entry) {
				z += stepZ;
				nextZ += deltaZ;
			}
		}
		return false;
	}

	record Fallback(double y, double inward) {
	}

	/**
	 * Finds the offset nearest to requested that the strict solver accepts. It tries inward
	 * fractions index/(subdivisions+1); subdivisions 2 gives 0, 1/3 and 2/3. Each target's height
	 * is clamped into the hip's reach sphere, then the offset is halved up to six times until
	 * reachable. It returns (0, 0) when nothing beats leaving the tip where it is.
	 */
	static Fallback planFallback(Raw pose, double requested, int subdivisions) {
		ChainMath.V tip = pose.foot().p(), hip = pose.hip().p(), knee = pose.knee().p();
		// The 1e-5 margin keeps targets strictly inside full extension, where the solver rejects
		// them.
		double maximumReach = knee.sub(hip).length() + tip.sub(knee).length() - 1.0e-5D;
		if (maximumReach <= 0.0D || Math.abs(requested) < .001D)
			return new Fallback(0.0D, 0.0D);
		double bestY = 0.0D, bestInward = 0.0D, bestError = Math.abs(requested);
		for (int index = 0; index <= subdivisions; index++) {
			double inward = (double) index / (subdivisions + 1);
			ChainMath.V footTarget = targetFor(pose, requested, inward);
			double dx = footTarget.x() - hip.x(), dz = footTarget.z() - hip.z();
			double squared = maximumReach * maximumReach - dx * dx - dz * dz;
			// The horizontal distance alone already exceeds reach at this inward fraction.
			if (squared <= 0.0D)
				continue;
			double reachY = Math.sqrt(squared);
			// Clamps into the reachable band. For example, hip y 2, reach 1.5 and horizontal
			// distance 0.9 give reachY 1.2; a target y of 0 clamps to 0.8, and with tip y 1 the
			// offset is -0.2.
			double y = Math.max(hip.y() - reachY, Math.min(hip.y() + reachY, footTarget.y())) - tip.y();
			// Halve the offset until the strict solver accepts it or it stops improving.
			for (int attempt = 0; attempt < 7; attempt++) {
				double scaledY = y * Math.scalb(1.0D, -attempt);
				double scaledError = Math.abs(requested - scaledY);
				// Stops at the first halving that no longer beats the best error by at least 1e-6.
				if (scaledError >= bestError - 1.0e-6D)
					break;
				if (!reachable(pose, targetFor(pose, scaledY, inward)))
					continue;
				bestY = scaledY;
				bestInward = inward;
				bestError = scaledError;
				break;
			}
			if (bestError < 1.0e-6D)
				break;
		}
		return new Fallback(bestY, bestInward);
	}

	/**
	 * Moves the tip toward the hip horizontally by inward, clamped to 0..1, and shifts it
	 * vertically by y. With tip (0,0,0), hip (1,1,1), inward 0.5 and y -0.2, the result is (0.5,
	 * -0.2, 0.5).
	 */
	static ChainMath.V targetFor(Raw pose, double y, double inward) {
		double fraction = Math.max(0.0D, Math.min(1.0D, inward));
		ChainMath.V originalTip = pose.foot().p(), hip = pose.hip().p();
		return new ChainMath.V(originalTip.x() + (hip.x() - originalTip.x()) * fraction, originalTip.y() + y, originalTip.z() + (hip.z() - originalTip.z()) * fraction);
	}
	/**
	 * Uses the strict solver: no shortening and no collision test.
	 */
	static boolean reachable(Raw pose, ChainMath.V target) {
		// The animated tip is already a valid solution at zero correction.
		return target.sub(pose.foot().p()).length() < 1e-5D || solveTarget(pose, target, false) != null;
	}

	static boolean legPathClear(Entity entity, Raw pose, ChainMath.V target) {
		return legPathClear(entity, pose, target, null);
	}

	/**
	 * The tip cell must be clear. At zero offset the animated thigh and shin are clip-tested;
	 * otherwise the solver must find a knee whose new segments are clear. Passing planted lets the
	 * solver keep that plant's bend plane.
	 */
	static boolean legPathClear(Entity entity, Raw pose, ChainMath.V target, Foot planted) {
		if (!clearTip(entity, target))
			return false;
		// At zero offset the animated leg itself is checked segment by segment.
		if (target.sub(pose.foot().p()).length() < 1.0e-5D)
			return legSegmentClear(entity, pose.hip().p(), pose.knee().p()) && legSegmentClear(entity, pose.knee().p(), target);
		return solveTarget(pose, target, false, entity, planted) != null;
	}
	/**
	 * A collider hit anywhere along the segment blocks it; fluids are ignored.
	 */
	private static boolean legSegmentClear(Entity entity, ChainMath.V from, ChainMath.V to) {
		BlockHitResult hit = entity.m_9236_().m_45547_(new ClipContext(new Vec3(from.x(), from.y(), from.z()), new Vec3(to.x(), to.y(), to.z()), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
		return hit.m_6662_() == HitResult.Type.MISS;
	}
	static Correction solve(Raw pose, double requestedY) {
		return solveTarget(pose, targetFor(pose, requestedY, 0.0D), true);
	}
	static Correction solveTarget(Raw pose, ChainMath.V original, boolean allowReduction) {
		return solveTarget(pose, original, allowReduction, null, null);
	}

	/**
	 * Analytic two-bone solve. Attempt k aims at foot + (original - foot)·2^-k, so allowReduction
	 * tries the full move and then halves down to 1/64, while strict mode tries once. The current
	 * bend plane is carried to the new hip-to-target axis, or turned to the planted bend normal
	 * when one exists. The knee is placed by the law of cosines, and the result is returned as a
	 * local hip rotation and a local knee rotation.
	 */
	static Correction solveTarget(Raw pose, ChainMath.V original, boolean allowReduction, Entity solidEntity, Foot planted) {
		ChainMath.V hip = pose.hip().p(), knee = pose.knee().p(), foot = pose.foot().p();
		ChainMath.V upper = knee.sub(hip), lower = foot.sub(knee);
		double upperLength = upper.length(), lowerLength = lower.length();
		if (upperLength < 1.0e-6D || lowerLength < 1.0e-6D)
			return null;
		int attempts = allowReduction ? 7 : 1;
		for (int attempt = 0; attempt < attempts; attempt++) {
			double layer = Math.scalb(1.0D, -attempt);
			ChainMath.V target = foot.add(original.sub(foot).mul(layer));
			ChainMath.V axis = target.sub(hip);
			double distance = axis.length();
			// The target must lie strictly between the folded length |upper-lower| and full
			// extension upper+lower.
			if (distance <= Math.abs(upperLength - lowerLength) + 1.0e-6D || distance >= upperLength + lowerLength - 1.0e-6D)
				continue;
			ChainMath.V direction = axis.unit();
			ChainMath.V currentPole = upper.cross(lower);
			// A straight leg has no bend plane, so pose.hip().q() applied to (0,0,1) supplies the
			// pole.
			if (currentPole.length() < 1.0e-7D)
				currentPole = pose.hip().q().rotate(new ChainMath.V(0, 0, 1));
			ChainMath.V currentAxis = foot.sub(hip);
			if (currentAxis.length() < 1.0e-7D)
				continue;
			currentAxis = currentAxis.unit();
			// Removes the pole's component along the current hip-to-tip axis, leaving only the
			// perpendicular bend direction.
			currentPole = currentPole.sub(currentAxis.mul(currentPole.dot(currentAxis)));
			if (currentPole.length() < 1.0e-7D)
				continue;
			// transport carries the current hip-to-tip direction onto the new axis, and the bend
			// pole is carried along with it.
			ChainMath.Q transport = ChainMath.Q.between(foot.sub(hip), axis, Math.PI);
			ChainMath.V transportedPole = transport.rotate(currentPole).unit();
			if (planted != null && planted.bendReferenceNormal != null) {
				ChainMath.V desiredPole = planted.bendReferenceNormal;
				desiredPole = desiredPole.sub(direction.mul(desiredPole.dot(direction)));
				if (desiredPole.length() > 1.0e-7D) {
					desiredPole = desiredPole.unit();
					// This is the signed angle from the carried pole to the reference pole about
					// the axis, via atan2(axis·(a×b), a·b). Extra twist about that axis keeps a
					// planted leg bending in the same plane.
					double twist = Math.atan2(direction.dot(transportedPole.cross(desiredPole)), transportedPole.dot(desiredPole));
					transport = ChainMath.Q.axis(direction, twist).mul(transport);
					transportedPole = desiredPole;
				}
			}
			ChainMath.V desiredPole = direction.cross(transportedPole);
			if (desiredPole.length() < 1.0e-7D)
				continue;
			desiredPole = desiredPole.unit();
			// Law of cosines: along is the knee's projection onto the axis and lift its distance
			// from it. For upper = lower = 1 and distance √2, both are about 0.7071, giving a
			// right-angle knee.
			double along = (upperLength * upperLength - lowerLength * lowerLength + distance * distance) / (2.0D * distance);
			double lift = Math.sqrt(Math.max(0.0D, upperLength * upperLength - along * along));
			ChainMath.V desiredKnee = hip.add(direction.mul(along)).add(desiredPole.mul(lift));
			// With an entity given, a knee placement whose thigh or shin crosses a collider is
			// skipped, and the next shorter attempt is tried.
			if (solidEntity != null && (!legSegmentClear(solidEntity, hip, desiredKnee) || !legSegmentClear(solidEntity, desiredKnee, target)))
				continue;
			ChainMath.V transportedUpper = transport.rotate(upper), desiredUpper = desiredKnee.sub(hip);
			ChainMath.V normal = transportedPole.unit();
			// Rotates about the bend normal so the carried thigh lines up with the desired thigh;
			// lowerTwist then does the same for the shin.
			double upperTwist = Math.atan2(normal.dot(transportedUpper.cross(desiredUpper)), transportedUpper.dot(desiredUpper));
			ChainMath.Q hipPlan = ChainMath.Q.axis(normal, upperTwist).mul(transport);
			ChainMath.V transportedLower = hipPlan.rotate(lower), desiredLower = target.sub(desiredKnee);
			double lowerTwist = Math.atan2(normal.dot(transportedLower.cross(desiredLower)), transportedLower.dot(desiredLower));
			ChainMath.Q kneePlan = ChainMath.Q.axis(normal, lowerTwist);

			ChainMath.Q globalHip = hipPlan.mul(pose.hip().q());
			ChainMath.Q globalKnee = kneePlan.mul(hipPlan.mul(pose.knee().q()));
			// The hip result is made relative to the parent and the knee relative to the new hip.
			// kneeDelta measures the knee change against its animated local rotation for the limit
			// check.
			ChainMath.Q localHip = pose.parent().q().inverse().mul(globalHip);
			ChainMath.Q localKneeProbe = globalHip.inverse().mul(globalKnee);
			ChainMath.Q originalLocalKnee = pose.hip().q().inverse().mul(pose.knee().q());
			ChainMath.Q kneeDelta = originalLocalKnee.inverse().mul(localKneeProbe);
			double hipRotation = degrees(hipPlan), kneeRotation = degrees(kneeDelta);
			if (hipRotation <= MAX_HIP_CORRECTION && kneeRotation <= MAX_KNEE_CORRECTION) {
				// Remember the bend plane of the first accepted full-length solution.
				if (planted != null && planted.bendReferenceNormal == null && attempt == 0)
					planted.bendReferenceNormal = transportedPole;
				return new Correction(localHip, localKneeProbe);
			}
		}
		return null;
	}

	/**
	 * Legacy mode: the offset is clamped to maximumCorrection, feet are never planted and surface
	 * probes skip the reach and leg-path checks.
	 */
	public static void apply(Entity entity, double maximumCorrection, double probeAbove, double probeBelow, double speed) {
		apply(entity, maximumCorrection, probeAbove, probeBelow, speed, 0.0D);
	}

	public static void apply(Entity entity, double maximumCorrection, double probeAbove, double probeBelow, double speed, double fallbackHeight) {
		applyInternal(entity, maximumCorrection, probeAbove, probeBelow, speed, fallbackHeight, true, 0.0D, false, false);
	}

	/**
	 * Probe mode: no clamp, planting and idle searches are active, and progressiveSteps adds
	 * inward probe columns when the straight-down column finds nothing.
	 */
	public static void applyProbes(Entity entity, double probeAbove, double probeBelow, double speed, double fallbackHeight) {
		applyProbes(entity, probeAbove, probeBelow, speed, fallbackHeight, 0.0D);
	}

	public static void applyProbes(Entity entity, double probeAbove, double probeBelow, double speed, double fallbackHeight, double progressiveSteps) {
		applyProbes(entity, probeAbove, probeBelow, speed, fallbackHeight, progressiveSteps, false);
	}

	public static void applyProbes(Entity entity, double probeAbove, double probeBelow, double speed, double fallbackHeight, double progressiveSteps, boolean exactFallback) {
		applyProbes(entity, probeAbove, probeBelow, speed, fallbackHeight, progressiveSteps, exactFallback, false);
	}

	public static void applyProbes(Entity entity, double probeAbove, double probeBelow, double speed, double fallbackHeight, double progressiveSteps, boolean exactFallback, boolean inspect) {
		applyInternal(entity, 0.0D, probeAbove, probeBelow, speed, fallbackHeight, false, progressiveSteps, exactFallback, inspect);
	}

	/**
	 * Record equality lets applyInternal keep an unchanged settings object. request stamps the
	 * settings with the current frame serial and partial tick.
	 */
	private record DrawSettings(double maxHeight, double above, double below, double speed, double fallback, boolean limit, int inward, boolean clear, boolean diagnostics) {
		RenderRequest request(float partial) {
			return new RenderRequest(GeckoRendererSources.frameSerial(), partial, maxHeight, above, below, speed, fallback, limit, inward, clear, diagnostics);
		}
	}

	/**
	 * Only the entity currently marked here gets the ground layer. enterDraw returns the previous
	 * mark so nested draws can restore it with restoreDraw.
	 */
	private static Entity drawingEntity;

	public static Entity enterDraw(Entity entity) {
		Entity previous = drawingEntity;
		drawingEntity = entity;
		return previous;
	}

	public static void restoreDraw(Entity previous) {
		drawingEntity = previous;
	}

	public static void applyAnimatedDrawPose(Entity entity, float partial, java.util.function.Function<String, GeoBone> resolver) {
		State state = drawingEntity == entity ? CACHE.get(entity) : null;
		// The age counter is compared with the value saved by applyInternal, so settings expire
		// when the per-tick calls stop.
		if (state != null && state.drawSettings != null && entity.f_19797_ - state.lastConfiguredAge > 2) {
			// Settings not refreshed for more than two ticks are dropped.
			state.drawSettings = null;
			state.lastRequest = null;
			BonePoseSupport.clearLayer(entity, OWNER);
		}
		DrawSettings settings = state == null ? null : state.drawSettings;
		if (settings == null) {
			BonePoseSupport.apply(entity, resolver);
			return;
		}
		// Apply the other layers first, solve against that pose, then apply the ground layer.
		BonePoseSupport.applyWithoutLayer(entity, OWNER, resolver);
		// Equal requests mean this frame was already solved with these settings, so drawing the
		// entity again reuses the stored layer.
		if (!settings.request(partial).equals(state.lastRequest))
			solvePose(entity, settings.maxHeight, settings.above, settings.below, settings.speed, settings.fallback, settings.limit, settings.inward, settings.clear, settings.diagnostics, partial);
		BonePoseSupport.applyLayer(entity, OWNER, resolver);
	}

	/**
	 * Only validates parameters and stores settings; solving happens in the next draw. A failed
	 * liveness check removes all state.
	 */
	private static void applyInternal(Entity entity, double maximumCorrection, double probeAbove, double probeBelow, double speed, double fallbackHeight, boolean legacyFiniteFallback, double progressiveSteps, boolean requireClear, boolean inspect) {
		if (!valid(entity))
			return;
		if (!entity.m_6084_()) {
			clear(entity);
			return;
		}
		State state = CACHE.get(entity);
		if (state == null || state.legs.length == 0) {
			return;
		}
		if (!Double.isFinite(maximumCorrection) || !Double.isFinite(probeAbove) || !Double.isFinite(probeBelow) || !Double.isFinite(speed)) {
			// Non-finite parameters drop the current settings and the ground layer.
			state.drawSettings = null;
			state.lastRequest = null;
			BonePoseSupport.clearLayer(entity, OWNER);
			return;
		}
		double cleanFallback = Double.isFinite(fallbackHeight) ? fallbackHeight : 0.0D;
		// Progressive steps are floored and kept between 0 and 8: 2.7 gives 2, 20 gives 8 and NaN
		// gives 0.
		int clampedSteps = Double.isFinite(progressiveSteps) ? (int) Math.max(0.0D, Math.min(8.0D, Math.floor(progressiveSteps))) : 0;
		DrawSettings settings = new DrawSettings(maximumCorrection, probeAbove, probeBelow, speed, cleanFallback, legacyFiniteFallback, clampedSteps, requireClear, inspect);
		// Record when the settings were last refreshed; the next draw of this entity solves with them.
		state.lastConfiguredAge = entity.f_19797_;
		if (!settings.equals(state.drawSettings))
			state.drawSettings = settings;
	}

	/**
	 * Runs the once-per-tick probe and plant pass when the world tick has changed, then solves and
	 * interpolates every leg for this frame and publishes the angles as the ground layer. The raw
	 * parameters go into the request for equality checks; the clamped copies are used for the
	 * work.
	 */
	private static void solvePose(Entity entity, double maximumCorrection, double probeAbove, double probeBelow, double speed, double fallbackHeight, boolean limitCorrection, int progressiveSteps, boolean requireClear, boolean inspect, float partial) {
		double maxCorrection = Math.max(0.0D, Math.min(64.0D, maximumCorrection));
		double above = Math.max(0.001D, Math.min(64.0D, probeAbove));
		double below = Math.max(0.001D, Math.min(64.0D, probeBelow));
		double configuredSpeed = Math.max(0.0D, Math.min(3600.0D, speed));
		State state = CACHE.get(entity);
		if (state == null || state.legs.length == 0)
			return;
		String[][] legs = state.legs;
		// Built from the unclamped values, the same as DrawSettings.request, so it compares equal
		// to the request made in applyAnimatedDrawPose.
		RenderRequest request = new RenderRequest(GeckoRendererSources.frameSerial(), partial, maximumCorrection, probeAbove, probeBelow, speed, fallbackHeight, limitCorrection, progressiveSteps, requireClear, inspect);
		if (request.equals(state.lastRequest))
			return;
		// Sample the evaluated bones of every defined leg.
		Map<String, GeckoRendererBoneFrame> sampled = GeckoRendererSources.sampleEvaluatedIkBones(entity, partial, state.wantedBones);
		// The model frame turns tip positions into model-space heights and detects turning or
		// rescaling. Without it nothing is solved.
		ChainMath.F model = ikFrame(sampled.get(GeckoRendererSources.MODEL_FRAME));
		if (model == null)
			return;
		// Caches frames so bones shared between legs are converted once. computeIfAbsent stores
		// nothing for a null result, so a missing bone leaves raw[i] null and that leg is skipped.
		HashMap<String, ChainMath.F> nodes = new HashMap<>();
		Raw[] raw = new Raw[legs.length];
		for (int i = 0; i < legs.length; i++) {
			String[] leg = legs[i];
			ChainMath.F parent = nodes.computeIfAbsent(leg[0], name -> ikFrame(sampled.get(name))), hip = nodes.computeIfAbsent(leg[1], name -> ikFrame(sampled.get(name))), knee = nodes.computeIfAbsent(leg[2], name -> ikFrame(sampled.get(name))),
					foot = nodes.computeIfAbsent(leg[3], name -> ikFrame(sampled.get(name)));
			if (parent != null && hip != null && knee != null && foot != null)
				raw[i] = new Raw(parent, hip, knee, foot);
		}
		long currentTick = entity.m_9236_().m_46467_();
		// Diagnostics print at most once every 20 ticks.
		boolean inspectThisTick = inspect && currentTick % 20L == 0L && state.diagnosticTick != currentTick;
		if (currentTick != state.tick) {
			// Only a tick that directly follows the last one keeps previous values for
			// partial-tick blending.
			boolean sequentialTick = state.tick == currentTick - 1L;
			ChainMath.V originNow = new ChainMath.V(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
			// The body counts as moving when its position, model rotation or scale changed since the last placement.
			boolean moved = state.placementOrigin != null && (originNow.sub(state.placementOrigin).length() > 1.0E-3D || degrees(state.placementRotation.inverse().mul(model.q())) > .1D || Math.abs(state.placementScale - model.scale()) > 1.0E-5D);
			state.bodyMoving = moved;
			// Rebase the placement only when it is unset or the body moved.
			if (state.placementOrigin == null || moved) {
				state.placementOrigin = originNow;
				state.placementRotation = model.q();
				state.placementScale = model.scale();
			}
			state.tick = currentTick;
			// The key lists every running controller and its animation in sorted controller order,
			// so the same set always gives the same profile key. requiredHistory takes the ceiling
			// of the longest running animation's length.
			StringBuilder active = new StringBuilder();
			String movementAnimation = "";
			int requiredHistory = 40;
			if (entity instanceof GeoEntity g) {
				AnimatableManager<GeoAnimatable> manager = g.getAnimatableInstanceCache().getManagerForId(entity.m_19879_());
				for (var entry : new TreeMap<>(manager.getAnimationControllers()).entrySet()) {
					AnimationProcessor.QueuedAnimation current = entry.getValue().getCurrentAnimation();
					if (current == null || entry.getValue().getAnimationState() == AnimationController.State.STOPPED)
						continue;
					if ("movement".equals(entry.getKey()))
						movementAnimation = current.animation().name();
					active.append(entry.getKey()).append(':').append(current.animation().name()).append(';');
					requiredHistory = Math.max(requiredHistory, (int) Math.ceil(current.animation().length()));
				}
			}
			// The foot history window covers the longest running animation, within 20 to 120 samples.
			requiredHistory = Math.max(20, Math.min(FOOT_HISTORY, requiredHistory));
			String movementState = active.toString();
			state.select(movementState, model.scale());
			// A new movement animation invalidates plants, line tests, idle searches and rejection
			// memory in the current profile.
			if (!Objects.equals(state.movementAnimation, movementAnimation)) {
				// A stationary ridden body waits before probing again after its movement animation changes.
				if (state.movementAnimation != null && !state.bodyMoving && entity.m_20160_() && !movementAnimation.isEmpty())
					state.mountedProbeResumeTick = currentTick + MOUNTED_PROBE_RESUME_TICKS;
				state.movementAnimation = movementAnimation;
				for (Foot selected : state.feet) {
					selected.plantedTarget = null;
					selected.nextFallbackLineTest = Long.MIN_VALUE;
					selected.resetIdleSearch();
					selected.rejectedPlants = null;
				}
			}
			for (int i = 0; i < raw.length; i++) {
				Raw pose = raw[i];
				if (pose == null)
					continue;
				Foot selectedFoot = state.feet[i];
				// Moving bodies and legacy mode hold no plants, so each tick probes afresh.
				if (state.bodyMoving || limitCorrection) {
					selectedFoot.plantedTarget = null;
					selectedFoot.rejectedPlants = null;
				}
				// The tip height is measured in model space, so walking up a slope does not lower
				// the history minimum.
				double animatedLocalFloor = model.inverse().point(pose.foot().p()).y();
				selectedFoot.sample(animatedLocalFloor, requiredHistory);
				// The grace period only applies to a stationary ridden body.
				if (state.bodyMoving || !entity.m_20160_())
					state.mountedProbeResumeTick = 0L;
				if (!limitCorrection && state.bodyMoving) {
					selectedFoot.resetIdleSearch();
				}
				// During the grace period the existing corrections are held and no probes run.
				if (!limitCorrection && currentTick < state.mountedProbeResumeTick) {
					selectedFoot.previousApplied = selectedFoot.appliedCorrection;
					selectedFoot.previousInward = selectedFoot.inwardProgress;
					continue;
				}
				// A planted foot skips probing. Once every 20 ticks, at a phase set by entity id
				// plus leg index, its path is checked again; a blocked plant is rejected and the
				// foot probes again this tick. The bend reference is passed only when it belongs
				// to this plant.
				if (selectedFoot.plantedTarget != null) {
					if (Math.floorMod(currentTick, 20L) == Math.floorMod((long) entity.m_19879_() + i, 20L) && !legPathClear(entity, pose, selectedFoot.plantedTarget, selectedFoot.plantedTarget == selectedFoot.bendReferenceTarget ? selectedFoot : null)) {
						if (inspectThisTick)
							System.out.println("[GROUND UNPLANT] id=" + entity.m_19879_() + " leg=" + legs[i][1] + " reason=BLOCKED_OR_UNREACHABLE target=" + selectedFoot.plantedTarget);
						selectedFoot.rejectPlant();
					} else
						continue;
				}
				boolean searchingWhileIdle = !limitCorrection && !state.bodyMoving;
				boolean allAttemptsSpent = searchingWhileIdle && selectedFoot.idleSearchAttempts >= IDLE_SEARCH_ATTEMPTS;
				// Each idle probe uses one attempt and delays the next by IDLE_SEARCH_INTERVAL.
				// Waiting ticks copy the current offsets into the previous ones, so blending holds
				// still.
				if (searchingWhileIdle && !allAttemptsSpent) {
					if (currentTick < selectedFoot.nextIdleSearchTick) {
						selectedFoot.previousApplied = selectedFoot.appliedCorrection;
						selectedFoot.previousInward = selectedFoot.inwardProgress;
						continue;
					}
					selectedFoot.idleSearchAttempts++;
					selectedFoot.nextIdleSearchTick = currentTick + IDLE_SEARCH_INTERVAL;
				}
				if (allAttemptsSpent && inspectThisTick)
					System.out.println("[GROUND IDLE LIMIT] id=" + entity.m_19879_() + " leg=" + legs[i][1] + " attempts=" + selectedFoot.idleSearchAttempts);
				// This is how far the animation currently lifts the tip above its recent lowest
				// point, in world units. Tip height 0.3, minimum 0.1 and scale 2 give a lift of
				// 0.4, so baseline sits 0.4 below the tip, where the foot rests at the bottom of
				// its stride.
				double animatedLift = Math.max(0.0D, (animatedLocalFloor - selectedFoot.minimum) * model.scale());
				double baseline = pose.foot().p().y() - animatedLift;
				// Probe from above the hip down to below the animated baseline.
				double top = Math.min(pose.hip().p().y() + above, entity.m_20191_().f_82292_ + above), bottom = Math.max(entity.m_20186_() - below, baseline - below);
				ChainMath.V rawFoot = pose.foot().p();
				// Once the attempts are spent no probe runs, so the last rejection result is kept.
				if (!allAttemptsSpent)
					selectedFoot.rejectedSurface = false;
				selectedFoot.nearest = null;
				selectedFoot.nearestError = Double.POSITIVE_INFINITY;
				// Once the idle searches are spent, the last selected surface is reused.
				double plantY = allAttemptsSpent ? selectedFoot.selectedSurface : surfaceHeight(entity, rawFoot.x(), rawFoot.z(), top, bottom, pose, baseline, 0.0D, limitCorrection, inspectThisTick, legs[i][1], selectedFoot);
				boolean found = Double.isFinite(plantY);
				// desiredY is the offset from the baseline, with the same 0.01 lift that
				// surfaceHeight uses.
				double desiredY = found ? plantY + .01D - baseline : 0.0D, probeInward = 0.0D;
				if (limitCorrection)
					desiredY = Math.max(-maxCorrection, Math.min(maxCorrection, desiredY));
				// Spent searches keep the last requested inward fraction.
				if (allAttemptsSpent && found)
					probeInward = selectedFoot.requestedInward;
				// Extra columns step toward the hip by index/(steps+1), so 3 steps probe at 0.25,
				// 0.5 and 0.75; the first accepted column wins. They are skipped when the tip is
				// directly below the hip.
				if (!allAttemptsSpent && progressiveSteps > 0 && !found) {
					double dx = pose.hip().p().x() - rawFoot.x(), dz = pose.hip().p().z() - rawFoot.z();
					if (dx * dx + dz * dz > 1.0e-8D)
						for (int index = 1; index <= progressiveSteps; index++) {
							double inward = (double) index / (progressiveSteps + 1);
							double y = surfaceHeight(entity, rawFoot.x() + dx * inward, rawFoot.z() + dz * inward, top, bottom, pose, baseline, inward, limitCorrection, inspectThisTick, legs[i][1], selectedFoot);
							if (Double.isFinite(y)) {
								plantY = y;
								found = true;
								desiredY = y + .01D - baseline;
								probeInward = inward;
								break;
							}
						}
				}
				// A real surface takes precedence over a compromise contact.
				if (found)
					selectedFoot.nearest = null;
				if (!limitCorrection && !state.bodyMoving && !found && selectedFoot.nearest != null)
					selectedFoot.plantedTarget = selectedFoot.nearest;
				// While idle with no surface, contact or rejected ground, the configured fallback
				// is planned once per search cycle.
				if (searchingWhileIdle && !found && selectedFoot.nearest == null && !selectedFoot.rejectedSurface && fallbackHeight != 0.0D) {
					if (!selectedFoot.idleFallbackReady) {
						// requested is the distance from the baseline to entity feet height plus
						// fallbackHeight. The plan is kept only when it moves the tip, its path is
						// clear and, when requireClear is set, the line from target to hip is
						// clear.
						double requested = entity.m_20186_() + fallbackHeight - baseline;
						Fallback planned = planFallback(pose, requested, progressiveSteps);
						ChainMath.V fallbackTarget = targetFor(pose, planned.y(), planned.inward());
						if ((Math.abs(planned.y()) >= .001D || planned.inward() >= .0001D) && legPathClear(entity, pose, fallbackTarget) && (!requireClear || fallbackLineClear(entity, fallbackTarget, pose.hip().p())))
							selectedFoot.idleFallback = planned;
						selectedFoot.idleFallbackReady = true;
					}
					if (selectedFoot.idleFallback != null) {
						desiredY = selectedFoot.idleFallback.y();
						probeInward = selectedFoot.idleFallback.inward();
					}
				} else if (!searchingWhileIdle && !found && !selectedFoot.rejectedSurface && fallbackHeight != 0.0D) {
					desiredY = entity.m_20186_() + fallbackHeight - baseline;
					if (limitCorrection)
						desiredY = Math.max(-maxCorrection, Math.min(maxCorrection, desiredY));
					Fallback planned = planFallback(pose, desiredY, progressiveSteps);
					desiredY = planned.y();
					probeInward = planned.inward();
					if (requireClear) {
						ChainMath.V fallbackTarget = targetFor(pose, desiredY, probeInward);
						if (currentTick >= selectedFoot.nextFallbackLineTest) {
							selectedFoot.fallbackLineClear = fallbackLineClear(entity, fallbackTarget, pose.hip().p());
							long next = currentTick + 20L;
							// Schedules the next test on the first tick at or after next whose
							// value mod 20 equals (id + i) mod 20. With a phase of 7 and next 1003
							// (3 mod 20), the test runs at 1007.
							selectedFoot.nextFallbackLineTest = next + Math.floorMod(Math.floorMod((long) entity.m_19879_() + i, 20L) - Math.floorMod(next, 20L), 20L);
						}
						// A blocked line drops the fallback entirely rather than reaching through
						// blocks.
						if (!selectedFoot.fallbackLineClear) {
							desiredY = 0.0D;
							probeInward = 0.0D;
						}
					}
				}
				// An idle foot that found ground plants there. Subtracting animatedLift cancels
				// the lift built into desiredY, so the plant sits 0.01 above the hit face.
				if (!allAttemptsSpent && !limitCorrection && !state.bodyMoving && found) {
					ChainMath.V lifted = targetFor(pose, desiredY, probeInward);
					ChainMath.V tentative = new ChainMath.V(lifted.x(), lifted.y() - animatedLift, lifted.z());
					if (!selectedFoot.rejectedPlant(tentative) && legPathClear(entity, pose, tentative))
						selectedFoot.plantedTarget = tentative;
				}
				if (inspectThisTick)
					System.out.println("[GROUND SAMPLE] id=" + entity.m_19879_() + " tick=" + currentTick + " leg=" + legs[i][1] + " movement=" + state.movementAnimation + " moving=" + state.bodyMoving + " rawTip=" + rawFoot + " hip=" + pose.hip().p() + " knee=" + pose.knee().p() + " found=" + found + " baseline=" + baseline + " lift=" + animatedLift + " desired=" + desiredY + " inward=" + probeInward + " nearest=" + selectedFoot.nearest + " nearestError=" + selectedFoot.nearestError + " fallback=" + fallbackHeight + " fallbackBlockedByRejectedGround=" + (!found && selectedFoot.rejectedSurface) + " requireClear=" + requireClear + " planted=" + selectedFoot.plantedTarget);
				selectedFoot.selectedSurface = found ? plantY : Double.NaN;
				selectedFoot.requestedCorrection = desiredY;
				selectedFoot.requestedInward = probeInward;
				// A speed of zero snaps the offsets and skips smoothing.
				if (configuredSpeed <= 0.0D) {
					selectedFoot.appliedCorrection = desiredY;
					selectedFoot.previousApplied = desiredY;
					selectedFoot.inwardProgress = probeInward;
					selectedFoot.previousInward = probeInward;
				} else {
					// Saves the old value, then steps 35% toward the request; from 0 toward 1 that
					// gives 0.35. After a gap, previous is set equal to the new value so blending
					// does not start from stale data.
					selectedFoot.previousInward = sequentialTick ? selectedFoot.inwardProgress : 0.0D;
					selectedFoot.inwardProgress += (probeInward - selectedFoot.inwardProgress) * SMOOTHING_PER_TICK;
					if (!sequentialTick)
						selectedFoot.previousInward = selectedFoot.inwardProgress;
					selectedFoot.previousApplied = sequentialTick ? selectedFoot.appliedCorrection : 0.0D;
					selectedFoot.appliedCorrection += (desiredY - selectedFoot.appliedCorrection) * SMOOTHING_PER_TICK;
					if (!sequentialTick)
						selectedFoot.previousApplied = selectedFoot.appliedCorrection;
				}
			}
		}
		// Advance the rotation smoothing by elapsed render time, capped at 0.1 seconds.
		double renderTime = entity.m_9236_().m_46467_() + partial;
		// Ticks plus partial, divided by 20, gives seconds. For example, 100.5 to 101.25 is 0.0375
		// seconds; longer gaps are capped at 0.1.
		double elapsedSeconds = Double.isNaN(state.renderTime) ? (1.0D / 60.0D) : Math.max(0.0D, Math.min(.1D, (renderTime - state.renderTime) / 20.0D));
		state.renderTime = renderTime;
		// No smoothing advances while the game is paused.
		if (Minecraft.m_91087_().m_91104_())
			elapsedSeconds = 0.0D;
		LinkedHashMap<String, BonePoseSupport.Angles> commands = new LinkedHashMap<>();
		for (int i = 0; i < raw.length; i++) {
			Raw pose = raw[i];
			if (pose == null)
				continue;
			Foot selectedFoot = state.feet[i];
			// Blends last tick's and this tick's values by partial, so offsets move smoothly
			// between ticks.
			double currentY = Mth.m_14139_(partial, selectedFoot.previousApplied, selectedFoot.appliedCorrection);
			double currentInward = Mth.m_14139_(partial, selectedFoot.previousInward, selectedFoot.inwardProgress);
			// Compared by identity: any new plant object, or unplanting, discards the old bend
			// reference.
			if (selectedFoot.plantedTarget != selectedFoot.bendReferenceTarget) {
				// A new plant starts with a fresh bend reference and is not yet settled.
				selectedFoot.bendReferenceTarget = selectedFoot.plantedTarget;
				selectedFoot.bendReferenceNormal = null;
				selectedFoot.plantSettled = false;
			}

			// Priority order: a planted target solved strictly with its bend reference; then the
			// nearest compromise with shortening; then no correction for a near-zero offset; then
			// shortening when legacy, moving or ground was found; otherwise the idle fallback
			// solved strictly with collision tests, or nothing when no fallback was planned.
			Correction correction = selectedFoot.plantedTarget != null ? solveTarget(pose, selectedFoot.plantedTarget, false, null, selectedFoot) : selectedFoot.nearest != null ? solveTarget(pose, selectedFoot.nearest, true) : Math.abs(currentY) < .001D && currentInward < .0001D ? null : limitCorrection || state.bodyMoving || !Double.isNaN(selectedFoot.selectedSurface) ? solveTarget(pose, targetFor(pose, currentY, currentInward), true) : selectedFoot.idleFallback == null ? null : solveTarget(pose, targetFor(pose, currentY, currentInward), false, entity, null);
			// These are the animated local rotations. The stored corrections are deltas from them,
			// so identity leaves the animation unchanged.
			ChainMath.Q restingHip = pose.parent().q().inverse().mul(pose.hip().q()), restingKnee = pose.hip().q().inverse().mul(pose.knee().q());
			ChainMath.Q targetHip = correction == null ? ChainMath.Q.identity() : correction.hip().mul(restingHip.inverse());
			ChainMath.Q targetKnee = correction == null ? ChainMath.Q.identity() : correction.knee().mul(restingKnee.inverse());
			// A settled plant keeps its last correction when the solver fails this frame.
			if (selectedFoot.plantSettled) {
				// A settled plant follows the solver result directly.
				if (correction != null) {
					state.hipCorrection[i] = targetHip;
					state.kneeCorrection[i] = targetKnee;
				}
			} else if (elapsedSeconds > 0.0D) {
				state.hipCorrection[i] = interpolate(state.hipCorrection[i], targetHip, elapsedSeconds, configuredSpeed);
				state.kneeCorrection[i] = interpolate(state.kneeCorrection[i], targetKnee, elapsedSeconds, configuredSpeed);
			}
			// Settling needs both joints within 0.05 degrees of a plant's solved correction.
			if (selectedFoot.plantedTarget != null && correction != null && !selectedFoot.plantSettled && degrees(state.hipCorrection[i].inverse().mul(targetHip)) < .05D && degrees(state.kneeCorrection[i].inverse().mul(targetKnee)) < .05D)
				selectedFoot.plantSettled = true;
			ChainMath.V hipRotation = state.hipCorrection[i].angles(), kneeRotation = state.kneeCorrection[i].angles();
			// Each leg sends its hip delta under its hip bone name and its knee delta under its
			// knee bone name.
			commands.put(legs[i][1], new BonePoseSupport.Angles((float) hipRotation.x(), (float) hipRotation.y(), (float) hipRotation.z(), false, true));
			commands.put(legs[i][2], new BonePoseSupport.Angles((float) kneeRotation.x(), (float) kneeRotation.y(), (float) kneeRotation.z(), false, true));
			if (inspectThisTick) {
				ChainMath.V commandedTarget = selectedFoot.plantedTarget != null ? selectedFoot.plantedTarget : selectedFoot.nearest != null ? selectedFoot.nearest : targetFor(pose, currentY, currentInward);
				ChainMath.Q commandedHipWorld = pose.parent().q().mul(state.hipCorrection[i].mul(restingHip)), commandedKneeWorld = commandedHipWorld.mul(state.kneeCorrection[i].mul(restingKnee));
				ChainMath.V commandedKnee = pose.hip().p().add(commandedHipWorld.mul(pose.hip().q().inverse()).rotate(pose.knee().p().sub(pose.hip().p())));
				ChainMath.V commandedTip = commandedKnee.add(commandedKneeWorld.mul(pose.knee().q().inverse()).rotate(pose.foot().p().sub(pose.knee().p())));
				System.out.println("[GROUND RENDER] id=" + entity.m_19879_() + " tick=" + currentTick + " leg=" + legs[i][1] + " movement=" + state.movementAnimation + " planted=" + selectedFoot.plantedTarget + " target=" + commandedTarget + " predictedTip=" + commandedTip + " error=" + commandedTip.sub(commandedTarget).length() + " strictReachable=" + reachable(pose, commandedTarget) + " solverAccepted=" + (correction != null) + " speed=" + configuredSpeed + " selectedSurface=" + selectedFoot.selectedSurface + " requestedCorrection=" + selectedFoot.requestedCorrection + " appliedCorrection=" + currentY + " previousCorrection=" + selectedFoot.previousApplied + " currentCorrection=" + selectedFoot.appliedCorrection);
			}
		}
		if (inspectThisTick)
			state.diagnosticTick = currentTick;
		// Recorded after solving, so later draws in the same frame with the same settings skip the
		// work.
		state.lastRequest = request;
		BonePoseSupport.setLayer(entity, OWNER, commands);
	}
	/**
	 * Converts a sampled bone's pivot and three axes for the solver; a missing bone stays null.
	 */
	static ChainMath.F ikFrame(GeckoRendererBoneFrame frame) {
		if (frame == null)
			return null;
		Vec3 p = frame.pivot(), right = frame.right(), up = frame.up(), forward = frame.forward();
		return ChainMath.frame(new ChainMath.V(p.f_82479_, p.f_82480_, p.f_82481_), new ChainMath.V(right.f_82479_, right.f_82480_, right.f_82481_), new ChainMath.V(up.f_82479_, up.f_82480_, up.f_82481_), new ChainMath.V(forward.f_82479_, forward.f_82480_, forward.f_82481_));
	}

	/**
	 * No instances; every member is static.
	 */
	private AnimationGroundSupport() {
	}
}
