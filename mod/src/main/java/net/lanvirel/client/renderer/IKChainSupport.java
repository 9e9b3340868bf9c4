/*
 * Keeps named three-bone chains for each entity on the client, binds them to a Gecko-rendered
 * model's current bone transforms, and drives those bones by solving each chain towards a target
 * and writing the resulting rotations through BonePoseSupport. define captures the rest pose once;
 * solve, alignKneeAboveFoot and the limit setters then act on the stored chain, and value exposes
 * its measurements. All state lives in two weak maps tied to one client level, and every public
 * call first passes valid, so a level change wipes both. Parent and model-root frames are cached
 * per entity for one game tick and partial tick, and are rebuilt when either changes.
 */
package net.lanvirel.client.renderer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/** Client-side three-bone IK chains, kept per entity and keyed by name. */
public final class IKChainSupport {
	private IKChainSupport() {}

	/**
	 * Bone names are kept so solve can write poses back to them and clear can reset them; parent
	 * is the frame the chain hangs from, and a blank parent means the model root.
	 */
	private record Entry(String parent, String hip, String knee, String tip, ChainMath.Chain chain) {}

	/**
	 * Chains per entity; with weak keys, entities no longer referenced elsewhere drop out, and
	 * define caps this at 128 entities with 32 chains each.
	 */
	private static final Map<Entity, Map<String, Entry>> DATA = new WeakHashMap<>();

	/**
	 * Frames sampled at one game tick and partial value, keyed by bone name, with "" for the model
	 * root.
	 */
	private record Frames(long tick, float partial, Map<String, ChainMath.F> values) {}

	private static final Map<Entity, Frames> FRAMES = new WeakHashMap<>();

	/**
	 * Level both caches were filled in; a weak reference, so it does not by itself keep that level
	 * reachable.
	 */
	private static WeakReference<Object> LEVEL = new WeakReference<>(null);

	/**
	 * Rejects calls off the client thread and entities not in the current level; as a side effect,
	 * switching level empties both caches before anything reads them.
	 */
	private static boolean valid(Entity e) {
		Minecraft mc = Minecraft.getInstance();
		if (!mc.isSameThread())
			return false;
		if (LEVEL.get() != mc.level) {
			DATA.clear();
			FRAMES.clear();
			LEVEL = new WeakReference<>(mc.level);
		}
		return mc.level != null && e != null && !e.isRemoved() && e.level() == mc.level;
	}

	/**
	 * Null names fail, as do names over 256 characters, so a 300-character key makes define do
	 * nothing.
	 */
	private static boolean name(String n) {
		return n != null && n.length() <= 256;
	}

	/**
	 * Builds a bone's frame, or the model root's for a blank name, by transforming four points
	 * (the origin and the unit X, Y and Z points) one component at a time, then handing ChainMath
	 * the origin and the three axis vectors from it. Returns null when the bone is absent or any
	 * component is NaN or infinite, which every caller treats as failure.
	 */
	public static ChainMath.F frame(Entity e, String bone, float p) {
		boolean model = bone.isBlank();
		if (!model && !GeckoRendererSources.hasBone(e, bone, p))
			return null;
		ChainMath.V[] v = new ChainMath.V[4];
		String[] c = {"X", "Y", "Z"};
		for (int i = 0; i < 4; i++) {
			double[] a = new double[3];
			for (int j = 0; j < 3; j++) {
				// Point i is the origin for i = 0 and the unit point on axis i otherwise, e.g.
				// (1,0,0) for i = 1.
				double x = i == 1 ? 1 : 0, y = i == 2 ? 1 : 0, z = i == 3 ? 1 : 0;
				a[j] = model
						? GeckoRendererSources.modelValue(e, c[j], x, y, z, p)
						: GeckoRendererSources.value(e, bone, c[j], x, y, z, true, p);
				if (!Double.isFinite(a[j]))
					return null;
			}
			v[i] = new ChainMath.V(a[0], a[1], a[2]);
		}
		return ChainMath.frame(v[0], v[1].sub(v[0]), v[2].sub(v[0]), v[3].sub(v[0]));
	}

	public static void define(Entity e, String key, String parent, String hip, String knee, String tip,
			double x, double y, double z, double hipLimit, double jointLimit) {
		define(e, key, parent, hip, knee, tip, x, y, z, hipLimit, jointLimit, false);
	}

	public static void define(Entity e, String key, String parent, String hip, String knee, String tip,
			double x, double y, double z, double hipLimit, double jointLimit, boolean keepSide) {
		define(e, key, parent, hip, knee, tip, x, y, z, hipLimit, jointLimit, keepSide, "");
	}

	/**
	 * Creates a chain once per key, recording each bone's rest transform relative to the one
	 * before it, the toe offset, the clamped joint limits and which side of the model the chain
	 * lies on. Any invalid argument, full cache or missing frame returns without storing anything.
	 */
	public static void define(Entity e, String key, String parent, String hip, String knee, String tip,
			double x, double y, double z, double hipLimit, double jointLimit, boolean keepSide, String endpoint) {
		// Summing the five numbers rejects any NaN or infinity, and also rejects finite values
		// whose sum overflows.
		if (!valid(e) || !name(key) || !name(parent) || !name(hip) || !name(knee) || !name(tip) || !name(endpoint)
				|| !Double.isFinite(x + y + z + hipLimit + jointLimit))
			return;
		Map<String, Entry> map = DATA.get(e);
		// A repeat define keeps the existing rest pose and limits and only updates keepSide; the
		// frame cache is dropped because keepSide decides whether parentFrame samples the model
		// root.
		if (map != null && map.containsKey(key)) {
			if (map.get(key).chain.keepSide != keepSide) {
				map.get(key).chain.keepSide = keepSide;
				FRAMES.remove(e);
			}
			return;
		}
		if (map == null) {
			if (DATA.size() >= 128)
				return;
			map = new HashMap<>();
			DATA.put(e, map);
		}
		if (map.size() >= 32)
			return;
		float p = GeckoRendererSources.partial();
		ChainMath.F base = frame(e, parent, p);
		if (base == null)
			return;
		ChainMath.Chain chain = new ChainMath.Chain();
		chain.toe = new ChainMath.V(x, y, z);
		// Limits are clamped to 0..170 degrees before conversion, so 200 becomes 170 degrees,
		// about 2.967 radians.
		chain.hipLimit = Math.toRadians(Math.max(0, Math.min(170, hipLimit)));
		chain.jointLimit = Math.toRadians(Math.max(0, Math.min(170, jointLimit)));
		String[] bones = {hip, knee, tip};
		ChainMath.F current = base;
		for (int j = 0; j < 3; j++) {
			ChainMath.F f = frame(e, bones[j], p);
			if (f == null)
				return;
			// Rest transforms are parent to hip, hip to knee, then knee to tip, which is why
			// current advances along the chain on each step.
			chain.bind[j] = current.inverse().mul(f);
			current = f;
		}
		if (!endpoint.isBlank()) {
			ChainMath.F marker = frame(e, endpoint.trim(), p);
			if (marker == null)
				return;
			// With an endpoint bone, x, y, z are an offset in that bone's frame, re-expressed in
			// the tip's frame.
			chain.toe = current.inverse().point(marker.point(new ChainMath.V(x, y, z)));
		}
		ChainMath.F model = frame(e, "", p);
		// keepSide needs a side, and the side needs the model root, so such a chain is not created
		// without one.
		if (model == null && keepSide)
			return;
		// Capture the chain's side only when the model root is available.
		if (model != null) {
			ChainMath.F inverse = model.inverse();
			chain.fk(base);
			double lateral = 0;
			// Side is the sign of the first bone position whose model-space x is more than 1e-5
			// off centre; if all three sit on the centre line, the home point decides, e.g. x =
			// -0.3 gives -1 and x = 0 gives +1.
			for (ChainMath.F f : chain.frames) {
				lateral = inverse.point(f.p()).x();
				if (Math.abs(lateral) > 1.0E-5)
					break;
			}
			if (Math.abs(lateral) < 1.0E-5)
				lateral = inverse.point(chain.home(base)).x();
			chain.side = lateral < 0 ? -1 : 1;
		}
		chain.keepSide = keepSide;
		map.put(key, new Entry(parent, hip, knee, tip, chain));
		// A new chain can add a parent or root frame to the cached set, so the cache is rebuilt on
		// the next read.
		FRAMES.remove(e);
	}

	/**
	 * Refills the cache when game time or partial tick differ from the stored pair: each chain's
	 * parent is sampled once, and the model root only if some chain uses keepSide or a plane axis,
	 * so any other name yields null.
	 */
	private static ChainMath.F parentFrame(Entity e, String name) {
		long tick = e.level().getGameTime();
		float p = GeckoRendererSources.partial();
		Frames cached = FRAMES.get(e);
		if (cached == null || cached.tick != tick || cached.partial != p) {
			HashMap<String, ChainMath.F> values = new HashMap<>();
			Map<String, Entry> entries = DATA.get(e);
			if (entries != null)
				for (Entry entry : entries.values())
					if (!values.containsKey(entry.parent))
						values.put(entry.parent, frame(e, entry.parent, p));
			if (entries != null && entries.values().stream()
					.anyMatch(entry -> entry.chain.keepSide || entry.chain.planeAxis >= 0))
				values.put("", frame(e, "", p));
			cached = new Frames(tick, p, values);
			FRAMES.put(e, cached);
		}
		return cached.values.get(name);
	}

	/**
	 * Returns 0 when the entity, chain or parent frame is unavailable, so READY is 1 only when the
	 * parent frame can be read. Unrecognised parts fall through to the home point's X, and a HIP
	 * prefix (HIPX, HIPY, HIPZ) switches to the hip position after forward kinematics from the
	 * parent frame.
	 */
	public static double value(Entity e, String key, String part) {
		if (!valid(e) || key == null)
			return 0;
		Map<String, Entry> map = DATA.get(e);
		Entry entry = map == null ? null : map.get(key);
		if (entry == null)
			return 0;
		ChainMath.F f = parentFrame(e, entry.parent);
		if (f == null)
			return 0;
		if (part.equals("KNEE_LIMIT_READY"))
			return entry.chain.kneePlaneReady ? 1 : 0;
		if (part.equals("KNEE_DEVIATION"))
			return entry.chain.kneeDeviation();
		if (part.equals("HIP_LIMIT_READY"))
			return entry.chain.hipPlaneReady ? 1 : 0;
		if (part.equals("HIP_DEVIATION"))
			return entry.chain.hipDeviation();
		if (part.equals("PLANE_READY"))
			return entry.chain.planeReady ? 1 : 0;
		if (part.equals("PLANE_DEVIATION"))
			return entry.chain.planeDeviation();
		if (part.equals("KNEE_BEND"))
			return entry.chain.bendDegrees(1);
		if (part.equals("DISTAL_BEND"))
			return entry.chain.bendDegrees(2);
		if (part.equals("READY"))
			return 1;
		if (part.equals("REACH"))
			return entry.chain.reach(f);
		ChainMath.V v = entry.chain.home(f);
		if (part.startsWith("HIP")) {
			entry.chain.fk(f);
			v = entry.chain.frames[0].p();
			part = part.substring(3);
		}
		return part.equals("Y") ? v.y() : part.equals("Z") ? v.z() : v.x();
	}

	/**
	 * Advances the chain towards x, y, z and writes the hip, knee and tip rotations, converted to
	 * degrees, as bone poses.
	 */
	public static void solve(Entity e, String key, double x, double y, double z, double speed,
			boolean preserveHeight) {
		if (!valid(e) || key == null || !Double.isFinite(x + y + z + speed))
			return;
		Map<String, Entry> map = DATA.get(e);
		Entry entry = map == null ? null : map.get(key);
		if (entry == null)
			return;
		Minecraft mc = Minecraft.getInstance();
		float p = GeckoRendererSources.partial();
		ChainMath.F f = parentFrame(e, entry.parent);
		if (f == null)
			return;
		// Elapsed time is game ticks over 20, clamped to 0..0.1 seconds: 1.5 ticks gives 0.075 and
		// 3 ticks gives 0.1, while the first solve uses 1/60. lastTime still advances while
		// paused, so resuming does not produce one large step.
		double now = e.level().getGameTime() + p;
		double dt = Double.isNaN(entry.chain.lastTime) ? 1 / 60.0
				: Math.max(0, Math.min(0.10, (now - entry.chain.lastTime) / 20.0));
		entry.chain.lastTime = now;
		if (mc.isPaused())
			dt = 0;
		// Models without branch rules do not acquire a per-frame root transform.
		entry.chain.modelFrame = (!entry.chain.keepSide && entry.chain.planeAxis < 0) ? null
				: parentFrame(e, "");
		if ((entry.chain.keepSide || entry.chain.planeAxis >= 0) && entry.chain.modelFrame == null)
			return;
		// speed is clamped to 0..3600 degrees before conversion to radians.
		entry.chain.solve(f, new ChainMath.V(x, y, z), dt, Math.toRadians(Math.max(0, Math.min(3600, speed))),
				preserveHeight);
		String[] bones = {entry.hip, entry.knee, entry.tip};
		for (int j = 0; j < 3; j++) {
			ChainMath.V a = entry.chain.angles(j);
			BonePoseSupport.set(e, bones[j], Math.toDegrees(a.x()), Math.toDegrees(a.y()), Math.toDegrees(a.z()),
					false);
		}
	}

	public static void alignKneeAboveFoot(Entity e, String key) {
		if (!valid(e) || key == null)
			return;
		Map<String, Entry> map = DATA.get(e);
		Entry entry = map == null ? null : map.get(key);
		if (entry == null)
			return;
		ChainMath.F f = parentFrame(e, entry.parent);
		// Poses are written only when the chain reports a change.
		if (f == null || !entry.chain.alignKneeAboveFoot(f))
			return;
		String[] bones = {entry.hip, entry.knee, entry.tip};
		for (int j = 0; j < 3; j++) {
			ChainMath.V a = entry.chain.angles(j);
			BonePoseSupport.set(e, bones[j], Math.toDegrees(a.x()), Math.toDegrees(a.y()), Math.toDegrees(a.z()),
					false);
		}
	}

	public static void preferVertical(Entity e, String key, double strength) {
		if (!valid(e) || key == null)
			return;
		Map<String, Entry> map = DATA.get(e);
		Entry entry = map == null ? null : map.get(key);
		if (entry != null)
			entry.chain.preferVertical(strength);
	}

	public static void limitBend(Entity e, String key, int joint, double min, double max, boolean enabled) {
		if (!valid(e) || key == null)
			return;
		Map<String, Entry> map = DATA.get(e);
		Entry entry = map == null ? null : map.get(key);
		if (entry == null)
			return;
		entry.chain.limitBend(joint, min, max, enabled);
	}

	public static void limitPlane(Entity e, String key, int axis, double degrees, boolean enabled) {
		if (!valid(e) || key == null)
			return;
		Map<String, Entry> map = DATA.get(e);
		Entry entry = map == null ? null : map.get(key);
		if (entry == null)
			return;
		// planeAxis decides whether the model root is cached, so a changed axis drops the cache.
		int previous = entry.chain.planeAxis;
		entry.chain.limitPlane(axis, degrees, enabled);
		if (previous != entry.chain.planeAxis)
			FRAMES.remove(e);
	}

	public static void limitFacingPlane(Entity e, String key, double degrees, double allowance, boolean enabled) {
		if (!valid(e) || key == null)
			return;
		Map<String, Entry> map = DATA.get(e);
		Entry entry = map == null ? null : map.get(key);
		if (entry == null)
			return;
		int previous = entry.chain.planeAxis;
		entry.chain.limitFacingPlane(degrees, allowance, enabled);
		if (previous != entry.chain.planeAxis)
			FRAMES.remove(e);
	}

	/**
	 * reference picks the constraint: KNEE or HIP set the knee or hip plane, and anything else,
	 * null included, falls back to the chain's facing plane.
	 */
	public static void limitFacingPlane(Entity e, String key, double degrees, double allowance, boolean enabled,
			String reference) {
		if ("KNEE".equals(reference)) {
			if (!valid(e) || key == null)
				return;
			Map<String, Entry> map = DATA.get(e);
			Entry entry = map == null ? null : map.get(key);
			if (entry != null)
				entry.chain.limitKneePlane(degrees, allowance, enabled);
			return;
		}
		if (!"HIP".equals(reference)) {
			limitFacingPlane(e, key, degrees, allowance, enabled);
			return;
		}
		if (!valid(e) || key == null)
			return;
		Map<String, Entry> map = DATA.get(e);
		Entry entry = map == null ? null : map.get(key);
		if (entry != null)
			entry.chain.limitHipPlane(degrees, allowance, enabled);
	}

	/**
	 * Removes one chain and resets the poses of its three bones; the entity's map is dropped once
	 * empty, and the frame cache is dropped even when no chain matched.
	 */
	public static void clear(Entity e, String key) {
		if (!valid(e))
			return;
		Map<String, Entry> map = DATA.get(e);
		Entry old = map == null ? null : map.remove(key);
		if (old != null) {
			BonePoseSupport.clear(e, old.hip);
			BonePoseSupport.clear(e, old.knee);
			BonePoseSupport.clear(e, old.tip);
		}
		if (map != null && map.isEmpty())
			DATA.remove(e);
		FRAMES.remove(e);
	}
}
