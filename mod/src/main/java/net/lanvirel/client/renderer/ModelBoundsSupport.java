package net.lanvirel.client.renderer;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Computes an entity model's rest-pose bounding box by walking GeckoLib's baked bone hierarchy with
 * pivot/rotation transforms, cached per model and per entity per tick for the current client level.
 * Returns {@code 0} off the client thread, without a level, for removed or foreign-level entities, or
 * for renderers that provide no bounds.
 */
public final class ModelBoundsSupport {
	private ModelBoundsSupport() {
	}

	/**
	 * Per-model rest-pose bounds ({@code [width, height, length]} at unit scale), weakly keyed by baked
	 * model and cleared when it reaches 512 entries or the level changes.
	 */
	private static final ConcurrentMap<Object, double[]> MODELS = new MapMaker().weakKeys().makeMap();

	/** Per-entity bounds, valid for a single game tick. */
	private record Entry(long tick, double[] size) {
	}

	private static final ConcurrentMap<Entity, Entry> ENTITIES = new MapMaker().weakKeys().makeMap();

	/** The level the caches belong to; a different level instance invalidates them. Weak so a stale level can be collected. */
	private static WeakReference<Object> world = new WeakReference<>(null);

	public static double value(Entity entity, String measure) {
		Minecraft mc = Minecraft.getInstance();
		// Leaves the static caches alone when called off the client thread.
		if (!mc.isSameThread())
			return 0;
		ClientLevel level = mc.level;
		if (level == null) {
			// No level means no caches are valid, so all state is dropped.
			ENTITIES.clear();
			MODELS.clear();
			world.clear();
			return 0;
		}
		// Compared by identity: a new level instance clears both caches even if it would compare
		// equal.
		if (world.get() != level) { ENTITIES.clear(); MODELS.clear(); world = new WeakReference<>(level); }
		if (entity == null || entity.isRemoved() || entity.level() != level)
			return 0;
		long tick = level.getGameTime();
		Entry cached = ENTITIES.get(entity);
		// A hit is reused only within the same game tick, so each entity is measured at most once
		// per tick.
		if (cached != null && cached.tick() == tick)
			return ModelBoundsMath.select(cached.size(), measure);
		double[] unit = new double[3];
		try {
			// Renderers that are not bounds sources leave unit as zeros.
			Object renderer = mc.getEntityRenderDispatcher().getRenderer(entity);
			if (renderer instanceof GeckoRendererBoundsSource source)
				unit = source.geckoRendererDefaultBounds(entity);
		} catch (RuntimeException e) {
			// A faulty renderer or model measures as 0.
		}
		// A null or wrongly sized answer from the renderer is replaced by zeros, so select always
		// gets three sides.
		if (unit == null || unit.length != 3)
			unit = new double[3];
		// Keep the cache at no more than 512 entries (weak keys alone only drop entries on GC),
		// then store the unit-scale bounds for this tick.
		if (ENTITIES.size() >= 512) ENTITIES.clear();
		ENTITIES.put(entity, new Entry(tick, unit));
		return ModelBoundsMath.select(unit, measure);
	}

	/** Scales unit bounds by per-axis render size (negatives take magnitude; non-finite scales yield 0 bounds). */
	public static double[] scaled(double[] size, double sx, double sy, double sz) {
		if (!Double.isFinite(sx) || !Double.isFinite(sy) || !Double.isFinite(sz))
			return new double[3];
		// Only the scale factors are checked; non-finite values already in size pass through.
		return new double[]{size[0] * Math.abs(sx), size[1] * Math.abs(sy), size[2] * Math.abs(sz)};
	}

	/** Bounds ([width, height, length] in model space at unit scale) of a baked model, cached per model. */
	public static double[] model(BakedGeoModel model) {
		// The returned array is the shared cached instance, and callers that change it change the
		// cache.
		double[] cached = MODELS.get(model);
		if (cached != null)
			return cached;
		ModelBoundsMath.Bounds bounds = new ModelBoundsMath.Bounds();
		// Every root starts from the identity frame, and all roots feed one Bounds, so caps count
		// across the whole model.
		for (GeoBone root : model.topLevelBones())
			walk(root, new ModelBoundsMath.Frame(), bounds, 0);
		double[] result = bounds.result();
		// Like the entity cache, this clears everything instead of evicting one entry.
		if (MODELS.size() >= 512) MODELS.clear(); // explicit ceiling on top of weak-key collection
		MODELS.put(model, result);
		return result;
	}

	private static void walk(GeoBone bone, ModelBoundsMath.Frame parent, ModelBoundsMath.Bounds bounds, int depth) {
		// enter counts this bone before the name check, so skipped bones still use up the bone
		// budget.
		if (!bounds.enter(depth))
			return;
		// Bone frame: parent * T(pivot) * R(baseRot) * T(-pivot), using the rest-pose rotation only.
		ModelBoundsMath.Frame frame = new ModelBoundsMath.Frame(parent);
		// Pivots are divided by 16 to match the vertex positions' units, so a pivot of 8 becomes
		// 0.5.
		double px = bone.pivotX() / 16.0, py = bone.pivotY() / 16.0, pz = bone.pivotZ() / 16.0;
		// Rotating about the pivot: shift the pivot to the origin, rotate, then shift back.
		frame.translate(px, py, pz).rotate(bone.baseRotX(), bone.baseRotY(), bone.baseRotZ()).translate(-px, -py, -pz);
		// Bones named "hitbox" or "tag_name" are skipped together with their children.
		if (bone.name().equals("hitbox") || bone.name().equals("tag_name"))
			return;
		if (bone instanceof CuboidGeoBone cuboid) {
			for (GeoCube cube : cuboid.cubes) {
				// Cube frame = bone frame * T(pivot) * R(rotation) * T(-pivot).
				ModelBoundsMath.Frame cubeFrame = new ModelBoundsMath.Frame(frame);
				Vec3 pivot = cube.pivot(), rotation = cube.rotation();
				cubeFrame.translate(pivot.x() / 16.0, pivot.y() / 16.0, pivot.z() / 16.0)
					.rotate(rotation.x(), rotation.y(), rotation.z())
					.translate(-pivot.x() / 16.0, -pivot.y() / 16.0, -pivot.z() / 16.0);
				if (cube.quads() != null) {
					for (GeoQuad quad : cube.quads()) {
						if (quad != null)
							for (GeoVertex v : quad.vertices())
								bounds.point(cubeFrame, v.posX(), v.posY(), v.posZ());
					}
				}
			}
		}
		// Children get this bone's frame, not the cube frame, so cube rotations never reach child
		// bones.
		for (GeoBone child : bone.children())
			walk(child, frame, bounds, depth + 1);
	}
}
