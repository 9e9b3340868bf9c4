/*
 * Spawns a flat, expanding diamond of BLOCK_TEST entities around a point, starting with one
 * entity, an explosion burst, charred-blood particles and an explosion sound at the centre. After
 * that a chain of nine nested queueServerWork tasks runs, and task n spawns ring n: the horizontal
 * offsets whose |dx| + |dz| equals n, all at the origin's y. Each task queues the next only as its
 * last step, so the rings appear strictly in order and their delays of 4, 4, 3, 3, 3, 3, 2, 2, 2
 * add up. Spawning and particles happen only on a ServerLevel; the sound picks a server or a
 * client call.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/**
 * Has no fields and keeps no state between calls: each execute call stands alone, and its queued
 * lambdas carry only the world and the three coordinates they capture.
 */
public class BlockwaveProcedure {
	/**
	 * Starts the effect at (x, y, z) and returns at once, while most of the spawning happens later
	 * inside queued tasks. world, x, y and z are captured by every nested lambda, so they must
	 * stay effectively final; assigning any of them in this method would stop the file compiling.
	 * A null world fails every instanceof test, so the spawn, particles and sound are skipped, but
	 * the queue chain is still started and its tasks spawn nothing.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// Only a ServerLevel can spawn entities here, so on a client-side level the centre entity
		// is skipped entirely.
		if (world instanceof ServerLevel _level) {
			// The centre entity goes into the block that contains the exact point:
			// BlockPos.containing floors each coordinate, so (10.7, 64.0, -3.2) becomes block (10,
			// 64, -4). EntityType.spawn creates the entity, moves it to that block and adds it to
			// the level, and gives back null if it could not be created or added. The later worked
			// examples all use this same origin, so ring offset (dx, dz) lands in block (10 + dx,
			// -4 + dz).
			Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z), EntitySpawnReason.MOB_SUMMONED);
			// A failed spawn is skipped quietly; the particles, sound and queued rings still go
			// ahead, because nothing below depends on this entity.
			if (entityToSpawn != null) {
				// Sets the new entity's velocity to zero on all three axes so it starts at rest in
				// its block; without this call any motion it has on creation would carry it away
				// from its place in the pattern.
				entityToSpawn.setDeltaMovement(0, 0, 0);
			}
		}
		// Ten EXPLOSION particles at the exact, unfloored point, with random spread 0.4 on x and z
		// but only 0.2 on y and speed 0.2, giving a burst wider than it is tall. sendParticles is
		// a server-side call that sends the particles to clients near the point, which is why it
		// needs the ServerLevel binding.
		if (world instanceof ServerLevel _level)
			_level.sendParticles(ParticleTypes.EXPLOSION, x, y, z, 10, 0.4, 0.2, 0.4, 0.2);
		// Twenty CHARRED_BLOOD particles, twice the explosion count, at the same point with an
		// even 0.4 spread on every axis and speed 0.2. The particle type is read from the mod's
		// registry holder at call time, so execute must not run before that registration is
		// complete.
		if (world instanceof ServerLevel _level)
			_level.sendParticles(LanvirelModParticleTypes.CHARRED_BLOOD.get(), x, y, z, 20, 0.4, 0.4, 0.4, 0.2);
		// The sound step accepts any Level rather than only a ServerLevel, so unlike the steps
		// above it also does something when a client-side level is passed in.
		if (world instanceof Level _level) {
			if (!_level.isClientSide()) {
				// Server path: the null player means no one is left out, so every player in range
				// hears it. The position is the floored block, not the exact point. The sound
				// event is looked up in the built-in registry by its id on every call, and it is
				// played with volume 1 and a pitch argument of 0.2f, far below the usual 1.
				_level.playSound(null, BlockPos.containing(x, y, z), BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.explode")), SoundSource.NEUTRAL, 1, 0.2f);
			} else {
				// Client path: playLocalSound plays the same event only on this client, at the
				// exact unfloored point, with the same volume and pitch; the final false turns off
				// distance delay. On a client level this is the only step with an audible or
				// visible effect, since every spawn and particle call needs a ServerLevel.
				_level.playLocalSound(x, y, z, BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.explode")), SoundSource.NEUTRAL, 1, 0.2f, false);
			}
		}
		// Starts the ring chain with a delay of 4. Each ring's task ends by queueing the next one,
		// so the next delay only begins once the ring before has run, and the totals from this
		// call are 4, 8, 11, 14, 17, 20, 22, 24 and 26 for rings 1 to 9. The call is made even for
		// a client level; its tasks then still pass the chain along but spawn nothing, because
		// each spawn checks for a ServerLevel.
		LanvirelMod.queueServerWork(4, () -> {
			{
				// Ring 1 covers |dx| + |dz| = 1, the four blocks touching the centre on x and z;
				// with the centre that makes 5 positions so far. Each spawn sits in its own bare
				// brace block so that every entityToSpawn is a separate local; removing the braces
				// would put many declarations of the same name in one lambda body and the code
				// would not compile.
				if (world instanceof ServerLevel _level) {
					// (+1, 0): the offset is added to the double before flooring, so 10.7 + 1 =
					// 11.7 lands in block 11. Since floor(x + n) equals floor(x) + n for a whole
					// n, each ring point stays a whole number of blocks from the centre block
					// whatever the fraction of the origin.
					Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 1, y, z), EntitySpawnReason.MOB_SUMMONED);
					// Every spawn in every ring checks for null on its own, so one refused
					// position does not stop the rest of the ring or the queueing of the next
					// ring.
					if (entityToSpawn != null) {
						entityToSpawn.setDeltaMovement(0, 0, 0);
					}
				}
			}
			{
				if (world instanceof ServerLevel _level) {
					// (-1, 0): 10.7 - 1 = 9.7 floors to block 9, one block on the other side of
					// centre block 10, so the ring sits evenly around the centre.
					Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 1, y, z), EntitySpawnReason.MOB_SUMMONED);
					if (entityToSpawn != null) {
						entityToSpawn.setDeltaMovement(0, 0, 0);
					}
				}
			}
			{
				if (world instanceof ServerLevel _level) {
					// (0, +1): z = -3.2 + 1 = -2.2 floors to -3, one block from the centre's -4.
					// Every ring passes the unchanged y, so the pattern stays flat at the origin's
					// block height wherever it is used.
					Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z + 1), EntitySpawnReason.MOB_SUMMONED);
					if (entityToSpawn != null) {
						entityToSpawn.setDeltaMovement(0, 0, 0);
					}
				}
			}
			{
				if (world instanceof ServerLevel _level) {
					// (0, -1): -3.2 - 1 = -4.2 floors to -5, since flooring a negative value moves
					// away from zero; that keeps it exactly one block below the centre's -4.
					Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z - 1), EntitySpawnReason.MOB_SUMMONED);
					if (entityToSpawn != null) {
						entityToSpawn.setDeltaMovement(0, 0, 0);
					}
				}
			}
			// Ring 2's task is queued as the last statement of ring 1's task, with delay 4, so it
			// can only start after all four ring 1 spawns have run; that is 8 from the first call.
			LanvirelMod.queueServerWork(4, () -> {
				{
					// Ring 2 covers |dx| + |dz| = 2: first the four axis points two blocks out,
					// then the four diagonal neighbours (±1, ±1), eight positions that close the
					// gaps between ring 1's arms and bring the total to 13.
					if (world instanceof ServerLevel _level) {
						// (+2, 0): 10.7 + 2 = 12.7 lands in block 12, two blocks from centre block
						// 10.
						Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z), EntitySpawnReason.MOB_SUMMONED);
						if (entityToSpawn != null) {
							entityToSpawn.setDeltaMovement(0, 0, 0);
						}
					}
				}
				{
					if (world instanceof ServerLevel _level) {
						// (-2, 0): 8.7 floors to block 8, the mirror of block 12 on the other side
						// of 10.
						Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z), EntitySpawnReason.MOB_SUMMONED);
						if (entityToSpawn != null) {
							entityToSpawn.setDeltaMovement(0, 0, 0);
						}
					}
				}
				{
					if (world instanceof ServerLevel _level) {
						// (0, +2): -3.2 + 2 = -1.2 floors to -2, two blocks above the centre's -4.
						Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
						if (entityToSpawn != null) {
							entityToSpawn.setDeltaMovement(0, 0, 0);
						}
					}
				}
				{
					if (world instanceof ServerLevel _level) {
						// (0, -2): -3.2 - 2 = -5.2 floors to -6, two blocks below the centre's -4.
						Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
						if (entityToSpawn != null) {
							entityToSpawn.setDeltaMovement(0, 0, 0);
						}
					}
				}
				{
					if (world instanceof ServerLevel _level) {
						// (-1, -1) is the first diagonal point: 1 + 1 = 2 puts it on the same
						// diamond as the axis points, and it maps to block (9, -5).
						Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 1, y, z - 1), EntitySpawnReason.MOB_SUMMONED);
						if (entityToSpawn != null) {
							entityToSpawn.setDeltaMovement(0, 0, 0);
						}
					}
				}
				{
					if (world instanceof ServerLevel _level) {
						// (+1, -1): 11.7 and -4.2 floor to block (11, -5), one step along x from
						// the previous diagonal.
						Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 1, y, z - 1), EntitySpawnReason.MOB_SUMMONED);
						if (entityToSpawn != null) {
							entityToSpawn.setDeltaMovement(0, 0, 0);
						}
					}
				}
				{
					if (world instanceof ServerLevel _level) {
						// (+1, +1): 11.7 and -2.2 floor to block (11, -3). The four diagonals go
						// round the centre in the order (-1,-1), (+1,-1), (+1,+1), (-1,+1), but
						// all run in the same task, so the order only decides which entity is
						// added first.
						Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 1, y, z + 1), EntitySpawnReason.MOB_SUMMONED);
						if (entityToSpawn != null) {
							entityToSpawn.setDeltaMovement(0, 0, 0);
						}
					}
				}
				{
					if (world instanceof ServerLevel _level) {
						// (-1, +1): 9.7 and -2.2 floor to block (9, -3), the last ring 2 spawn
						// before ring 3 is queued.
						Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 1, y, z + 1), EntitySpawnReason.MOB_SUMMONED);
						if (entityToSpawn != null) {
							entityToSpawn.setDeltaMovement(0, 0, 0);
						}
					}
				}
				// Ring 3 is queued with delay 3 instead of 4, so the gap between rings shortens as
				// the wave widens; that is 11 from the first call.
				LanvirelMod.queueServerWork(3, () -> {
					{
						// Ring 3 covers |dx| + |dz| = 3, twelve positions: the four axis points at
						// 3, then (±1, ±2) beside the z tips and (±2, ±1) beside the x tips. With
						// the earlier rings this makes 25 positions, a diamond 7 blocks across.
						if (world instanceof ServerLevel _level) {
							// (+3, 0): 10.7 + 3 = 13.7 lands in block 13, the positive x tip of
							// this ring.
							Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 3, y, z), EntitySpawnReason.MOB_SUMMONED);
							if (entityToSpawn != null) {
								entityToSpawn.setDeltaMovement(0, 0, 0);
							}
						}
					}
					{
						if (world instanceof ServerLevel _level) {
							// (-3, 0): 7.7 floors to block 7, so ring 3 spans x blocks 7 to 13
							// around centre 10.
							Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 3, y, z), EntitySpawnReason.MOB_SUMMONED);
							if (entityToSpawn != null) {
								entityToSpawn.setDeltaMovement(0, 0, 0);
							}
						}
					}
					{
						if (world instanceof ServerLevel _level) {
							// (0, +3): -3.2 + 3 = -0.2 floors to -1, not 0, because floor moves a
							// small negative value down to the next whole number.
							Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
							if (entityToSpawn != null) {
								entityToSpawn.setDeltaMovement(0, 0, 0);
							}
						}
					}
					{
						if (world instanceof ServerLevel _level) {
							// (0, -3): -3.2 - 3 = -6.2 floors to -7, three blocks past the
							// centre's -4 on the negative z side.
							Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
							if (entityToSpawn != null) {
								entityToSpawn.setDeltaMovement(0, 0, 0);
							}
						}
					}
					{
						if (world instanceof ServerLevel _level) {
							// (-1, +2) starts the off-axis group: 1 + 2 = 3 keeps it on the same
							// edge as (0, +3) and (-3, 0), and it maps to block (9, -2).
							Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 1, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
							if (entityToSpawn != null) {
								entityToSpawn.setDeltaMovement(0, 0, 0);
							}
						}
					}
					{
						if (world instanceof ServerLevel _level) {
							// (+1, +2): 11.7 and -1.2 floor to block (11, -2), mirroring (-1, +2)
							// across the z axis.
							Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 1, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
							if (entityToSpawn != null) {
								entityToSpawn.setDeltaMovement(0, 0, 0);
							}
						}
					}
					{
						if (world instanceof ServerLevel _level) {
							// (+1, -2): 11.7 and -5.2 floor to block (11, -6), one step in from
							// the negative z tip (10, -7).
							Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 1, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
							if (entityToSpawn != null) {
								entityToSpawn.setDeltaMovement(0, 0, 0);
							}
						}
					}
					{
						if (world instanceof ServerLevel _level) {
							// (-1, -2): 9.7 and -5.2 floor to block (9, -6), the other neighbour
							// of the tip (10, -7).
							Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 1, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
							if (entityToSpawn != null) {
								entityToSpawn.setDeltaMovement(0, 0, 0);
							}
						}
					}
					{
						if (world instanceof ServerLevel _level) {
							// (±2, ±1) mirror the (±1, ±2) group across the diagonals, filling the
							// edge beside the x tips; (-2, +1) maps to block (8, -3).
							Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z + 1), EntitySpawnReason.MOB_SUMMONED);
							if (entityToSpawn != null) {
								entityToSpawn.setDeltaMovement(0, 0, 0);
							}
						}
					}
					{
						if (world instanceof ServerLevel _level) {
							// (-2, -1): 8.7 and -4.2 floor to block (8, -5), beside the negative x
							// tip (7, -4).
							Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z - 1), EntitySpawnReason.MOB_SUMMONED);
							if (entityToSpawn != null) {
								entityToSpawn.setDeltaMovement(0, 0, 0);
							}
						}
					}
					{
						if (world instanceof ServerLevel _level) {
							// (+2, +1): 12.7 and -2.2 floor to block (12, -3), beside the positive
							// x tip (13, -4).
							Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z + 1), EntitySpawnReason.MOB_SUMMONED);
							if (entityToSpawn != null) {
								entityToSpawn.setDeltaMovement(0, 0, 0);
							}
						}
					}
					{
						if (world instanceof ServerLevel _level) {
							// (+2, -1): 12.7 and -4.2 floor to block (12, -5), the last of ring
							// 3's twelve positions.
							Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z - 1), EntitySpawnReason.MOB_SUMMONED);
							if (entityToSpawn != null) {
								entityToSpawn.setDeltaMovement(0, 0, 0);
							}
						}
					}
					// Ring 4 follows 3 after ring 3, 14 from the first call, and is again queued
					// as the last step of the enclosing task.
					LanvirelMod.queueServerWork(3, () -> {
						{
							// Ring 4 covers |dx| + |dz| = 4, sixteen positions: the axis points at
							// 4, the groups (±1, ±3) and (±3, ±1) beside the tips, and the
							// diagonal points (±2, ±2), which exist because 4 is even. The running
							// total reaches 41 positions.
							if (world instanceof ServerLevel _level) {
								// (+4, 0): 14.7 floors to block 14, four blocks from centre 10.
								Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 4, y, z), EntitySpawnReason.MOB_SUMMONED);
								if (entityToSpawn != null) {
									entityToSpawn.setDeltaMovement(0, 0, 0);
								}
							}
						}
						{
							if (world instanceof ServerLevel _level) {
								// (-4, 0): 10.7 - 4 = 6.7 lands in block 6, so ring 4 spans x
								// blocks 6 to 14.
								Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 4, y, z), EntitySpawnReason.MOB_SUMMONED);
								if (entityToSpawn != null) {
									entityToSpawn.setDeltaMovement(0, 0, 0);
								}
							}
						}
						{
							if (world instanceof ServerLevel _level) {
								// (0, +4): -3.2 + 4 = 0.8 floors to 0, the first z tip to land at
								// or above zero for this origin.
								Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z + 4), EntitySpawnReason.MOB_SUMMONED);
								if (entityToSpawn != null) {
									entityToSpawn.setDeltaMovement(0, 0, 0);
								}
							}
						}
						{
							if (world instanceof ServerLevel _level) {
								// (0, -4): -7.2 floors to -8, four blocks below the centre's -4.
								Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z - 4), EntitySpawnReason.MOB_SUMMONED);
								if (entityToSpawn != null) {
									entityToSpawn.setDeltaMovement(0, 0, 0);
								}
							}
						}
						{
							if (world instanceof ServerLevel _level) {
								// (-1, +3): 1 + 3 = 4, and it maps to block (9, -1), since -0.2
								// floors to -1 and not 0.
								Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 1, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
								if (entityToSpawn != null) {
									entityToSpawn.setDeltaMovement(0, 0, 0);
								}
							}
						}
						{
							if (world instanceof ServerLevel _level) {
								// (+1, +3): 11.7 and -0.2 floor to block (11, -1), beside the
								// positive z tip (10, 0).
								Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 1, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
								if (entityToSpawn != null) {
									entityToSpawn.setDeltaMovement(0, 0, 0);
								}
							}
						}
						{
							if (world instanceof ServerLevel _level) {
								// (+1, -3): 11.7 and -6.2 floor to block (11, -7), beside the
								// negative z tip (10, -8).
								Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 1, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
								if (entityToSpawn != null) {
									entityToSpawn.setDeltaMovement(0, 0, 0);
								}
							}
						}
						{
							if (world instanceof ServerLevel _level) {
								// (-1, -3): 9.7 and -6.2 floor to block (9, -7), the other
								// neighbour of that tip.
								Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 1, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
								if (entityToSpawn != null) {
									entityToSpawn.setDeltaMovement(0, 0, 0);
								}
							}
						}
						{
							if (world instanceof ServerLevel _level) {
								// (-3, +1) begins the group beside the x tips: 7.7 and -2.2 floor
								// to block (7, -3), next to tip (6, -4).
								Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 3, y, z + 1), EntitySpawnReason.MOB_SUMMONED);
								if (entityToSpawn != null) {
									entityToSpawn.setDeltaMovement(0, 0, 0);
								}
							}
						}
						{
							if (world instanceof ServerLevel _level) {
								// (-3, -1): 7.7 and -4.2 floor to block (7, -5), the other
								// neighbour of tip (6, -4).
								Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 3, y, z - 1), EntitySpawnReason.MOB_SUMMONED);
								if (entityToSpawn != null) {
									entityToSpawn.setDeltaMovement(0, 0, 0);
								}
							}
						}
						{
							if (world instanceof ServerLevel _level) {
								// (+3, +1): 13.7 and -2.2 floor to block (13, -3), next to the
								// positive x tip (14, -4).
								Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 3, y, z + 1), EntitySpawnReason.MOB_SUMMONED);
								if (entityToSpawn != null) {
									entityToSpawn.setDeltaMovement(0, 0, 0);
								}
							}
						}
						{
							if (world instanceof ServerLevel _level) {
								// (+3, -1): 13.7 and -4.2 floor to block (13, -5), completing the
								// group beside the x tips.
								Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 3, y, z - 1), EntitySpawnReason.MOB_SUMMONED);
								if (entityToSpawn != null) {
									entityToSpawn.setDeltaMovement(0, 0, 0);
								}
							}
						}
						{
							if (world instanceof ServerLevel _level) {
								// (+2, -2) starts the diagonal group, where this ring's edges
								// cross the lines dx = ±dz; 12.7 and -5.2 floor to block (12, -6).
								Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
								if (entityToSpawn != null) {
									entityToSpawn.setDeltaMovement(0, 0, 0);
								}
							}
						}
						{
							if (world instanceof ServerLevel _level) {
								// (+2, +2): 12.7 and -1.2 floor to block (12, -2).
								Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
								if (entityToSpawn != null) {
									entityToSpawn.setDeltaMovement(0, 0, 0);
								}
							}
						}
						{
							if (world instanceof ServerLevel _level) {
								// (-2, +2): 8.7 and -1.2 floor to block (8, -2), the mirror of
								// (12, -2) across centre x 10.
								Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
								if (entityToSpawn != null) {
									entityToSpawn.setDeltaMovement(0, 0, 0);
								}
							}
						}
						{
							if (world instanceof ServerLevel _level) {
								// (-2, -2): 8.7 and -5.2 give block (8, -6), the last spawn before
								// ring 5 is queued.
								Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
								if (entityToSpawn != null) {
									entityToSpawn.setDeltaMovement(0, 0, 0);
								}
							}
						}
						// Ring 5 is queued with delay 3, for 17 from the first call.
						LanvirelMod.queueServerWork(3, () -> {
							{
								// Ring 5 covers |dx| + |dz| = 5, twenty positions: the axis points
								// at 5, then (±2, ±3) and (±3, ±2), then (±4, ±1) beside the x
								// tips and (±1, ±4) beside the z tips. With an odd sum no point
								// lies on a diagonal, so the 2-and-3 groups are the nearest to it.
								// The running total reaches 61 positions.
								if (world instanceof ServerLevel _level) {
									// (+5, 0): 15.7 floors to block 15, five blocks from centre
									// 10.
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 5, y, z), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (-5, 0): 10.7 - 5 = 5.7 lands in block 5, so ring 5 spans x
									// blocks 5 to 15.
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 5, y, z), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (0, +5): -3.2 + 5 = 1.8 floors to block 1.
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z + 5), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (0, -5): -8.2 floors to -9, five blocks below the centre's
									// -4.
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z - 5), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (-2, +3): 8.7 and -0.2 floor to block (8, -1); as with ring
									// 4's (-1, +3), a small negative z still floors down to -1.
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (+2, +3): 12.7 and -0.2 floor to block (12, -1), the mirror
									// of (8, -1) across centre x 10.
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (+2, -3): 12.7 and -6.2 floor to block (12, -7).
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (-2, -3): 8.7 and -6.2 floor to block (8, -7).
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (-3, +2): 7.7 and -1.2 floor to block (7, -2), mirroring
									// (-2, +3) across the diagonal.
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 3, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (-3, -2): 7.7 and -5.2 floor to block (7, -6).
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 3, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (+3, +2): 13.7 and -1.2 floor to block (13, -2).
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 3, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (+3, -2): 13.7 and -5.2 floor to block (13, -6).
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 3, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 3, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 3, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (-4, -1) starts the group beside the x tips: 6.7 and -4.2
									// floor to block (6, -5), next to tip (5, -4).
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 4, y, z - 1), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (+4, -1): 14.7 and -4.2 floor to block (14, -5), next to the
									// positive x tip (15, -4).
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 4, y, z - 1), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (+4, +1): 14.7 and -2.2 floor to block (14, -3).
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 4, y, z + 1), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (-4, +1): 6.7 and -2.2 floor to block (6, -3).
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 4, y, z + 1), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (-1, +4) starts the group beside the z tips: 9.7 and 0.8
									// floor to block (9, 0), one step in from the z tip (10, 1).
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 1, y, z + 4), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (+1, +4): 11.7 and 0.8 floor to block (11, 0), the other
									// neighbour of tip (10, 1).
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 1, y, z + 4), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (+1, -4): 11.7 and -7.2 floor to block (11, -8), beside the
									// negative z tip (10, -9).
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 1, y, z - 4), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							{
								if (world instanceof ServerLevel _level) {
									// (-1, -4): 9.7 and -7.2 floor to block (9, -8), the last ring
									// 5 spawn before ring 6 is queued.
									Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 1, y, z - 4), EntitySpawnReason.MOB_SUMMONED);
									if (entityToSpawn != null) {
										entityToSpawn.setDeltaMovement(0, 0, 0);
									}
								}
							}
							// Ring 6 waits 3 after ring 5, 20 from the first call; it is the last
							// ring that uses a delay of 3.
							LanvirelMod.queueServerWork(3, () -> {
								{
									// Ring 6 covers |dx| + |dz| = 6, twenty-four positions: axis
									// points at 6, the (±2, ±4) and (±4, ±2) groups, the diagonal
									// points (±3, ±3) since 6 is even, then (±5, ±1) and (±1, ±5)
									// beside the tips. The running total reaches 85 positions, a
									// diamond 13 blocks across.
									if (world instanceof ServerLevel _level) {
										// (+6, 0): 16.7 floors to block 16.
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 6, y, z), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (-6, 0): 10.7 - 6 = 4.7 lands in block 4, so ring 6
										// spans x blocks 4 to 16.
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 6, y, z), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (0, +6): -3.2 + 6 = 2.8 floors to block 2.
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z + 6), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (0, -6): -9.2 floors to -10, six blocks below the
										// centre's -4.
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z - 6), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (-2, +4): 2 + 4 = 6 keeps it on this ring, and 8.7 and
										// 0.8 floor to block (8, 0).
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z + 4), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (+2, +4): 12.7 and 0.8 floor to block (12, 0).
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z + 4), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (+2, -4): 12.7 and -7.2 floor to block (12, -8).
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z - 4), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (-2, -4): 8.7 and -7.2 floor to block (8, -8).
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z - 4), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (-4, +2): 6.7 and -1.2 floor to block (6, -2), the
										// mirror of (-2, +4) across the diagonal.
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 4, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (-4, -2): 6.7 and -5.2 floor to block (6, -6).
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 4, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (+4, +2): 14.7 and -1.2 floor to block (14, -2).
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 4, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (+4, -2): 14.7 and -5.2 floor to block (14, -6).
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 4, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z - 4), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z + 4), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 4, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 4, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 4, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 4, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 4, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 4, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z + 4), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z + 4), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z - 4), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z - 4), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (-3, -3) begins the diagonal group and maps to block (7,
										// -7), since 7.7 floors to 7 and -6.2 floors to -7.
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 3, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (+3, -3): 13.7 and -6.2 floor to block (13, -7).
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 3, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (+3, +3): 13.7 and -0.2 floor to block (13, -1), the
										// diagonal point farthest toward positive x and z.
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 3, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (-3, +3): 7.7 and -0.2 floor to block (7, -1).
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 3, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (-5, +1) begins the group beside the x tips: 5.7 and
										// -2.2 floor to block (5, -3), next to tip (4, -4).
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 5, y, z + 1), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (+5, +1): 15.7 and -2.2 floor to block (15, -3), next to
										// the positive x tip (16, -4).
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 5, y, z + 1), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (+5, -1): 15.7 and -4.2 floor to block (15, -5).
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 5, y, z - 1), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (-5, -1): 5.7 and -4.2 floor to block (5, -5).
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 5, y, z - 1), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (-1, -5) begins the group beside the z tips: 9.7 and
										// -8.2 floor to block (9, -9), next to tip (10, -10).
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 1, y, z - 5), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (+1, -5): 11.7 and -8.2 floor to block (11, -9).
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 1, y, z - 5), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (+1, +5): 11.7 and 1.8 floor to block (11, 1), beside
										// the positive z tip (10, 2).
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 1, y, z + 5), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								{
									if (world instanceof ServerLevel _level) {
										// (-1, +5): 9.7 and 1.8 floor to block (9, 1), the last
										// ring 6 spawn before ring 7 is queued.
										Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 1, y, z + 5), EntitySpawnReason.MOB_SUMMONED);
										if (entityToSpawn != null) {
											entityToSpawn.setDeltaMovement(0, 0, 0);
										}
									}
								}
								// Ring 7 waits only 2, for 22 from the first call; rings 7 to 9
								// all use 2, so the outer rings follow one another faster than the
								// inner ones.
								LanvirelMod.queueServerWork(2, () -> {
									{
										// Ring 7 covers |dx| + |dz| = 7, twenty-eight positions:
										// axis points at 7, (±2, ±5), (±5, ±2), (±4, ±3), (±6,
										// ±1), (±1, ±6) and (±3, ±4). The running total reaches
										// 113 positions.
										if (world instanceof ServerLevel _level) {
											// (+7, 0): 17.7 floors to block 17.
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 7, y, z), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (-7, 0): 10.7 - 7 = 3.7 lands in block 3, so ring 7
											// spans x blocks 3 to 17.
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 7, y, z), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (0, +7): -3.2 + 7 = 3.8 floors to block 3.
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z + 7), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (0, -7): -10.2 floors to -11, seven blocks below the
											// centre's -4.
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z - 7), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (-2, +5): 2 + 5 = 7 places it on this ring's edge
											// between the negative x and positive z tips, at block
											// (8, 1).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z + 5), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (+2, +5): 12.7 and 1.8 floor to block (12, 1).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z + 5), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (+2, -5): 12.7 and -8.2 floor to block (12, -9).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z - 5), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (-2, -5): 8.7 and -8.2 floor to block (8, -9).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z - 5), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (-5, +2): 5.7 and -1.2 floor to block (5, -2),
											// mirroring (-2, +5) across the diagonal.
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 5, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (-5, -2): 5.7 and -5.2 floor to block (5, -6).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 5, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (+5, +2): 15.7 and -1.2 floor to block (15, -2).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 5, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (+5, -2): 15.7 and -5.2 floor to block (15, -6).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 5, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z - 5), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z + 5), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 5, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 5, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 5, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 5, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 5, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 5, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z + 5), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z + 5), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z - 5), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z - 5), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (±4, ±3) and, further on, (±3, ±4) are the points
											// closest to the diagonals, because 7 is odd and no
											// (a, a) pair sums to 7; (-4, -3) maps to block (6,
											// -7).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 4, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (+4, -3): 14.7 and -6.2 floor to block (14, -7).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 4, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (+4, +3): 14.7 and -0.2 floor to block (14, -1).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 4, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (-4, +3): 6.7 and -0.2 floor to block (6, -1).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 4, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (-6, +1) begins the group beside the x tips: 4.7 and
											// -2.2 floor to block (4, -3), next to tip (3, -4).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 6, y, z + 1), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (+6, +1): 16.7 and -2.2 floor to block (16, -3),
											// next to the positive x tip (17, -4).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 6, y, z + 1), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (+6, -1): 16.7 and -4.2 floor to block (16, -5).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 6, y, z - 1), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (-6, -1): 4.7 and -4.2 floor to block (4, -5).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 6, y, z - 1), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (-1, -6) begins the group beside the z tips: 9.7 and
											// -9.2 floor to block (9, -10), next to tip (10, -11).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 1, y, z - 6), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (+1, -6): 11.7 and -9.2 floor to block (11, -10).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 1, y, z - 6), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (+1, +6): 11.7 and 2.8 floor to block (11, 2),
											// beside the positive z tip (10, 3).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 1, y, z + 6), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (-1, +6): 9.7 and 2.8 floor to block (9, 2).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 1, y, z + 6), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 4, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 4, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 4, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 4, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (+3, -4) begins the group that mirrors (±4, ±3)
											// across the diagonals: 13.7 and -7.2 floor to block
											// (13, -8).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 3, y, z - 4), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (-3, +4): 7.7 and 0.8 floor to block (7, 0).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 3, y, z + 4), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (+3, +4): 13.7 and 0.8 floor to block (13, 0).
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 3, y, z + 4), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									{
										if (world instanceof ServerLevel _level) {
											// (-3, -4): 7.7 and -7.2 floor to block (7, -8), the
											// last ring 7 spawn before ring 8 is queued.
											Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 3, y, z - 4), EntitySpawnReason.MOB_SUMMONED);
											if (entityToSpawn != null) {
												entityToSpawn.setDeltaMovement(0, 0, 0);
											}
										}
									}
									// Ring 8 is queued with delay 2, 24 from the first call.
									LanvirelMod.queueServerWork(2, () -> {
										{
											// Ring 8 covers |dx| + |dz| = 8, thirty-two positions:
											// axis points at 8, (±2, ±6), (±6, ±2), (±5, ±3), (±7,
											// ±1), (±1, ±7), (±3, ±5), and, since 8 is even, the
											// diagonal points (±4, ±4). The running total reaches
											// 145 positions.
											if (world instanceof ServerLevel _level) {
												// (+8, 0): 18.7 floors to block 18.
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 8, y, z), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (-8, 0): 10.7 - 8 = 2.7 lands in block 2, so ring
												// 8 spans x blocks 2 to 18.
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 8, y, z), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (0, +8): -3.2 + 8 = 4.8 floors to block 4.
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z + 8), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (0, -8): -11.2 floors to -12, eight blocks below
												// the centre's -4.
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z - 8), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (-2, +6): 2 + 6 = 8 keeps it on the ring; 8.7 and
												// 2.8 floor to block (8, 2).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z + 6), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (+2, +6): 12.7 and 2.8 floor to block (12, 2).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z + 6), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (+2, -6): 12.7 and -9.2 floor to block (12, -10).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z - 6), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (-2, -6): 8.7 and -9.2 floor to block (8, -10).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z - 6), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (-6, +2): 4.7 and -1.2 floor to block (4, -2), the
												// mirror of (-2, +6) across the diagonal.
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 6, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (-6, -2): 4.7 and -5.2 floor to block (4, -6).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 6, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (+6, +2): 16.7 and -1.2 floor to block (16, -2).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 6, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (+6, -2): 16.7 and -5.2 floor to block (16, -6).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 6, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z - 6), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z + 6), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 6, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 6, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 6, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 6, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 6, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 6, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z + 6), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z + 6), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z - 6), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z - 6), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (-5, -3) begins the (±5, ±3) group: 5.7 and -6.2
												// floor to block (5, -7).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 5, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (+5, -3): 15.7 and -6.2 floor to block (15, -7).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 5, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (+5, +3): 15.7 and -0.2 floor to block (15, -1).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 5, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (-5, +3): 5.7 and -0.2 floor to block (5, -1).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 5, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (-7, +1) begins the group beside the x tips: 3.7
												// and -2.2 floor to block (3, -3), next to tip (2,
												// -4).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 7, y, z + 1), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (+7, +1): 17.7 and -2.2 floor to block (17, -3),
												// next to the positive x tip (18, -4).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 7, y, z + 1), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (+7, -1): 17.7 and -4.2 floor to block (17, -5).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 7, y, z - 1), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (-7, -1): 3.7 and -4.2 floor to block (3, -5).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 7, y, z - 1), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (-1, -7) begins the group beside the z tips: 9.7
												// and -10.2 floor to block (9, -11), next to tip
												// (10, -12).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 1, y, z - 7), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (+1, -7): 11.7 and -10.2 floor to block (11, -11).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 1, y, z - 7), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (+1, +7): 11.7 and 3.8 floor to block (11, 3),
												// beside the positive z tip (10, 4).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 1, y, z + 7), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (-1, +7): 9.7 and 3.8 floor to block (9, 3).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 1, y, z + 7), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 5, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 5, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 5, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 5, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (+3, -5) begins the (±3, ±5) group, the mirror of
												// (±5, ±3): 13.7 and -8.2 floor to block (13, -9).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 3, y, z - 5), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (-3, +5): 7.7 and 1.8 floor to block (7, 1).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 3, y, z + 5), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (+3, +5): 13.7 and 1.8 floor to block (13, 1).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 3, y, z + 5), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (-3, -5): 7.7 and -8.2 floor to block (7, -9).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 3, y, z - 5), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (-4, -4) is a diagonal point, 4 + 4 = 8, and maps
												// to block (6, -8), since 6.7 floors to 6 and -7.2
												// floors to -8.
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 4, y, z - 4), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (+4, -4): 14.7 and -7.2 floor to block (14, -8).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 4, y, z - 4), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (-4, +4): 6.7 and 0.8 floor to block (6, 0).
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 4, y, z + 4), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										{
											if (world instanceof ServerLevel _level) {
												// (+4, +4): 14.7 and 0.8 floor to block (14, 0), the
												// last ring 8 spawn before ring 9 is queued.
												Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 4, y, z + 4), EntitySpawnReason.MOB_SUMMONED);
												if (entityToSpawn != null) {
													entityToSpawn.setDeltaMovement(0, 0, 0);
												}
											}
										}
										// Ring 9 waits 2 more, 26 from the first call. It is the
										// innermost lambda and queues nothing further, so the
										// chain ends once it runs; another ring would need one
										// more queueServerWork call nested at the end of this
										// body.
										LanvirelMod.queueServerWork(2, () -> {
											{
												// Ring 9 covers |dx| + |dz| = 9, thirty-six
												// positions: axis points at 9, (±2, ±7), (±7, ±2),
												// (±6, ±3), (±8, ±1), (±1, ±8), (±3, ±6), (±5, ±4)
												// and (±4, ±5). With the centre and the earlier
												// rings the pattern fills the diamond of radius 9,
												// 181 positions and 19 blocks wide along each axis.
												if (world instanceof ServerLevel _level) {
													// (+9, 0): 19.7 floors to block 19, the farthest
													// positive x of the whole effect.
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 9, y, z), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (-9, 0): 10.7 - 9 = 1.7 lands in block 1, so x
													// runs from 1 to 19 for this origin.
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 9, y, z), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (0, +9): -3.2 + 9 = 5.8 floors to block 5, the
													// farthest positive z of the effect.
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z + 9), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (0, -9): -12.2 floors to -13, so z runs from -13
													// to 5 for this origin.
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x, y, z - 9), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (-2, +7): 2 + 7 = 9 keeps it on the outer edge;
													// 8.7 and 3.8 floor to block (8, 3).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z + 7), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (+2, +7): 12.7 and 3.8 floor to block (12, 3).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z + 7), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (+2, -7): 12.7 and -10.2 floor to block (12, -11).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z - 7), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (-2, -7): 8.7 and -10.2 floor to block (8, -11).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z - 7), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (-7, +2): 3.7 and -1.2 floor to block (3, -2), the
													// mirror of (-2, +7) across the diagonal.
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 7, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (-7, -2): 3.7 and -5.2 floor to block (3, -6).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 7, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (+7, +2): 17.7 and -1.2 floor to block (17, -2).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 7, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (+7, -2): 17.7 and -5.2 floor to block (17, -6).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 7, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z - 7), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z + 7), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 7, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 7, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 7, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 7, y, z - 2), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 7, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 7, y, z + 2), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z + 7), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z + 7), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 2, y, z - 7), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 2, y, z - 7), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (-6, -3) begins the (±6, ±3) group: 4.7 and -6.2
													// floor to block (4, -7).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 6, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (+6, -3): 16.7 and -6.2 floor to block (16, -7).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 6, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (+6, +3): 16.7 and -0.2 floor to block (16, -1).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 6, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (-6, +3): 4.7 and -0.2 floor to block (4, -1).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 6, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (-8, +1) begins the group beside the x tips: 2.7
													// and -2.2 floor to block (2, -3), next to tip (1,
													// -4).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 8, y, z + 1), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (+8, +1): 18.7 and -2.2 floor to block (18, -3),
													// next to the positive x tip (19, -4).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 8, y, z + 1), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (+8, -1): 18.7 and -4.2 floor to block (18, -5).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 8, y, z - 1), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (-8, -1): 2.7 and -4.2 floor to block (2, -5).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 8, y, z - 1), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (-1, -8) begins the group beside the z tips: 9.7
													// and -11.2 floor to block (9, -12), next to tip
													// (10, -13).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 1, y, z - 8), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (+1, -8): 11.7 and -11.2 floor to block (11, -12).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 1, y, z - 8), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (+1, +8): 11.7 and 4.8 floor to block (11, 4),
													// beside the positive z tip (10, 5).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 1, y, z + 8), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (-1, +8): 9.7 and 4.8 floor to block (9, 4).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 1, y, z + 8), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 6, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 6, y, z + 3), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 6, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 6, y, z - 3), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (+3, -6) begins the mirror of the (±6, ±3) group:
													// 13.7 and -9.2 floor to block (13, -10).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 3, y, z - 6), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (-3, +6): 7.7 and 2.8 floor to block (7, 2).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 3, y, z + 6), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (+3, +6): 13.7 and 2.8 floor to block (13, 2).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 3, y, z + 6), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (-3, -6): 7.7 and -9.2 floor to block (7, -10).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 3, y, z - 6), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (±5, ±4) and then (±4, ±5) are the points nearest
													// the diagonals, since 9 is odd; (-5, -4) maps to
													// block (5, -8), as 5.7 floors to 5 and -7.2 floors
													// to -8.
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 5, y, z - 4), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (+5, -4): 15.7 and -7.2 floor to block (15, -8).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 5, y, z - 4), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (-5, +4): 5.7 and 0.8 floor to block (5, 0).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 5, y, z + 4), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (+5, +4): 15.7 and 0.8 floor to block (15, 0).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 5, y, z + 4), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (-4, -5): 6.7 and -8.2 floor to block (6, -9).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 4, y, z - 5), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (-4, +5): 6.7 and 1.8 floor to block (6, 1).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x - 4, y, z + 5), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (+4, -5): 14.7 and -8.2 floor to block (14, -9).
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 4, y, z - 5), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
											{
												if (world instanceof ServerLevel _level) {
													// (+4, +5): 14.7 and 1.8 floor to block (14, 1).
													// This is the final spawn of the whole effect; once
													// this task finishes, nothing from the execute call
													// is left queued.
													Entity entityToSpawn = LanvirelModEntities.BLOCK_TEST.get().spawn(_level, BlockPos.containing(x + 4, y, z + 5), EntitySpawnReason.MOB_SUMMONED);
													if (entityToSpawn != null) {
														entityToSpawn.setDeltaMovement(0, 0, 0);
													}
												}
											}
										});
									});
								});
							});
						});
					});
				});
			});
		});
	}
}
