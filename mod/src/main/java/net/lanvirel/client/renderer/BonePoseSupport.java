package net.lanvirel.client.renderer;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class BonePoseSupport {
	private BonePoseSupport() {
	}

	private static final int MAX_ENTITIES = 256, MAX_BONES = 128;

	public record Angles(float x, float y, float z, boolean additive, boolean relative) {
		public Angles(float x, float y, float z, boolean additive) {
			this(x, y, z, additive, false);
		}
	}

	private static final Map<Entity, Map<String, Angles>> POSES = new WeakHashMap<>();
	private static final Map<Entity, Map<String, Map<String, Angles>>> LAYERS = new WeakHashMap<>();

	/**
	 * Replaces all procedural rules owned by a named authored action.
	 *
	 * @param raw    entity being rendered
	 * @param source action or layer identifier
	 * @param values authored rules owned by the source
	 */
	public static void setLayer(Entity raw, String source, Map<String, Angles> values) {
		if (!session(raw) || source == null || source.isBlank() || source.length() > 256 || values == null || values.size() > MAX_BONES)
			return;
		if (values.isEmpty()) {
			clearLayer(raw, source);
			return;
		}
		Map<String, Map<String, Angles>> old = LAYERS.get(raw);
		// At most 256 entities and 8 sources per entity; new entries beyond either cap are
		// ignored.
		if (old == null && LAYERS.size() >= MAX_ENTITIES || old != null && !old.containsKey(source) && old.size() >= 8)
			return;
		for (Map.Entry<String, Angles> entry : values.entrySet()) {
			Angles a = entry.getValue();
			String bone = entry.getKey();
			// Any invalid entry rejects the whole update, so a source is never stored partly.
			if (bone == null || bone.isBlank() || bone.length() > 256 || a == null || !Float.isFinite(a.x) || !Float.isFinite(a.y) || !Float.isFinite(a.z))
				return;
		}
		Map<String, Angles> copy = Map.copyOf(values);
		// An unchanged rule set is skipped so the renderer cache is not invalidated for nothing.
		if (old != null && copy.equals(old.get(source)))
			return;
		// Stored maps are replaced rather than changed, so snapshots already given to render
		// states stay fixed.
		LinkedHashMap<String, Map<String, Angles>> next = new LinkedHashMap<>(old == null ? Map.of() : old);
		next.put(source, copy);
		LAYERS.put(raw, Collections.unmodifiableMap(next));
		GeckoRendererSources.invalidate(raw);
	}

	/**
	 * Removes one source while preserving independently authored sources.
	 *
	 * @param raw    entity being rendered
	 * @param source action or layer identifier
	 */
	public static void clearLayer(Entity raw, String source) {
		if (!session(raw) || source == null)
			return;
		Map<String, Map<String, Angles>> old = LAYERS.get(raw);
		if (old == null || !old.containsKey(source))
			return;
		LinkedHashMap<String, Map<String, Angles>> next = new LinkedHashMap<>(old);
		next.remove(source);
		if (next.isEmpty())
			LAYERS.remove(raw);
		else
			LAYERS.put(raw, Collections.unmodifiableMap(next));
		GeckoRendererSources.invalidate(raw);
	}

	private static WeakReference<Object> level = new WeakReference<>(null);

	/**
	 * Verifies that capture is executing in the currently active client world.
	 *
	 * @return true when active-world state is valid
	 */
	private static boolean session(Entity raw) {
		Minecraft mc = Minecraft.getInstance();
		if (!mc.isSameThread())
			return false;
		// A level change discards all poses and layers, so state never crosses worlds.
		if (level.get() != mc.level) {
			POSES.clear();
			LAYERS.clear();
			level = new WeakReference<>(mc.level);
		}
		return raw != null && mc.level != null && raw.level() == mc.level;
	}

	/**
	 * Sets bone for the owning entity or holder.
	 *
	 * @param raw      target entity or holder
	 * @param bone     bone identifier
	 * @param x        X rotation in degrees
	 * @param y        Y rotation in degrees
	 * @param z        Z rotation in degrees
	 * @param additive false replaces the current bone angles and true adds to them
	 */
	public static void set(Entity raw, String bone, double x, double y, double z, boolean additive) {
		if (!session(raw) || bone == null || bone.isBlank() || bone.length() > 256 || !Double.isFinite(x) || !Double.isFinite(y)
				|| !Double.isFinite(z))
			return;
		bone = bone.trim();
		Map<String, Angles> old = POSES.get(raw);
		if (old == null && POSES.size() >= MAX_ENTITIES || old != null && !old.containsKey(bone) && old.size() >= MAX_BONES)
			return;
		// Degrees are reduced modulo 360 and then stored as radians; for example 450 becomes 90
		// and then about 1.5708.
		Angles value = new Angles((float) Math.toRadians(x % 360), (float) Math.toRadians(y % 360),
				(float) Math.toRadians(z % 360), additive);
		if (old != null && value.equals(old.get(bone)))
			return;
		LinkedHashMap<String, Angles> next = new LinkedHashMap<>(old == null ? Map.of() : old);
		next.put(bone, value);
		POSES.put(raw, Map.copyOf(next));
		GeckoRendererSources.invalidate(raw);
	}

	/**
	 * Clears the state for the specified pose.
	 *
	 * @param raw  target entity or holder
	 * @param bone bone identifier
	 */
	public static void clear(Entity raw, String bone) {
		if (!session(raw) || bone == null)
			return;
		Map<String, Angles> old = POSES.get(raw);
		if (old == null || !old.containsKey(bone.trim()))
			return;
		LinkedHashMap<String, Angles> next = new LinkedHashMap<>(old);
		next.remove(bone.trim());
		if (next.isEmpty())
			POSES.remove(raw);
		else
			POSES.put(raw, Map.copyOf(next));
		GeckoRendererSources.invalidate(raw);
	}

	/**
	 * Clears all bones for the owning entity or holder.
	 *
	 * @param raw target entity or holder
	 */
	public static void clearAll(Entity raw) {
		if (session(raw) && POSES.remove(raw) != null)
			GeckoRendererSources.invalidate(raw);
	}

	public static Map<String, Angles> get(Entity raw) {
		if (!session(raw))
			return Map.of();
		Map<String, Angles> manual = POSES.getOrDefault(raw, Map.of());
		Map<String, Map<String, Angles>> layers = LAYERS.get(raw);
		if (layers == null || layers.isEmpty())
			return manual;
		LinkedHashMap<String, Angles> result = new LinkedHashMap<>(manual);
		// Layers apply in insertion order on top of the manual poses; an additive rule adds to any
		// earlier value for that bone while keeping that value's flags, otherwise it replaces it.
		for (Map<String, Angles> values : layers.values())
			for (Map.Entry<String, Angles> entry : values.entrySet()) {
				Angles next = entry.getValue();
				Angles previous = result.get(entry.getKey());
				if (next.additive() && previous != null)
					next = new Angles(previous.x() + next.x(), previous.y() + next.y(), previous.z() + next.z(),
							previous.additive(), previous.relative());
				result.put(entry.getKey(), next);
			}
		return Map.copyOf(result);
	}

	@SuppressWarnings("rawtypes")
	private static final DataTicket<Map<String, Angles>> TICKET = DataTicket.create("lanvirel_procedural_bone_poses",
			Map.class);

	/**
	 * Captures transient renderer data for the animatable.
	 *
	 * @param raw   target entity or holder
	 * @param state current GeckoLib render state
	 */
	public static void capture(Entity raw, GeoRenderState state) {
		state.addGeckolibData(TICKET, get(raw));
	}

	/**
	 * Applies a render-state or content-defined pose to bone snapshots.
	 *
	 * @param state     current GeckoLib render state
	 * @param snapshots bone snapshot collection
	 */
	public static void apply(GeoRenderState state, BoneSnapshots snapshots) {
		applyRules(state.getOrDefaultGeckolibData(TICKET, Map.of()), snapshots);
	}

	/**
	 * Applies stored or externally supplied bone rotations to bone snapshots.
	 *
	 * @param rules     bone identifier to rotation map
	 * @param snapshots bone snapshot collection
	 */
	public static void applyRules(Map<String, Angles> rules, BoneSnapshots snapshots) {
		for (Map.Entry<String, Angles> entry : rules.entrySet()) {
			Optional<BoneSnapshot> found = snapshots.get(entry.getKey());
			if (found.isEmpty())
				continue;
			BoneSnapshot bone = found.get();
			Angles value = entry.getValue();
			GeoBone rest = bone.getBone();
			if (value.relative()) {
				// A relative rule is composed with the bone's current total rotation, animated
				// plus rest, and the result becomes an absolute rotation.
				value = compose(value, bone.getRotX() + rest.baseRotX(), bone.getRotY() + rest.baseRotY(), bone.getRotZ() + rest.baseRotZ());
			}
			// Absolute angles are stored relative to the rest pose, so the rest rotation is
			// subtracted; additive angles stack on the current animated value.
			bone.setRotation(
					value.additive() ? bone.getRotX() + value.x() : value.x() - rest.baseRotX(),
					value.additive() ? bone.getRotY() + value.y() : value.y() - rest.baseRotY(),
					value.additive() ? bone.getRotZ() + value.z() : value.z() - rest.baseRotZ());
		}
	}

	/**
	 * Multiplies the delta quaternion by the base one and converts the result back to three Euler
	 * angles in radians with additive false.
	 */
	static Angles compose(Angles delta, float x, float y, float z) {
		double[] deltaQuat = rotation(delta.x(), delta.y(), delta.z());
		double[] baseQuat = rotation(x, y, z);
		double qx = deltaQuat[3] * baseQuat[0]
				+ deltaQuat[0] * baseQuat[3]
				+ deltaQuat[1] * baseQuat[2]
				- deltaQuat[2] * baseQuat[1],
		qy = deltaQuat[3] * baseQuat[1]
				- deltaQuat[0] * baseQuat[2]
				+ deltaQuat[1] * baseQuat[3]
				+ deltaQuat[2] * baseQuat[0],
		qz = deltaQuat[3] * baseQuat[2]
				+ deltaQuat[0] * baseQuat[1]
				- deltaQuat[1] * baseQuat[0]
				+ deltaQuat[2] * baseQuat[3],
		qw = deltaQuat[3] * baseQuat[3]
				- deltaQuat[0] * baseQuat[0]
				- deltaQuat[1] * baseQuat[1]
				- deltaQuat[2] * baseQuat[2];
		double r00 = 1 - 2 * (qy * qy + qz * qz), r10 = 2 * (qx * qy + qw * qz),
				sy = 2 * (qw * qy - qz * qx), cy = Math.hypot(r00, r10);
		// Near gimbal lock the Y angle is fixed at plus or minus pi/2 and Z at 0, and the
		// remaining rotation is folded into X.
		if (cy < 1.0e-8)
			return new Angles((float) Math.atan2(Math.copySign(1, sy) * 2 * (qx * qy - qw * qz), 1 - 2 * (qx * qx + qz * qz)),
				(float) Math.copySign(Math.PI / 2, sy), 0, false);
		return new Angles((float) Math.atan2(2 * (qw * qx + qy * qz), 1 - 2 * (qx * qx + qy * qy)),
				(float) Math.atan2(sy, cy), (float) Math.atan2(r10, r00), false);
	}

	/**
	 * Builds an x, y, z, w quaternion from Euler angles in radians, in the order the compose
	 * conversion expects.
	 */
	private static double[] rotation(double x, double y, double z) {
		double sx = Math.sin(x / 2), cx = Math.cos(x / 2), sy = Math.sin(y / 2), cy = Math.cos(y / 2),
				sz = Math.sin(z / 2), cz = Math.cos(z / 2);
		return new double[]{
			cz * cy * sx - sz * sy * cx,
			cz * sy * cx + sz * cy * sx,
			sz * cy * cx - cz * sy * sx,
			cz * cy * cx + sz * sy * sx};
	}
}
