/*
 * Static helpers that procedures call, mostly on the server side. They cover mob movement locks,
 * item cooldowns that survive logout, dimension teleports, time-freeze pinning, explosion-style
 * block selection, list operations that take double indexes, a damage value that callbacks can
 * read or change, structure placement, yaw and distance math, hitbox searches, two-step spawning,
 * line of sight, and client queries that run only on a client. Shared state lives in a weak map of
 * freeze anchors and in two thread-locals: the active block blast and the damage frame. Each
 * thread-local is set by an enter/begin call that returns the previous value, and that value must
 * be handed back to the matching leave/end call, so nested uses restore the outer one.
 */
package net.lanvirel.extras;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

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

import net.lanvirel.extras.client.ExtraProceduresClient;
import net.minecraft.ReportedException;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.EntityBasedExplosionDamageCalculator;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.CommandStorage;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class ExtraProceduresSupport {
	private ExtraProceduresSupport() {}

	/**
	 * Locks both horizontal and vertical movement.
	 */
	public static void lockMobMovement(Entity entity, double durationTicks) {
		lockMobMovement(entity, durationTicks, true, true);
	}

	/**
	 * Does nothing for non-mobs, client-side mobs, mobs whose class does not implement
	 * MobMovementLock, and NaN or infinite durations.
	 */
	public static void lockMobMovement(Entity entity, double durationTicks, boolean horizontal, boolean vertical) {
		if (!(entity instanceof Mob mob) || !(mob.level() instanceof ServerLevel level) || !(mob instanceof MobMovementLock lock) || !Double.isFinite(durationTicks))
			return;

		// Fractional durations round up, so 2.3 ticks at game time 1000 gives an end tick of 1003.
		// A zero or negative duration passes Long.MIN_VALUE instead of an end tick and skips the
		// velocity change below.
		int duration = (int) Math.ceil(durationTicks);
		lock.extraTriggersSetMovementLock(duration > 0 ? level.getGameTime() + duration : Long.MIN_VALUE, horizontal, vertical);
		// Zeroes the current velocity on the locked axes at once, instead of leaving the mob's
		// existing motion in place.
		if (duration > 0)
			mob.setDeltaMovement(filterMobMovement(mob.getDeltaMovement(), horizontal, vertical));
	}

	/**
	 * A horizontal lock zeroes x and z, and a vertical lock zeroes y. For example, (0.3, -0.1,
	 * 0.2) with only horizontal set becomes (0, -0.1, 0). With neither flag set, the input is
	 * returned unchanged.
	 */
	public static Vec3 filterMobMovement(Vec3 movement, boolean horizontal, boolean vertical) {
		if (!horizontal && !vertical)
			return movement;
		if (horizontal && vertical)
			return Vec3.ZERO;
		return new Vec3(horizontal ? 0.0D : movement.x, vertical ? 0.0D : movement.y, horizontal ? 0.0D : movement.z);
	}

	/**
	 * Implemented by mob classes so lockMobMovement can hand them an absolute game-time end tick
	 * and the axes to hold.
	 */
	public interface MobMovementLock {
		void extraTriggersSetMovementLock(long endTick, boolean horizontal, boolean vertical);
	}

	/**
	 * One command-storage entry per player, keyed by UUID under the lanvirel namespace. It maps
	 * cooldown group ids to expiry ticks.
	 */
	private static Identifier cooldownStorageKey(ServerPlayer player) {
		return Identifier.tryParse("lanvirel:item_cooldowns/" + player.getUUID());
	}

	/**
	 * Works only for server players with a non-empty stack and a finite duration. The duration is
	 * clamped at zero and then truncated, so 0.9 counts as zero and clears the cooldown. The
	 * expiry is stored as absolute overworld game time, so it can be restored after logout. For
	 * example, time 5000 plus 100 ticks stores 5100.
	 */
	public static void setPersistentItemCooldown(Entity entity, ItemStack stack, double durationTicks) {
		if (!(entity instanceof ServerPlayer player) || stack == null || stack.isEmpty() || !Double.isFinite(durationTicks))
			return;

		MinecraftServer server = player.level().getServer();
		CommandStorage storage = server.getCommandStorage();
		Identifier key = cooldownStorageKey(player);
		ItemCooldowns cooldowns = player.getCooldowns();
		Identifier group = cooldowns.getCooldownGroup(stack);
		// Edits a copy of the stored tag and writes it back with set at the end.
		CompoundTag data = storage.get(key).copy();
		int duration = (int) Math.max(0.0D, durationTicks);
		// A zero duration removes both the stored expiry and the live cooldown for the stack's
		// group.
		if (duration == 0) {
			data.remove(group.toString());
			cooldowns.removeCooldown(group);
		} else {
			data.putLong(group.toString(), server.overworld().getGameTime() + duration);
			cooldowns.addCooldown(group, duration);
		}
		storage.set(key, data);
	}

	/**
	 * Re-applies each stored cooldown that has not yet expired, using the remaining ticks. For
	 * example, expiry 5100 at time 5050 gives 50 ticks. The count is capped at Integer.MAX_VALUE.
	 * Expired entries and names that do not parse as identifiers are dropped.
	 */
	public static void restorePersistentItemCooldowns(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		CommandStorage storage = server.getCommandStorage();
		Identifier key = cooldownStorageKey(player);
		CompoundTag saved = storage.get(key);
		if (saved.isEmpty())
			return;

		long now = server.overworld().getGameTime();
		CompoundTag updated = new CompoundTag();
		for (String name : saved.keySet()) {
			// A missing or non-long value reads as 0, so it counts as expired.
			long expiry = saved.getLongOr(name, 0L);
			if (expiry <= now)
				continue;
			Identifier group = Identifier.tryParse(name);
			if (group == null)
				continue;
			player.getCooldowns().addCooldown(group, (int) Math.min(expiry - now, Integer.MAX_VALUE));
			updated.putLong(name, expiry);
		}
		// Storage is rewritten only when some entry was dropped, so an unchanged tag is left
		// alone.
		if (!updated.equals(saved))
			storage.set(key, updated);
	}

	/**
	 * Registered for the lanvirel mod id. Cooldowns are restored both on login and on respawn.
	 */
	@EventBusSubscriber(modid = "lanvirel")
	public static final class CooldownEvents {
		@SubscribeEvent
		public static void login(PlayerEvent.PlayerLoggedInEvent event) {
			if (event.getEntity() instanceof ServerPlayer player)
				restorePersistentItemCooldowns(player);
		}

		@SubscribeEvent
		public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
			if (event.getEntity() instanceof ServerPlayer player)
				restorePersistentItemCooldowns(player);
		}
	}

	/**
	 * Silently ignores removed entities, blank or unparsable dimension ids, non-finite
	 * coordinates, client levels, calls off the server thread, unknown dimensions, and positions
	 * at or beyond 30,000,000 horizontally or 20,000,000 vertically.
	 */
	public static void teleportToDimension(Entity entity, double x, double y, double z, String dimensionId) {
		if (entity == null || entity.isRemoved() || dimensionId == null || dimensionId.isBlank() || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
		if (!(entity.level() instanceof ServerLevel source)) return;
		MinecraftServer server = source.getServer();
		if (!server.isSameThread()) return;
		Identifier id = Identifier.tryParse(dimensionId.strip());
		if (id == null) return;
		ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, id);
		ServerLevel destination = server.getLevel(dimension);
		if (destination == null || Math.abs(x) >= 30_000_000 || Math.abs(z) >= 30_000_000 || Math.abs(y) >= 20_000_000) return;
		Vec3 position = new Vec3(x, y, z);
		// Arrives with zero velocity and keeps the entity's current yaw and pitch.
		entity.teleport(new TeleportTransition(destination, position, Vec3.ZERO, entity.getYRot(), entity.getXRot(), TeleportTransition.PLACE_PORTAL_TICKET));
	}

	/**
	 * Returns the player's own respawn point when it is set in the requested dimension, and
	 * otherwise that level's shared respawn position. Coordinate 0, 1 or 2 selects x, y or z. Any
	 * other selector, a non-server player, or an unknown dimension gives 0, which cannot be told
	 * apart from a real 0 coordinate.
	 */
	public static int playerSpawnCoordinate(Entity entity, String dimensionId, int coordinate) {
		if (!(entity instanceof ServerPlayer player) || dimensionId == null || dimensionId.isBlank()) return 0;
		Identifier id = Identifier.tryParse(dimensionId.strip());
		if (id == null) return 0;
		ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, id);
		ServerLevel level = player.level().getServer().getLevel(dimension);
		if (level == null) return 0;
		ServerPlayer.RespawnConfig config = player.getRespawnConfig();
		BlockPos position = config != null && dimension.equals(config.respawnData().dimension()) ? config.respawnData().pos() : null;
		if (position == null) position = level.getLevelData().getRespawnData().pos();
		return switch (coordinate) {
			case 0 -> position.getX();
			case 1 -> position.getY();
			case 2 -> position.getZ();
			default -> 0;
		};
	}

	/**
	 * The pinned position, the dimension it belongs to, and the last game tick on which the pin
	 * was refreshed.
	 */
	private record TimeFreezeAnchor(ResourceKey<Level> dimension, Vec3 position, long lastTick) {}
	/**
	 * Weak keys let an entity's entry go away once the entity is garbage collected. The
	 * synchronized wrapper guards access from more than one thread.
	 */
	private static final Map<Entity, TimeFreezeAnchor> TIME_FREEZE_ANCHORS = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Called once or more per tick to hold an entity in place. With anchor lastTick 100, a call at
	 * tick 101 keeps the old position and refreshes it to 101. A call at tick 103 starts a new
	 * anchor at wherever the entity now is. A change of dimension or a game time that went
	 * backwards also resets the anchor.
	 */
	public static void lockTimeFreezeAnchor(Entity entity) {
		Level level = entity.level();
		if (!(level instanceof ServerLevel)) return;
		long tick = level.getGameTime();
		TimeFreezeAnchor anchor = TIME_FREEZE_ANCHORS.get(entity);
		// A new anchor is taken when none exists or the previous one was not refreshed on the last tick
		if (anchor == null || !anchor.dimension().equals(level.dimension()) || tick < anchor.lastTick() || tick - anchor.lastTick() > 1) {
			TIME_FREEZE_ANCHORS.put(entity, new TimeFreezeAnchor(level.dimension(), entity.position(), tick));
			return;
		}
		// Repeat calls within the same tick leave the entry as it is.
		if (tick != anchor.lastTick()) TIME_FREEZE_ANCHORS.put(entity, new TimeFreezeAnchor(level.dimension(), anchor.position(), tick));
		Vec3 position = anchor.position();
		if (entity.getDeltaMovement().lengthSqr() > 0.0D) entity.setDeltaMovement(Vec3.ZERO);
		// A squared distance under 1e-8 (about 0.0001 blocks) counts as already in place, so no
		// teleport is sent.
		if (entity.position().distanceToSqr(position) < 1.0E-8D) return;
		// Players are moved through their connection, which sends the new position to their
		// client. Other entities use teleportTo.
		if (entity instanceof ServerPlayer player)
			player.connection.teleport(position.x, position.y, position.z, player.getYRot(), player.getXRot());
		else
			entity.teleportTo(position.x, position.y, position.z);
	}

	/**
	 * The next lockTimeFreezeAnchor call will pin the entity at its position at that time.
	 */
	public static void clearTimeFreezeAnchor(Entity entity) {
		TIME_FREEZE_ANCHORS.remove(entity);
	}

	/**
	 * For server players this reads the last movement the server knows for them, not their delta
	 * movement. The new vertical speed is at most zero: y 0.4 minus 0.1 gives 0, while y -0.2
	 * minus 0.1 gives -0.3. Setting hurtMarked makes the server send the new velocity to the
	 * player.
	 */
	public static void pullDown(Entity entity, double amount) {
		if (entity == null) return;
		Vec3 motion = entity instanceof ServerPlayer player ? player.getKnownMovement() : entity.getDeltaMovement();
		entity.setDeltaMovement(motion.x, Math.min(motion.y - amount, 0.0D), motion.z);
		if (entity instanceof ServerPlayer) entity.hurtMarked = true;
	}

	/**
	 * Speed is measured as |x| + |z|. For example, x 0.2 and z 0.1 give 0.3, which is below a
	 * limit of 0.5, so multiplier 1.5 yields 0.3 and 0.15. Motion that is zero, or at or above the
	 * limit, is left unchanged.
	 */
	public static void boostHorizontalMotion(Entity entity, double multiplier, double maxPerAxis) {
		if (entity == null) return;
		Vec3 motion = entity instanceof ServerPlayer player ? player.getKnownMovement() : entity.getDeltaMovement();
		double horizontalSpeed = Math.abs(motion.x) + Math.abs(motion.z);
		if (horizontalSpeed > 0.0D && horizontalSpeed < maxPerAxis) {
			entity.setDeltaMovement(motion.x * multiplier, motion.y, motion.z * multiplier);
			if (entity instanceof ServerPlayer) entity.hurtMarked = true;
		}
	}

	/**
	 * Reads the last input state the client reported to the server. Action names not listed here
	 * return false.
	 */
	public static boolean serverPlayerInput(Entity entity, String action) {
		if (!(entity instanceof ServerPlayer player)) return false;
		Input input = player.getLastClientInput();
		return switch (action) {
			case "forward" -> input.forward();
			case "back" -> input.backward();
			case "left" -> input.left();
			case "right" -> input.right();
			case "jump" -> input.jump();
			case "sneak" -> input.shift();
			case "sprint" -> input.sprint();
			default -> false;
		};
	}

	/**
	 * Without force, particles go through the level's normal broadcast. With force, they are sent
	 * to each player in the level with the force flag set. A negative count sends nothing.
	 */
	public static void spawnParticles(LevelAccessor world, ParticleOptions particle, double x, double y, double z, double xDist, double yDist, double zDist, double speed, int count, boolean force) {
		if (!(world instanceof ServerLevel level) || count < 0) return;
		if (!force) {
			level.sendParticles(particle, x, y, z, count, xDist, yDist, zDist, speed);
			return;
		}
		for (ServerPlayer player : level.players())
			level.sendParticles(player, particle, force, false, x, y, z, count, xDist, yDist, zDist, speed);
	}

	/**
	 * Sends the particles only to the given viewer, and only when it is a server player.
	 */
	public static void spawnParticles(LevelAccessor world, ParticleOptions particle, double x, double y, double z, double xDist, double yDist, double zDist, double speed, int count, boolean force, Entity viewer) {
		if (world instanceof ServerLevel level && viewer instanceof ServerPlayer player && count >= 0)
			level.sendParticles(player, particle, force, false, x, y, z, count, xDist, yDist, zDist, speed);
	}

	/**
	 * Result of prepareShapedBlockBlast. It holds the selected positions, the block states
	 * recorded before the detonate event, and the subset a caller accepts. keep and current
	 * describe the block being handled now, and the static current-blast accessors read them.
	 */
	public static final class BlockBlast {
		private final ServerLevel level;
		private final ServerExplosion explosion;
		public final List<BlockPos> positions;
		private final Map<BlockPos, BlockState> original;
		private final List<BlockPos> accepted = new ArrayList<>();
		private boolean keep;
		private BlockPos current;

		private BlockBlast(ServerLevel level, ServerExplosion explosion, List<BlockPos> positions, Map<BlockPos, BlockState> original) {
			this.level = level;
			this.explosion = explosion;
			this.positions = positions;
			this.original = original;
		}

		/**
		 * Sets the current block and clears keep. Returns whether the block is still loaded and
		 * still has the state recorded at preparation.
		 */
		public boolean beginBlock(BlockPos position) {
			current = position;
			keep = false;
			return level.hasChunkAt(position) && level.getBlockState(position).equals(original.get(position));
		}

		public void keepBlock() {
			keep = true;
		}

		/**
		 * Records the position unless keepCurrentBlastBlock was called since the last beginBlock,
		 * or the block changed or unloaded since preparation.
		 */
		public void accept(BlockPos position) {
			if (!keep && level.hasChunkAt(position) && level.getBlockState(position).equals(original.get(position)))
				accepted.add(position);
		}

		/**
		 * Checks each accepted block again, because blocks may have changed between accept and
		 * finish. Then it runs the block's explosion hit on the survivors, dropping any produced
		 * items at the position the block reports.
		 */
		public void finish() {
			accepted.removeIf(position -> !level.hasChunkAt(position) || !level.getBlockState(position).equals(original.get(position)));
			for (BlockPos position : accepted) {
				level.getBlockState(position).onExplosionHit(level, position, explosion, (stack, droppedAt) -> Block.popResource(level, droppedAt, stack));
			}
		}
	}

	/**
	 * The blast whose callbacks are running on this thread; the static current-blast accessors
	 * read it.
	 */
	private static final ThreadLocal<BlockBlast> ACTIVE_BLOCK_BLAST = new ThreadLocal<>();

	/**
	 * Returns the previously active blast, which must be passed to leaveBlockBlast. For example,
	 * entering B while A is active returns A, and leaveBlockBlast(A) makes A active again.
	 */
	public static BlockBlast enterBlockBlast(BlockBlast blast) {
		BlockBlast previous = ACTIVE_BLOCK_BLAST.get();
		ACTIVE_BLOCK_BLAST.set(blast);
		return previous;
	}

	public static void leaveBlockBlast(BlockBlast previous) {
		if (previous == null)
			ACTIVE_BLOCK_BLAST.remove();
		else
			ACTIVE_BLOCK_BLAST.set(previous);
	}

	/**
	 * Axis 0 is x, 1 is y, and any other value is z. Returns 0 when no blast or block is current.
	 */
	public static double currentBlastCoordinate(int axis) {
		BlockBlast blast = ACTIVE_BLOCK_BLAST.get();
		if (blast == null || blast.current == null) return 0D;
		return axis == 0 ? blast.current.getX() : axis == 1 ? blast.current.getY() : blast.current.getZ();
	}

	/**
	 * Returns the state recorded at preparation, not the block's present state. Returns air when
	 * nothing is current.
	 */
	public static BlockState currentBlastState() {
		BlockBlast blast = ACTIVE_BLOCK_BLAST.get();
		return blast == null || blast.current == null ? Blocks.AIR.defaultBlockState() : blast.original.get(blast.current);
	}

	public static void keepCurrentBlastBlock() {
		BlockBlast blast = ACTIVE_BLOCK_BLAST.get();
		if (blast != null) blast.keepBlock();
	}

	public static BlockBlast prepareBlockBlast(LevelAccessor world, Entity source, double x, double y, double z, double radius, double blastResistance) {
		return prepareBlockBlast(world, source, x, y, z, radius, blastResistance, false);
	}

	/**
	 * Spherical blast that uses one radius for all three axes.
	 */
	public static BlockBlast prepareBlockBlast(LevelAccessor world, Entity source, double x, double y, double z, double radius, double blastResistance, boolean trueRadius) {
		return prepareShapedBlockBlast(world, source, x, y, z, radius, radius, radius, blastResistance, false, trueRadius);
	}

	public static BlockBlast prepareBoxBlockBlast(LevelAccessor world, Entity source, double x, double y, double z, double radiusX, double radiusY, double radiusZ, double blastResistance) {
		return prepareBoxBlockBlast(world, source, x, y, z, radiusX, radiusY, radiusZ, blastResistance, false);
	}

	public static BlockBlast prepareBoxBlockBlast(LevelAccessor world, Entity source, double x, double y, double z, double radiusX, double radiusY, double radiusZ, double blastResistance, boolean trueRadius) {
		return prepareShapedBlockBlast(world, source, x, y, z, radiusX, radiusY, radiusZ, blastResistance, true, trueRadius);
	}

	/**
	 * Offsets are measured from block centers. In a box, a shell block lies within one block of
	 * any face. In a sphere, it lies farther than radius minus 1 from the center. With radius 4, a
	 * center 3.5 away is in the shell and one 2 away is not. An inner radius of 0 makes every
	 * block count.
	 */
	private static boolean isBlastShellBlock(BlockPos position, double x, double y, double z, double radiusX, double radiusY, double radiusZ, double innerRadiusSquared, boolean box) {
		double offsetX = position.getX() + 0.5D - x;
		double offsetY = position.getY() + 0.5D - y;
		double offsetZ = position.getZ() + 0.5D - z;
		if (box)
			return Math.abs(offsetX) > radiusX - 1.0D || Math.abs(offsetY) > radiusY - 1.0D || Math.abs(offsetZ) > radiusZ - 1.0D;
		return innerRadiusSquared == 0.0D || offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ > innerRadiusSquared;
	}

	private static BlockBlast prepareShapedBlockBlast(LevelAccessor world, Entity source, double x, double y, double z, double radiusX, double radiusY, double radiusZ, double blastResistance, boolean box, boolean trueRadius) {
		// Returns null for non-server levels, non-finite inputs, and non-positive radii or
		// resistance.
		if (!(world instanceof ServerLevel level) || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Double.isFinite(radiusX) || !Double.isFinite(radiusY) || !Double.isFinite(radiusZ) || !Double.isFinite(blastResistance) || radiusX <= 0.0D || radiusY <= 0.0D || radiusZ <= 0.0D || blastResistance <= 0.0D)
			return null;
		// Each radius is capped at 128 blocks.
		radiusX = Math.min(radiusX, 128.0D);
		radiusY = Math.min(radiusY, 128.0D);
		radiusZ = Math.min(radiusZ, 128.0D);
		double radius = Math.max(radiusX, Math.max(radiusY, radiusZ));
		double innerRadius = Math.max(0.0D, radius - 1.0D);
		double innerRadiusSquared = innerRadius * innerRadius;

		// Keeps the center at least 128 blocks inside the horizontal world limit, and requires its
		// chunk to be loaded.
		if (Math.abs(x) > 30_000_000.0D - 128.0D || Math.abs(z) > 30_000_000.0D - 128.0D || Math.abs(y) > 20_000_000.0D)
			return null;
		if (!level.hasChunkAt(BlockPos.containing(x, y, z))) return null;

		// blastResistance serves as the explosion power each ray starts with.
		float explosionPower = (float) Math.min(blastResistance, Float.MAX_VALUE);
		Vec3 center = new Vec3(x, y, z);
		ExplosionDamageCalculator calculator = source == null ? new ExplosionDamageCalculator() : new EntityBasedExplosionDamageCalculator(source);
		ServerExplosion explosion = new ServerExplosion(level, source, null, calculator, center, explosionPower, false, Explosion.BlockInteraction.DESTROY);
		// A true result from the start event means the explosion was cancelled, so nothing is
		// selected.
		if (EventHooks.onExplosionStart(level, explosion)) return null;

		// Cast rays from the center through every point on the surface of a 16x16x16 grid
		Set<BlockPos> found = new HashSet<>();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int ix = 0; ix < 16; ++ix)
			for (int iy = 0; iy < 16; ++iy)
				for (int iz = 0; iz < 16; ++iz) {
					// Skips interior grid points, leaving the 1352 points on the cube's faces
					// (4096 minus 2744).
					if (ix != 0 && ix != 15 && iy != 0 && iy != 15 && iz != 0 && iz != 15) continue;
					// Maps grid index 0..15 onto -1..1. Index 0 gives -1, 15 gives 1, and 5 gives
					// about -0.33.
					double dx = ix / 15.0D * 2.0D - 1.0D;
					double dy = iy / 15.0D * 2.0D - 1.0D;
					double dz = iz / 15.0D * 2.0D - 1.0D;
					// For a box, stretching directions by the radii spreads the rays across the
					// cuboid's faces.
					if (box) {
						dx *= radiusX;
						dy *= radiusY;
						dz *= radiusZ;
					}
					// Length is never zero: every surface point has one component of ±1, and the
					// radii are positive.
					double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
					dx /= length;
					dy /= length;
					dz /= length;
					// For a box, reach is the distance to the first face the ray meets. With radii
					// (4, 2, 4) and direction (1, 0, 0), reach is 4; a zero component divides to
					// infinity and drops out of the min. A sphere uses the largest radius.
					double reach = box ? Math.min(radiusX / Math.abs(dx), Math.min(radiusY / Math.abs(dy), radiusZ / Math.abs(dz))) : radius;
					float remaining = explosionPower;
					for (double distance = 0.0D; distance <= reach && remaining > 0.0F; distance += 0.3D) {
						cursor.set(x + dx * distance, y + dy * distance, z + dz * distance);
						// The ray stops at the world's height limits or at an unloaded chunk.
						if (!level.isInWorldBounds(cursor) || !level.hasChunkAt(cursor)) break;
						BlockState state = level.getBlockState(cursor);
						FluidState fluid = level.getFluidState(cursor);
						Optional<Float> resistance = calculator.getBlockExplosionResistance(explosion, level, cursor, state, fluid);
						// Each 0.3 step costs (resistance + 0.3) × 0.3 power. Stone at resistance
						// 6 costs about 1.89 per step.
						if (resistance.isPresent()) remaining -= (Math.max(0.0F, resistance.get()) + 0.30000001192092896F) * 0.30000001192092896F;
						// A block is selected while power remains if it is not air and not
						// unbreakable (negative destroy speed). It must also pass the shell test
						// when trueRadius is set, and the calculator must approve it.
						if (remaining > 0.0F && !state.isAir() && state.getDestroySpeed(level, cursor) >= 0.0F && (!trueRadius || isBlastShellBlock(cursor, x, y, z, radiusX, radiusY, radiusZ, innerRadiusSquared, box)) && calculator.shouldBlockExplode(explosion, level, cursor, state, remaining))
							found.add(cursor.immutable());
					}
				}
		List<BlockPos> positions = new ArrayList<>(found);
		// States are recorded before listeners of the detonate event can change anything.
		Map<BlockPos, BlockState> original = new HashMap<>();
		for (BlockPos position : positions)
			original.put(position, level.getBlockState(position));
		// The entity list passed is empty, so only the block list is exposed to listeners.
		EventHooks.onExplosionDetonate(level, explosion, new ArrayList<>(), positions);
		// Positions that listeners added but rays did not find are dropped. Duplicates are then
		// removed while keeping order.
		positions.removeIf(position -> !found.contains(position));
		positions = new ArrayList<>(new LinkedHashSet<>(positions));
		return new BlockBlast(level, explosion, positions, original);
	}

	/**
	 * An index must be finite, whole and non-negative, and less than the size, or equal to it when
	 * appending is allowed. In a list of three, 2.0 is valid, 2.5 is not, and 3.0 is valid only
	 * for insert.
	 */
	private static boolean validListIndex(List<?> list, double index, boolean allowAppend) {
		return list != null && Double.isFinite(index) && index == Math.rint(index) && index >= 0D && (allowAppend ? index <= list.size() : index < list.size());
	}

	/**
	 * A null list gives a new empty list.
	 */
	public static <T> ArrayList<T> listCopy(List<T> list) {
		return list == null ? new ArrayList<>() : new ArrayList<>(list);
	}

	public static <T> void listAdd(List<T> list, T value) {
		if (list != null) list.add(value);
	}

	/**
	 * Invalid indexes and null lists are ignored, in this method and in listSet and listRemove
	 * below.
	 */
	public static <T> void listInsert(List<T> list, double index, T value) {
		if (validListIndex(list, index, true)) list.add((int) index, value);
	}

	public static <T> void listSet(List<T> list, double index, T value) {
		if (validListIndex(list, index, false)) list.set((int) index, value);
	}

	public static void listRemove(List<?> list, double index) {
		if (validListIndex(list, index, false)) list.remove((int) index);
	}

	/**
	 * Returns the fallback for an invalid index, a null list, or a stored null.
	 */
	public static <T> T listGet(List<T> list, double index, T fallback) {
		if (!validListIndex(list, index, false)) return fallback;
		T value = list.get((int) index);
		return value == null ? fallback : value;
	}

	/**
	 * Returns 0 when the index is invalid or the element is null.
	 */
	public static double numberListGet(List<Double> list, double index) {
		return listGet(list, index, 0D);
	}

	public static int listSize(List<?> list) {
		return list == null ? 0 : list.size();
	}

	public static void listClear(List<?> list) {
		if (list != null) list.clear();
	}

	public static boolean listContains(List<?> list, Object value) {
		return listIndexOf(list, value) >= 0;
	}

	/**
	 * Doubles are matched with ==, not equals, so 0.0 matches -0.0 and NaN never matches. Other
	 * values use the list's own indexOf.
	 */
	public static int listIndexOf(List<?> list, Object value) {
		if (list == null) return -1;
		if (value instanceof Double number) {
			for (int i = 0; i < list.size(); ++i)
				if (list.get(i) instanceof Double other && number.doubleValue() == other.doubleValue()) return i;
			return -1;
		}
		return list.indexOf(value);
	}

	/**
	 * Leaves the list as it is and returns its indexes, as doubles, in sorted order. For [3.0,
	 * null, 1.0], ascending gives [2.0, 0.0, 1.0] and descending gives [0.0, 2.0, 1.0]. The sort
	 * is stable, so equal keys keep their original order.
	 */
	public static ArrayList<Double> listSortOrder(List<Double> list, boolean descending) {
		ArrayList<Double> order = new ArrayList<>();
		if (list == null) return order;
		ArrayList<Double> keys = new ArrayList<>(list);
		ArrayList<Integer> indexes = new ArrayList<>(keys.size());
		for (int i = 0; i < keys.size(); ++i) indexes.add(i);
		// Missing and NaN keys always sort last
		indexes.sort((a, b) -> {
			Double left = keys.get(a), right = keys.get(b);
			boolean leftMissing = left == null || Double.isNaN(left), rightMissing = right == null || Double.isNaN(right);
			if (leftMissing || rightMissing) return leftMissing == rightMissing ? 0 : leftMissing ? 1 : -1;
			// Using == first makes 0.0 and -0.0 tie, where Double.compare would order them.
			int result = left.doubleValue() == right.doubleValue() ? 0 : Double.compare(left, right);
			return descending ? -result : result;
		});
		for (int index : indexes) order.add((double) index);
		return order;
	}

	/**
	 * The order must be a permutation of the list's indexes. A size mismatch, a null entry, an
	 * invalid index, or a repeated index returns false before anything is written. For example,
	 * [a, b, c] with order [2, 0, 1] becomes [c, a, b].
	 */
	public static <T> boolean listReorder(List<T> list, List<Double> order) {
		if (list == null || order == null || list.size() != order.size()) return false;
		int size = list.size();
		boolean[] used = new boolean[size];
		ArrayList<T> values = new ArrayList<>(size);
		for (Double orderedIndex : order) {
			if (orderedIndex == null || !validListIndex(list, orderedIndex, false)) return false;
			int index = orderedIndex.intValue();
			if (used[index]) return false;
			used[index] = true;
			values.add(list.get(index));
		}
		for (int i = 0; i < size; ++i)
			list.set(i, values.get(i));
		return true;
	}

	/**
	 * A damage amount plus whether setDamageAmount may change it.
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
	 * The damage frame for code running on this thread.
	 */
	private static final ThreadLocal<DamageFrame> DAMAGE = new ThreadLocal<>();

	/**
	 * Starts a frame that callbacks may change. The returned previous frame must be passed to
	 * endDamage.
	 */
	public static DamageFrame beginDamage(double amount) {
		DamageFrame previous = DAMAGE.get();
		DAMAGE.set(new DamageFrame(amount, true));
		return previous;
	}

	/**
	 * Starts a read-only frame; setDamageAmount ignores it.
	 */
	public static DamageFrame beginDamageReport(double amount) {
		DamageFrame previous = DAMAGE.get();
		DAMAGE.set(new DamageFrame(amount, false));
		return previous;
	}

	public static void endDamage(DamageFrame previous) {
		if (previous == null)
			DAMAGE.remove();
		else
			DAMAGE.set(previous);
	}

	/**
	 * Returns 0 when no frame is active.
	 */
	public static double damageAmount() {
		DamageFrame frame = DAMAGE.get();
		return frame == null ? 0D : frame.amount;
	}

	/**
	 * Ignored when no frame is active, when the frame is read-only, or when the amount is not
	 * finite. The value is clamped to the range 0 to Float.MAX_VALUE, so -5 becomes 0.
	 */
	public static void setDamageAmount(double amount) {
		DamageFrame frame = DAMAGE.get();
		if (frame == null || !frame.writable || !Double.isFinite(amount)) return;
		frame.amount = Math.max(0.0D, Math.min(Float.MAX_VALUE, amount));
	}

	/**
	 * South, up, down and null all give no rotation, so south is treated as the unrotated facing.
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
	 * "RANDOM" picks any Mirror value, including NONE. Unrecognised names give no mirror.
	 * Coordinates are floored to a block position, entities in the template are placed too, and
	 * flag 3 combines block updates with client notification.
	 */
	public static boolean placeStructure(LevelAccessor world, String structureId, double x, double y, double z, Direction direction, String mirrorName) {
		if (!(world instanceof ServerLevel server) || structureId == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
		Identifier id = Identifier.tryParse(structureId);
		if (id == null) return false;
		StructureTemplate template = server.getStructureManager().get(id).orElse(null);
		if (template == null) return false;
		Mirror mirror = Mirror.NONE;
		if ("RANDOM".equals(mirrorName)) {
			Mirror[] mirrors = Mirror.values();
			mirror = mirrors[server.getRandom().nextInt(mirrors.length)];
		} else if ("FRONT_BACK".equals(mirrorName)) {
			mirror = Mirror.FRONT_BACK;
		} else if ("LEFT_RIGHT".equals(mirrorName)) {
			mirror = Mirror.LEFT_RIGHT;
		}
		BlockPos pos = new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
		return template.placeInWorld(server, pos, pos, new StructurePlaceSettings().setRotation(structureRotation(direction)).setMirror(mirror).setIgnoreEntities(false), server.getRandom(), 3);
	}

	/**
	 * atan2(dx, dz) in degrees plus the source yaw, wrapped into [-180, 180). A target at dx -1,
	 * dz 0 seen from yaw 90 gives -90 + 90 = 0. With -170 and -100, the sum -270 wraps to 90.
	 * Java's % keeps the sign of its operand, so both range checks are needed.
	 */
	public static double relativeYaw(double deltaX, double deltaZ, double sourceYaw) {
		if (!Double.isFinite(deltaX) || !Double.isFinite(deltaZ) || !Double.isFinite(sourceYaw) || (deltaX == 0.0D && deltaZ == 0.0D)) return 0.0D;
		double yaw = (Math.toDegrees(Math.atan2(deltaX, deltaZ)) + sourceYaw % 360.0D) % 360.0D;
		if (yaw >= 180.0D) yaw -= 360.0D;
		if (yaw < -180.0D) yaw += 360.0D;
		// Turns -0.0 into 0.0.
		return yaw == 0.0D ? 0.0D : yaw;
	}

	/**
	 * Removes the key from the entity's persistent data tag; null arguments do nothing.
	 */
	public static void removeEntityNbt(Entity entity, String name) {
		if (entity == null || name == null) return;
		entity.getPersistentData().remove(name);
	}

	/**
	 * True only while a living entity is swinging the given arm.
	 */
	public static boolean isHandSwinging(Entity entity, InteractionHand hand) {
		return entity instanceof LivingEntity living && living.swinging && living.swingingArm == hand;
	}

	/**
	 * Asked for a shooter only when the projectile's own getOwner returns null.
	 */
	public interface ProjectileShooterView {
		Entity extraTriggersClientShooter();
	}

	public static Entity projectileShooter(Entity projectile) {
		if (!(projectile instanceof Projectile shot)) return null;
		Entity owner = shot.getOwner();
		return owner != null ? owner : shot instanceof ProjectileShooterView view ? view.extraTriggersClientShooter() : null;
	}

	/**
	 * Returns -1 for null entities and for entities in client levels.
	 */
	public static double serverTickCount(Entity entity) {
		return entity == null || !(entity.level() instanceof ServerLevel) ? -1D : entity.tickCount;
	}

	/**
	 * Negative invulnerability counts are reported as 0.
	 */
	public static double damageImmunityTicks(Entity entity) {
		return entity == null ? 0D : Math.max(0, entity.invulnerableTime);
	}

	/**
	 * Returns 0 when either entity is null or they are in different levels.
	 */
	public static double relativeYawToEntity(Entity entity, Entity target) {
		if (entity == null || target == null || entity.level() != target.level()) return 0.0D;
		return relativeYaw(target.getX() - entity.getX(), target.getZ() - entity.getZ(), entity.getYRot());
	}

	/**
	 * Returns a yaw in [0, 360). For example, 350 + 20 gives 10 and -30 + 0 gives 330.
	 */
	public static double yawWithOffset(double yaw, double offset) {
		if (!Double.isFinite(yaw) || !Double.isFinite(offset)) return 0.0D;
		double result = (yaw % 360.0D + offset % 360.0D) % 360.0D;
		if (result < 0.0D) result += 360.0D;
		// Adding 360 to a tiny negative remainder can round to exactly 360, which is folded to 0.
		return result == 0.0D || result >= 360.0D ? 0.0D : result;
	}

	/**
	 * Moves from the entity along yaw plus an offset clamped to ±180, using the (-sin, cos)
	 * direction. Yaw 90 and distance 2 give x - 2 on axis 0, while z stays almost unchanged. Axis
	 * 1, and any non-finite input, return the entity's own coordinate.
	 */
	public static double relativeCoordinate(Entity entity, double yaw, double distance, double offset, int axis) {
		if (entity == null) return 0D;
		double origin = axis == 0 ? entity.getX() : axis == 1 ? entity.getY() : entity.getZ();
		if (axis == 1 || !Double.isFinite(yaw) || !Double.isFinite(distance) || !Double.isFinite(offset)) return origin;
		double radians = Math.toRadians(yaw % 360.0D + Math.max(-180.0D, Math.min(180.0D, offset)));
		return origin + distance * (axis == 0 ? -Math.sin(radians) : Math.cos(radians));
	}

	/**
	 * Nested hypot calls combine the three differences without overflowing intermediate squares.
	 */
	public static double coordinateDistance(double x1, double y1, double z1, double x2, double y2, double z2) {
		return Math.hypot(Math.hypot(x2 - x1, y2 - y1), z2 - z1);
	}

	/**
	 * Returns -1 when either entity is null or they are in different levels.
	 */
	public static double entityDistance(Entity first, Entity second) {
		return first == null || second == null || first.level() != second.level() ? -1D : coordinateDistance(first.getX(), first.getY(), first.getZ(), second.getX(), second.getY(), second.getZ());
	}

	/**
	 * size is the half-width of the cube around the point. Results are sorted from nearest to
	 * farthest by squared distance to each entity's position.
	 */
	public static <T extends Entity> List<T> entitiesOfClassInCube(LevelAccessor world, Class<T> entityClass, double x, double y, double z, double size) {
		if (world == null || entityClass == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Double.isFinite(size) || size <= 0.0D)
			return List.of();
		AABB box = new AABB(x - size, y - size, z - size, x + size, y + size, z + size);
		List<T> entities = new ArrayList<>(world.getEntitiesOfClass(entityClass, box, entity -> true));
		entities.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(x, y, z)));
		return entities;
	}

	// Multipart entities are detected by reflection, since their part accessors differ between mods
	private static final ClassValue<Optional<Method>> HITBOX_PARTS = new ClassValue<>() {
		@Override
		protected Optional<Method> computeValue(Class<?> type) {
			// Tries getParts first, then getSubEntities. Only public methods, including inherited
			// ones, are found, and the result is cached per class.
			for (String name : new String[] { "getParts", "getSubEntities" }) {
				try { return Optional.of(type.getMethod(name)); } catch (NoSuchMethodException ignored) {}
			}
			return Optional.empty();
		}
	};

	/**
	 * Accepted only when the public getParent method returns an Entity type.
	 */
	private static final ClassValue<Optional<Method>> HITBOX_PARENT_METHOD = new ClassValue<>() {
		@Override
		protected Optional<Method> computeValue(Class<?> type) {
			try {
				Method method = type.getMethod("getParent");
				return Entity.class.isAssignableFrom(method.getReturnType()) ? Optional.of(method) : Optional.empty();
			} catch (NoSuchMethodException ignored) {
				return Optional.empty();
			}
		}
	};

	/**
	 * Used only when there is no getParent method: public fields parentMob or parent whose type is
	 * an Entity.
	 */
	private static final ClassValue<Optional<Field>> HITBOX_PARENT_FIELD = new ClassValue<>() {
		@Override
		protected Optional<Field> computeValue(Class<?> type) {
			for (String name : new String[] { "parentMob", "parent" }) {
				try {
					Field field = type.getField(name);
					if (Entity.class.isAssignableFrom(field.getType())) return Optional.of(field);
				} catch (NoSuchFieldException ignored) {}
			}
			return Optional.empty();
		}
	};

	/**
	 * Returns null when no part accessor exists, when the result is not an Entity array, or when
	 * the call fails.
	 */
	private static Entity[] exposedHitboxParts(Entity entity) {
		Optional<Method> method = HITBOX_PARTS.get(entity.getClass());
		if (method.isEmpty()) return null;
		try {
			Object result = method.get().invoke(entity);
			return result instanceof Entity[] parts ? parts : null;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/**
	 * Resolves a part to its owner only when the owner's part array contains this exact entity.
	 * Any other result, or a reflection failure, returns the entity itself.
	 */
	private static Entity hitboxParent(Entity entity) {
		try {
			Object owner = null;
			Optional<Method> method = HITBOX_PARENT_METHOD.get(entity.getClass());
			if (method.isPresent()) {
				owner = method.get().invoke(entity);
			} else {
				Optional<Field> field = HITBOX_PARENT_FIELD.get(entity.getClass());
				if (field.isPresent()) owner = field.get().get(entity);
			}
			if (owner instanceof Entity parent && parent != entity) {
				Entity[] parts = exposedHitboxParts(parent);
				if (parts != null) for (Entity part : parts)
					if (part == entity) return parent;
			}
		} catch (ReflectiveOperationException ignored) {}
		return entity;
	}

	/**
	 * The whole entity that matched, and the box that intersected the area: either one of its
	 * parts or the entity itself.
	 */
	public record HitboxMatch<T extends Entity>(T parent, Entity damageTarget) {}

	public static <T extends Entity> List<HitboxMatch<T>> hitboxMatchesInCube(LevelAccessor world, Class<T> entityClass, double x, double y, double z, double boxSize, double searchSize) {
		return hitboxMatchesInCuboid(world, entityClass, x, y, z, boxSize, boxSize, boxSize, searchSize);
	}

	/**
	 * Needs a positive extent whose bounds stay finite; a NaN extent fails the first test.
	 */
	private static boolean validHitboxExtent(double center, double extent) {
		return extent > 0.0D && Double.isFinite(center - extent) && Double.isFinite(center + extent);
	}

	public static <T extends Entity> List<HitboxMatch<T>> hitboxMatchesInCuboid(LevelAccessor world, Class<T> entityClass, double x, double y, double z, double boxX, double boxY, double boxZ, double searchSize) {
		return hitboxMatchesInCuboid(world, entityClass, x, y, z, boxX, boxY, boxZ, searchSize, false);
	}

	/**
	 * The search cube grows to at least the largest box extent, so box 5 with search 2 searches 5.
	 * NaN search sizes fail the extent checks.
	 */
	public static <T extends Entity> List<HitboxMatch<T>> hitboxMatchesInCuboid(LevelAccessor world, Class<T> entityClass, double x, double y, double z, double boxX, double boxY, double boxZ, double searchSize, boolean includeNonPickable) {
		if (world == null || entityClass == null || searchSize <= 0.0D || !validHitboxExtent(x, boxX) || !validHitboxExtent(y, boxY) || !validHitboxExtent(z, boxZ)) return List.of();
		searchSize = Math.max(searchSize, Math.max(boxX, Math.max(boxY, boxZ)));
		if (!validHitboxExtent(x, searchSize) || !validHitboxExtent(y, searchSize) || !validHitboxExtent(z, searchSize)) return List.of();
		AABB area = new AABB(x - boxX, y - boxY, z - boxZ, x + boxX, y + boxY, z + boxZ);
		AABB search = new AABB(x - searchSize, y - searchSize, z - searchSize, x + searchSize, y + searchSize, z + searchSize);
		List<T> candidates = world.getEntitiesOfClass(entityClass, search, entity -> true);
		List<HitboxMatch<T>> matches = new ArrayList<>();
		// An identity set reports each parent only once, even when several of its parts were
		// candidates.
		Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Entity candidate : candidates) {
			Entity parent = hitboxParent(candidate);
			if (parent.isRemoved() || !entityClass.isInstance(parent) || !seen.add(parent)) continue;
			Entity[] parts = exposedHitboxParts(parent);
			boolean multipart = parts != null && parts.length > 0;
			Entity damageTarget = null;
			if (multipart) {
				// The first intersecting part in array order becomes the damage target. Parts must
				// be pickable unless includeNonPickable is set.
				for (Entity part : parts) {
					if (part != null && part != parent && !part.isRemoved() && (includeNonPickable || part.isPickable()) && part.getBoundingBox().intersects(area)) {
						damageTarget = part;
						break;
					}
				}
			}
			// If no part matched, the parent itself may match. Single-part parents always qualify.
			// Multipart parents qualify only when pickable and attackable, unless
			// includeNonPickable is set.
			if (damageTarget == null && (includeNonPickable || !multipart || parent.isPickable() && parent.isAttackable()) && parent.getBoundingBox().intersects(area))
				damageTarget = parent;
			if (damageTarget != null) {
				matches.add(new HitboxMatch<>(entityClass.cast(parent), damageTarget));
			}
		}
		// Matches are ordered by the parent's distance from the center.
		matches.sort(Comparator.comparingDouble(entity -> entity.parent().distanceToSqr(x, y, z)));
		return matches;
	}

	/**
	 * Same search with the default options, keeping only the parents.
	 */
	public static <T extends Entity> List<T> entitiesWithHitboxInCube(LevelAccessor world, Class<T> entityClass, double x, double y, double z, double boxSize, double searchSize) {
		List<T> entities = new ArrayList<>();
		for (HitboxMatch<T> match : hitboxMatchesInCube(world, entityClass, x, y, z, boxSize, searchSize))
			entities.add(match.parent());
		return entities;
	}

	/**
	 * Always checks block collisions; the entity check is optional. No entity is excluded because
	 * none exists yet.
	 */
	public static boolean entityTypeFits(LevelAccessor world, EntityType<?> entityType, double x, double y, double z, boolean includeEntities) {
		return world instanceof Level level && entityType != null && validSpawnPosition(x, y, z) && spawnBoxFits(level, null, entityType.getDimensions().makeBoundingBox(x, y, z), true, includeEntities);
	}

	/**
	 * Creates an entity but does not add it to the level; completeSpawn does that. Returns null
	 * for bad input, an unloaded chunk, NBT that does not parse or load, or a failed create.
	 */
	public static Entity prepareSpawn(LevelAccessor world, EntityType<?> entityType, double x, double y, double z, double yaw, double pitch, String nbtData) {
		if (!(world instanceof ServerLevel level) || entityType == null || !validSpawnPosition(x, y, z) || !Double.isFinite(yaw)|| !Double.isFinite(pitch) || !level.hasChunkAt(spawnBlockPos(x, y, z))) return null;
		CompoundTag data = null;
		if (nbtData != null && !nbtData.isBlank()) {
			try {
				data = TagParser.parseCompoundFully(nbtData);
			} catch (CommandSyntaxException ignored) {
				return null;
			}
			// These keys are stripped so the data cannot set the entity's identity, position or
			// rotation, or add passengers.
			for (String key : new String[] { "id", "UUID", "UUIDMost", "UUIDLeast", "Pos", "Rotation", "Passengers" })
				data.remove(key);
		}
		Entity entity = entityType.create(level, EntitySpawnReason.MOB_SUMMONED);
		if (entity == null) return null;
		// Yaw and pitch are reduced modulo 360 and keep their sign.
		float entityYaw = (float) (yaw % 360.0D);
		float entityPitch = (float) (pitch % 360.0D);
		entity.snapTo(x, y, z, entityYaw, entityPitch);
		if (data != null) {
			try {
				entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data));
			} catch (ReportedException ignored) {
				return null;
			}
			// Position and rotation are applied again after loading the data.
			entity.snapTo(x, y, z, entityYaw, entityPitch);
		} else if (entity instanceof Mob mob)
			EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.MOB_SUMMONED, null);
		entity.setYHeadRot(entityYaw);
		entity.setYBodyRot(entityYaw);
		return entity;
	}

	/**
	 * Adds the entity only if it is still present, its chunk is loaded, and it fits. With both
	 * detections off, no fit check is made.
	 */
	public static boolean completeSpawn(LevelAccessor world, Entity entity, boolean detectBlocks, boolean detectEntities) {
		if (!(world instanceof ServerLevel level) || entity.isRemoved() || !level.hasChunkAt(entity.blockPosition())) return false;
		return (!detectBlocks && !detectEntities) || spawnBoxFits(level, entity, entity.getBoundingBox(), detectBlocks, detectEntities) ? level.addFreshEntity(entity) : false;
	}

	/**
	 * Uses the same coordinate limits as teleportToDimension.
	 */
	private static boolean validSpawnPosition(double x, double y, double z) {
		return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && Math.abs(x) < 30_000_000 && Math.abs(y) < 20_000_000 && Math.abs(z) < 30_000_000;
	}

	private static BlockPos spawnBlockPos(double x, double y, double z) {
		return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
	}

	/**
	 * The box must lie within the world border and over loaded chunks. The entity itself and
	 * spectators are not counted as blockers.
	 */
	private static boolean spawnBoxFits(Level level, Entity entity, AABB box, boolean detectBlocks, boolean detectEntities) {
		if (!level.getWorldBorder().isWithinBounds(box) || !level.hasChunksAt(spawnBlockPos(box.minX, box.minY, box.minZ), spawnBlockPos(box.maxX, box.maxY, box.maxZ))) return false;
		if (detectBlocks && level.getBlockCollisions(entity, box).iterator().hasNext()) return false;
		return !detectEntities || level.getEntities(entity, box, other -> !other.isSpectator()).isEmpty();
	}

	/**
	 * For "a[b]c[d]" with tags "[" and "]", first/first gives "b", and inclusive gives "[b]". Last
	 * start with first end puts the start after the end, so the result is "". A missing tag also
	 * gives "".
	 */
	public static String textBetween(String text, String startTag, String endTag, boolean findLastStart, boolean findLastEnd, boolean inclusive) {
		if (text == null || startTag == null || endTag == null) return "";
		int start = findLastStart ? text.lastIndexOf(startTag) : text.indexOf(startTag);
		int end = findLastEnd ? text.lastIndexOf(endTag) : text.indexOf(endTag);
		if (start < 0 || end < 0) return "";
		if (inclusive)
			end += endTag.length();
		else
			start += startTag.length();
		return start <= end ? text.substring(start, end) : "";
	}

	/**
	 * Needs a living source; it uses that entity's own line-of-sight check.
	 */
	public static boolean vanillaLineOfSight(Entity source, Entity target) {
		return source instanceof LivingEntity living && target != null && source.level() == target.level() && living.hasLineOfSight(target);
	}

	/**
	 * Casts from eye to eye against block collision shapes, ignoring fluids. Any block hit means
	 * no sight, and the source may be any entity.
	 */
	public static boolean rayLineOfSight(Entity source, Entity target) {
		if (source == null || target == null || source.level() != target.level()) return false;
		ClipContext context = new ClipContext(source.getEyePosition(1.0F), target.getEyePosition(1.0F), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source);
		return source.level().clip(context).getType() == HitResult.Type.MISS;
	}

	/**
	 * Same eye ray, cast to a point.
	 */
	public static boolean coordinatesLineOfSight(Entity source, double x, double y, double z) {
		if (source == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
		ClipContext context = new ClipContext(source.getEyePosition(1.0F), new Vec3(x, y, z), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source);
		return source.level().clip(context).getType() == HitResult.Type.MISS;
	}

	/**
	 * Looks only at the block at the floored position, checking whether its collision shape is
	 * non-empty. Entities are not considered.
	 */
	public static boolean hasSolidCollisions(LevelAccessor world, double x, double y, double z) {
		if (world == null) return false;
		BlockPos position = new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
		return !world.getBlockState(position).getCollisionShape(world, position).isEmpty();
	}

	/**
	 * Implemented by projectile classes that count their ticks on the ground; a positive count
	 * means grounded.
	 */
	public interface GroundedProjectile {
		int extraTriggersGroundedTicks();

		default boolean extraTriggersIsGrounded() {
			return extraTriggersGroundedTicks() > 0;
		}
	}

	public static boolean projectileIsGrounded(Entity entity) {
		return entity instanceof GroundedProjectile projectile && projectile.extraTriggersIsGrounded();
	}

	/**
	 * Returns 0 for entities that do not implement GroundedProjectile.
	 */
	public static double groundedTicks(Entity entity) {
		return entity instanceof GroundedProjectile projectile ? projectile.extraTriggersGroundedTicks() : 0.0D;
	}

	/**
	 * Returns "" for non-players, for the player's own inventory menu, and for menus whose getType
	 * throws UnsupportedOperationException. Otherwise it returns the registry id of the open menu
	 * type.
	 */
	public static String currentMenu(Entity entity) {
		if (!(entity instanceof Player player))
			return "";
		AbstractContainerMenu menu = player.containerMenu;
		if (menu == null || menu == player.inventoryMenu)
			return "";
		try {
			var key = BuiltInRegistries.MENU.getKey(menu.getType());
			return key == null ? "" : key.toString();
		} catch (UnsupportedOperationException ignored) {
			return "";
		}
	}

	/**
	 * The distribution check comes first, so ExtraProceduresClient is called only on a client. The
	 * same pattern is used in the methods below.
	 */
	public static Entity clientEntityFromUUID(String uuid) {
		return FMLEnvironment.getDist() == Dist.CLIENT ? ExtraProceduresClient.entityFromUUID(uuid) : null;
	}

	/**
	 * Also requires the entity to be in a client-side level.
	 */
	public static boolean inFrustum(Entity entity) {
		return FMLEnvironment.getDist() == Dist.CLIENT && entity != null && entity.level().isClientSide()
				&& ExtraProceduresClient.inFrustum(entity);
	}

	/**
	 * True for a passenger whose server-side jump input is held, or, on a client, for the local
	 * rider holding jump.
	 */
	public static boolean riderJumpHeld(Entity entity) {
		return entity != null && entity.isPassenger()
				&& (serverPlayerInput(entity, "jump")
				|| FMLEnvironment.getDist() == Dist.CLIENT && ExtraProceduresClient.localRiderJumpHeld(entity));
	}

	public static boolean rawKeyPressed(int key, boolean screens) {
		return FMLEnvironment.getDist() == Dist.CLIENT && ExtraProceduresClient.rawKeyPressed(key, screens);
	}

	public static double configuredFov() {
		return FMLEnvironment.getDist() == Dist.CLIENT ? ExtraProceduresClient.configuredFov() : 0.0D;
	}

	public static String keyName(String key) {
		return FMLEnvironment.getDist() == Dist.CLIENT ? ExtraProceduresClient.keyName(key) : "";
	}

	public static boolean keyPressed(String key) {
		return FMLEnvironment.getDist() == Dist.CLIENT && ExtraProceduresClient.keyPressed(key);
	}
}
