/*
 * Keeps short-lived position trails for entities on the client and turns them into geometry for
 * rendering. Callers pass samples to update each frame, keyed by a scope class, an owner entity
 * and a trimmed key string. Each State records endpoint pairs into a BladeTrailHistory and keeps
 * the last styling it was given. meshes later snapshots every state in one scope, drops the ones
 * whose history is empty, and builds a flat ribbon or a tube mesh for the rest; draw then submits
 * those meshes relative to the camera. The shared maps are cleared whenever the client level
 * changes, and every method but draw returns early when called off the client thread.
 */
package net.lanvirel.client.renderer;

import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentMap;

import net.lanvirel.extras.MotionDirectionSupport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class PositionTrailSupport {
	private PositionTrailSupport() {
	}

	/**
	 * One trail. sides is 0 for a flat ribbon and 3 to 16 for a tube. yaw and pitch hold the last
	 * orientation used, and oriented records that one has been stored. The owner is held weakly,
	 * so meshes can reach the owner map only while the entity is still reachable.
	 */
	private static final class State {
		final WeakReference<Entity> owner;
		final String key;
		final BladeTrailHistory history = new BladeTrailHistory();
		double life;
		double yaw;
		double pitch;
		double head;
		double tail;
		boolean oriented;
		int maximum;
		int color;
		int sides;

		State(Entity owner, String key) {
			this.owner = new WeakReference<>(owner);
			this.key = key;
		}
	}

	private static final class Group {
		/**
		 * Guava weak keys compare entities by identity and drop entries once the entity is
		 * collected. The states list holds the same State objects in creation order, and meshes
		 * iterates that list.
		 */
		final ConcurrentMap<Entity, Map<String, State>> owners = new MapMaker().weakKeys().makeMap();
		final ArrayList<State> states = new ArrayList<>();
	}

	/**
	 * Caps enforced in update0: at most 128 scopes in GROUPS, 512 states in total across all
	 * groups (count), and 4 keys per owner. world is the level these maps belong to.
	 */
	private static final Map<Class<?>, Group> GROUPS = new WeakHashMap<>();
	private static WeakReference<Object> world = new WeakReference<>(null);
	private static int count;

	/**
	 * A level change, including to or from null, drops every group and resets count, so no trail
	 * carries over into another world.
	 */
	private static boolean scope() {
		Minecraft mc = Minecraft.getInstance();
		if (!mc.isSameThread()) {
			return false;
		}
		ClientLevel level = mc.level;
		if (world.get() != level) {
			GROUPS.clear();
			count = 0;
			world = new WeakReference<>(level);
		}
		return level != null;
	}

	/**
	 * Clamps the partial tick to 0..1 and treats NaN or infinity as 0, so game time 1000 with
	 * partial 1.7 gives 1001.0. It needs a loaded level, and callers reach it only after scope()
	 * returned true.
	 */
	private static double time(float partial) {
		return Minecraft.getInstance().level.getGameTime()
				+ Math.max(0, Math.min(1, Float.isFinite(partial) ? partial : 0));
	}

	public static void update(Class<?> scope, Entity owner, String key, String direction, double x, double y,
			double z, double yaw, double pitch, double roll, double width, double color, double life, double maximum,
			boolean enabled, float partial) {
		update(scope, owner, key, direction, x, y, z, yaw, pitch, roll, width, color, life, maximum, enabled, partial,
				0.0, 0.0);
	}

	public static void update(Class<?> scope, Entity owner, String key, String direction, double x, double y,
			double z, double yaw, double pitch, double roll, double width, double color, double life, double maximum,
			boolean enabled, float partial, double head, double tail) {
		update0(scope, owner, key, direction, x, y, z, yaw, pitch, roll, width, color, life, maximum, enabled, partial,
				head, tail, 0);
	}

	/**
	 * sides is clamped and then truncated, and a non-finite value falls back to 8. So 2.5 becomes
	 * 3, 5.9 becomes 5 and 20 becomes 16.
	 */
	public static void updateTube(Class<?> scope, Entity owner, String key, String direction, double x, double y,
			double z, double yaw, double pitch, double roll, double width, double color, double life, double maximum,
			boolean enabled, float partial, double head, double tail, double sides) {
		update0(scope, owner, key, direction, x, y, z, yaw, pitch, roll, width, color, life, maximum, enabled, partial,
				head, tail,
				Double.isFinite(sides) ? (int) Math.max(3, Math.min(16, sides)) : 8);
	}

	/**
	 * Invalid input returns before any state changes. A new group or state is created only while
	 * recording. When not recording, an existing trail still takes the new styling but gets no
	 * sample, so it ages out in meshes.
	 */
	private static void update0(Class<?> scope, Entity owner, String key, String direction, double x, double y,
			double z, double yaw, double pitch, double roll, double width, double color, double life, double maximum,
			boolean enabled, float partial, double head, double tail, int sides) {
		// The 128-character limit is checked before trimming, so surrounding whitespace counts
		// toward it.
		if (!scope() || scope == null || owner == null || owner.level() != Minecraft.getInstance().level
				|| key == null || key.length() > 128 || !Double.isFinite(color) || !Double.isFinite(life)
				|| !Double.isFinite(maximum)) {
			return;
		}
		key = key.trim();
		if (key.isEmpty()) {
			return;
		}
		if (!(Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && Double.isFinite(yaw)
				&& Double.isFinite(pitch) && Double.isFinite(roll) && Double.isFinite(width))) {
			return;
		}
		boolean record = enabled && !owner.isRemoved() && width > 0;
		Group group = GROUPS.get(scope);
		if (group == null) {
			if (!record || GROUPS.size() >= 128) {
				return;
			}
			group = new Group();
			GROUPS.put(scope, group);
		}
		var named = group.owners.get(owner);
		State state = named == null ? null : named.get(key);
		if (state == null) {
			if (!record || count >= 512 || (named != null && named.size() >= 4)) {
				return;
			}
			if (named == null) {
				named = new HashMap<>();
				group.owners.put(owner, named);
			}
			state = new State(owner, key);
			named.put(key, state);
			group.states.add(state);
			count++;
		}
		// Switching between ribbon and tube clears the history, because samples from the other
		// endpoint generator would otherwise end up in one mesh.
		if ((state.sides == 0) != (sides == 0)) {
			state.history.clear();
		}
		state.sides = sides;
		// For MOTION, the velocity decides the orientation whenever the speed exceeds 1e-6. When
		// the entity is almost still, the last stored orientation is kept if there is one;
		// otherwise the caller's yaw and pitch are used.
		if ("MOTION".equals(direction)) {
			Vec3 velocity = owner.getDeltaMovement();
			double horizontal = Math.hypot(velocity.x, velocity.z);
			if (Double.isFinite(horizontal) && Double.isFinite(velocity.y)
					&& Math.hypot(horizontal, velocity.y) > 1.0E-6) {
				yaw = MotionDirectionSupport.value(velocity.x, velocity.y, velocity.z, "YAW");
				pitch = MotionDirectionSupport.value(velocity.x, velocity.y, velocity.z, "PITCH");
			} else if (state.oriented) {
				yaw = state.yaw;
				pitch = state.pitch;
			}
		}
		var points = sides == 0
				? PositionTrailGeometry.endpoints(x, y, z, yaw, pitch, roll, width)
				: TubeTrailGeometry.endpoints(x, y, z, yaw, pitch, roll, width);
		// A null endpoint result returns before the orientation or style is saved. A state created
		// by this call stays, holding only its key and sides.
		if (points == null) {
			return;
		}
		state.yaw = yaw;
		state.pitch = pitch;
		state.oriented = true;
		state.head = Double.isFinite(head) ? Math.max(0, Math.min(8, head)) : 0;
		state.tail = Double.isFinite(tail) ? Math.max(0, Math.min(8, tail)) : 0;
		// life is clamped to 1..40 and maximum to 2..128, then truncated. Casting color through
		// long keeps its low 32 bits, so 4278255360 becomes 0xFF00FF00 instead of saturating at
		// the largest int.
		state.life = Math.max(1, Math.min(40, life));
		state.maximum = (int) Math.max(2, Math.min(128, maximum));
		state.color = (int) (long) color;
		if (record) {
			state.history.sample(time(partial), points, state.life, state.maximum);
		}
	}

	/**
	 * Trims the key the same way update0 does. The owner entry is removed once its map is empty;
	 * an empty group stays until meshes removes it.
	 */
	public static void clear(Class<?> scope, Entity owner, String key) {
		if (!scope() || owner == null || key == null) {
			return;
		}
		Group group = GROUPS.get(scope);
		if (group == null) {
			return;
		}
		var named = group.owners.get(owner);
		if (named == null) {
			return;
		}
		State state = named.remove(key.trim());
		if (state != null) {
			group.states.remove(state);
			count--;
		}
		if (named.isEmpty()) {
			group.owners.remove(owner);
		}
	}

	/**
	 * A snapshot is empty once a trail has aged out. The state then leaves the list, the count and
	 * its owner map. remove(key, state) takes the entry out only if it still maps to this same
	 * State. The result is an unmodifiable copy.
	 */
	public static List<PositionTrailGeometry.Mesh> meshes(Class<?> scope, float partial) {
		if (!scope()) {
			return List.of();
		}
		Group group = GROUPS.get(scope);
		if (group == null) {
			return List.of();
		}
		double now = time(partial);
		ArrayList<PositionTrailGeometry.Mesh> result = new ArrayList<>();
		for (Iterator<State> iterator = group.states.iterator(); iterator.hasNext();) {
			State state = iterator.next();
			var samples = state.history.snapshot(now, state.life, state.maximum);
			if (samples.isEmpty()) {
				iterator.remove();
				count--;
				// If the owner has already been collected, its weak-key entry is gone too, so
				// there is nothing to remove.
				Entity owner = state.owner.get();
				if (owner != null) {
					var named = group.owners.get(owner);
					if (named != null) {
						named.remove(state.key, state);
						if (named.isEmpty()) {
							group.owners.remove(owner);
						}
					}
				}
				continue;
			}
			var mesh = state.sides == 0
					? PositionTrailGeometry.mesh(samples, now, state.life, state.color, state.head, state.tail)
					: TubeTrailGeometry.mesh(samples, now, state.life, state.color, state.head, state.tail,
							state.sides);
			if (mesh != null) {
				result.add(mesh);
			}
		}
		if (group.states.isEmpty()) {
			GROUPS.remove(scope);
		}
		return List.copyOf(result);
	}

	/**
	 * Each mesh holds world-space xyz triples and one color per vertex; the vertex count comes
	 * from colors, so xyz must hold three times as many values. The camera is subtracted in double
	 * before the cast to float, so precision holds far from the origin.
	 */
	public static void draw(List<PositionTrailGeometry.Mesh> meshes, PoseStack poses, SubmitNodeCollector tasks,
			Vec3 camera) {
		if (meshes.isEmpty()) {
			return;
		}
		double cx = camera.x, cy = camera.y, cz = camera.z;
		for (PositionTrailGeometry.Mesh mesh : meshes) {
			tasks.submitCustomGeometry(poses, WorldRendererSupport.trailType(), (pose, consumer) -> {
				for (int index = 0; index < mesh.colors().length; index++) {
					consumer
							.addVertex(pose, (float) (mesh.xyz()[index * 3] - cx),
									(float) (mesh.xyz()[index * 3 + 1] - cy), (float) (mesh.xyz()[index * 3 + 2] - cz))
							.setColor(mesh.colors()[index]);
				}
			});
		}
	}
}
