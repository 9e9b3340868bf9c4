/*
 * Keeps blade trail requests for held item stacks on the client and turns bone positions, reported
 * while items render, into ribbon meshes. configure or configurePath registers a named request on
 * the main-hand or off-hand stack of a living entity. For each frame, a renderer calls begin for a
 * render context, reports each bone through capture, and hands the returned meshes to draw. begin
 * must come first, because each view builds at most one mesh until begin resets it. Each request
 * keeps separate first-person and third-person views, and all shared state is static and dropped
 * whenever the client level changes.
 */
package net.lanvirel.client.renderer;

import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BladeTrailSupport {
	private BladeTrailSupport() {
	}

	/**
	 * Weak keys compare by identity, so a request belongs to one exact ItemStack object and an
	 * equal copy finds nothing; configurePath caps this at 128 stacks.
	 */
	private static final ConcurrentMap<ItemStack, Map<String, Request>> REQUESTS = new MapMaker().weakKeys().makeMap();
	/**
	 * Level the stored requests belong to, compared by identity in scope so that any other level
	 * discards them all.
	 */
	private static WeakReference<Object> world = new WeakReference<>(null);

	/**
	 * Scratch state for one context and frame: points has one slot per bone in path order, count
	 * is how many slots are filled, and done means this frame's mesh was already built.
	 */
	private static final class View {
		final BladeTrailHistory history = new BladeTrailHistory();
		BladeTrailHistory.V[] points;
		int count;
		boolean done;

		void begin() {
			// points stays null until configurePath sizes it; emptying the slots lets capture
			// count each bone once per frame.
			if (points != null)
				Arrays.fill(points, null);
			count = 0;
			done = false;
		}
	}

	/**
	 * One named trail on one stack; refreshed holds the level time of the last configure call, and
	 * capture samples only while it is at most 2 behind.
	 */
	private static final class Request {
		WeakReference<LivingEntity> owner;
		String path;
		String[] bones;
		boolean offhand;
		boolean enabled;
		double refreshed;
		double life;
		double width;
		int color;
		int maximum;
		final View first = new View(), third = new View();
	}

	public record Mesh(double[] xyz, int[] colors) {
	}

	// Only usable on the client thread; requests are dropped whenever the level changes.
	private static boolean scope() {
		var mc = Minecraft.m_91087_();
		if (!mc.m_18695_())
			return false;
		var level = mc.f_91073_;
		// With no level, both the requests and the remembered level are dropped, so the next level
		// starts empty.
		if (level == null) {
			REQUESTS.clear();
			world.clear();
			return false;
		}
		if (world.get() != level) {
			REQUESTS.clear();
			world = new WeakReference<>(level);
		}
		return true;
	}

	public static void configure(Entity raw, String name, boolean offhand, String base, String tip, double color,
			double life, double maximum, double width, boolean enabled) {
		// A null base or tip gives a null path, which configurePath rejects; otherwise " hilt "
		// and "tip" become "hilt,tip".
		String joined = base == null || tip == null ? null : base.trim() + "," + tip.trim();
		configurePath(raw, name, offhand, joined, color, life, maximum, width, enabled);
	}

	public static void configurePath(Entity raw, String name, boolean offhand, String path, double color, double life,
			double maximum, double width, boolean enabled) {
		if (!scope() || !(raw instanceof LivingEntity owner) || owner.m_213877_()
				|| owner.m_9236_() != Minecraft.m_91087_().f_91073_ || name == null || path == null
				|| name.length() > 128 || path.length() > 2064 || !Double.isFinite(color) || !Double.isFinite(life)
				|| !Double.isFinite(maximum) || !Double.isFinite(width))
			return;
		name = name.trim();
		path = path.trim();
		if (name.isEmpty() || path.isEmpty())
			return;
		ItemStack stack = offhand ? owner.m_21206_() : owner.m_21205_();
		if (stack.m_41619_())
			return;
		// New stacks are ignored once 128 are tracked, but a stack already present can still be
		// updated.
		if (REQUESTS.size() >= 128 && !REQUESTS.containsKey(stack))
			return;
		Map<String, Request> requests = REQUESTS.computeIfAbsent(stack, k -> new HashMap<>());
		Request request = requests.get(name);
		// An unchanged path reuses the already trimmed bones; split with limit -1 keeps trailing
		// empties, so "a,b," yields three names and fails the empty check below.
		String[] bones = request != null && path.equals(request.path) ? request.bones : path.split(",", -1);
		if (bones.length < 2 || bones.length > 16)
			return;
		// Validation runs only for a new or changed path; each bone is trimmed in place, and an
		// empty, over-long or duplicate bone aborts.
		if (request == null || !path.equals(request.path)) {
			var unique = new HashSet<String>();
			for (int i = 0; i < bones.length; i++) {
				bones[i] = bones[i].trim();
				if (bones[i].isEmpty() || bones[i].length() > 128 || !unique.add(bones[i]))
					return;
			}
		}
		if (request == null) {
			// At most 4 named trails per stack.
			if (requests.size() >= 4)
				return;
			requests.put(name, request = new Request());
		}
		LivingEntity previous = request.owner == null ? null : request.owner.get();
		// A new owner, hand or path throws away the recorded history and resizes both views' slots
		// to the new bone count.
		if (previous != owner || request.offhand != offhand || !path.equals(request.path)) {
			request.first.history.clear();
			request.third.history.clear();
			request.first.points = new BladeTrailHistory.V[bones.length];
			request.third.points = new BladeTrailHistory.V[bones.length];
			request.first.begin();
			request.third.begin();
		}
		request.owner = new WeakReference<>(owner);
		request.offhand = offhand;
		request.path = path;
		request.bones = bones;
		request.enabled = enabled;
		request.refreshed = owner.m_9236_().m_46467_();
		// Clamps life to 1..40 level-time units, maximum to 2..128 truncated, width to 0..4; life
		// 100 becomes 40 and maximum 2.9 becomes 2.
		request.life = Math.max(1.0, Math.min(40.0, life));
		request.maximum = (int) Math.max(2.0, Math.min(128.0, maximum));
		request.width = Math.max(0.0, Math.min(4.0, width));
		// Going through long lets values above the int range wrap to their 32-bit pattern, so
		// 4294967295.0 becomes 0xFFFFFFFF instead of saturating at Integer.MAX_VALUE.
		request.color = (int) (long) color;
	}

	/**
	 * Removes one named trail from the hand's current stack, and removes the stack entry once no
	 * trails remain.
	 */
	public static void clear(Entity raw, String name, boolean offhand) {
		if (scope() && raw instanceof LivingEntity owner) {
			ItemStack stack = offhand ? owner.m_21206_() : owner.m_21205_();
			var requests = REQUESTS.get(stack);
			if (requests != null) {
				requests.remove(name);
				if (requests.isEmpty())
					REQUESTS.remove(stack);
			}
		}
	}

	/**
	 * Contexts not starting with FIRST_PERSON or THIRD_PERSON get an empty immutable map, so
	 * begin, bones, wants and capture do nothing for them.
	 */
	private static Map<String, Request> requests(ItemStack stack, String context) {
		if (!scope() || stack == null || context == null
				|| !(context.startsWith("FIRST_PERSON") || context.startsWith("THIRD_PERSON")))
			return Map.of();
		var requests = REQUESTS.get(stack);
		return requests == null ? Map.of() : requests;
	}

	public static void begin(ItemStack stack, String context) {
		for (Request request : requests(stack, context).values())
			(context.startsWith("FIRST_PERSON") ? request.first : request.third).begin();
	}

	/**
	 * Union of bone names over the stack's trails, telling a renderer which bones to report.
	 */
	public static Set<String> bones(ItemStack stack, String context) {
		var names = new HashSet<String>();
		for (Request request : requests(stack, context).values())
			Collections.addAll(names, request.bones);
		return names;
	}

	public static boolean wants(ItemStack stack, String context, String bone) {
		for (Request request : requests(stack, context).values())
			for (String name : request.bones)
				if (bone.equals(name))
					return true;
		return false;
	}

	public static List<Mesh> capture(ItemStack stack, String context, String bone, double x, double y, double z,
			float partial) {
		var requests = requests(stack, context);
		if (requests.isEmpty())
			return List.of();
		Space space = new Space(context.startsWith("FIRST_PERSON"));
		// The bone is stored in world space so recorded points stay put as the camera moves;
		// output is converted back below.
		BladeTrailHistory.V point = space.world(x, y, z);
		var result = new ArrayList<Mesh>();
		var level = Minecraft.m_91087_().f_91073_;
		// Adds the partial tick, clamped to 0..1, to the level time; time 100 with partial 0.25
		// gives 100.25.
		double now = level.m_46467_() + Math.max(0, Math.min(1, partial));
		for (Request request : requests.values()) {
			LivingEntity owner = request.owner.get();
			// Skips trails whose owner is gone, is in another level, or no longer holds this exact
			// stack in that hand.
			if (owner == null || owner.m_213877_() || owner.m_9236_() != level
					|| (request.offhand ? owner.m_21206_() : owner.m_21205_()) != stack)
				continue;
			View view = context.startsWith("FIRST_PERSON") ? request.first : request.third;
			// After its mesh is built, a view ignores further bones until begin resets it.
			if (view.done)
				continue;
			for (int i = 0; i < request.bones.length; i++)
				if (bone.equals(request.bones[i])) {
					// count rises only on a bone's first report, so a repeated report keeps the
					// latest position without overcounting.
					if (view.points[i] == null)
						view.count++;
					view.points[i] = point;
					break;
				}
			// Build the mesh only once every bone of the path has been seen this frame.
			if (view.count != request.bones.length)
				continue;
			view.done = true;
			// New points are sampled only while enabled and configured within the last 2 level
			// ticks; otherwise the mesh comes from existing history alone.
			if (request.enabled && level.m_46467_() - request.refreshed <= 2
					&& level.m_46467_() >= request.refreshed)
				view.history.sample(now, view.points, request.life, request.maximum);
			var samples = view.history.snapshot(now, request.life, request.maximum);
			if (samples.size() < 2)
				continue;
			// Each pair of consecutive samples and adjacent bones gives one quad of 8 vertices; 5
			// samples and 3 bones give 4*2*8 = 64 vertices and 192 coordinates.
			double[] xyz = new double[(samples.size() - 1) * (request.bones.length - 1) * 8 * 3];
			int[] colors = new int[(samples.size() - 1) * (request.bones.length - 1) * 8];
			int cursor = 0;
			for (int sample = 1; sample < samples.size(); sample++)
				for (int joint = 0; joint < request.bones.length - 1; joint++) {
					var before = samples.get(sample - 1);
					var after = samples.get(sample);
					// Corners go joint, joint+1 on the older sample, then joint+1, joint on the
					// newer one, tracing the quad's outline.
					var points = new BladeTrailHistory.V[] {
							before.base().width(before.points().get(joint), request.width),
							before.base().width(before.points().get(joint + 1), request.width),
							after.base().width(after.points().get(joint + 1), request.width),
							after.base().width(after.points().get(joint), request.width) };
					int colorBefore = fade(request.color, now, before.time(), request.life);
					int colorAfter = fade(request.color, now, after.time(), request.life);
					// Each quad is emitted in both windings so it is visible from either side.
					for (int index : new int[] { 0, 1, 2, 3, 3, 2, 1, 0 }) {
						BladeTrailHistory.V vertex = space.input(points[index]);
						xyz[cursor * 3] = vertex.x();
						xyz[cursor * 3 + 1] = vertex.y();
						xyz[cursor * 3 + 2] = vertex.z();
						// Indices 0 and 1 are the older sample's corners, so they take the older
						// fade.
						colors[cursor] = index < 2 ? colorBefore : colorAfter;
						cursor++;
					}
				}
			result.add(new Mesh(xyz, colors));
		}
		return result;
	}

	/**
	 * Scales the top 8 bits by the remaining life fraction, clamped to 0..1, and keeps RGB; alpha
	 * 255 at age 10 with life 40 gives 255*0.75 = 191.
	 */
	private static int fade(int color, double now, double then, double life) {
		int alpha = color >>> 24;
		alpha = (int) (alpha * Math.max(0, Math.min(1, 1 - (now - then) / life)));
		return color & 0xffffff | alpha << 24;
	}

	// Converts between the current model-view space and world space via the main camera.
	private static final class Space {
		/**
		 * Camera and model-view state are read once at construction, so one capture call converts
		 * every point the same way.
		 */
		final Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
		final Quaternionf rotation = new Quaternionf(
				Minecraft.m_91087_().f_91063_.m_109153_().m_253121_());
		final Quaternionf inverse = new Quaternionf(rotation).conjugate();
		final Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix());
		final Matrix4f inv = new Matrix4f(view).invert();

		Space(boolean first) {
		}

		/**
		 * Applies the model-view matrix, then the camera rotation, then adds the camera position.
		 */
		BladeTrailHistory.V world(double x, double y, double z) {
			Vector3f vector = new Vector3f((float) x, (float) y, (float) z);
			view.transformPosition(vector);
			vector.rotate(rotation);
			return new BladeTrailHistory.V(camera.f_82479_ + vector.x, camera.f_82480_ + vector.y,
					camera.f_82481_ + vector.z);
		}

		/**
		 * Reverses world: subtracts the camera, undoes the rotation with the conjugate, then
		 * applies the inverted model-view matrix, all in float precision.
		 */
		BladeTrailHistory.V input(BladeTrailHistory.V point) {
			Vector3f vector = new Vector3f((float) (point.x() - camera.f_82479_), (float) (point.y() - camera.f_82480_),
					(float) (point.z() - camera.f_82481_));
			vector.rotate(inverse);
			inv.transformPosition(vector);
			return new BladeTrailHistory.V(vector.x, vector.y, vector.z);
		}
	}

	private static final ResourceLocation WHITE = new ResourceLocation("minecraft", "textures/misc/white.png");

	public static void draw(List<Mesh> meshes, MultiBufferSource buffers) {
		if (meshes.isEmpty() || buffers == null)
			return;
		// Every mesh goes into one buffer using the white texture, so vertex colors alone decide
		// how the trail looks.
		VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(WHITE));
		// Writes one vertex per color entry, reading its three coordinates at i*3; UV, overlay,
		// light and normal are the same constants for every vertex.
		for (Mesh mesh : meshes)
			for (int i = 0; i < mesh.colors().length; i++)
				consumer.m_5483_(mesh.xyz()[i * 3], mesh.xyz()[i * 3 + 1], mesh.xyz()[i * 3 + 2])
						.m_193479_(mesh.colors()[i]).m_7421_(0.5f, 0.5f).m_86008_(OverlayTexture.f_118083_)
						.m_85969_(15728880).m_5601_(0.0f, 1.0f, 0.0f).m_5752_();
	}
}
