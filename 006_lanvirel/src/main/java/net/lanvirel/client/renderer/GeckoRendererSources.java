/*
 * Caches per-frame texture ids and bone frames for client entities, sampled from each entity's
 * renderer, and keeps preview entities built from entity type ids. There are two kinds of preview:
 * looping previews cached by a key, and temporary previews drawn per scope until a tick duration
 * runs out. Position and angle queries read a sampled bone frame, or a frame built from the
 * entity's yaw when no bone frame exists. Render ticks call beginFrame to clear the per-frame
 * caches, and client ticks advance preview counters. session() wipes every cache and preview
 * whenever the current level changes.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.lanvirel.entity.GeckoPreviewEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Client model and type-preview services used by GeckoLib compatibility.
 */
@Mod.EventBusSubscriber(modid = "lanvirel", value = Dist.CLIENT)
public final class GeckoRendererSources {

	/**
	 * Returns the animation only when the entity's renderer is a GeoEntityRenderer whose model
	 * resolves that name. It returns an empty string otherwise, including when the lookup throws,
	 * and an empty name returns before any renderer is queried.
	 */
	private static String previewAnimation(Entity entity, String animation) {
		if (animation.isEmpty())
			return "";
		try {
			Object entityRenderer = Minecraft.m_91087_().m_91290_().m_114382_(entity);
			return entityRenderer instanceof GeoEntityRenderer renderer
					&& renderer.getGeoModel().getAnimation((GeoAnimatable) entity, animation) != null ? animation : "";
		} catch (RuntimeException exception) {
			return "";
		}
	}

	/**
	 * Skipped when session() fails or m_91104_ is true, which freezes every counter. Temporary
	 * previews advance first and may be removed. Each cached preview then gets its f_19797_ raised
	 * by one and a positive f_20916_ lowered by one.
	 */
	private static void advancePreviews() {
		Minecraft minecraft = Minecraft.m_91087_();
		if (!session() || minecraft.m_91104_())
			return;
		advanceTemporaryPreviews();
		for (Entity preview : PREVIEWS.values()) {
			preview.f_19797_++;
			if (preview instanceof LivingEntity living && living.f_20916_ > 0)
				living.f_20916_--;
		}
	}

	/**
	 * Only a living entity held in PREVIEWS qualifies, so temporary previews are ignored.
	 * advancePreviews lowers the value of 10 by one per tick, so it reaches zero after ten ticks.
	 */
	public static void flashPreviewHurt(Entity preview) {
		if (preview instanceof LivingEntity living && !living.m_213877_() && session()
				&& PREVIEWS.containsValue(living))
			living.f_20916_ = 10;
	}

	/**
	 * Returns 0 when the renderer is not a GeoEntityRenderer or the model lacks the animation.
	 * Exceptions, such as a failed cast to GeoAnimatable, propagate to the catch in
	 * showTemporaryPreview.
	 */
	private static double previewAnimationLength(Entity entity, String animation) {
		Object entityRenderer = Minecraft.m_91087_().m_91290_().m_114382_(entity);
		if (entityRenderer instanceof GeoEntityRenderer renderer) {
			Animation source = renderer.getGeoModel().getAnimation((GeoAnimatable) entity, animation);
			return source == null ? 0 : source.length();
		}
		return 0;
	}

	/**
	 * scope must be the identical Class for drawTemporaryPreviews to draw the entry. duration is
	 * compared with the entity's f_19797_ after adding or subtracting startPartial.
	 */
	private record TemporaryPreview(Class<?> scope, Entity entity, double x, double y, double z, float yaw, float pitch,
			float roll, float scale, boolean glowing, double duration, float startPartial, int tint) {
	}

	@FunctionalInterface
	public interface TemporaryPreviewRenderer {
		void draw(Entity entity, double x, double y, double z, float yaw, float pitch, float roll, float scale, boolean glowing);
	}

	/**
	 * Insertion-ordered, capped at MAX_PREVIEWS by showTemporaryPreview, and cleared by session()
	 * on a level change.
	 */
	private static final List<TemporaryPreview> TEMPORARY = new ArrayList<>();
	/**
	 * MAX_ENTITIES caps the per-frame TEXTURES and BONES maps, while MAX_PREVIEWS caps TEMPORARY,
	 * PREVIEWS and FAILED_PREVIEWS.
	 */
	private static final int MAX_ENTITIES = 64, MAX_PREVIEWS = 128, MAX_BONES = 1024;

	/**
	 * Any failed check returns silently. A one-shot preview needs a non-empty animation and
	 * ignores the duration argument, because the animation's own length replaces it. A looping
	 * preview needs a finite, positive duration.
	 */
	public static void showTemporaryPreview(Class<?> scope, String type, String animation, boolean once, double duration,
			double x, double y, double z, float yaw, float pitch, float roll, float scale, boolean glowing, float partial,
			int tint) {
		if (!session() || TEMPORARY.size() >= MAX_PREVIEWS || type == null || type.length() > 256 || animation == null
				|| animation.length() > 256 || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
				|| !Float.isFinite(yaw) || !Float.isFinite(pitch) || !Float.isFinite(roll) || !Float.isFinite(scale) || scale <= 0
				|| !once && (!Double.isFinite(duration) || duration <= 0))
			return;
		// An id without a namespace gets "minecraft:", so " Zombie " becomes "minecraft:zombie".
		String id = type.trim().toLowerCase(Locale.ROOT);
		if (id.isEmpty())
			return;
		if (!id.contains(":"))
			id = "minecraft:" + id;
		animation = animation.trim();
		try {
			EntityType<?> entityType = lookupType(id);
			Entity entity = entityType == null ? null : createPreview(entityType);
			if (entity == null)
				return;
			double activeDuration = duration;
			// With no animation, a looping preview is kept and, if it is a GeckoPreviewEntity,
			// configured with no animation. A non-Gecko entity passes through here only in this
			// branch.
			if (animation.isEmpty()) {
				if (once)
					return;
				if (entity instanceof GeckoPreviewEntity geckoPreview)
					geckoPreview.geckoPreviewConfigure("");
			} else if (entity instanceof GeckoPreviewEntity geckoPreview) {
				// A missing animation gives length 0 and rejects the command. For a one-shot
				// preview with length 20, the entry expires once the counter reaches 20 plus
				// startPartial.
				double length = previewAnimationLength(entity, animation);
				if (!Double.isFinite(length) || length <= 0)
					return;
				if (once)
					activeDuration = length;
				geckoPreview.geckoPreviewConfigure(animation);
				geckoPreview.geckoSetPreviewOneShot(once);
			} else {
				return;
			}
			// These are the same two flags that cachedPreview sets on its looping previews.
			entity.m_20225_(true);
			if (entity instanceof Mob livingPreview)
				livingPreview.m_21557_(true);
			entity.m_6034_(x, y, z);
			entity.m_146867_();
			TEMPORARY.add(new TemporaryPreview(scope, entity, x, y, z, yaw, pitch, roll, scale, glowing, activeDuration, partial, tint));
		} catch (RuntimeException ignored) {
			// Reject malformed commands without creating an entity in the world.
		}
	}

	/**
	 * age is the counter plus this frame's partial minus startPartial. For example, counter 5,
	 * partial 0.3 and startPartial 0.4 give 4.9, which is still drawn for a duration of 5.
	 */
	public static void drawTemporaryPreviews(Class<?> scope, float partial, TemporaryPreviewRenderer renderer) {
		if (!session())
			return;
		for (TemporaryPreview preview : TEMPORARY) {
			if (preview.scope() != scope)
				continue;
			double age = (double) preview.entity().f_19797_ + partial - preview.startPartial();
			if (age >= preview.duration())
				continue;
			// The preview tint is multiplied into EntityTint.draw only for this call, and the
			// finally block restores the outer value even if the renderer throws.
			int previous = EntityTint.draw;
			try {
				EntityTint.draw = EntityTint.multiply(previous, preview.tint());
				renderer.draw(preview.entity(), preview.x(), preview.y(), preview.z(), preview.yaw(), preview.pitch(),
						preview.roll(), preview.scale(), preview.glowing());
			} finally {
				EntityTint.draw = previous;
			}
		}
	}

	/**
	 * The counter is raised before the test. With duration 5 and startPartial 0.4, the entry is
	 * removed on the tick the counter reaches 6, the first integer not below 5.4.
	 */
	private static void advanceTemporaryPreviews() {
		TEMPORARY.removeIf(preview -> ++preview.entity().f_19797_ >= preview.duration() + preview.startPartial());
	}

	private GeckoRendererSources() {
	}

	/**
	 * END phase only, so the session check runs before previews advance.
	 */
	@SubscribeEvent
	public static void previewTick(TickEvent.ClientTickEvent event) {
		if (event.phase == TickEvent.Phase.END) {
			tick();
			advancePreviews();
		}
	}

	/**
	 * Held weakly so this holder does not keep an old level reachable. A collected or different
	 * level no longer equals the current one, which triggers a reset.
	 */
	private static WeakReference<Object> level = new WeakReference<>(null);
	/**
	 * Lets session() reset once when the current level becomes null, because a null current level
	 * alone would match an empty reference.
	 */
	private static boolean hasLevel;
	private static long frameSerial;
	private static final Map<Entity, String> TEXTURES = new IdentityHashMap<>();
	/**
	 * partial is stored so that a request at another partial within the same frame resamples
	 * instead of reusing bones.
	 */
	private record Sample(float partial, Map<String, GeckoRendererBoneFrame> bones) {}
	private static final Map<Entity, Sample> BONES = new IdentityHashMap<>();
	private static final Set<Entity> PREPARING = Collections.newSetFromMap(new IdentityHashMap<>());
	private static final Set<Entity> TEXTURE_PREPARING = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Access-ordered: each get moves an entry to the end, so the first key in iteration is the
	 * least recently used and is the one evicted.
	 */
	private static final Map<String, Entity> PREVIEWS = new LinkedHashMap<>(16, .75f, true);
	/**
	 * Ids whose creation failed are not retried until they are evicted or the level changes.
	 */
	private static final Map<String, Boolean> FAILED_PREVIEWS = new LinkedHashMap<>(16, .75f, true);
	/**
	 * Marks keys under construction so that a re-entrant request for the same key returns null.
	 */
	private static final Set<String> PREVIEW_PREPARING = new HashSet<>();

	// Set only while bones are sampled for an evaluated IK pose of this exact entity.
	static Map<String, GeckoRendererBoneFrame> sampleEvaluatedIkBones(Entity entity, float partial, Set<String> names) {
		// The outer value is saved and restored, so nested calls for different entities each see
		// their own entity.
		Entity previous = evaluatedIkEntity;
		evaluatedIkEntity = entity;
		try {
			return sampleIkBones(entity, partial, names);
		} finally {
			evaluatedIkEntity = previous;
		}
	}

	/**
	 * Identity check, true only inside sampleEvaluatedIkBones for this exact entity.
	 */
	public static boolean hasEvaluatedIkPose(Entity entity) {
		return entity == evaluatedIkEntity;
	}

	/**
	 * Raised once per beginFrame, so callers can tell whether a new frame has started.
	 */
	public static long frameSerial() {
		return frameSerial;
	}

	/**
	 * Set only while sampleIkBones runs, and read by renderers through requestedBones(entity).
	 */
	private static Set<String> requestedBones;
	private static Entity requestedEntity;
	private static Entity evaluatedIkEntity;

	/**
	 * Bypasses the BONES cache and stores nothing in it. It shares the PREPARING guard with
	 * bones(), so an entity already being sampled, or eight entries already preparing, yields an
	 * empty map.
	 */
	static Map<String, GeckoRendererBoneFrame> sampleIkBones(Entity entity, float partial, Set<String> names) {
		if (!session() || entity == null || !validPartial(partial)
				|| entity.m_9236_() != Minecraft.m_91087_().f_91073_
				|| PREPARING.size() + TEXTURE_PREPARING.size() >= 8 || !PREPARING.add(entity))
			return Map.of();
		Set<String> previous = requestedBones;
		Entity previousEntity = requestedEntity;
		requestedBones = names;
		requestedEntity = entity;
		try {
			EntityRenderer<? super Entity> renderer = Minecraft.m_91087_().m_91290_().m_114382_(entity);
			Map<String, GeckoRendererBoneFrame> result = sampleBones(renderer, entity, partial);
			return result == null ? Map.of() : result;
		} finally {
			requestedBones = previous;
			requestedEntity = previousEntity;
			PREPARING.remove(entity);
		}
	}

	/**
	 * Returns null for any entity other than the one currently sampled by sampleIkBones.
	 */
	public static Set<String> requestedBones(Entity entity) {
		return entity == requestedEntity ? requestedBones : null;
	}

	/**
	 * Returns the bones whose names are in names together with every ancestor of such a bone,
	 * compared by identity. For root, arm and hand with names {hand}, the result is {root, arm,
	 * hand}. A null names argument returns null.
	 */
	public static <B> Set<B> selectedHierarchy(Iterable<B> roots, Set<String> names, Function<B, String> name,
			Function<B, ? extends Iterable<B>> children) {
		if (names == null)
			return null;
		Set<B> selected = Collections.newSetFromMap(new IdentityHashMap<>());
		for (B root : roots)
			selectBranch(root, names, name, children, selected, 0);
		return selected;
	}

	/**
	 * Past depth 128 a branch counts as unwanted and is not visited. Because |= always evaluates
	 * the call, every child is visited even after an earlier match.
	 */
	private static <B> boolean selectBranch(B bone, Set<String> names, Function<B, String> name,
			Function<B, ? extends Iterable<B>> children, Set<B> selected, int depth) {
		if (depth > 128)
			return false;
		boolean wanted = names.contains(name.apply(bone));
		for (B child : children.apply(bone))
			wanted |= selectBranch(child, names, name, children, selected, depth + 1);
		if (wanted)
			selected.add(bone);
		return wanted;
	}

	/**
	 * Called at the START of each render tick. PREPARING is cleared along with the caches, so the
	 * re-entrancy guard also restarts each frame.
	 */
	public static void beginFrame() {
		frameSerial++;
		// A new render frame invalidates every cached sample.
		TEXTURES.clear();
		BONES.clear();
		PREPARING.clear();
		TEXTURE_PREPARING.clear();
		session();
	}

	public static void tick() {
		session();
	}

	/**
	 * Returns false without touching any state when m_18695_ is false. A level change clears every
	 * preview and cache, and the method then reports whether a level exists.
	 */
	private static boolean session() {
		Minecraft minecraft = Minecraft.m_91087_();
		if (!minecraft.m_18695_()) return false;
		if (level.get() != minecraft.f_91073_ || hasLevel && minecraft.f_91073_ == null) {
			TEMPORARY.clear(); PREVIEWS.clear(); FAILED_PREVIEWS.clear(); PREVIEW_PREPARING.clear();
			TEXTURES.clear(); BONES.clear(); PREPARING.clear(); TEXTURE_PREPARING.clear();
			level = new WeakReference<>(minecraft.f_91073_); hasLevel = minecraft.f_91073_ != null;
		}
		return minecraft.f_91073_ != null;
	}

	/**
	 * Returns "default" on any rejected input or failure. Results, including "default", are cached
	 * for the frame, so a failing renderer is queried once per frame. New entities beyond
	 * MAX_ENTITIES get an uncached "default".
	 */
	public static String textureEntity(Entity entity, float partial) {
		if (!session() || entity == null || !validPartial(partial) || entity.m_9236_() != Minecraft.m_91087_().f_91073_)
			return "default";
		String cached = TEXTURES.get(entity);
		if (cached != null)
			return cached;
		if (TEXTURES.size() >= MAX_ENTITIES
				|| PREPARING.size() + TEXTURE_PREPARING.size() >= 8 || !TEXTURE_PREPARING.add(entity))
			return "default";
		String result = "default";
		try {
			Object entityRenderer = Minecraft.m_91087_().m_91290_().m_114382_(entity);
			if (entityRenderer != null)
				result = textureFromRenderer(entityRenderer, entity, partial);
			if (result == null || result.isBlank())
				result = "default";
		} catch (RuntimeException ignored) {
			// A renderer may throw when queried outside its normal render callback.
			result = "default";
		} finally {
			TEXTURE_PREPARING.remove(entity);
		}
		TEXTURES.put(entity, result);
		return result;
	}

	/**
	 * Resolves the texture of the shared preview that uses no animation and no skin.
	 */
	public static String textureType(String type, float partial) {
		if (!validPartial(partial))
			return "default";
		Entity preview = previewEntity(type);
		return preview == null ? "default" : textureEntity(preview, partial);
	}

	public static Entity previewEntity(String type) {
		return previewLoop(type, "");
	}

	public static Entity previewLoop(String type, String animation) {
		return previewLoop(type, animation, "");
	}

	public static Entity previewLoop(String type, String animation, String skin) {
		return previewLoop(type, animation, skin, 1.0);
	}

	/**
	 * The scale is written onto the shared cached entity on every call, so the last caller's scale
	 * wins. A non-finite or non-positive value, including a double too large for a float, becomes
	 * 1.
	 */
	public static Entity previewLoop(String type, String animation, String skin, double scale) {
		Entity entity = cachedPreview(type, animation, skin);
		if (entity instanceof GeckoPreviewEntity preview) {
			float value = (float) scale;
			preview.geckoSetPreviewScale(Float.isFinite(value) && value > 0 ? value : 1);
		}
		return entity;
	}

	/**
	 * Returns null on any rejected input, on a remembered failure, or when eight keys are already
	 * preparing. Otherwise it returns a cached or newly created preview for the type, skin and
	 * animation.
	 */
	private static Entity cachedPreview(String type, String animation, String skin) {
		skin = skin == null ? "" : skin.trim();
		if (skin.length() > 128)
			return null;
		if (!session() || type == null || type.length() > 256)
			return null;
		String id = type.trim().toLowerCase(Locale.ROOT);
		if (id.isEmpty())
			return null;
		if (!id.contains(":"))
			id = "minecraft:" + id;
		String assetId = id;
		animation = animation == null ? "" : animation.trim();
		if (animation.length() > 256)
			return null;
		// The skin length prefix keeps the boundary unambiguous: skin "ab" with animation "c"
		// gives "2:abc", while skin "a" with animation "bc" gives "1:abc". Type "Pig", skin "red"
		// and animation "walk" give "minecraft:pig|3:redwalk".
		id = id + "|" + skin.length() + ":" + skin + animation;
		Entity cached = PREVIEWS.get(id);
		// A cached entity is reused only if m_213877_ is false and it belongs to the current
		// level; otherwise it is dropped and rebuilt.
		if (cached != null && !cached.m_213877_() && cached.m_9236_() == Minecraft.m_91087_().f_91073_)
			return cached;
		if (cached != null)
			PREVIEWS.remove(id);
		cached = null;
		if (FAILED_PREVIEWS.get(id) != null || PREVIEW_PREPARING.size() >= 8 || !PREVIEW_PREPARING.add(id))
			return null;
		try {
			EntityType<?> entityType = lookupType(assetId);
			if (entityType != null)
				cached = createPreview(entityType);
			if (cached == null) {
				failedPreview(id);
				return null;
			}
			if (cached instanceof GeckoPreviewEntity preview)
				preview.geckoPreviewConfigure(previewAnimation(cached, animation));
			cached.m_20225_(true);
			if (cached instanceof Mob mob)
				mob.m_21557_(true);
			// Evicts the least recently used preview to stay within MAX_PREVIEWS.
			if (PREVIEWS.size() >= MAX_PREVIEWS)
				PREVIEWS.remove(PREVIEWS.keySet().iterator().next());
			PREVIEWS.put(id, cached);
			return cached;
		} catch (RuntimeException ignored) {
			failedPreview(id);
			return null;
		} finally {
			PREVIEW_PREPARING.remove(id);
		}
	}

	/**
	 * Uses the same least-recently-used eviction as PREVIEWS.
	 */
	private static void failedPreview(String id) {
		if (FAILED_PREVIEWS.size() >= MAX_PREVIEWS)
			FAILED_PREVIEWS.remove(FAILED_PREVIEWS.keySet().iterator().next());
		FAILED_PREVIEWS.put(id, Boolean.TRUE);
	}

	/**
	 * Samples are cached per entity for the frame, keyed also by partial. The MAX_ENTITIES cap
	 * applies only to entities not yet cached. Empty results are stored too, so a failing renderer
	 * is not retried at the same partial within the frame.
	 */
	private static Map<String, GeckoRendererBoneFrame> bones(Entity entity, float partial) {
		if (!session() || entity == null || !validPartial(partial) || entity.m_9236_() != Minecraft.m_91087_().f_91073_)
			return Map.of();
		Sample cached = BONES.get(entity);
		if (cached != null && cached.partial() == partial)
			return cached.bones();
		if (cached == null && BONES.size() >= MAX_ENTITIES
				|| PREPARING.size() + TEXTURE_PREPARING.size() >= 8 || !PREPARING.add(entity))
			return Map.of();
		Map<String, GeckoRendererBoneFrame> result = Map.of();
		try {
			Object entityRenderer = Minecraft.m_91087_().m_91290_().m_114382_(entity);
			result = sampleBones(entityRenderer, entity, partial);
			if (result == null)
				result = Map.of();
		} catch (RuntimeException ignored) {
			result = Map.of();
		} finally {
			PREPARING.remove(entity);
		}
		BONES.put(entity, new Sample(partial, result));
		return result;
	}

	/**
	 * Transforms the origin and the three unit axes by the pose's current matrix and keeps each
	 * axis as a difference from the transformed origin, so the axes carry the matrix's scale. A
	 * uniform scale of 2 gives right (2,0,0). The pivot is fallbackOrigin shifted by the
	 * transformed origin.
	 */
	public static GeckoRendererBoneFrame modelFrame(PoseStack pose, Vec3 fallbackOrigin) {
		Matrix4f matrix = pose.m_85850_().m_252922_();
		Vector3f origin = matrix.transformPosition(new Vector3f());
		Vector3f right = matrix.transformPosition(new Vector3f(1F, 0F, 0F));
		Vector3f up = matrix.transformPosition(new Vector3f(0F, 1F, 0F));
		Vector3f forward = matrix.transformPosition(new Vector3f(0F, 0F, 1F));
		return new GeckoRendererBoneFrame(fallbackOrigin.m_82520_(origin.x, origin.y, origin.z),
				new net.minecraft.world.phys.Vec3(right.x - origin.x, right.y - origin.y, right.z - origin.z),
				new net.minecraft.world.phys.Vec3(up.x - origin.x, up.y - origin.y, up.z - origin.z),
				new net.minecraft.world.phys.Vec3(forward.x - origin.x, forward.y - origin.y, forward.z - origin.z));
	}

	// A NUL name is a private key for the model frame, kept apart from real bone names.
	public static final String MODEL_FRAME = String.valueOf('\0');

	/**
	 * Drops only the bone sample; the cached texture stays for the frame.
	 */
	public static void invalidate(Entity entity) {
		BONES.remove(entity);
	}

	/**
	 * Reads the MODEL_FRAME entry and falls back to the yaw frame when it is absent. Any component
	 * other than the three angles, "Y" or "Z" yields the X coordinate, and a non-finite result
	 * becomes 0.
	 */
	public static double modelValue(Entity entity, String component, double x, double y, double z, float partial) {
		if (entity == null || !session() || entity.m_9236_() != Minecraft.m_91087_().f_91073_ || !validPartial(partial)
				|| !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
			return 0;
		GeckoRendererBoneFrame f = bones(entity, partial).get(MODEL_FRAME);
		if (f == null)
			f = fallback(entity, partial);
		if (component.equals("YAW") || component.equals("PITCH") || component.equals("ROLL"))
			return f.angle(component);
		net.minecraft.world.phys.Vec3 world = f.point(x, y, z, true);
		double value = component.equals("Y") ? world.f_82480_ : (component.equals("Z") ? world.f_82481_ : world.f_82479_);
		return Double.isFinite(value) ? value : 0;
	}

	/**
	 * Trims the bone name and may trigger a bone sample for the frame.
	 */
	public static boolean hasBone(Entity entity, String bone, float partial) {
		return bone != null && bone.length() <= 256 && bones(entity, partial).containsKey(bone.trim());
	}

	/**
	 * With relative set, the offset runs along the frame's axes; otherwise it is added to the
	 * pivot directly. With the yaw-0 fallback frame, pivot (10,64,5) and x=1, z=2, the relative X
	 * is 11 and Z is 7. An unrecognised component falls to X.
	 */
	public static double value(Entity entity, String bone, String component, double x, double y, double z,
			boolean relative, float partial) {
		if (entity == null || !session() || entity.m_9236_() != Minecraft.m_91087_().f_91073_ || !validPartial(partial)
				|| !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
			return 0;
		GeckoRendererBoneFrame f = bone != null && bone.length() <= 256
				? bones(entity, partial).get(bone.trim()) : null;
		if (f == null)
			f = fallback(entity, partial);
		if (component.equals("YAW") || component.equals("PITCH") || component.equals("ROLL"))
			return f.angle(component);
		double value;
		if (component.equals("Y"))
			value = f.pivot().f_82480_ + (relative ? f.right().f_82480_ * x + f.up().f_82480_ * y + f.forward().f_82480_ * z : y);
		else if (component.equals("Z"))
			value = f.pivot().f_82481_ + (relative ? f.right().f_82481_ * x + f.up().f_82481_ * y + f.forward().f_82481_ * z : z);
		else
			value = f.pivot().f_82479_ + (relative ? f.right().f_82479_ * x + f.up().f_82479_ * y + f.forward().f_82479_ * z : x);
		return Double.isFinite(value) ? value : 0;
	}

	/**
	 * NaN fails Float.isFinite, so it is rejected along with values outside 0 to 1.
	 */
	private static boolean validPartial(float v) {
		return Float.isFinite(v) && v >= 0 && v <= 1;
	}

	/**
	 * Uses the current yaw in degrees, not an interpolated one. At yaw 90, right is (0,0,1) and
	 * forward is (-1,0,0), and up is always world up.
	 */
	private static GeckoRendererBoneFrame fallback(Entity entity, float partial) {
		double yaw = Math.toRadians(entity.m_146908_());
		double cos = Math.cos(yaw);
		double sin = Math.sin(yaw);
		return new GeckoRendererBoneFrame(origin(entity, partial),
				new Vec3(cos, 0, sin), new Vec3(0, 1, 0), new Vec3(-sin, 0, cos));
	}

	public static Vec3 origin(Entity entity, float partial) {
		return new Vec3(Mth.m_14139_(partial, entity.f_19790_, entity.m_20185_()),
				Mth.m_14139_(partial, entity.f_19791_, entity.m_20186_()),
				Mth.m_14139_(partial, entity.f_19792_, entity.m_20189_()));
	}

	/**
	 * Clamped so that the result always passes validPartial.
	 */
	public static float partial() {
		return Mth.m_14036_(Minecraft.m_91087_().m_91296_(), 0, 1);
	}

	/**
	 * Returns null for an unknown id. A malformed id makes the ResourceLocation constructor throw,
	 * and both callers catch that exception.
	 */
	private static EntityType<?> lookupType(String id) {
		return BuiltInRegistries.f_256780_.m_6612_(new ResourceLocation(id)).orElse(null);
	}

	private static Entity createPreview(EntityType<?> type) {
		return type.m_20615_(Minecraft.m_91087_().f_91073_);
	}

	/**
	 * Unchecked cast. A null texture yields "default".
	 */
	private static String textureFromRenderer(Object entityRenderer, Entity entity, float partial) {
		EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) entityRenderer;
		ResourceLocation texture = renderer.m_5478_(entity);
		return texture == null ? "default" : texture.toString();
	}

	/**
	 * Only renderers implementing GeckoRendererBoneSource provide bones. Others give an empty map,
	 * so queries fall back to the yaw-based frame.
	 */
	private static Map<String, GeckoRendererBoneFrame> sampleBones(Object entityRenderer, Entity entity, float partial) {
		return entityRenderer instanceof GeckoRendererBoneSource source
				? source.geckoRendererBones(entity, partial) : Map.of();
	}

	/**
	 * Clears the per-frame caches at START, before anything in the frame is rendered.
	 */
	@SubscribeEvent
	public static void frame(TickEvent.RenderTickEvent event) {
		if (event.phase == TickEvent.Phase.START)
			beginFrame();
	}
}
