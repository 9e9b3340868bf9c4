/*
 * Provides static helpers for a Forge Minecraft mod's scripted procedures: mob movement locks,
 * persistent item cooldowns, teleports, shaped block blasts, null-tolerant list operations, damage
 * frames, spawning, hitbox searches and line-of-sight tests, plus a few calls that forward to a
 * client-side class. Item cooldowns are written to command storage under one key per player and
 * read back by the nested event subscriber on login and respawn. A weak map keeps one time-freeze
 * anchor per entity. Two ThreadLocals hold the active block blast and damage frame, and each enter
 * or begin call must be paired with a leave or end call that is passed the value it returned. Most
 * public methods check their input and return a neutral value (0, -1, false, "", null or an empty
 * list) rather than throwing.
 */
package net.lanvirel.extras;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.lanvirel.extras.client.ExtraProceduresClient;
import net.minecraft.ReportedException;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.EntityBasedExplosionDamageCalculator;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.level.storage.CommandStorage;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.LoggerFactory;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class ExtraProceduresSupport {
	private ExtraProceduresSupport() {}

	/**
	 * Locks both the horizontal and the vertical axes.
	 */
	public static void lockMobMovement(Entity entity, double ticks) {
		lockMobMovement(entity, ticks, true, true);
	}

	public static void lockMobMovement(Entity entity, double ticks, boolean horizontal, boolean vertical) {
		// Does nothing unless the entity is a Mob in a ServerLevel that implements MobMovementLock
		// and ticks is finite, so entity classes without the interface are ignored.
		if (!(entity instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel level) || !(mob instanceof MobMovementLock lock) || !Double.isFinite(ticks)) return;
		// Rounds up, so 2.1 ticks becomes 3. Zero or a negative count passes Long.MIN_VALUE as the
		// end tick instead of level.m_46467_() plus the duration, and leaves the velocity alone.
		int duration = (int) Math.ceil(ticks);
		lock.extraTriggersSetMovementLock(duration > 0 ? level.m_46467_() + duration : Long.MIN_VALUE, horizontal, vertical);
		// Filters the mob's current velocity straight away, so the locked axes are cut in the same
		// call and not only by whatever later reads the lock.
		if (duration > 0) mob.m_20256_(filterMobMovement(mob.m_20184_(), horizontal, vertical));
	}

	/**
	 * The horizontal flag zeroes x and z and the vertical flag zeroes y. For example, (0.3, -0.1,
	 * 0.2) with horizontal only becomes (0, -0.1, 0). With neither flag the input is returned as
	 * it is; with both, the shared constant Vec3.f_82478_ is returned.
	 */
	public static Vec3 filterMobMovement(Vec3 movement, boolean horizontal, boolean vertical) {
		if (!horizontal && !vertical) return movement;
		if (horizontal && vertical) return Vec3.f_82478_;
		return new Vec3(horizontal ? 0.0 : movement.f_82479_, vertical ? 0.0 : movement.f_82480_, horizontal ? 0.0 : movement.f_82481_);
	}

	/**
	 * Appends the player's m_20148_ value to a fixed prefix, so each player has a separate storage
	 * entry that holds all of their saved cooldowns.
	 */
	private static ResourceLocation cooldownStorageKey(ServerPlayer player) {
		return ResourceLocation.m_135820_("lanvirel:item_cooldowns/" + player.m_20148_());
	}

	/**
	 * Only acts for a ServerPlayer with a real item (not Items.f_41852_) and finite ticks. The
	 * item's registry id string is the tag key, and the value is an absolute expiry tick, so the
	 * remaining time can be recomputed later.
	 */
	public static void setPersistentItemCooldown(Entity entity, Item item, double ticks) {
		if (!(entity instanceof ServerPlayer player) || item == null || item == Items.f_41852_ || !Double.isFinite(ticks)) return;
		MinecraftServer server = player.m_20194_();
		CommandStorage storage = server.m_129897_();
		ResourceLocation key = cooldownStorageKey(player);
		ItemCooldowns cooldowns = player.m_36335_();
		ResourceLocation group = BuiltInRegistries.f_257033_.m_7981_(item);
		CompoundTag saved = storage.m_78044_(key).m_6426_();
		// Negative values become 0 and fractions are cut off, so 40.9 gives 40 ticks.
		int duration = (int) Math.max(0.0, ticks);
		if (duration == 0) {
			// A duration of zero removes the saved entry and calls m_41527_ on the live cooldowns.
			saved.m_128473_(group.toString());
			cooldowns.m_41527_(item);
		} else {
			// The expiry is read from server.m_129783_() and not from the player's own level, and
			// the restore step reads the same level, so "now" and "expiry" are compared on one
			// clock. For example, tick 12000 plus 100 stores 12100.
			saved.m_128356_(group.toString(), server.m_129783_().m_46467_() + duration);
			cooldowns.m_41524_(item, duration);
		}
		// Writes the edited tag back under the key. Changes are stored only through this call.
		storage.m_78046_(key, saved);
	}

	/**
	 * Reapplies saved cooldowns that are still running and rewrites the storage without the stale
	 * ones.
	 */
	public static void restorePersistentItemCooldowns(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		CommandStorage storage = server.m_129897_();
		ResourceLocation key = cooldownStorageKey(player);
		CompoundTag saved = storage.m_78044_(key);
		// An empty tag means nothing was saved, so both the work and the write are skipped.
		if (saved.m_128456_()) return;
		long now = server.m_129783_().m_46467_();
		CompoundTag updated = new CompoundTag();
		for (String name : saved.m_128431_()) {
			long expiry = saved.m_128454_(name);
			// Expired entries are skipped, so they are left out of the rewritten tag.
			if (expiry <= now) continue;
			ResourceLocation group = ResourceLocation.m_135820_(name);
			// Keys that fail to parse, or that resolve to Items.f_41852_ (for example, an item
			// that is no longer registered), are dropped the same way as expired ones.
			if (group == null) continue;
			Item item = BuiltInRegistries.f_257033_.m_7745_(group);
			if (item == Items.f_41852_) continue;
			// Remaining time is expiry minus now, clamped to the int range. For example, 12100 -
			// 12000 gives a 100-tick cooldown.
			player.m_36335_().m_41524_(item, (int) Math.min(expiry - now, Integer.MAX_VALUE));
			updated.m_128356_(name, expiry);
		}
		// The storage is rewritten only when at least one entry was dropped, which is the only way
		// the updated tag can differ.
		if (!updated.equals(saved)) storage.m_78046_(key, updated);
	}

	/**
	 * Callback that lockMobMovement calls with the end tick and the axes to lock. Mobs that don't
	 * implement it are not locked.
	 */
	public interface MobMovementLock {
		void extraTriggersSetMovementLock(long until, boolean horizontal, boolean vertical);
	}

	/**
	 * Registered on the Forge event bus for the "lanvirel" mod id. Cooldowns are restored both
	 * when a player joins and when a player respawns.
	 */
	@Mod.EventBusSubscriber(modid = "lanvirel")
	public static final class CooldownEvents {
		@SubscribeEvent
		public static void login(PlayerEvent.PlayerLoggedInEvent event) {
			if (event.getEntity() instanceof ServerPlayer player) restorePersistentItemCooldowns(player);
		}

		@SubscribeEvent
		public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
			if (event.getEntity() instanceof ServerPlayer player) restorePersistentItemCooldowns(player);
		}
	}

	/**
	 * Moves an entity to exact coordinates, in the same level or another one. It returns silently
	 * on a removed entity (m_213877_), a blank id, non-finite or out-of-range coordinates, a
	 * non-server level, or a false server.m_18695_().
	 */
	public static void teleportToDimension(Entity entity, double x, double y, double z, String dimensionId) {
		if (entity == null || entity.m_213877_() || dimensionId == null || dimensionId.isBlank()) return;
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
		if (!(entity.m_9236_() instanceof ServerLevel source)) return;
		MinecraftServer server = source.m_7654_();
		if (!server.m_18695_()) return;
		// The id is stripped of surrounding whitespace before parsing; an unparsable id returns
		// without doing anything.
		ResourceLocation id = ResourceLocation.m_135820_(dimensionId.strip());
		if (id == null) return;
		ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, id);
		ServerLevel destination = server.m_129880_(dimension);
		// Targets beyond 3.0E7 horizontally or 2.0E7 vertically are refused, as is a dimension key
		// with no loaded level.
		if (destination == null || Math.abs(x) >= 3.0E7 || Math.abs(z) >= 3.0E7 || Math.abs(y) >= 2.0E7) return;
		Vec3 position = new Vec3(x, y, z);
		BlockPos block = new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
		// Adds a TicketType.f_9448_ ticket at the target chunk, keyed by the entity's m_19879_
		// value, and calls m_46745_ on the target block before either kind of move.
		destination.m_7726_().m_8387_(TicketType.f_9448_, new ChunkPos(block), 1, entity.m_19879_());
		destination.m_46745_(block);
		// Same level: players go through m_8999_ and keep their current yaw and pitch; other
		// entities get m_8127_ and then m_6021_.
		if (source == destination) {
			if (entity instanceof ServerPlayer player) player.m_8999_(destination, x, y, z, player.m_146908_(), player.m_146909_());
			else {
				entity.m_8127_();
				entity.m_6021_(x, y, z);
			}
		} else {
			// Cross-level moves use a teleporter that ignores the default portal lookup. It places
			// the entity at the exact position with velocity Vec3.f_82478_ and the entity's
			// current rotation, and passes false to reposition, which under Forge's teleporter
			// contract spawns no portal.
			entity.changeDimension(destination, new ITeleporter() {
				@Override
				public PortalInfo getPortalInfo(Entity traveler, ServerLevel target, Function<ServerLevel, PortalInfo> defaultPortal) {
					return new PortalInfo(position, Vec3.f_82478_, traveler.m_146908_(), traveler.m_146909_());
				}

				@Override
				public Entity placeEntity(Entity traveler, ServerLevel from, ServerLevel target, float yaw, Function<Boolean, Entity> reposition) {
					return reposition.apply(false);
				}
			});
		}
	}

	/**
	 * Axis 0, 1 and 2 select x, y and z; any other axis returns 0. Every failed check also returns
	 * 0, which can't be told apart from a real coordinate of 0.
	 */
	public static int playerSpawnCoordinate(Entity entity, String dimensionId, int axis) {
		if (!(entity instanceof ServerPlayer player) || dimensionId == null || dimensionId.isBlank()) return 0;
		ResourceLocation id = ResourceLocation.m_135820_(dimensionId.strip());
		if (id == null) return 0;
		ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, id);
		ServerLevel level = player.m_9236_().m_7654_().m_129880_(dimension);
		if (level == null) return 0;
		// Uses the player's own m_8961_ position only when the requested dimension equals m_8963_.
		// Otherwise, or when that position is null, it falls back to the level data's spawn
		// coordinates.
		BlockPos position = dimension.equals(player.m_8963_()) ? player.m_8961_() : null;
		if (position == null) position = new BlockPos(level.m_6106_().m_6789_(), level.m_6106_().m_6527_(), level.m_6106_().m_6526_());
		return switch (axis) {
			case 0 -> position.m_123341_();
			case 1 -> position.m_123342_();
			case 2 -> position.m_123343_();
			default -> 0;
		};
	}

	/**
	 * Records the dimension, the pinned position, and the last tick on which the anchor was
	 * refreshed.
	 */
	private record TimeFreezeAnchor(ResourceKey<Level> dimension, Vec3 position, long lastTick) {}

	/**
	 * Weak keys let an entity drop out of the map once nothing else holds it. The synchronized
	 * wrapper guards each single get, put or remove.
	 */
	private static final Map<Entity, TimeFreezeAnchor> TIME_FREEZE_ANCHORS = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Must be called on every tick to hold an entity in place. The first call, or any call after a
	 * break, only records where the entity is now; pinning starts with the next call that follows
	 * without a gap.
	 */
	public static void lockTimeFreezeAnchor(Entity entity) {
		Level level = entity.m_9236_();
		if (!(level instanceof ServerLevel)) return;
		long tick = level.m_46467_();
		TimeFreezeAnchor anchor = TIME_FREEZE_ANCHORS.get(entity);
		// A new anchor at the current position is taken when there is none, the dimension changed,
		// the tick went backwards, or more than one tick passed. For example, last tick 100 and
		// now 102 re-anchors, so a missed call lets the entity keep the ground it moved.
		if (anchor == null || !anchor.dimension().equals(level.m_46472_()) || tick < anchor.lastTick() || tick - anchor.lastTick() > 1L) {
			TIME_FREEZE_ANCHORS.put(entity, new TimeFreezeAnchor(level.m_46472_(), entity.m_20182_(), tick));
			return;
		}
		// A call on the same tick or the next one keeps the original position and only moves
		// lastTick forward, so the anchor never drifts.
		if (tick != anchor.lastTick()) TIME_FREEZE_ANCHORS.put(entity, new TimeFreezeAnchor(level.m_46472_(), anchor.position(), tick));
		Vec3 position = anchor.position();
		// Velocity is cleared whenever m_82556_ of it is positive. The entity is moved back only
		// when m_82557_ to the anchor is at least 1.0E-8, which avoids resending an identical
		// position.
		if (entity.m_20184_().m_82556_() > 0.0) entity.m_20256_(Vec3.f_82478_);
		if (entity.m_20182_().m_82557_(position) < 1.0E-8) return;
		// Players are moved through their connection field f_8906_ with m_9774_ and keep their
		// view rotation; other entities use m_6021_.
		if (entity instanceof ServerPlayer player) player.f_8906_.m_9774_(position.f_82479_, position.f_82480_, position.f_82481_, player.m_146908_(), player.m_146909_());
		else entity.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
	}

	/**
	 * Drops the anchor, so the next lock call starts fresh from wherever the entity is then.
	 */
	public static void clearTimeFreezeAnchor(Entity entity) {
		TIME_FREEZE_ANCHORS.remove(entity);
	}
	/**
	 * Subtracts strength from vertical velocity and caps the result at 0, so the entity can never
	 * be pushed upward. For example, y 0.5 with strength 0.2 gives 0.0, and y -0.1 gives -0.3.
	 */
	public static void pullDown(Entity entity, double strength) {
		if (entity == null) return;
		Vec3 motion = entity.m_20184_();
		entity.m_20334_(motion.f_82479_, Math.min(motion.f_82480_ - strength, 0.0), motion.f_82481_);
	}

	public static void boostHorizontalMotion(Entity entity, double factor, double threshold) {
		if (entity == null) return;
		Vec3 motion = entity.m_20184_();
		// Horizontal speed is measured as |x| + |z|, not as Euclidean length. For example, x 0.1
		// and z -0.05 give 0.15.
		double horizontalSpeed = Math.abs(motion.f_82479_) + Math.abs(motion.f_82481_);
		// Boosts only when that speed is above zero and below threshold. A NaN fails both
		// comparisons, and an entity standing still is left alone. With 0.15 and a threshold of
		// 0.2, x and z are both multiplied by factor, and y is kept.
		if (!(horizontalSpeed > 0.0 && horizontalSpeed < threshold)) return;
		entity.m_20334_(motion.f_82479_ * factor, motion.f_82480_, motion.f_82481_ * factor);
	}

	/**
	 * Reads LivingEntity's private jump flag through a MethodHandle, which is resolved once when
	 * this nested class is first used.
	 */
	private static final class RiderJump {
		private static final MethodHandle GETTER = findGetter();

		/**
		 * Tries each field name in turn through a private lookup and returns the first getter that
		 * resolves. If both fail, it logs one warning and leaves GETTER null.
		 */
		private static MethodHandle findGetter() {
			for (String name : new String[] {"jumping", "f_20899_"})
				try {
					Class<?> owner = LivingEntity.class;
					return MethodHandles.privateLookupIn(owner, MethodHandles.lookup()).findGetter(owner, name, boolean.class);
				} catch (ReflectiveOperationException ignored) {}
			LoggerFactory.getLogger(RiderJump.class).warn("Could not resolve the server rider jump input");
			return null;
		}

		/**
		 * Returns false when no getter was found. invokeExact needs the call shape
		 * (LivingEntity)boolean to match exactly, so changing the parameter type or the cast would
		 * make every call fail.
		 */
		static boolean held(LivingEntity player) {
			if (GETTER == null) return false;
			try {
				return (boolean) GETTER.invokeExact(player);
			} catch (RuntimeException | Error e) {
				// Unchecked exceptions and errors pass through unchanged; any other Throwable is
				// wrapped, because invokeExact declares Throwable.
				throw e;
			} catch (Throwable t) {
				throw new IllegalStateException(t);
			}
		}
	}

	/**
	 * Movement and jump checks count only while m_20159_() is true, and read the sign of f_20902_
	 * (forward/back) or f_20900_ (left/right). Sneak and sprint are checked whatever m_20159_()
	 * returns. Unknown names give false; action must not be null, since switching on a null String
	 * throws.
	 */
	public static boolean serverPlayerInput(Entity entity, String action) {
		if (!(entity instanceof ServerPlayer player)) return false;
		return switch (action) {
			case "forward" -> player.m_20159_() && player.f_20902_ > 0.0F;
			case "back" -> player.m_20159_() && player.f_20902_ < 0.0F;
			case "left" -> player.m_20159_() && player.f_20900_ > 0.0F;
			case "right" -> player.m_20159_() && player.f_20900_ < 0.0F;
			case "jump" -> player.m_20159_() && RiderJump.held(player);
			case "sneak" -> player.m_6144_();
			case "sprint" -> player.m_20142_();
			default -> false;
		};
	}
	public static void spawnParticles(LevelAccessor world, ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz, double speed, int count, boolean force) {
		// A negative count does nothing; zero is passed through.
		if (!(world instanceof ServerLevel level) || count < 0) return;
		// Without force, a single m_8767_ call on the level handles delivery. With force, m_8624_
		// is called once for each player in m_6907_ with the force flag set.
		if (!force) {
			level.m_8767_(particle, x, y, z, count, dx, dy, dz, speed);
			return;
		}
		for (ServerPlayer player : level.m_6907_())
			level.m_8624_(player, particle, force, x, y, z, count, dx, dy, dz, speed);
	}

	/**
	 * Sends only to the given viewer, and only when that viewer is a ServerPlayer.
	 */
	public static void spawnParticles(LevelAccessor world, ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz, double speed, int count, boolean force, Entity viewer) {
		if (!(world instanceof ServerLevel level) || !(viewer instanceof ServerPlayer player) || count < 0) return;
		level.m_8624_(player, particle, force, x, y, z, count, dx, dy, dz, speed);
	}

	/**
	 * Holds a prepared blast and its candidate blocks, which are destroyed only after callers
	 * approve them one at a time. The order is: a prepare call, then beginBlock, an optional
	 * keepBlock and accept for each position, then one finish. The original map holds each
	 * candidate's state at preparation time and is used to spot blocks changed in between.
	 */
	public static final class BlockBlast {
		private final ServerLevel level;
		private final Explosion explosion;
		public final List<BlockPos> positions;
		private final Map<BlockPos, BlockState> original;
		private final List<BlockPos> accepted = new ArrayList<>();
		private boolean keep;
		private BlockPos current;

		private BlockBlast(ServerLevel level, Explosion explosion, List<BlockPos> positions, Map<BlockPos, BlockState> snapshot) {
			this.level = level;
			this.explosion = explosion;
			this.positions = positions;
			this.original = snapshot;
		}

		/**
		 * Sets the current block and clears keep. Returns true only when the position is loaded
		 * and its state still equals the snapshot.
		 */
		public boolean beginBlock(BlockPos pos) {
			current = pos;
			keep = false;
			return level.m_46805_(pos) && level.m_8055_(pos).equals(original.get(pos));
		}
		/**
		 * Marks the block most recently begun so that the following accept skips it. The flag is
		 * reset only by beginBlock.
		 */
		public void keepBlock() { keep = true; }
		/**
		 * Adds pos unless keep is set or the block has changed since the snapshot.
		 */
		public void accept(BlockPos pos) { if (!keep && level.m_46805_(pos) && level.m_8055_(pos).equals(original.get(pos))) accepted.add(pos); }
		public void finish() {
			// Checks the accepted blocks again, since callbacks run between accept and finish can
			// change the world. Survivors are added to the explosion's m_46081_ list, and then
			// m_46075_(false) runs.
			accepted.removeIf(pos -> !level.m_46805_(pos) || !level.m_8055_(pos).equals(original.get(pos)));
			explosion.m_46081_().addAll(accepted);
			explosion.m_46075_(false);
		}
	}
	/**
	 * Lets the static accessors below reach the blast being processed on this thread without it
	 * being passed to them.
	 */
	private static final ThreadLocal<BlockBlast> ACTIVE_BLOCK_BLAST = new ThreadLocal<>();

	/**
	 * Returns the blast that was active before, which must be handed to leaveBlockBlast so that
	 * nested blasts restore the outer one.
	 */
	public static BlockBlast enterBlockBlast(BlockBlast blast) {
		BlockBlast previous = ACTIVE_BLOCK_BLAST.get();
		ACTIVE_BLOCK_BLAST.set(blast);
		return previous;
	}

	/**
	 * A null previous clears the slot instead of storing null.
	 */
	public static void leaveBlockBlast(BlockBlast previous) {
		if (previous == null) ACTIVE_BLOCK_BLAST.remove();
		else ACTIVE_BLOCK_BLAST.set(previous);
	}

	/**
	 * Axis 0 is x and 1 is y; any other value is z. Returns 0.0 when no blast or block is active.
	 */
	public static double currentBlastCoordinate(int axis) {
		BlockBlast blast = ACTIVE_BLOCK_BLAST.get();
		if (blast == null || blast.current == null) return 0.0;
		return axis == 0 ? blast.current.m_123341_() : axis == 1 ? blast.current.m_123342_() : blast.current.m_123343_();
	}

	/**
	 * Gives the snapshot state, not the live one. When nothing is active it returns the default
	 * state of Blocks.f_50016_; if the current position has no snapshot entry, the map returns
	 * null.
	 */
	public static BlockState currentBlastState() {
		BlockBlast blast = ACTIVE_BLOCK_BLAST.get();
		return blast == null || blast.current == null ? Blocks.f_50016_.m_49966_() : blast.original.get(blast.current);
	}

	public static void keepCurrentBlastBlock() {
		BlockBlast blast = ACTIVE_BLOCK_BLAST.get();
		if (blast != null) blast.keepBlock();
	}

	/**
	 * Sphere with one radius on all axes, not hollow.
	 */
	public static BlockBlast prepareBlockBlast(LevelAccessor world, Entity source, double x, double y, double z, double radius, double strength) {
		return prepareBlockBlast(world, source, x, y, z, radius, strength, false);
	}

	/**
	 * Sphere variant: box is false.
	 */
	public static BlockBlast prepareBlockBlast(LevelAccessor world, Entity source, double x, double y, double z, double radius, double strength, boolean hollow) {
		return prepareShapedBlockBlast(world, source, x, y, z, radius, radius, radius, strength, false, hollow);
	}

	/**
	 * Box with separate radii per axis, not hollow.
	 */
	public static BlockBlast prepareBoxBlockBlast(LevelAccessor world, Entity source, double x, double y, double z, double radiusX, double radiusY, double radiusZ, double strength) {
		return prepareBoxBlockBlast(world, source, x, y, z, radiusX, radiusY, radiusZ, strength, false);
	}

	/**
	 * Box variant: box is true.
	 */
	public static BlockBlast prepareBoxBlockBlast(LevelAccessor world, Entity source, double x, double y, double z, double radiusX, double radiusY, double radiusZ, double strength, boolean hollow) {
		return prepareShapedBlockBlast(world, source, x, y, z, radiusX, radiusY, radiusZ, strength, true, hollow);
	}

	/**
	 * Measures from the block's centre (+0.5). In a box, a block is on the shell when any axis
	 * offset exceeds that radius minus 1; with radiusX 5, dx 4.5 is shell and 3.5 is inside. In a
	 * sphere, only the largest radius counts, and innerRadiusSquared 0 (radius ≤ 1) makes every
	 * block shell.
	 */
	private static boolean isBlastShellBlock(BlockPos pos, double x, double y, double z, double radiusX, double radiusY, double radiusZ, double innerRadiusSquared, boolean box) {
		double dx = pos.m_123341_() + 0.5 - x;
		double dy = pos.m_123342_() + 0.5 - y;
		double dz = pos.m_123343_() + 0.5 - z;
		if (box) return Math.abs(dx) > radiusX - 1.0 || Math.abs(dy) > radiusY - 1.0 || Math.abs(dz) > radiusZ - 1.0;
		return innerRadiusSquared == 0.0 || dx * dx + dy * dy + dz * dz > innerRadiusSquared;
	}

	/**
	 * Finds the blocks a blast would break without breaking any. It returns null on a client
	 * level, bad numbers, coordinates out of range, an unloaded centre, or a start event cancelled
	 * by Forge.
	 */
	private static BlockBlast prepareShapedBlockBlast(LevelAccessor world, Entity source, double x, double y, double z, double radiusX, double radiusY, double radiusZ, double strength, boolean box, boolean hollow) {
		if (!(world instanceof ServerLevel level)) return null;
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Double.isFinite(radiusX) || !Double.isFinite(radiusY) || !Double.isFinite(radiusZ) || !Double.isFinite(strength) || radiusX <= 0.0 || radiusY <= 0.0 || radiusZ <= 0.0 || strength <= 0.0) return null;
		// Each radius is capped at 128, which limits how far rays can reach.
		radiusX = Math.min(radiusX, 128.0);
		radiusY = Math.min(radiusY, 128.0);
		radiusZ = Math.min(radiusZ, 128.0);
		double radius = Math.max(radiusX, Math.max(radiusY, radiusZ));
		double innerRadius = Math.max(0.0, radius - 1.0);
		double innerRadiusSquared = innerRadius * innerRadius;
		if (Math.abs(x) > 2.9999872E7 || Math.abs(z) > 2.9999872E7 || Math.abs(y) > 2.0E7 || !level.m_46805_(BlockPos.m_274561_(x, y, z))) return null;

		// Strength is clamped to the float range. The calculator is entity-based only when a
		// source entity is given.
		float power = (float) Math.min(strength, (double) Float.MAX_VALUE);
		Vec3 vec3 = new Vec3(x, y, z);
		ExplosionDamageCalculator calculator = source == null ? new ExplosionDamageCalculator() : new EntityBasedExplosionDamageCalculator(source);
		Explosion explosion = new Explosion(level, source, x, y, z, power, false, Explosion.BlockInteraction.DESTROY);
		if (ForgeEventFactory.onExplosionStart(level, explosion)) return null;

		// Cast rays from the surface of a 16x16x16 grid, like a vanilla explosion
		Set<BlockPos> found = new HashSet<>();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int ix = 0; ix < 16; ++ix) {
			for (int iy = 0; iy < 16; ++iy) {
				for (int iz = 0; iz < 16; ++iz) {
					// Only cells on the outside of the grid are used, which gives 16³ - 14³ = 1352
					// rays.
					if (ix != 0 && ix != 15 && iy != 0 && iy != 15 && iz != 0 && iz != 15) continue;
					double dx = ix / 15.0 * 2.0 - 1.0;
					double dy = iy / 15.0 * 2.0 - 1.0;
					double dz = iz / 15.0 * 2.0 - 1.0;
					// For a box, the grid direction is scaled by the radii before normalizing, so
					// rays spread out following the box's proportions.
					if (box) {
						dx *= radiusX;
						dy *= radiusY;
						dz *= radiusZ;
					}
					double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
					dx /= length;
					dy /= length;
					dz /= length;
					// For a box, a ray reaches the first face it meets. A zero component divides
					// to Infinity and drops out of the min, so a ray along x with radiusX 4
					// reaches 4. Spheres use the largest radius for every ray.
					double reach = box ? Math.min(radiusX / Math.abs(dx), Math.min(radiusY / Math.abs(dy), radiusZ / Math.abs(dz))) : radius;
					// Every ray starts with exactly power; nothing is randomized.
					float remaining = power;
					for (double distance = 0.0; distance <= reach && remaining > 0.0F; distance += 0.3) {
						cursor.m_122169_(x + dx * distance, y + dy * distance, z + dz * distance);
						// The ray stops at the first position that fails m_46739_ or is not
						// loaded.
						if (!level.m_46739_(cursor) || !level.m_46805_(cursor)) break;
						BlockState state = level.m_8055_(cursor);
						FluidState fluid = level.m_6425_(cursor);
						var resistance = calculator.m_6617_(explosion, level, cursor, state, fluid);
						// When a resistance is present, each 0.3 step costs (resistance + 0.3) ×
						// 0.3. A resistance of 6 costs 1.89 per step.
						if (resistance.isPresent()) remaining -= (Math.max(0.0F, resistance.get()) + 0.3F) * 0.3F;
						// Blocks for which m_60795_ is true and blocks whose m_60800_ is negative
						// or NaN are passed through but never collected.
						if (!(remaining > 0.0F) || state.m_60795_() || !(state.m_60800_(level, cursor) >= 0.0F)) continue;
						if (hollow && !isBlastShellBlock(cursor, x, y, z, radiusX, radiusY, radiusZ, innerRadiusSquared, box)) continue;
						// Stores m_7949_ of cursor, not cursor itself, because the cursor is
						// reused on every step.
						if (calculator.m_6714_(explosion, level, cursor, state, remaining)) found.add(cursor.m_7949_());
					}
				}
			}
		}

		List<BlockPos> positions = new ArrayList<>(found);
		Map<BlockPos, BlockState> snapshot = new HashMap<>();
		// Records each candidate's state now; BlockBlast compares against this later.
		for (BlockPos pos : positions) snapshot.put(pos, level.m_8055_(pos));
		// Candidates are placed on the explosion's list for the Forge detonate event. The event is
		// given a new empty entity list and radius × 2 as the diameter.
		explosion.m_46081_().addAll(positions);
		ForgeEventFactory.onExplosionDetonate(level, explosion, new ArrayList<>(), radius * 2.0);
		// Keeps only what listeners left in the list, then empties the explosion's list so that
		// only finish fills it.
		positions.retainAll(explosion.m_46081_());
		explosion.m_46081_().clear();
		// Removes anything a listener added that the rays never found, then removes duplicates
		// while keeping order. The base order comes from a HashSet and is not fixed.
		positions.removeIf(pos -> !found.contains(pos));
		positions = new ArrayList<>(new LinkedHashSet<>(positions));
		return new BlockBlast(level, explosion, positions, snapshot);
	}
	/**
	 * The index must be finite, a whole number, and non-negative: below size, or equal to size
	 * when inserting. With size 3, 2.0 is valid, 2.5 is not, and 3.0 is valid only for insertion.
	 */
	private static boolean validListIndex(List<?> list, double index, boolean inserting) {
		return list != null && Double.isFinite(index) && index == Math.rint(index) && index >= 0.0 && (inserting ? index <= list.size() : index < list.size());
	}

	/**
	 * The list helpers accept null lists and do nothing, or return 0, -1, an empty copy, or the
	 * fallback. Invalid indices are ignored in the same way.
	 */
	public static <T> ArrayList<T> listCopy(List<T> list) { return list == null ? new ArrayList<>() : new ArrayList<>(list); }
	public static <T> void listAdd(List<T> list, T value) { if (list != null) list.add(value); }
	public static <T> void listInsert(List<T> list, double index, T value) { if (validListIndex(list, index, true)) list.add((int) index, value); }
	public static <T> void listSet(List<T> list, double index, T value) { if (validListIndex(list, index, false)) list.set((int) index, value); }
	public static void listRemove(List<?> list, double index) { if (validListIndex(list, index, false)) list.remove((int) index); }
	/**
	 * A null element also gives the fallback, so a stored null can't be told apart from a missing
	 * index.
	 */
	public static <T> T listGet(List<T> list, double index, T fallback) {
		if (!validListIndex(list, index, false)) return fallback;
		T value = list.get((int) index);
		return value == null ? fallback : value;
	}
	public static double numberListGet(List<Double> list, double index) { return listGet(list, index, 0.0); }
	public static int listSize(List<?> list) { return list == null ? 0 : list.size(); }
	public static void listClear(List<?> list) { if (list != null) list.clear(); }
	public static boolean listContains(List<?> list, Object value) { return listIndexOf(list, value) >= 0; }
	/**
	 * A Double is matched by numeric ==, so 0.0 finds -0.0 and NaN never matches. Any other value
	 * uses List.indexOf and its equals rules.
	 */
	public static int listIndexOf(List<?> list, Object value) {
		if (list == null) return -1;
		if (value instanceof Double number) {
			for (int i = 0; i < list.size(); ++i) if (list.get(i) instanceof Double other && number.doubleValue() == other.doubleValue()) return i;
			return -1;
		}
		return list.indexOf(value);
	}
	/**
	 * Returns original indices as doubles in sorted order and leaves keys unchanged. Nulls and
	 * NaNs always go last, even when descending. Because the sort is stable, equal keys keep their
	 * original order. For example, [3, NaN, 1, 2] gives [2, 3, 0, 1] ascending and [0, 3, 2, 1]
	 * descending.
	 */
	public static ArrayList<Double> listSortOrder(List<Double> keys, boolean descending) {
		ArrayList<Double> order = new ArrayList<>();
		if (keys == null) return order;
		ArrayList<Double> snapshot = new ArrayList<>(keys);
		ArrayList<Integer> indices = new ArrayList<>(snapshot.size());
		for (int i = 0; i < snapshot.size(); ++i) indices.add(i);
		indices.sort((left, right) -> {
			Double a = snapshot.get(left);
			Double b = snapshot.get(right);
			boolean missingA = a == null || Double.isNaN(a);
			boolean missingB = b == null || Double.isNaN(b);
			if (missingA || missingB) return missingA == missingB ? 0 : missingA ? 1 : -1;
			// The == check treats 0.0 and -0.0 as equal, where Double.compare alone would order
			// them.
			int comparison = a.doubleValue() == b.doubleValue() ? 0 : Double.compare(a, b);
			return descending ? -comparison : comparison;
		});
		for (int index : indices) order.add((double) index);
		return order;
	}
	/**
	 * Applies an order such as one from listSortOrder. The order must list every index from 0 to
	 * size - 1 exactly once. [a, b, c] with [2, 0, 1] becomes [c, a, b].
	 */
	public static <T> boolean listReorder(List<T> list, List<Double> order) {
		if (list == null || order == null || list.size() != order.size()) return false;
		int size = list.size();
		boolean[] seen = new boolean[size];
		ArrayList<T> sorted = new ArrayList<>(size);
		for (Double index : order) {
			// Every index is checked before anything is written, so a bad, missing, repeated or
			// fractional index returns false and leaves the list untouched.
			if (index == null || !validListIndex(list, index, false)) return false;
			int i = index.intValue();
			if (seen[i]) return false;
			seen[i] = true;
			sorted.add(list.get(i));
		}
		for (int i = 0; i < size; ++i) list.set(i, sorted.get(i));
		return true;
	}
	/**
	 * One level of damage context: the amount, and whether setDamageAmount may change it.
	 */
	public static final class DamageFrame {
		private double amount;
		private final boolean writable;

		private DamageFrame(double amount, boolean writable) {
			this.amount = amount;
			this.writable = writable;
		}
	}

	/**
	 * Per-thread frame, nested the same way as the active block blast.
	 */
	private static final ThreadLocal<DamageFrame> DAMAGE = new ThreadLocal<>();

	/**
	 * Opens a frame that can be written; the returned previous frame must go to endDamage.
	 */
	public static DamageFrame beginDamage(double amount) {
		DamageFrame previous = DAMAGE.get();
		DAMAGE.set(new DamageFrame(amount, true));
		return previous;
	}

	/**
	 * Opens a frame that can only be read, so setDamageAmount has no effect on it.
	 */
	public static DamageFrame beginDamageReport(double amount) {
		DamageFrame previous = DAMAGE.get();
		DAMAGE.set(new DamageFrame(amount, false));
		return previous;
	}

	public static void endDamage(DamageFrame previous) {
		if (previous == null) DAMAGE.remove();
		else DAMAGE.set(previous);
	}

	/**
	 * Returns 0.0 when no frame is open.
	 */
	public static double damageAmount() {
		DamageFrame frame = DAMAGE.get();
		return frame == null ? 0.0 : frame.amount;
	}

	public static void setDamageAmount(double amount) {
		DamageFrame frame = DAMAGE.get();
		// Non-finite values are ignored, and others are clamped to [0, Float.MAX_VALUE]: -5
		// becomes 0 and 1e40 becomes about 3.4e38.
		if (frame != null && frame.writable && Double.isFinite(amount)) frame.amount = Math.max(0.0, Math.min((double) Float.MAX_VALUE, amount));
	}
	/**
	 * A direction of SOUTH is placed unrotated. North turns 180°, east turns 90° counterclockwise
	 * and west turns 90° clockwise. Up, down and null give NONE.
	 */
	public static Rotation structureRotation(Direction direction) {
		if (direction == null) return Rotation.NONE;
		return switch (direction) {
			case NORTH -> Rotation.CLOCKWISE_180;
			case EAST -> Rotation.COUNTERCLOCKWISE_90;
			case WEST -> Rotation.CLOCKWISE_90;
			default -> Rotation.NONE;
		};
	}

	/**
	 * Returns false for a client level, a null id, non-finite coordinates, an unparsable id or an
	 * unknown template. Otherwise it returns the result of m_230328_.
	 */
	public static boolean placeStructure(LevelAccessor world, String structureId, double x, double y, double z, Direction direction, String mirrorName) {
		if (!(world instanceof ServerLevel server) || structureId == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
		ResourceLocation id = ResourceLocation.m_135820_(structureId);
		if (id == null) return false;
		StructureTemplate template = server.m_215082_().m_230407_(id).orElse(null);
		if (template == null) return false;
		Mirror mirror = Mirror.NONE;
		// RANDOM picks evenly among all Mirror values, NONE included. Any name that is not
		// recognized, including null, places without a mirror.
		if ("RANDOM".equals(mirrorName)) {
			Mirror[] mirrors = Mirror.values();
			mirror = mirrors[server.m_213780_().m_188503_(mirrors.length)];
		} else if ("FRONT_BACK".equals(mirrorName)) mirror = Mirror.FRONT_BACK;
		else if ("LEFT_RIGHT".equals(mirrorName)) mirror = Mirror.LEFT_RIGHT;
		// Coordinates are floored to the block the point lies in.
		BlockPos pos = new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
		return template.m_230328_(server, pos, pos, new StructurePlaceSettings().m_74379_(structureRotation(direction)).m_74377_(mirror).m_74392_(false), server.m_213780_(), 3);
	}
	/**
	 * Adds the direction atan2(dx, dz) in degrees to yaw modulo 360 and wraps the sum into [-180,
	 * 180). For example, dx -1 and dz 0 with yaw 0 give -90. A zero vector or any non-finite input
	 * gives 0.
	 */
	public static double relativeYaw(double dx, double dz, double yaw) {
		if (!Double.isFinite(dx) || !Double.isFinite(dz) || !Double.isFinite(yaw) || dx == 0.0 && dz == 0.0) return 0.0;
		double angle = (Math.toDegrees(Math.atan2(dx, dz)) + yaw % 360.0) % 360.0;
		if (angle >= 180.0) angle -= 360.0;
		if (angle < -180.0) angle += 360.0;
		// Turns -0.0 into 0.0, since the two compare equal here.
		return angle == 0.0 ? 0.0 : angle;
	}
	/**
	 * Removes the key from the entity's getPersistentData tag; null arguments do nothing.
	 */
	public static void removeEntityNbt(Entity entity, String key) {
		if (entity == null || key == null) return;
		entity.getPersistentData().m_128473_(key);
	}

	public static boolean isHandSwinging(Entity entity, InteractionHand hand) {
		// True only for a LivingEntity whose f_20911_ is set and whose f_20912_ equals the given
		// hand.
		return entity instanceof LivingEntity living && living.f_20911_ && living.f_20912_ == hand;
	}
	/**
	 * Prefers m_19749_; when that is null, it falls back to ProjectileShooterView, if the
	 * projectile implements it.
	 */
	public static Entity projectileShooter(Entity entity) {
		if (!(entity instanceof Projectile projectile)) return null;
		Entity owner = projectile.m_19749_();
		if (owner != null) return owner;
		return projectile instanceof ProjectileShooterView view ? view.extraTriggersClientShooter() : null;
	}
	public interface ProjectileShooterView { Entity extraTriggersClientShooter(); }
	/**
	 * Returns -1.0 for null or for an entity not in a ServerLevel, so it can be told apart from
	 * tick 0.
	 */
	public static double serverTickCount(Entity entity) {
		return entity == null || !(entity.m_9236_() instanceof ServerLevel) ? -1.0 : entity.f_19797_;
	}

	/**
	 * Negative f_19802_ values are reported as 0.
	 */
	public static double damageImmunityTicks(Entity entity) {
		return entity == null ? 0.0 : Math.max(0, entity.f_19802_);
	}
	/**
	 * The levels are compared by identity. Only x and z differences and the observer's m_146908_
	 * yaw are used.
	 */
	public static double relativeYawToEntity(Entity observer, Entity target) {
		if (observer == null || target == null || observer.m_9236_() != target.m_9236_()) return 0.0;
		return relativeYaw(target.m_20185_() - observer.m_20185_(), target.m_20189_() - observer.m_20189_(), observer.m_146908_());
	}
	/**
	 * Gives a result in [0, 360): 350 + 20 gives 10 and -30 gives 330. If a tiny negative sum
	 * becomes 360.0 after adding 360 through rounding, it is mapped to 0.
	 */
	public static double yawWithOffset(double yaw, double offset) {
		if (!Double.isFinite(yaw) || !Double.isFinite(offset)) return 0.0;
		double result = (yaw % 360.0 + offset % 360.0) % 360.0;
		if (result < 0.0) result += 360.0;
		return result == 0.0 || result >= 360.0 ? 0.0 : result;
	}
	/**
	 * The y axis always returns the entity's own y. For x and z, the offset is clamped to ±180,
	 * then x = origin - d·sin and z = origin + d·cos. With yaw 0 and distance 2, z grows by 2;
	 * with yaw 90, x drops by 2. Any axis other than 0 and 1 means z.
	 */
	public static double relativeCoordinate(Entity entity, double yaw, double distance, double offset, int axis) {
		if (entity == null) return 0.0;
		double origin = axis == 0 ? entity.m_20185_() : axis == 1 ? entity.m_20186_() : entity.m_20189_();
		if (axis == 1 || !Double.isFinite(yaw) || !Double.isFinite(distance) || !Double.isFinite(offset)) return origin;
		double angle = Math.toRadians(yaw % 360.0 + Math.max(-180.0, Math.min(180.0, offset)));
		return origin + distance * (axis == 0 ? -Math.sin(angle) : Math.cos(angle));
	}
	/**
	 * Nested hypot calls avoid overflow or underflow in the squared terms.
	 */
	public static double coordinateDistance(double x1, double y1, double z1, double x2, double y2, double z2) {
		return Math.hypot(Math.hypot(x2 - x1, y2 - y1), z2 - z1);
	}
	/**
	 * Returns -1.0 when either entity is null or the two are in different levels.
	 */
	public static double entityDistance(Entity observer, Entity target) {
		if (observer == null || target == null || observer.m_9236_() != target.m_9236_()) return -1.0;
		return coordinateDistance(observer.m_20185_(), observer.m_20186_(), observer.m_20189_(), target.m_20185_(), target.m_20186_(), target.m_20189_());
	}
	/**
	 * The cube's half-width is radius. Results are nearest-first by m_20275_ to the centre.
	 * Invalid input returns List.of(), which can't be modified.
	 */
	public static <T extends Entity> List<T> entitiesOfClassInCube(LevelAccessor world, Class<T> type, double x, double y, double z, double radius) {
		if (world == null || type == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Double.isFinite(radius) || radius <= 0.0) return List.of();
		AABB box = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
		List<T> matches = new ArrayList<>(world.m_6443_(type, box, entity -> true));
		matches.sort(Comparator.comparingDouble(entity -> entity.m_20275_(x, y, z)));
		return matches;
	}

	/**
	 * Caches, per class, a public method named getParts or getSubEntities with no arguments; the
	 * first one found wins.
	 */
	private static final ClassValue<Optional<Method>> HITBOX_PARTS = new ClassValue<>() {
		@Override protected Optional<Method> computeValue(Class<?> type) {
			for (String name : new String[] {"getParts", "getSubEntities"})
				try { return Optional.of(type.getMethod(name)); } catch (NoSuchMethodException ignored) {}
			return Optional.empty();
		}
	};
	/**
	 * Caches a public getParent method, but only when it returns an Entity type.
	 */
	private static final ClassValue<Optional<Method>> HITBOX_PARENT_METHOD = new ClassValue<>() {
		@Override protected Optional<Method> computeValue(Class<?> type) {
			try {
				Method method = type.getMethod("getParent");
				return Entity.class.isAssignableFrom(method.getReturnType()) ? Optional.of(method) : Optional.empty();
			} catch (NoSuchMethodException ignored) {
				return Optional.empty();
			}
		}
	};
	/**
	 * Used only when no getParent method exists; takes the first public field named parentMob or
	 * parent whose type is an Entity.
	 */
	private static final ClassValue<Optional<Field>> HITBOX_PARENT_FIELD = new ClassValue<>() {
		@Override protected Optional<Field> computeValue(Class<?> type) {
			for (String name : new String[] {"parentMob", "parent"})
				try {
					Field field = type.getField(name);
					if (Entity.class.isAssignableFrom(field.getType())) return Optional.of(field);
				} catch (NoSuchFieldException ignored) {}
			return Optional.empty();
		}
	};

	/**
	 * Returns null unless the method exists and returns an Entity[]; reflection failures also give
	 * null.
	 */
	private static Entity[] exposedHitboxParts(Entity parent) {
		Optional<Method> method = HITBOX_PARTS.get(parent.getClass());
		if (method.isEmpty()) return null;
		try {
			Object parts = method.get().invoke(parent);
			return parts instanceof Entity[] entities ? entities : null;
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}

	/**
	 * Maps a part to its owning entity. The link counts only when the parent's parts array
	 * contains this exact object; otherwise the entity stands for itself.
	 */
	private static Entity hitboxParent(Entity entity) {
		Object candidate = null;
		try {
			Optional<Method> method = HITBOX_PARENT_METHOD.get(entity.getClass());
			if (method.isPresent()) {
				candidate = method.get().invoke(entity);
			} else {
				Optional<Field> field = HITBOX_PARENT_FIELD.get(entity.getClass());
				if (field.isPresent()) candidate = field.get().get(entity);
			}
		} catch (ReflectiveOperationException ignored) {}
		if (!(candidate instanceof Entity parent) || parent == entity) return entity;
		Entity[] parts = exposedHitboxParts(parent);
		if (parts == null) return entity;
		for (Entity part : parts) if (part == entity) return parent;
		return entity;
	}

	/**
	 * Pairs the parent with whichever part, or the parent itself, touched the query box and should
	 * be hit.
	 */
	public record HitboxMatch<T extends Entity>(T parent, Entity damageTarget) {}

	public static <T extends Entity> List<HitboxMatch<T>> hitboxMatchesInCube(LevelAccessor world, Class<T> type, double x, double y, double z, double radius, double searchRadius) {
		return hitboxMatchesInCuboid(world, type, x, y, z, radius, radius, radius, searchRadius);
	}

	/**
	 * NaN or non-positive extents fail, as do edges that overflow to infinity.
	 */
	private static boolean validHitboxExtent(double center, double extent) {
		return extent > 0.0 && Double.isFinite(center - extent) && Double.isFinite(center + extent);
	}

	public static <T extends Entity> List<HitboxMatch<T>> hitboxMatchesInCuboid(LevelAccessor world, Class<T> type, double x, double y, double z, double extentX, double extentY, double extentZ, double searchRadius) {
		return hitboxMatchesInCuboid(world, type, x, y, z, extentX, extentY, extentZ, searchRadius, false);
	}

	/**
	 * Searches a cube at least as large as the query box, so parents whose parts reach into the
	 * box are found. Each parent appears only once, compared by identity, and the results are
	 * sorted by the parent's distance to the centre.
	 */
	public static <T extends Entity> List<HitboxMatch<T>> hitboxMatchesInCuboid(LevelAccessor world, Class<T> type, double x, double y, double z, double extentX, double extentY, double extentZ, double searchRadius, boolean includeNonPickable) {
		if (world == null || type == null || searchRadius <= 0.0 || !validHitboxExtent(x, extentX) || !validHitboxExtent(y, extentY) || !validHitboxExtent(z, extentZ)) return List.of();
		// A NaN searchRadius passes the first check, but turns NaN here and is then rejected.
		searchRadius = Math.max(searchRadius, Math.max(extentX, Math.max(extentY, extentZ)));
		if (!validHitboxExtent(x, searchRadius) || !validHitboxExtent(y, searchRadius) || !validHitboxExtent(z, searchRadius)) return List.of();
		AABB box = new AABB(x - extentX, y - extentY, z - extentZ, x + extentX, y + extentY, z + extentZ);
		AABB searchBox = new AABB(x - searchRadius, y - searchRadius, z - searchRadius, x + searchRadius, y + searchRadius, z + searchRadius);
		List<T> loaded = world.m_6443_(type, searchBox, entity -> true);
		List<HitboxMatch<T>> result = new ArrayList<>();
		Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Entity loadedEntity : loaded) {
			Entity parent = hitboxParent(loadedEntity);
			if (parent.m_213877_() || !type.isInstance(parent) || !seen.add(parent)) continue;
			Entity[] parts = exposedHitboxParts(parent);
			boolean multipart = parts != null && parts.length > 0;
			Entity target = null;
			if (multipart) for (Entity part : parts) {
				// The first live part that intersects the box wins. Parts for which m_6087_ is
				// false are skipped unless includeNonPickable is set.
				if (part != null && part != parent && !part.m_213877_() && (includeNonPickable || part.m_6087_()) && part.m_20191_().m_82381_(box)) { target = part; break; }
			}
			// The parent's own box is used when no part matched. A multipart parent must also have
			// m_6087_ and m_6097_ true, unless includeNonPickable is set.
			if (target == null && (includeNonPickable || !multipart || parent.m_6087_() && parent.m_6097_()) && parent.m_20191_().m_82381_(box)) target = parent;
			if (target != null) result.add(new HitboxMatch<>(type.cast(parent), target));
		}
		result.sort(Comparator.comparingDouble(hit -> hit.parent().m_20275_(x, y, z)));
		return result;
	}

	/**
	 * Returns the matched parents only, dropping the parts that were hit.
	 */
	public static <T extends Entity> List<T> entitiesWithHitboxInCube(LevelAccessor world, Class<T> type, double x, double y, double z, double radius, double searchRadius) {
		List<T> result = new ArrayList<>();
		for (HitboxMatch<T> hit : hitboxMatchesInCube(world, type, x, y, z, radius, searchRadius)) result.add(hit.parent());
		return result;
	}

	/**
	 * Tests the type's box at the position with the same rules completeSpawn uses, but always
	 * checks block collisions. Works on any Level, the client included.
	 */
	public static boolean entityTypeFits(LevelAccessor world, EntityType<?> type, double x, double y, double z, boolean avoidEntities) {
		if (!(world instanceof Level level) || type == null || !validSpawnPosition(x, y, z)) return false;
		return spawnBoxFits(level, null, type.m_20680_().m_20384_(x, y, z), true, avoidEntities);
	}

	/**
	 * Builds, positions and configures an entity without adding it to the world; completeSpawn
	 * adds it. It returns null for invalid input, an unloaded block, unparsable SNBT, or data the
	 * entity rejects.
	 */
	public static Entity prepareSpawn(LevelAccessor world, EntityType<?> type, double x, double y, double z, double yaw, double pitch, String snbt) {
		if (!(world instanceof ServerLevel server) || type == null || !validSpawnPosition(x, y, z) || !Double.isFinite(yaw) || !Double.isFinite(pitch)) return null;
		if (!server.m_46805_(spawnBlockPos(x, y, z))) return null;
		CompoundTag data = null;
		if (snbt != null && !snbt.isBlank()) {
			try {
				data = TagParser.m_129359_(snbt);
			} catch (CommandSyntaxException invalidSnbt) {
				return null;
			}
			// These keys are removed from the parsed data, so it can't set the id, UUID, position,
			// rotation or passengers.
			for (String key : new String[] {"id", "UUID", "UUIDMost", "UUIDLeast", "Pos", "Rotation", "Passengers"}) data.m_128473_(key);
		}
		Entity entity = type.m_20615_(server);
		if (entity == null) return null;
		// Yaw and pitch are reduced modulo 360 before the float cast.
		float spawnYaw = (float) (yaw % 360.0);
		float spawnPitch = (float) (pitch % 360.0);
		entity.m_7678_(x, y, z, spawnYaw, spawnPitch);
		if (data != null) {
			try {
				entity.m_20258_(data);
			} catch (ReportedException invalidEntityData) {
				return null;
			}
			// Position and rotation are applied again after loading the data.
			entity.m_7678_(x, y, z, spawnYaw, spawnPitch);
		} else if (entity instanceof Mob mob) ForgeEventFactory.onFinalizeSpawn(mob, server, server.m_6436_(mob.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
		entity.m_5616_(spawnYaw);
		entity.m_5618_(spawnYaw);
		return entity;
	}

	/**
	 * The entity must not be null. It returns false if the entity was removed, its block is not
	 * loaded, or the optional checks fail; otherwise it returns the result of m_7967_.
	 */
	public static boolean completeSpawn(LevelAccessor world, Entity entity, boolean requireBlockClearance, boolean avoidEntities) {
		if (!(world instanceof ServerLevel server) || entity.m_213877_() || !server.m_46805_(entity.m_20183_())) return false;
		if ((requireBlockClearance || avoidEntities) && !spawnBoxFits(server, entity, entity.m_20191_(), requireBlockClearance, avoidEntities)) return false;
		return server.m_7967_(entity);
	}

	/**
	 * Uses the same limits as teleportToDimension.
	 */
	private static boolean validSpawnPosition(double x, double y, double z) {
		return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && Math.abs(x) < 3.0E7 && Math.abs(y) < 2.0E7 && Math.abs(z) < 3.0E7;
	}

	private static BlockPos spawnBlockPos(double x, double y, double z) {
		return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
	}

	/**
	 * The world border check comes first, then the box's corner blocks (floored) must be loaded.
	 * The entity argument may be null, as in entityTypeFits.
	 */
	private static boolean spawnBoxFits(Level level, Entity entity, AABB box, boolean checkBlocks, boolean avoidEntities) {
		if (!level.m_6857_().m_61935_(box)) return false;
		if (!level.m_46832_(spawnBlockPos(box.f_82288_, box.f_82289_, box.f_82290_), spawnBlockPos(box.f_82291_, box.f_82292_, box.f_82293_))) return false;
		if (checkBlocks && level.m_186434_(entity, box).iterator().hasNext()) return false;
		// Any other entity in the box for which m_5833_ is false blocks the spawn.
		return !avoidEntities || level.m_6249_(entity, box, other -> !other.m_5833_()).isEmpty();
	}

	/**
	 * For "a[b]c[d]" with "[" and "]", both first, the result is "b"; inclusive gives "[b]". A
	 * last "[" with a first "]" gives start 6 after end 3, so "". Any null argument or missing
	 * marker also gives "".
	 */
	public static String textBetween(String text, String from, String to, boolean fromLast, boolean toLast, boolean inclusive) {
		if (text == null || from == null || to == null) return "";
		int start = fromLast ? text.lastIndexOf(from) : text.indexOf(from);
		int end = toLast ? text.lastIndexOf(to) : text.indexOf(to);
		if (start < 0 || end < 0) return "";
		if (inclusive) end += to.length(); else start += from.length();
		return start <= end ? text.substring(start, end) : "";
	}

	public static boolean vanillaLineOfSight(Entity observer, Entity target) {
		// The levels must be the same object before the LivingEntity's m_142582_ check runs.
		return observer instanceof LivingEntity living && target != null && observer.m_9236_() == target.m_9236_() && living.m_142582_(target);
	}

	public static boolean rayLineOfSight(Entity observer, Entity target) {
		if (observer == null || target == null || observer.m_9236_() != target.m_9236_()) return false;
		// Clips between the two m_20299_(1.0F) points against block collider shapes and ignores
		// fluids; a MISS means nothing blocked the ray.
		return observer.m_9236_().m_45547_(new ClipContext(observer.m_20299_(1.0F), target.m_20299_(1.0F), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, observer)).m_6662_() == HitResult.Type.MISS;
	}

	public static boolean coordinatesLineOfSight(Entity observer, double x, double y, double z) {
		if (observer == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
		// Same ray test to a raw point; the level is not compared and the observer's level is
		// always used.
		return observer.m_9236_().m_45547_(new ClipContext(observer.m_20299_(1.0F), new Vec3(x, y, z), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, observer)).m_6662_() == HitResult.Type.MISS;
	}

	public static boolean hasSolidCollisions(LevelAccessor world, double x, double y, double z) {
		if (world == null) return false;
		BlockPos pos = new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
		// Floors the point to a block; true when that block's m_60812_ shape is not m_83281_.
		return !world.m_8055_(pos).m_60812_(world, pos).m_83281_();
	}
	/**
	 * The grounded state comes from the tick count, so an implementation only needs to supply the
	 * count.
	 */
	public interface GroundedProjectile {
		int extraTriggersGroundedTicks();
		default boolean extraTriggersIsGrounded() { return extraTriggersGroundedTicks() > 0; }
	}
	/**
	 * Entities without the interface are never grounded and report 0 ticks.
	 */
	public static boolean projectileIsGrounded(Entity entity) {
		return entity instanceof GroundedProjectile projectile && projectile.extraTriggersIsGrounded();
	}
	public static double groundedTicks(Entity entity) {
		return entity instanceof GroundedProjectile projectile ? projectile.extraTriggersGroundedTicks() : 0.0;
	}
	public static String currentMenu(Entity entity) {
		if (!(entity instanceof Player player)) return "";
		AbstractContainerMenu menu = player.f_36096_;
		// Returns "" when no menu is open or the open menu is the player's own f_36095_ menu,
		// compared by identity.
		if (menu == null || menu == player.f_36095_) return "";
		try {
			Object id = BuiltInRegistries.f_256818_.m_7981_(menu.m_6772_());
			return id == null ? "" : id.toString();
		} catch (UnsupportedOperationException exception) { return ""; }
	}
	/**
	 * Checks the distribution first, so on a dedicated server the client helper is never called
	 * and null is returned.
	 */
	public static Entity clientEntityFromUUID(String uuid) {
		return FMLEnvironment.dist == Dist.CLIENT ? ExtraProceduresClient.entityFromUUID(uuid) : null;
	}
	public static boolean inFrustum(Entity entity) {
		return FMLEnvironment.dist == Dist.CLIENT && entity != null && entity.m_9236_().f_46443_ && ExtraProceduresClient.inFrustum(entity);
	}
	/**
	 * Server-side input is tried first; the local client state is consulted only on a client
	 * distribution.
	 */
	public static boolean riderJumpHeld(Entity entity) {
		return entity != null && entity.m_20159_()
				&& (serverPlayerInput(entity, "jump") || FMLEnvironment.dist == Dist.CLIENT && ExtraProceduresClient.localRiderJumpHeld(entity));
	}

	/**
	 * Like the other client forwards below, this returns false, 0.0 or "" outside a client
	 * distribution.
	 */
	public static boolean rawKeyPressed(int code, boolean screens) {
		return FMLEnvironment.dist == Dist.CLIENT && ExtraProceduresClient.rawKeyPressed(code, screens);
	}

	public static double configuredFov() { return FMLEnvironment.dist == Dist.CLIENT ? ExtraProceduresClient.configuredFov() : 0.0; }
	public static String keyName(String action) { return FMLEnvironment.dist == Dist.CLIENT ? ExtraProceduresClient.keyName(action) : ""; }
	public static boolean keyPressed(String action) { return FMLEnvironment.dist == Dist.CLIENT && ExtraProceduresClient.keyPressed(action); }
}
