package net.lanvirel.client.renderer;

import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import net.lanvirel.client.renderer.BladeTrailHistory.Sample;
import net.lanvirel.client.renderer.BladeTrailHistory.V;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BladeTrailSupport {
	private BladeTrailSupport() {
	}

	/**
	 * Requests are keyed by ItemStack identity with weak keys, so entries disappear once the stack
	 * is no longer referenced.
	 */
	private static final ConcurrentMap<ItemStack, Map<String, Request>> REQUESTS = new MapMaker().weakKeys().makeMap();
	private static WeakReference<Object> world = new WeakReference<>(null);

	/**
	 * Per-perspective capture state: points holds one slot per requested bone, and count tracks
	 * how many slots are filled this frame.
	 */
	private static final class View {
		final BladeTrailHistory history = new BladeTrailHistory();
		V[] points;
		int count;
		boolean done;

		/**
		 * Called once per frame before bones are evaluated, so a view can complete and sample at
		 * most once per frame.
		 */
		void begin() {
			if (this.points != null)
				Arrays.fill(this.points, null);
			this.count = 0;
			this.done = false;
		}
	}

	private static final class Request {
		WeakReference<LivingEntity> owner;
		String path;
		String[] bones;
		boolean offhand, enabled;
		double refreshed, life, width;
		int color, maximum;
		final View first = new View(), third = new View();
	}

	public record Mesh(double[] xyz, int[] colors) {
	}

	/**
	 * Verifies that capture is executing in the currently active client world.
	 *
	 * @return true when active-world state is valid
	 */
	private static boolean scope() {
		Minecraft mc = Minecraft.getInstance();
		// Off the client thread the shared maps are left untouched and every caller treats the
		// call as a no-op.
		if (!mc.isSameThread())
			return false;
		ClientLevel level = mc.level;
		if (level == null) {
			REQUESTS.clear();
			world.clear();
			return false;
		}
		// A world change discards every request, so histories never carry positions from one level
		// into another.
		if (world.get() != level) {
			REQUESTS.clear();
			world = new WeakReference<>(level);
		}
		return true;
	}

	/**
	 * Applies the blade Trail Effects request.
	 *
	 * @param raw      target entity or holder
	 * @param layer    effect or animation layer identifier
	 * @param offhand  whether the effect applies to the off hand
	 * @param base     weapon base bone name
	 * @param tip      weapon tip bone name
	 * @param color    ARGB trail color
	 * @param life     game ticks a history sample remains visible
	 * @param maximum  maximum samples retained per first/third-person view
	 * @param width    normalized width between the base and tip endpoints
	 * @param enabled  false preserves sparse bone capture but records no new samples
	 */
	public static void configure(Entity raw, String layer, boolean offhand, String base, String tip, double color,
			double life, double maximum, double width, boolean enabled) {
		// A null base or tip is passed on as a null path, which configurePath rejects.
		configurePath(raw, layer, offhand,
				base == null || tip == null ? null : base.trim() + "," + tip.trim(),
				color, life, maximum, width, enabled);
	}

	/**
	 * Applies the blade Trail Effects request for a spatially ordered bone path.
	 *
	 * @param raw      target entity or holder
	 * @param layer    effect or animation layer identifier
	 * @param offhand  whether the effect applies to the off hand
	 * @param path     comma-separated ordered bone identifiers
	 * @param color    ARGB trail color
	 * @param life     game ticks a history sample remains visible
	 * @param maximum  maximum samples retained per first/third-person view
	 * @param width    normalized distal width ratio
	 * @param enabled  false preserves sparse bone capture but records no new samples
	 */
	public static void configurePath(Entity raw, String layer, boolean offhand, String path,
			double color, double life, double maximum, double width, boolean enabled) {
		if (!scope() || !(raw instanceof LivingEntity owner) || owner.isRemoved()
				|| owner.level() != Minecraft.getInstance().level)
			return;
		if (layer == null || path == null || layer.length() > 128 || path.length() > 2064
				|| !Double.isFinite(color) || !Double.isFinite(life) || !Double.isFinite(maximum)
				|| !Double.isFinite(width))
			return;
		layer = layer.trim();
		path = path.trim();
		if (layer.isEmpty() || path.isEmpty())
			return;
		ItemStack stack = offhand ? owner.getOffhandItem() : owner.getMainHandItem();
		if (stack.isEmpty())
			return;
		// Caps tracked stacks at 128, although stacks that already exist can still be updated.
		if (REQUESTS.size() >= 128 && !REQUESTS.containsKey(stack))
			return;
		Map<String, Request> requests = REQUESTS.computeIfAbsent(stack, unused -> new HashMap<>());
		Request request = requests.get(layer);
		// Reuses the already split and trimmed bones while the path text is unchanged; only a new
		// path is split, trimmed and validated.
		String[] bones = request != null && path.equals(request.path) ? request.bones : path.split(",", -1);
		if (bones.length < 2 || bones.length > 16)
			return;
		if (request == null || !path.equals(request.path)) {
			HashSet<String> unique = new HashSet<>();
			for (int i = 0; i < bones.length; i++) {
				bones[i] = bones[i].trim();
				// Rejects empty, overlong or duplicate names, since each bone must fill exactly
				// one slot in the view.
				if (bones[i].isEmpty() || bones[i].length() > 128 || !unique.add(bones[i]))
					return;
			}
		}
		if (request == null) {
			// At most 4 layers per stack; a fifth new layer is ignored.
			if (requests.size() >= 4)
				return;
			request = new Request();
			requests.put(layer, request);
		}
		LivingEntity previous = request.owner == null ? null : request.owner.get();
		// A different owner, hand or path invalidates the recorded geometry and resizes the point
		// buffers to the new bone count.
		if (previous != owner || request.offhand != offhand || !path.equals(request.path)) {
			request.first.history.clear();
			request.third.history.clear();
			request.first.points = new V[bones.length];
			request.third.points = new V[bones.length];
			request.first.begin();
			request.third.begin();
		}
		request.owner = new WeakReference<>(owner);
		request.offhand = offhand;
		request.path = path;
		request.bones = bones;
		request.enabled = enabled;
		// capture only records new samples within 2 ticks after this refresh, so the request must
		// be reapplied every tick to keep the trail growing.
		request.refreshed = owner.level().getGameTime();
		request.life = Math.max(1, Math.min(40, life));
		request.maximum = (int) Math.max(2, Math.min(128, maximum));
		request.width = Math.max(0, Math.min(4, width));
		// Casting through long keeps the low 32 bits, so an ARGB value above Integer.MAX_VALUE
		// such as 0xFF000000 still gives the intended bits instead of saturating.
		request.color = (int) (long) color;
	}

	/**
	 * Clears the blade trail state for the specified trail.
	 *
	 * @param raw     target entity or holder
	 * @param layer   effect or animation layer identifier
	 * @param offhand whether the effect applies to the off hand
	 */
	public static void clear(Entity raw, String layer, boolean offhand) {
		if (!scope() || !(raw instanceof LivingEntity owner))
			return;
		ItemStack stack = offhand ? owner.getOffhandItem() : owner.getMainHandItem();
		Map<String, Request> requests = REQUESTS.get(stack);
		if (requests != null) {
			requests.remove(layer);
			if (requests.isEmpty())
				REQUESTS.remove(stack);
		}
	}

	private static Map<String, Request> requests(ItemStack stack, String context) {
		if (!scope() || stack == null || context == null
				|| !(context.startsWith("FIRST_PERSON") || context.startsWith("THIRD_PERSON")))
			return Map.of();
		Map<String, Request> requests = REQUESTS.get(stack);
		return requests == null ? Map.of() : requests;
	}

	/**
	 * Resets the target view before its bone hierarchy is evaluated for a new frame.
	 *
	 * @param stack   item being rendered
	 * @param context GeckoLib render context
	 */
	public static void begin(ItemStack stack, String context) {
		for (Request request : requests(stack, context).values())
			(context.startsWith("FIRST_PERSON") ? request.first : request.third).begin();
	}

	/**
	 * Exposes every bone requested for this item and perspective.
	 *
	 * @param stack   item being rendered
	 * @param context GeckoLib render context
	 * @return new set of requested bone names
	 */
	public static Set<String> bones(ItemStack stack, String context) {
		HashSet<String> names = new HashSet<>();
		for (Request request : requests(stack, context).values())
			Collections.addAll(names, request.bones);
		return names;
	}

	/**
	 * Tests whether this bone is a captured trail endpoint.
	 *
	 * @param stack   item being rendered
	 * @param context GeckoLib render context
	 * @param bone    bone identifier
	 * @return true when the condition is satisfied
	 */
	public static boolean wants(ItemStack stack, String context, String bone) {
		for (Request r : requests(stack, context).values())
			for (String name : r.bones)
				if (bone.equals(name))
					return true;
		return false;
	}

	/**
	 * Captures a bone endpoint during item rendering and returns any completed
	 * geometry.
	 *
	 * @param stack   item being rendered
	 * @param context GeckoLib render context
	 * @param bone    bone identifier
	 * @param x       camera-relative X coordinate
	 * @param y       camera-relative Y coordinate
	 * @param z       camera-relative Z coordinate
	 * @param partial render-frame interpolation progress
	 * @return resulting Mesh collection
	 */
	public static List<Mesh> capture(ItemStack stack, String context, String bone, double x, double y, double z,
			float partial) {
		Map<String, Request> requests = requests(stack, context);
		if (requests.isEmpty())
			return List.of();
		Space space = new Space(context.startsWith("FIRST_PERSON"));
		V point = space.world(x, y, z);
		ArrayList<Mesh> result = new ArrayList<>();
		ClientLevel level = Minecraft.getInstance().level;
		// Uses game time plus the clamped partial tick, so samples are stamped at sub-tick
		// precision.
		double now = level.getGameTime() + Math.max(0, Math.min(1f, partial));
		for (Request r : requests.values()) {
			LivingEntity owner = r.owner.get();
			if (owner == null || owner.isRemoved() || owner.level() != level
					|| (r.offhand ? owner.getOffhandItem() : owner.getMainHandItem()) != stack)
				continue;
			View view = context.startsWith("FIRST_PERSON") ? r.first : r.third;
			if (view.done)
				continue;
			for (int i = 0; i < r.bones.length; i++) {
				if (!bone.equals(r.bones[i]))
					continue;
				// count only rises on the first capture of each slot, so re-rendering a bone in
				// the same frame just updates its position.
				if (view.points[i] == null)
					view.count++;
				view.points[i] = point;
				break;
			}
			if (view.count != r.bones.length)
				continue;
			view.done = true;
			// The second check rejects a refresh stamp that lies ahead of the current game time.
			if (r.enabled && level.getGameTime() - r.refreshed <= 2. && level.getGameTime() >= r.refreshed)
				view.history.sample(now, view.points, r.life, r.maximum);
			List<Sample> samples = view.history.snapshot(now, r.life, r.maximum);
			if (samples.size() < 2)
				continue;
			// Each pair of consecutive samples and adjacent joints gives one quad emitted as 8
			// vertices with 3 coordinates each; for example 3 samples and 2 bones give 2*1*8*3 =
			// 48 doubles.
			double[] xyz = new double[(samples.size() - 1) * (r.bones.length - 1) * 8 * 3];
			int[] colors = new int[(samples.size() - 1) * (r.bones.length - 1) * 8];
			int cursor = 0;
			for (int sampleIndex = 1; sampleIndex < samples.size(); sampleIndex++)
				for (int joint = 0; joint < r.bones.length - 1; joint++) {
					Sample before = samples.get(sampleIndex - 1);
					Sample after = samples.get(sampleIndex);
					// Each joint point is pulled toward the sample's base by width, so width 1
					// collapses the strip onto the base and width 0 keeps the captured positions.
					V[] points = {
							before.base().width(before.points().get(joint), r.width),
							before.base().width(before.points().get(joint + 1), r.width),
							after.base().width(after.points().get(joint + 1), r.width),
							after.base().width(after.points().get(joint), r.width)};
					int ca = fade(r.color, now, before.time(), r.life),
							cb = fade(r.color, now, after.time(), r.life);
					// The quad is written forward and then reversed, so both windings are emitted
					// and the strip shows from either side.
					for (int index : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
						V p = space.input(points[index]);
						xyz[cursor * 3] = p.x();
						xyz[cursor * 3 + 1] = p.y();
						xyz[cursor * 3 + 2] = p.z();
						colors[cursor] = index < 2 ? ca : cb;
						cursor++;
					}
				}
			result.add(new Mesh(xyz, colors));
		}
		return result;
	}

	/**
	 * Fades a trail primitive from full alpha to transparency across its retained
	 * lifetime.
	 *
	 * @param color ARGB color value
	 * @param now   currently sampled game time
	 * @param then  timestamp of an earlier observation
	 * @param life  game ticks a history sample remains visible
	 * @return computed integer
	 */
	private static int fade(int color, double now, double then, double life) {
		int alpha = color >>> 24;
		// Alpha falls linearly with age, reaching 0 when age equals life; for example alpha 255,
		// age 5 and life 20 give 191.
		alpha = (int) (alpha * Math.max(0, Math.min(1, 1 - (now - then) / life)));
		return (color & 0x00ffffff) | (alpha << 24);
	}

	private static final class Space {
		final Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().position();
		final Quaternionf rotation = new Quaternionf(Minecraft.getInstance().gameRenderer.getMainCamera().rotation()), inverse = new Quaternionf(rotation)
				.conjugate();

		final boolean first;

		Space(boolean first) {
			this.first = first;
		}

		/**
		 * Turns camera-relative bone positions into world positions, so history survives camera
		 * movement between frames.
		 */
		V world(double x, double y, double z) {
			Vector3f p = new Vector3f((float) x, (float) y, (float) z);
			if (this.first)
				this.rotation.transform(p);
			return new V(this.camera.x + p.x, this.camera.y + p.y, this.camera.z + p.z);
		}

		/**
		 * Converts back to coordinates relative to the current camera position for submission.
		 */
		V input(V point) {
			Vector3f p = new Vector3f((float) (point.x() - this.camera.x), (float) (point.y() - this.camera.y),
					(float) (point.z() - this.camera.z));
			if (this.first)
				this.inverse.transform(p);
			return new V(p.x, p.y, p.z);
		}
	}

	/**
	 * Submits captured trail meshes as custom geometry.
	 *
	 * @param meshes captured trail meshes
	 * @param tasks  render submit collector
	 */
	public static void draw(List<Mesh> meshes, SubmitNodeCollector tasks) {
		if (meshes.isEmpty())
			return;
		for (Mesh mesh : meshes)
			tasks.submitCustomGeometry(new PoseStack(), WorldRendererSupport.trailType(), (pose, consumer) -> {
				for (int i = 0; i < mesh.colors().length; i++)
					consumer.addVertex((float) mesh.xyz()[i * 3], (float) mesh.xyz()[i * 3 + 1], (float) mesh.xyz()[i * 3 + 2]).setColor(mesh.colors()[i]);
			});
	}
}
