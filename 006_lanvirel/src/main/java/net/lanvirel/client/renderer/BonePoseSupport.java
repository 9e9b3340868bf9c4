package net.lanvirel.client.renderer;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * A standing per-bone rotation director for GeckoLib entities.
 *
 * <p>Set a bone's rotation (Euler angles, <b>degrees</b>) once and it is
 * applied on every render frame for as long as it is set. It is world-scoped:
 * flushed whenever a (new) world loads. Within a session it is keyed by
 * entity, so different entities never collide even for the same bone, and
 * entries vanish with the entity (weak keys).</p>
 *
 * <pre>
 * BonePoseSupport.set(entity, "head", -20, 0, 0, false);
 * BonePoseSupport.set(entity, "arm_left", 0, 0, -30, true);
 * </pre>
 *
 * <p>From a render controller, before submitting your geometry:</p>
 *
 * <pre>
 * BonePoseSupport.apply(entity, model::getBone);
 * </pre>
 *
 * <p>A set bone replaces the model's rotation on all three axes. Pass
 * {@code additive} to add onto the model's pose instead of replacing it.</p>
 */
public final class BonePoseSupport {

	/**
	 * One bone's replacement rotation, radians, Euler XYZ.
	 *
	 * @param additive add onto the model's pose instead of replacing it
	 * @param relative compose with the bone's current rotation
	 */
	public record Angles(float x, float y, float z, boolean additive, boolean relative) {
		/**
		 * Leaves relative false.
		 */
		public Angles(float x, float y, float z, boolean additive) {
			this(x, y, z, additive, false);
		}
	}

	/**
	 * Entities beyond 256, or new bones beyond 128 per entity, are ignored silently.
	 */
	private static final int MAX_ENTITIES = 256;
	private static final int MAX_BONES = 128;
	/** Entity → bone → pose. Weak keys so dead entities drop out. */
	private static final Map<Entity, Map<String, Angles>> POSES = new WeakHashMap<>();
	private static final Map<Entity, Map<String, Map<String, Angles>>> LAYERS = new WeakHashMap<>();

	private BonePoseSupport() {
	}

	/**
	 * An owner's whole rule set is replaced at once and an empty set clears it. One invalid rule
	 * rejects the set and nothing is stored. Angles are stored as given, with no degree
	 * conversion.
	 */
	public static void setLayer(Entity entity, String owner, Map<String, Angles> rules) {
		if (!session(entity) || owner == null || owner.isBlank() || owner.length() > 256 || rules == null
				|| rules.size() > MAX_BONES)
			return;
		if (rules.isEmpty()) {
			clearLayer(entity, owner);
			return;
		}
		Map<String, Map<String, Angles>> old = LAYERS.get(entity);
		if (old == null && LAYERS.size() >= MAX_ENTITIES)
			return;
		// At most 8 owners per entity; an existing owner may still be replaced.
		if (old != null && !old.containsKey(owner) && old.size() >= 8)
			return;
		for (var rule : rules.entrySet()) {
			Angles angles = rule.getValue();
			if (rule.getKey() == null || rule.getKey().isBlank() || rule.getKey().length() > 256 || angles == null
					|| !Float.isFinite(angles.x) || !Float.isFinite(angles.y) || !Float.isFinite(angles.z))
				return;
		}
		// The stored copy is detached from the caller's map. An equal set returns early, so an
		// unchanged call does not invalidate.
		Map<String, Angles> copy = Map.copyOf(rules);
		if (old != null && copy.equals(old.get(owner)))
			return;
		// Copy-on-write: readers holding the previous map never see it change.
		var next = new LinkedHashMap<String, Map<String, Angles>>(old == null ? Map.of() : old);
		next.put(owner, copy);
		LAYERS.put(entity, Collections.unmodifiableMap(next));
		GeckoRendererSources.invalidate(entity);
	}

	public static void clearLayer(Entity entity, String owner) {
		if (!session(entity) || owner == null)
			return;
		Map<String, Map<String, Angles>> old = LAYERS.get(entity);
		if (old == null || !old.containsKey(owner))
			return;
		var next = new LinkedHashMap<String, Map<String, Angles>>(old);
		next.remove(owner);
		if (next.isEmpty())
			LAYERS.remove(entity);
		else
			LAYERS.put(entity, Collections.unmodifiableMap(next));
		GeckoRendererSources.invalidate(entity);
	}

	private static WeakReference<Object> level = new WeakReference<>(null);

	/**
	 * Returns false before touching any state when m_18695_() is false. A different client level
	 * drops all poses and layers and restores bones. The level is held weakly so an old world is
	 * not kept alive.
	 */
	private static boolean session(Entity entity) {
		var mc = Minecraft.m_91087_();
		if (!mc.m_18695_()) {
			return false;
		}
		if (level.get() != mc.f_91073_) {
			POSES.clear();
			LAYERS.clear();
			level = new WeakReference<>(mc.f_91073_);
			restore();
		}
		return entity != null && mc.f_91073_ != null && entity.m_9236_() == mc.f_91073_;
	}

	/**
	 * Set (or replace) one bone's pose; angles are in degrees.
	 *
	 * @param additive  add onto the model's pose instead of replacing it
	 */
	public static void set(Entity entity, String bone, double x, double y, double z, boolean additive) {
		// Length and blank checks run on the untrimmed name; the trim comes after.
		if (!session(entity) || bone == null || bone.isBlank() || bone.length() > 256 || !Double.isFinite(x)
				|| !Double.isFinite(y) || !Double.isFinite(z))
			return;
		bone = bone.trim();
		Map<String, Angles> old = POSES.get(entity);
		if (old == null && POSES.size() >= MAX_ENTITIES)
			return;
		if (old != null && !old.containsKey(bone) && old.size() >= MAX_BONES)
			return;
		// % keeps the sign, so 370 becomes 10° (about 0.1745 rad) and -450 becomes -π/2.
		Angles value = new Angles((float) Math.toRadians(x % 360), (float) Math.toRadians(y % 360),
				(float) Math.toRadians(z % 360), additive);
		if (old != null && value.equals(old.get(bone)))
			return;
		var next = new LinkedHashMap<String, Angles>(old == null ? Map.of() : old);
		next.put(bone, value);
		POSES.put(entity, Map.copyOf(next));
		GeckoRendererSources.invalidate(entity);
	}

	/** Clear one bone's pose so it renders the model's own rotation again. */
	public static void clear(Entity entity, String bone) {
		if (!session(entity) || bone == null) {
			return;
		}
		Map<String, Angles> existing = POSES.get(entity);
		if (existing != null && existing.containsKey(bone.trim())) {
			var next = new LinkedHashMap<String, Angles>(existing);
			next.remove(bone.trim());
			if (next.isEmpty()) {
				POSES.remove(entity);
			} else {
				POSES.put(entity, Map.copyOf(next));
			}
			GeckoRendererSources.invalidate(entity);
		}
	}

	/** Clear every bone set for an entity. */
	public static void clearAll(Entity entity) {
		// Only manual poses are cleared; layers stay.
		if (session(entity) && POSES.remove(entity) != null) GeckoRendererSources.invalidate(entity);
	}

	public static Map<String, Angles> get(Entity entity) {
		return get(entity, null);
	}

	/**
	 * Manual poses come first, then layers in owner insertion order. A later rule replaces the
	 * bone, unless it is additive and a value exists; then the angles are summed and the earlier
	 * flags kept. Manual x 0.2 plus additive layer x 0.1 gives x 0.3.
	 */
	private static Map<String, Angles> get(Entity entity, String excludedOwner) {
		if (!session(entity)) return Map.of();
		var manual = POSES.getOrDefault(entity, Map.of());
		var layers = LAYERS.get(entity);
		// Without layers the stored immutable map is returned directly.
		if (layers == null || layers.isEmpty()) return manual;
		var combined = new LinkedHashMap<String, Angles>(manual);
		for (var layer : layers.entrySet()) {
			if (layer.getKey().equals(excludedOwner)) continue;
			for (var pose : layer.getValue().entrySet()) {
				Angles next = pose.getValue();
				Angles previous = combined.get(pose.getKey());
				if (next.additive() && previous != null) {
					next = new Angles(previous.x() + next.x(), previous.y() + next.y(), previous.z() + next.z(),
							previous.additive(), previous.relative());
				}
				combined.put(pose.getKey(), next);
			}
		}
		return Map.copyOf(combined);
	}

	/**
	 * Bone rotation before poses were applied, keyed by bone instance, plus
	 * whether the rotation was already marked changed. Each original is kept
	 * once until {@link #restore()} puts it back.
	 */
	private static final IdentityHashMap<GeoBone, float[]> APPLIED = new IdentityHashMap<>();

	public static void restore() {
		if (APPLIED.isEmpty()) return;
		for (var entry : APPLIED.entrySet()) {
			GeoBone bone = entry.getKey();
			float[] original = entry.getValue();
			// Read before the setters and resetStateChanges, which would otherwise lose these
			// flags.
			boolean position = bone.hasPositionChanged();
			boolean scale = bone.hasScaleChanged();
			// The setters mark rotation as changed; reset the flags and re-mark
			// only what was marked before.
			bone.setRotX(original[0]);
			bone.setRotY(original[1]);
			bone.setRotZ(original[2]);
			bone.resetStateChanges();
			if (original[3] != 0F)
				bone.markRotationAsChanged();
			if (position)
				bone.markPositionAsChanged();
			if (scale)
				bone.markScaleAsChanged();
		}
		APPLIED.clear();
	}

	/**
	 * Apply this entity's pose onto the model bones.
	 *
	 * @param getter the model's bone lookup, e.g. {@code model::getBone}
	 */
	public static void apply(Entity entity, java.util.function.Function<String, GeoBone> getter) {
		applyRules(get(entity), getter);
	}

	static void applyWithoutLayer(Entity entity, String owner, java.util.function.Function<String, GeoBone> getter) {
		applyRules(get(entity, owner), getter);
	}

	static void applyLayer(Entity entity, String owner, java.util.function.Function<String, GeoBone> getter) {
		var layers = LAYERS.get(entity);
		var rules = layers == null ? null : layers.get(owner);
		if (rules != null) applyRules(rules, getter);
	}

	/**
	 * putIfAbsent keeps the true original across repeated applications before restore. Additive
	 * rules add onto the current, possibly already posed, rotation.
	 */
	public static void applyRules(Map<String, Angles> rules, java.util.function.Function<String, GeoBone> getter) {
		for (var entry : rules.entrySet()) {
			GeoBone bone = getter.apply(entry.getKey());
			if (bone == null) continue;
			Angles angles = entry.getValue();
			float previousX = bone.getRotX();
			float previousY = bone.getRotY();
			float previousZ = bone.getRotZ();
			APPLIED.putIfAbsent(bone, new float[] {previousX, previousY, previousZ,
					bone.hasRotationChanged() ? 1F : 0F});
			// compose returns a non-additive result, so a relative rule always ends up replacing
			// the rotation.
			if (angles.relative())
				angles = compose(angles, previousX, previousY, previousZ);
			bone.setRotX(angles.additive() ? previousX + angles.x() : angles.x());
			bone.setRotY(angles.additive() ? previousY + angles.y() : angles.y());
			bone.setRotZ(angles.additive() ? previousZ + angles.z() : angles.z());
		}
	}

	/**
	 * Converts both Euler XYZ rotations to quaternions, multiplies local by current, and converts
	 * back. Near ±90° pitch (cy < 1e-8) z is set to 0 and the remainder folds into x.
	 */
	static Angles compose(Angles local, float rx, float ry, float rz) {
		double[] l = rotation(local.x(), local.y(), local.z());
		double[] c = rotation(rx, ry, rz);
		double x = l[3] * c[0] + l[0] * c[3] + l[1] * c[2] - l[2] * c[1];
		double y = l[3] * c[1] - l[0] * c[2] + l[1] * c[3] + l[2] * c[0];
		double z = l[3] * c[2] + l[0] * c[1] - l[1] * c[0] + l[2] * c[3];
		double w = l[3] * c[3] - l[0] * c[0] - l[1] * c[1] - l[2] * c[2];
		double xx = x * x;
		double yy = y * y;
		double zz = z * z;
		double m00 = 1.0D - 2.0D * (yy + zz);
		double m10 = 2.0D * (x * y + w * z);
		double sy = 2.0D * (w * y - z * x);
		double cy = Math.hypot(m00, m10);
		if (cy < 1.0E-8D)
			return new Angles((float) Math.atan2(Math.copySign(1.0D, sy) * 2.0D * (x * y - w * z),
					1.0D - 2.0D * (xx + zz)), (float) Math.copySign(Math.PI / 2.0D, sy), 0F, false);
		return new Angles((float) Math.atan2(2.0D * (w * x + y * z), 1.0D - 2.0D * (xx + yy)),
				(float) Math.atan2(sy, cy), (float) Math.atan2(m10, m00), false);
	}

	/**
	 * Quaternion as {x, y, z, w} from half angles; all-zero angles give {0, 0, 0, 1}.
	 */
	private static double[] rotation(double x, double y, double z) {
		double sx = Math.sin(x / 2.0D), cx = Math.cos(x / 2.0D);
		double sy = Math.sin(y / 2.0D), cy = Math.cos(y / 2.0D);
		double sz = Math.sin(z / 2.0D), cz = Math.cos(z / 2.0D);
		return new double[] {cz * cy * sx - sz * sy * cx, cz * sy * cx + sz * cy * sx,
				sz * cy * cx - cz * sy * sx, cz * cy * cx + sz * sy * sx};
	}
}
