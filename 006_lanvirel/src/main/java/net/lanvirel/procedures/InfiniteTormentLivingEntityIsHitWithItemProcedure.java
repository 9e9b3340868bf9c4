/*
 * Runs when a living entity is hit with a held item and either removes the target or hits it
 * repeatedly. If m_6144_ on the attacker is true, the target is removed outright through
 * m_146870_. Otherwise any living target with health above zero is first dropped to 1, but only
 * while the world-wide tormentor_health map variable is above 1. A TORMENTOREntity then also has
 * tormentor_health clamped to 1 and takes one hit equal to its m_21233_ value. Any other target
 * takes four hits and a queued health reset, then a nested chain of queueServerWork calls repeats
 * that round up to nine more times while m_6084_ stays true.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class InfiniteTormentLivingEntityIsHitWithItemProcedure {
	public static void execute(LevelAccessor world, Entity entity, Entity sourceentity) {
		// Both entities are used on every path, so a missing target or attacker ends the call
		// before anything changes.
		if (entity == null || sourceentity == null)
			return;
		ItemStack itemstack = ItemStack.f_41583_;
		boolean found = false;
		boolean checkbane = false;
		double repeat = 0;
		double sx = 0;
		double sy = 0;
		double sz = 0;
		double cocoon_scan = 0;
		// The attacker's m_6144_ state picks the branch: when true the target is only removed, and
		// no health change or hit happens.
		if (sourceentity.m_6144_()) {
			// m_146870_ runs only when m_5776_ on the target's level returns false, so the other
			// side of that check does nothing here.
			if (!entity.m_9236_().m_5776_())
				entity.m_146870_();
		} else {
			// A non-living target reads as health -1 and fails the first test. A living target
			// only passes while tormentor_health is above 1. For example, a target at health 20
			// with tormentor_health 50 is set to 1, but is left alone once tormentor_health is 1.
			// For a TORMENTOREntity this test reads tormentor_health before the clamp below.
			if ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21223_() : -1) > 0 && LanvirelModVariables.MapVariables.get(world).tormentor_health > 1 && entity instanceof LivingEntity _entity) {
				_entity.m_21153_(1);
			}
			// The TORMENTOREntity path gets one hit; every other entity gets the repeating chain.
			if (entity instanceof TORMENTOREntity) {
				// The shared counter is only lowered, never raised. A value of 1 or less is left
				// as it is and not marked dirty again.
				if (LanvirelModVariables.MapVariables.get(world).tormentor_health > 1) {
					LanvirelModVariables.MapVariables.get(world).tormentor_health = 1;
					// markSyncDirty follows the write so the changed map variable is flagged for
					// syncing; without it the new value would only be held locally.
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
				// The hit equals the target's m_21233_ value, for example 300 for m_21233_ 300,
				// and names the attacker in the DamageSource. A non-living target would get -1.
				entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268739_), sourceentity), (float) (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1));
			} else {
				// Each round makes four m_6469_ calls: two damage types, each once with the
				// attacker and once without. The amount is 10 times m_21233_, so a target with
				// m_21233_ 20 is hit for 200 four times. A non-living target gets -10.
				entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
				entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
				// This call and the next one build the DamageSource with no attacker entity,
				// unlike the two calls above.
				entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
				entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
				// One delay step after the hits, a target that still passes m_6084_ and is a
				// LivingEntity has its health set straight to 0.
				LanvirelMod.queueServerWork(1, () -> {
					if (entity.m_6084_() && entity instanceof LivingEntity _entity1) {
						_entity1.m_21153_(0);
					}
				});
				// Repeat the hits every 20 ticks while the target stays alive
				LanvirelMod.queueServerWork(20, () -> {
					// Each delayed round first checks m_6084_. When it is false, that round's hits
					// are skipped and no later round is queued, because every later round is only
					// queued from inside this block.
					if (entity.m_6084_()) {
						// m_21233_ is read again in each round, so the amounts follow the target's
						// current value, not the value from the first hit.
						entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
						entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
						entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
						entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
						// Every round queues its own one-step health reset, so each set of four
						// hits is followed by its own m_21153_(0) attempt.
						LanvirelMod.queueServerWork(1, () -> {
							if (entity.m_6084_() && entity instanceof LivingEntity _entity1) {
								_entity1.m_21153_(0);
							}
						});
						// Round two is queued only after round one has run, so delays add up: each
						// round waits 20 delay steps after the round that queued it.
						LanvirelMod.queueServerWork(20, () -> {
							if (entity.m_6084_()) {
								entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
								entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
								entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
								entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
								LanvirelMod.queueServerWork(1, () -> {
									if (entity.m_6084_() && entity instanceof LivingEntity _entity1) {
										_entity1.m_21153_(0);
									}
								});
								// Round three; the lambdas keep the same world, entity and
								// sourceentity captured at the first call.
								LanvirelMod.queueServerWork(20, () -> {
									if (entity.m_6084_()) {
										entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
										entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
										entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
										entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
										LanvirelMod.queueServerWork(1, () -> {
											if (entity.m_6084_() && entity instanceof LivingEntity _entity1) {
												_entity1.m_21153_(0);
											}
										});
										// Round four; the nesting, not a loop or counter, fixes
										// how many rounds can happen.
										LanvirelMod.queueServerWork(20, () -> {
											if (entity.m_6084_()) {
												entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
												entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
												entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
												entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
												LanvirelMod.queueServerWork(1, () -> {
													if (entity.m_6084_() && entity instanceof LivingEntity _entity1) {
														_entity1.m_21153_(0);
													}
												});
												// Round five; this block is the same four hits,
												// reset and next queue as every round before it.
												LanvirelMod.queueServerWork(20, () -> {
													if (entity.m_6084_()) {
														entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
														entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
														entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
														entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
														LanvirelMod.queueServerWork(1, () -> {
															if (entity.m_6084_() && entity instanceof LivingEntity _entity1) {
																_entity1.m_21153_(0);
															}
														});
														// Round six, queued 120 delay steps after the first
														// hits if every earlier round ran.
														LanvirelMod.queueServerWork(20, () -> {
															if (entity.m_6084_()) {
																entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
																entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
																entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
																entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
																LanvirelMod.queueServerWork(1, () -> {
																	if (entity.m_6084_() && entity instanceof LivingEntity _entity1) {
																		_entity1.m_21153_(0);
																	}
																});
																// Round seven; a target that stops passing m_6084_
																// at any earlier round never reaches this point.
																LanvirelMod.queueServerWork(20, () -> {
																	if (entity.m_6084_()) {
																		entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
																		entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
																		entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
																		entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
																		LanvirelMod.queueServerWork(1, () -> {
																			if (entity.m_6084_() && entity instanceof LivingEntity _entity1) {
																				_entity1.m_21153_(0);
																			}
																		});
																		// Round eight, 160 delay steps after the first hits.
																		LanvirelMod.queueServerWork(20, () -> {
																			if (entity.m_6084_()) {
																				entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
																				entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
																				entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
																				entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
																				LanvirelMod.queueServerWork(1, () -> {
																					if (entity.m_6084_() && entity instanceof LivingEntity _entity1) {
																						_entity1.m_21153_(0);
																					}
																				});
																				// Round nine is the last one. It queues only the
																				// health reset and no further round, so the chain
																				// ends at most 9 × 20 = 180 delay steps after the
																				// first hits.
																				LanvirelMod.queueServerWork(20, () -> {
																					if (entity.m_6084_()) {
																						entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
																						entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_), sourceentity), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
																						entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268515_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
																						entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), (float) (10 * (entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1)));
																						LanvirelMod.queueServerWork(1, () -> {
																							// The final reset still checks m_6084_ and
																							// LivingEntity, so an entity that is already dead or
																							// not living is left untouched.
																							if (entity.m_6084_() && entity instanceof LivingEntity _entity1) {
																								_entity1.m_21153_(0);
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
