/*
 * Keeps a barrier floor under players in the crawling dimension by running server fill commands
 * from a per-player tick handler. The handler forwards to a private execute, which tests and fills
 * the square around the player's snapped centre every tick. Two persistent counters on the entity
 * pace the outer squares: chunkspread spaces firings 8 ticks apart, and chunkspin picks which
 * outer squares the next firing covers. Each fill is a 17 × 17 layer run from a command source
 * placed at the square's centre, with owner permission and suppressed output. Because both
 * counters live on the entity, each player keeps its own cycle.
 */
package net.lanvirel.procedures;

import javax.annotation.Nullable;

import net.lanvirel.init.LanvirelModBlocks;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Lays a floor of lanvirel:crawling_barrier at y 50 around each player in the crawling dimension.
 * Each tick it covers the square the player stands in, and then the surrounding squares in turns.
 */
@EventBusSubscriber
public class DimensionTickProcedure {
	/**
	 * PlayerTickEvent.Post fires on both client and server, so the client runs the same counter
	 * logic on its own copy of the player's data, while fills need a server level. The player's y
	 * is not passed, because the height is fixed at 50.
	 */
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// Runs once per player per tick, after the tick. The player's own level and its x and z
		// are passed as world and position.
		execute(event, event.getEntity().level(), event.getEntity().getX(), event.getEntity().getZ(), event.getEntity());
	}

	/**
	 * Entry point for callers with no event. It forwards a null event, and the event is never
	 * read.
	 */
	public static void execute(LevelAccessor world, double x, double z, Entity entity) {
		// Any entity can be passed here, not only a player; the pacing counters are then kept on
		// that entity.
		execute(null, world, x, z, entity);
	}

	/**
	 * x and z are snapped to the nearest multiple of 16, not floored to a chunk border. For
	 * example, x = 23 gives round(1.4375) = 1, so 16, and x = 24 gives round(1.5) = 2, so 32. A
	 * null entity does nothing.
	 */
	private static void execute(@Nullable Event event, LevelAccessor world, double x, double z, Entity entity) {
		// The entity is checked first because its level and persistent data are read before any
		// world access.
		if (entity == null)
			return;
		boolean found = false;
		double sx = 0;
		double sy = 0;
		double sz = 0;
		double chunkbedrock = 0;
		// This only runs while the entity is in lanvirel:the_crawling. The check compares the
		// dimension's resource key, so a world with another id never gets barriers.
		if (entity.level().dimension() == ResourceKey.create(Registries.DIMENSION, Identifier.parse("lanvirel:the_crawling"))) {
			// The test reads only the single block at the snapped centre on y 50. If that one
			// block is already a barrier, the whole fill is skipped, even when other parts of the
			// square are missing. Every fill below follows the same rule.
			if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16), 50, 16 * Math.round(z / 16))).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
					&& world instanceof ServerLevel _level)
				_level.getServer().getCommands()
						.performPrefixedCommand(new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16), 50, 16 * Math.round(z / 16)), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""),
								_level.getServer(), null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
			// Every 8 ticks, cover the next group of surrounding chunks, cycling through the chunkspin states
			if (!(entity.getPersistentData().getDoubleOr("chunkspread", 0) > 0)) {
				// A reload value of 7 means the value counts down 7, 6 … 1, 0, and the branch
				// fires again on the eighth tick. A value that is absent or at most 0 fires at
				// once, so a fresh entity starts immediately.
				entity.getPersistentData().putDouble("chunkspread", 7);
				// chunkspin steps through 1 to 8 and then back to 1, with one step per firing. A
				// full ring therefore takes 8 × 8 = 64 ticks. Each step covers part of the 5 × 5
				// grid of 16-block squares around the centre, at offsets -32 to +32. Across the 8
				// steps all 24 outer squares are covered exactly once, and the centre square is
				// handled every tick above.
				if (entity.getPersistentData().getDoubleOr("chunkspin", 0) == 1) {
					// Step 1 covers the north-west corner block of four squares: (-16,-16),
					// (-32,-32), (-16,-32) and (-32,-16).
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) - 16, 50, 16 * Math.round(z / 16) - 16)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) - 16, 50, 16 * Math.round(z / 16) - 16), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					// For a player at x = 23 and z = -5 the centre is (16, 0), because
					// round(-0.3125) = 0. This square is then centred at (-16, -32), and its fill
					// covers x -24 to -8 and z -40 to -24.
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) - 32, 50, 16 * Math.round(z / 16) - 32)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) - 32, 50, 16 * Math.round(z / 16) - 32), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					// With centre (0, 0), this square fills x -24 to -8, and the (-32,-32) square
					// fills x -40 to -24. Both include column x = -24, so the 17-wide fills
					// overlap by one block and leave no gap between neighbours.
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) - 16, 50, 16 * Math.round(z / 16) - 32)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) - 16, 50, 16 * Math.round(z / 16) - 32), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					// Each test and fill in a step is independent, so one square already holding a
					// barrier does not stop the others in the same step from being filled.
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) - 32, 50, 16 * Math.round(z / 16) - 16)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) - 32, 50, 16 * Math.round(z / 16) - 16), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					// Each step writes the next state itself. Removing a write would leave the
					// cycle stuck on one step.
					entity.getPersistentData().putDouble("chunkspin", 2);
				} else if (entity.getPersistentData().getDoubleOr("chunkspin", 0) == 2) {
					// Step 2 covers the two squares straight north: (0,-16) and (0,-32).
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16), 50, 16 * Math.round(z / 16) - 16)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16), 50, 16 * Math.round(z / 16) - 16), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					// The centre is recomputed at every firing. A player who walks from x = 0 to x
					// = 40 after step 1 has this step work around centre x = 48, since 40 / 16 =
					// 2.5 rounds to 3. The later steps then surround the new centre rather than
					// the old one.
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16), 50, 16 * Math.round(z / 16) - 32)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16), 50, 16 * Math.round(z / 16) - 32), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					// chunkspin is stored as a double and compared with ==, which is exact for
					// whole numbers this small.
					entity.getPersistentData().putDouble("chunkspin", 3);
				} else if (entity.getPersistentData().getDoubleOr("chunkspin", 0) == 3) {
					// Step 3 covers the north-east corner block: (+16,-16), (+32,-32), (+16,-32)
					// and (+32,-16).
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) + 16, 50, 16 * Math.round(z / 16) - 16)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) + 16, 50, 16 * Math.round(z / 16) - 16), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					// Halfway positions round toward positive infinity. x = 8 gives round(0.5) =
					// 1, so centre 16, but x = -8 gives round(-0.5) = 0, so centre 0.
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) + 32, 50, 16 * Math.round(z / 16) - 32)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) + 32, 50, 16 * Math.round(z / 16) - 32), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) + 16, 50, 16 * Math.round(z / 16) - 32)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) + 16, 50, 16 * Math.round(z / 16) - 32), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) + 32, 50, 16 * Math.round(z / 16) - 16)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) + 32, 50, 16 * Math.round(z / 16) - 16), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					// After this write, chunkspread has just been set to 7, so step 4 runs on the
					// eighth tick from now.
					entity.getPersistentData().putDouble("chunkspin", 4);
				} else if (entity.getPersistentData().getDoubleOr("chunkspin", 0) == 4) {
					// Step 4 covers the two squares straight west: (-16,0) and (-32,0).
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) - 16, 50, 16 * Math.round(z / 16))).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) - 16, 50, 16 * Math.round(z / 16)), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					// A firing issues commands only for the squares whose centre block lacks the
					// barrier, so there are at most four in a corner step and two in a straight
					// step. The centre square's test is made on every tick.
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) - 32, 50, 16 * Math.round(z / 16))).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) - 32, 50, 16 * Math.round(z / 16)), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					entity.getPersistentData().putDouble("chunkspin", 5);
				} else if (entity.getPersistentData().getDoubleOr("chunkspin", 0) == 5) {
					// Step 5 covers the two squares straight east: (+16,0) and (+32,0).
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) + 16, 50, 16 * Math.round(z / 16))).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) + 16, 50, 16 * Math.round(z / 16)), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					// For centre (16, 0), the outer east square is centred at x 48, and its fill
					// covers x 40 to 56.
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) + 32, 50, 16 * Math.round(z / 16))).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) + 32, 50, 16 * Math.round(z / 16)), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					entity.getPersistentData().putDouble("chunkspin", 6);
				} else if (entity.getPersistentData().getDoubleOr("chunkspin", 0) == 6) {
					// Step 6 covers the south-west corner block: (-16,+16), (-32,+32), (-16,+32)
					// and (-32,+16).
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) - 16, 50, 16 * Math.round(z / 16) + 16)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) - 16, 50, 16 * Math.round(z / 16) + 16), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) - 32, 50, 16 * Math.round(z / 16) + 32)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) - 32, 50, 16 * Math.round(z / 16) + 32), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					// The command source sits at this square's centre, so the ~ offsets in the
					// fill resolve around it, while y 50 is given as an absolute height.
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) - 16, 50, 16 * Math.round(z / 16) + 32)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) - 16, 50, 16 * Math.round(z / 16) + 32), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					// CommandSource.NULL drops any feedback, and withSuppressedOutput keeps the
					// fill from reporting its result.
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) - 32, 50, 16 * Math.round(z / 16) + 16)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) - 32, 50, 16 * Math.round(z / 16) + 16), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					// A new entity fires on ticks 1, 9, 17 and so on, in the order 8, 1, 2, … 7.
					// Its first full ring therefore ends with this write's step on tick 57.
					entity.getPersistentData().putDouble("chunkspin", 7);
				} else if (entity.getPersistentData().getDoubleOr("chunkspin", 0) == 7) {
					// Step 7 covers the two squares straight south: (0,+16) and (0,+32).
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16), 50, 16 * Math.round(z / 16) + 16)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16), 50, 16 * Math.round(z / 16) + 16), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					// For a player at z = 100, round(6.25) = 6 gives centre z 96. This square is
					// then centred at z 128 and fills z 120 to 136.
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16), 50, 16 * Math.round(z / 16) + 32)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16), 50, 16 * Math.round(z / 16) + 32), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					entity.getPersistentData().putDouble("chunkspin", 8);
				} else {
					// Step 8 is the fallback for the value 8 and also for any other value,
					// including an absent one that reads as 0. It covers the south-east corner
					// block: (+16,+16), (+32,+32), (+16,+32) and (+32,+16), and then restarts the
					// cycle at 1.
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) + 16, 50, 16 * Math.round(z / 16) + 16)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) + 16, 50, 16 * Math.round(z / 16) + 16), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					// Because this is the fallback, a stored chunkspin such as 9 or 2.5 matches
					// none of the earlier tests. It is handled as step 8 and put back on the cycle
					// from 1.
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) + 32, 50, 16 * Math.round(z / 16) + 32)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) + 32, 50, 16 * Math.round(z / 16) + 32), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) + 16, 50, 16 * Math.round(z / 16) + 32)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) + 16, 50, 16 * Math.round(z / 16) + 32), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					if (!(world.getBlockState(BlockPos.containing(16 * Math.round(x / 16) + 32, 50, 16 * Math.round(z / 16) + 16)).getBlock() == LanvirelModBlocks.CRAWLING_BARRIER.get())
							&& world instanceof ServerLevel _level)
						_level.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(16 * Math.round(x / 16) + 32, 50, 16 * Math.round(z / 16) + 16), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
										null).withSuppressedOutput(),
								"fill ~-8 50 ~-8 ~8 50 ~8 lanvirel:crawling_barrier");
					// Only this branch writes 1, so every ring, including the first, passes
					// through the south-east corner before step 1 runs again.
					entity.getPersistentData().putDouble("chunkspin", 1);
				}
			} else {
				// Counts down by one each tick between firings. The counters stored on the entity
				// change even when the world is not a ServerLevel, but the fills themselves run
				// only on a ServerLevel.
				entity.getPersistentData().putDouble("chunkspread", (entity.getPersistentData().getDoubleOr("chunkspread", 0) - 1));
			}
		}
	}
}
