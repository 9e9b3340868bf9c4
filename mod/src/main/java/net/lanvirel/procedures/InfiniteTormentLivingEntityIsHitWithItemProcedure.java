/*
 * Handles a melee hit from an item on a target. A sneaking attacker removes the target outright on
 * the server. Otherwise a shared per-world tormentor_health value decides whether the target first
 * drops to 1 health. A TORMENTOREntity target then takes one arrow-typed hit equal to its max
 * health. Any other target takes rounds of four large hits, each followed by a forced health of
 * zero. The rounds chain through LanvirelMod.queueServerWork, and each later round runs only while
 * the target is still alive.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class InfiniteTormentLivingEntityIsHitWithItemProcedure {
	/**
	 * The target is entity and the attacker is sourceentity. world is used both for the shared map
	 * variables and to look up damage-type holders. All three are captured by the queued lambdas
	 * below, so they are read again when each delayed task runs, not only at call time.
	 */
	public static void execute(LevelAccessor world, Entity entity, Entity sourceentity) {
		// Both entities are dereferenced on every path, starting with
		// sourceentity.isShiftKeyDown(), so a missing one ends the call with no effect.
		if (entity == null || sourceentity == null)
			return;
		ItemStack custom_itemstack = ItemStack.EMPTY;
		boolean found = false;
		boolean checkbane = false;
		double repeat = 0;
		double sx = 0;
		double sy = 0;
		double sz = 0;
		double cocoon_scan = 0;
		// Sneaking switches the whole behaviour. A sneaking attacker skips all damage and the
		// health-variable update, and a non-sneaking one never removes the target.
		if (sourceentity.isShiftKeyDown()) {
			// The removal happens only on the server side. On the client this branch does nothing,
			// and the else branch is skipped as well.
			if (!entity.level().isClientSide())
				entity.discard();
		} else {
			// The first test yields -1 for a non-living target, so only a LivingEntity with
			// positive health passes. The shared tormentor_health is read here, before the
			// TORMENTOREntity branch may lower it. This means any living target, not just a
			// TORMENTOREntity, drops to 1 health while the shared value is above 1. Example: with
			// tormentor_health at 5, any hit target goes to 1 health. Once the value is 1 or less,
			// this step is skipped for every target.
			if ((entity instanceof LivingEntity _livEnt ? _livEnt.getHealth() : -1) > 0 && LanvirelModVariables.MapVariables.get(world).tormentor_health > 1) {
				if (entity instanceof LivingEntity _entity)
					_entity.setHealth((float) 1);
			}
			// The branch is chosen by the runtime type of the target. TORMENTOREntity targets get
			// a single hit, and all other targets go through the repeated rounds.
			if (entity instanceof TORMENTOREntity) {
				// The shared value is clamped down to 1 only when it is above 1, so a value
				// already at 1 or below is left unchanged. Example: 5 becomes 1, while 0.5 stays
				// 0.5. markSyncDirty follows the write so the changed map value is flagged for
				// syncing.
				if (LanvirelModVariables.MapVariables.get(world).tormentor_health > 1) {
					LanvirelModVariables.MapVariables.get(world).tormentor_health = 1;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
				if (entity.level() instanceof ServerLevel _level)
					entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.ARROW), sourceentity), (entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1));
			} else {
				// This is the first round for non-tormentor targets. It makes four hurtServer
				// calls in a fixed order: magic then generic, each first with the attacker as
				// source and then with no source entity. Each call deals ten times max health.
				// Example: max health 20 gives 200 per call. A non-living target yields -1 * 10 =
				// -10.
				if (entity.level() instanceof ServerLevel _level)
					entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.MAGIC), sourceentity), ((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
				if (entity.level() instanceof ServerLevel _level)
					entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.GENERIC), sourceentity), ((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
				// These two calls build DamageSource without sourceentity, so they name no causing
				// entity, unlike the two calls just above.
				if (entity.level() instanceof ServerLevel _level)
					entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.MAGIC)), ((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
				if (entity.level() instanceof ServerLevel _level)
					entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.GENERIC)), ((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
				// Queued with delay 1, this task forces health to exactly zero if the target is
				// still alive after the four hits. The isAlive check skips targets already dead or
				// removed.
				LanvirelMod.queueServerWork(1, () -> {
					if (entity.isAlive()) {
						if (entity instanceof LivingEntity _entity)
							_entity.setHealth((float) 0);
					}
				});
				// Queued with delay 20, this starts the next round. Every nested round repeats the
				// same four hits and delay-1 zeroing, then queues another delay-20 round. The
				// isAlive gate stops the chain once the target is gone. For a LivingEntity,
				// isAlive also needs health above zero, so after a successful zeroing no further
				// round runs.
				LanvirelMod.queueServerWork(20, () -> {
					if (entity.isAlive()) {
						if (entity.level() instanceof ServerLevel _level)
							entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.MAGIC), sourceentity), ((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
						if (entity.level() instanceof ServerLevel _level)
							entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.GENERIC), sourceentity), ((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
						if (entity.level() instanceof ServerLevel _level)
							entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.MAGIC)), ((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
						if (entity.level() instanceof ServerLevel _level)
							entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.GENERIC)), ((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
						// Each round's zeroing is queued from inside that round's task. Its delay
						// therefore counts from when the round runs, not from the original hit.
						LanvirelMod.queueServerWork(1, () -> {
							if (entity.isAlive()) {
								if (entity instanceof LivingEntity _entity)
									_entity.setHealth((float) 0);
							}
						});
						// This is the third round. Each delay-20 task is queued only when the
						// enclosing round actually runs, so a round skipped by isAlive also
						// cancels every later one.
						LanvirelMod.queueServerWork(20, () -> {
							if (entity.isAlive()) {
								if (entity.level() instanceof ServerLevel _level)
									entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.MAGIC), sourceentity), ((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
								if (entity.level() instanceof ServerLevel _level)
									entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.GENERIC), sourceentity), ((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
								if (entity.level() instanceof ServerLevel _level)
									entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.MAGIC)), ((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
								if (entity.level() instanceof ServerLevel _level)
									entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.GENERIC)), ((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
								LanvirelMod.queueServerWork(1, () -> {
									if (entity.isAlive()) {
										if (entity instanceof LivingEntity _entity)
											_entity.setHealth((float) 0);
									}
								});
								// This is the fourth round, with the same four calls and
								// ten-times-max-health amounts read afresh. A change in max health
								// between rounds changes later amounts.
								LanvirelMod.queueServerWork(20, () -> {
									if (entity.isAlive()) {
										if (entity.level() instanceof ServerLevel _level)
											entity.hurtServer(_level,
													new DamageSource(world.holderOrThrow(DamageTypes.MAGIC), sourceentity),
													((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
										if (entity.level() instanceof ServerLevel _level)
											entity.hurtServer(_level,
													new DamageSource(world.holderOrThrow(DamageTypes.GENERIC), sourceentity),
													((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
										if (entity.level() instanceof ServerLevel _level)
											entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.MAGIC)),
													((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
										if (entity.level() instanceof ServerLevel _level)
											entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.GENERIC)),
													((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
										LanvirelMod.queueServerWork(1, () -> {
											if (entity.isAlive()) {
												if (entity instanceof LivingEntity _entity)
													_entity.setHealth((float) 0);
											}
										});
										// This is the fifth round, queued 20 after the fourth ran.
										LanvirelMod.queueServerWork(20, () -> {
											if (entity.isAlive()) {
												if (entity.level() instanceof ServerLevel _level)
													entity.hurtServer(_level,
															new DamageSource(world.holderOrThrow(DamageTypes.MAGIC), sourceentity),
															((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
												if (entity.level() instanceof ServerLevel _level)
													entity.hurtServer(_level,
															new DamageSource(world.holderOrThrow(DamageTypes.GENERIC), sourceentity),
															((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
												if (entity.level() instanceof ServerLevel _level)
													entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.MAGIC)),
															((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
												if (entity.level() instanceof ServerLevel _level)
													entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.GENERIC)),
															((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
												LanvirelMod.queueServerWork(1, () -> {
													if (entity.isAlive()) {
														if (entity instanceof LivingEntity _entity)
															_entity.setHealth((float) 0);
													}
												});
												// This is the sixth round. If every round runs, the
												// round delays add up to 20 per level below the
												// original hit.
												LanvirelMod.queueServerWork(20, () -> {
													if (entity.isAlive()) {
														if (entity.level() instanceof ServerLevel _level)
															entity.hurtServer(_level,
																	new DamageSource(world.holderOrThrow(DamageTypes.MAGIC), sourceentity),
																	((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
														if (entity.level() instanceof ServerLevel _level)
															entity.hurtServer(_level,
																	new DamageSource(world.holderOrThrow(DamageTypes.GENERIC), sourceentity),
																	((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
														if (entity.level() instanceof ServerLevel _level)
															entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.MAGIC)),
																	((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
														if (entity.level() instanceof ServerLevel _level)
															entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.GENERIC)),
																	((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
														LanvirelMod.queueServerWork(1, () -> {
															if (entity.isAlive()) {
																if (entity instanceof LivingEntity _entity)
																	_entity.setHealth((float) 0);
															}
														});
														// This is the seventh round, again gated on the
														// target still being alive.
														LanvirelMod.queueServerWork(20, () -> {
															if (entity.isAlive()) {
																if (entity.level() instanceof ServerLevel _level)
																	entity.hurtServer(_level,
																			new DamageSource(world.holderOrThrow(DamageTypes.MAGIC), sourceentity),
																			((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
																if (entity.level() instanceof ServerLevel _level)
																	entity.hurtServer(_level,
																			new DamageSource(world.holderOrThrow(DamageTypes.GENERIC), sourceentity),
																			((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
																if (entity.level() instanceof ServerLevel _level)
																	entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.MAGIC)),
																			((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
																if (entity.level() instanceof ServerLevel _level)
																	entity.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.GENERIC)),
																			((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
																LanvirelMod.queueServerWork(1, () -> {
																	if (entity.isAlive()) {
																		if (entity instanceof LivingEntity _entity)
																			_entity.setHealth((float) 0);
																	}
																});
																// This is the eighth round. The pattern of
																// attributed magic, attributed generic, unattributed
																// magic and unattributed generic is unchanged.
																LanvirelMod.queueServerWork(20, () -> {
																	if (entity.isAlive()) {
																		if (entity.level() instanceof ServerLevel _level)
																			entity.hurtServer(_level,
																					new DamageSource(world.holderOrThrow(DamageTypes.MAGIC), sourceentity),
																					((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
																		if (entity.level() instanceof ServerLevel _level)
																			entity.hurtServer(_level,
																					new DamageSource(world.holderOrThrow(DamageTypes.GENERIC), sourceentity),
																					((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
																		if (entity.level() instanceof ServerLevel _level)
																			entity.hurtServer(_level,
																					new DamageSource(world.holderOrThrow(DamageTypes.MAGIC)),
																					((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
																		if (entity.level() instanceof ServerLevel _level)
																			entity.hurtServer(_level,
																					new DamageSource(world.holderOrThrow(DamageTypes.GENERIC)),
																					((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
																		LanvirelMod.queueServerWork(1, () -> {
																			if (entity.isAlive()) {
																				if (entity instanceof LivingEntity _entity)
																					_entity.setHealth((float) 0);
																			}
																		});
																		// This is the ninth round.
																		LanvirelMod.queueServerWork(20, () -> {
																			if (entity.isAlive()) {
																				if (entity.level() instanceof ServerLevel _level)
																					entity.hurtServer(_level,
																							new DamageSource(world.holderOrThrow(
																									DamageTypes.MAGIC), sourceentity),
																							((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
																				if (entity.level() instanceof ServerLevel _level)
																					entity.hurtServer(_level,
																							new DamageSource(world.holderOrThrow(
																									DamageTypes.GENERIC), sourceentity),
																							((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
																				if (entity.level() instanceof ServerLevel _level)
																					entity.hurtServer(_level, new DamageSource(
																							world.holderOrThrow(DamageTypes.MAGIC)),
																							((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
																				if (entity.level() instanceof ServerLevel _level)
																					entity.hurtServer(_level, new DamageSource(
																							world.holderOrThrow(DamageTypes.GENERIC)),
																							((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 10));
																				LanvirelMod.queueServerWork(1, () -> {
																					if (entity.isAlive()) {
																						if (entity instanceof LivingEntity _entity)
																							_entity.setHealth((float) 0);
																					}
																				});
																				// This is the tenth and last round, queued a total
																				// delay of 9 * 20 = 180 after the hit if every round
																				// ran. It queues no further delay-20 task, so the
																				// chain ends here.
																				LanvirelMod.queueServerWork(20, () -> {
																					if (entity.isAlive()) {
																						if (entity.level() instanceof ServerLevel _level)
																							entity.hurtServer(_level,
																									new DamageSource(world
																											.holderOrThrow(DamageTypes.MAGIC),
																											sourceentity),
																									((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1)
																											* 10));
																						if (entity.level() instanceof ServerLevel _level)
																							entity.hurtServer(_level,
																									new DamageSource(world
																											.holderOrThrow(DamageTypes.GENERIC),
																											sourceentity),
																									((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1)
																											* 10));
																						if (entity.level() instanceof ServerLevel _level)
																							entity.hurtServer(_level,
																									new DamageSource(world
																											.holderOrThrow(DamageTypes.MAGIC)),
																									((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1)
																											* 10));
																						if (entity.level() instanceof ServerLevel _level)
																							entity.hurtServer(_level,
																									new DamageSource(world
																											.holderOrThrow(DamageTypes.GENERIC)),
																									((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1)
																											* 10));
																						// This is the final zeroing, at a total delay of 181
																						// after the hit. Nothing else is scheduled after it,
																						// so a target that survives this has no more pending
																						// effects from the hit.
																						LanvirelMod.queueServerWork(1, () -> {
																							if (entity.isAlive()) {
																								if (entity instanceof LivingEntity _entity)
																									_entity.setHealth((float) 0);
																							}
																						});
																					}
																				});
																			}
																		});
																	}
																});
															}
														});
													}
												});
											}
										});
									}
								});
							}
						});
					}
				});
			}
		}
	}
}
