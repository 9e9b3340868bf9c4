/*
 * Runs one update step for the entity in three independent stages: a block-breaking box around it
 * every 10 ticks, a health-gated ranged web attack on its target, and, on the server, rider
 * controls for sprinting and shooting. The web attack is spread over several calls that share
 * state through ExtraFabricData: the call at tickCount % period == 0 sets eligible_web_cycle, the
 * calls at remainders 13 and 27 record the target's position, and those at 14 and 28 use the
 * one-tick movement to lead a three-web volley. Ridden shots are rate-limited by the
 * DATA_ride_attack_cooldown entity-data value, counted down at the end of each server call. Every
 * web is a ColossusWebEntity set up by initArrowProjectile with an arrow stack from
 * createArrowWeaponItemStack.
 */
package net.lanvirel.procedures;

import java.util.Comparator;

import net.lanvirel.LanvirelMod;
import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.lanvirel.entity.AttackboxDimensions;
import net.lanvirel.entity.ColossusWebEntity;
import net.lanvirel.entity.SpiderColossusEntity;
import net.lanvirel.extras.ExtraFabricData;
import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SpiderPatriarchOnEntityTickUpdateProcedure {
	/**
	 * A null entity returns at once. x, y and z are read only by the delayed particle burst, so
	 * those particles appear where the entity was when the task was queued, not where it is 20
	 * ticks later.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// These locals restart at zero on every call, so nothing computed here carries over to the
		// next tick; values that must survive between ticks live in ExtraFabricData instead.
		double distance_shoot_higher = 0;
		double distance_only = 0;
		double lead = 0;
		double delta_x_estimate = 0;
		double delta_y_estimate = 0;
		double delta_z_estimate = 0;
		double faster_web_low = 0;
		// Block breaking runs for untamed entities and also for any entity carrying passengers,
		// tamed or not.
		if (!((entity instanceof TamableAnimal _tamIsTame) && _tamIsTame.isTame()) || entity.isVehicle()) {
			// Gated to every 10th tick, then by the mod's griefing config and the mobGriefing game
			// rule; the rule is only read from a ServerLevel, so a client-side call breaks
			// nothing.
			if (entity.tickCount % 10 == 0) {
				if ((Boolean) ConfigurationSettingsConfiguration.LANVIREL_GRIEFING.get()) {
					if (world instanceof ServerLevel _level && _level.getGameRules().get(GameRules.MOB_GRIEFING)) {
						// Since && binds tighter than ||, an unridden mob breaks blocks only while
						// aggressive, while a ridden entity breaks them regardless.
						if (entity instanceof Mob _mobGriefBypass && _mobGriefBypass.isAggressive() || entity.isVehicle()) {
							// The centre sits 3 blocks above mid-height and the size arguments are
							// the attack-box reading plus 2 horizontally and half the height plus
							// 2 vertically: a 4-tall entity with attack-box 3 gives 5, 4, 5 around
							// a point 5 blocks above its feet. A null result means nothing is
							// broken this tick.
							ExtraProceduresSupport.BlockBlast blastBox = ExtraProceduresSupport.prepareBoxBlockBlast(world, entity, (entity.getX()), (entity.getY() + entity.getBbHeight() / 2 + 3),
									(entity.getZ()), (AttackboxDimensions.read(entity, false) + 2), (entity.getBbHeight() / 2 + 2), (AttackboxDimensions.read(entity, false) + 2), 2, false);
							if (blastBox != null) {
								// enterBlockBlast returns the blast that was current before; the
								// finally block restores it even when processing a block throws.
								ExtraProceduresSupport.BlockBlast previousBlastBox = ExtraProceduresSupport.enterBlockBlast(blastBox);
								try {
									for (BlockPos crusherpos : blastBox.positions) {
										// Positions that beginBlock rejects are skipped; accepted
										// ones go back to the blast, and finish runs once after
										// the loop.
										if (!blastBox.beginBlock(crusherpos))
											continue;
										double x2 = (crusherpos.getX());
										double y2 = (crusherpos.getY());
										double z2 = (crusherpos.getZ());
										ExtraProceduresSupport.currentBlastState();
										blastBox.accept(crusherpos);
									}
									blastBox.finish();
								} finally {
									ExtraProceduresSupport.leaveBlockBlast(previousBlastBox);
								}
							}
						}
					}
				}
			}
		}
		// The ranged attack is limited to untamed entities and starts only once health is below
		// 80% of maximum. A non-living entity reads both values as -1 and passes every threshold
		// (-0.8 > -1), landing in the 140 period, but with no Mob target nothing further happens.
		if (!((entity instanceof TamableAnimal _tamIsTame) && _tamIsTame.isTame())) {
			if (0.8 * (entity instanceof LivingEntity _livEnt ? (float) _livEnt.getMaxHealth() : -1) > (entity instanceof LivingEntity _livEnt ? (float) _livEnt.getHealth() : -1)) {
				// Lower health shortens the period between web cycles: under 25% it is 140 ticks,
				// under 50% 200, under 80% 400; for example 30 of 100 health picks 200.
				if (0.25 * (entity instanceof LivingEntity _livEnt ? (float) _livEnt.getMaxHealth() : -1) > (entity instanceof LivingEntity _livEnt ? (float) _livEnt.getHealth() : -1)) {
					faster_web_low = 140;
				} else {
					if (0.5 * (entity instanceof LivingEntity _livEnt ? (float) _livEnt.getMaxHealth() : -1) > (entity instanceof LivingEntity _livEnt ? (float) _livEnt.getHealth() : -1)) {
						faster_web_low = 200;
					} else {
						if (0.8 * (entity instanceof LivingEntity _livEnt ? (float) _livEnt.getMaxHealth() : -1) > (entity instanceof LivingEntity _livEnt ? (float) _livEnt.getHealth() : -1)) {
							faster_web_low = 400;
						} else {
							faster_web_low = 800;
						}
					}
				}
				// At the start of each period, a server-side call with the target in line of sight
				// turns the entity toward it and plays the web animation, then range chooses
				// between the leaded volleys and the close-range burst.
				if (((entity.tickCount) % faster_web_low) == 0) {
					if ((entity instanceof Mob _ent ? _ent.getTarget() : null) != null) {
						if (!world.isClientSide() && ExtraProceduresSupport.rayLineOfSight(entity, entity instanceof Mob _ent ? _ent.getTarget() : null)) {
							entity.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3((entity instanceof Mob _ent ? _ent.getTarget() : null).getX(), (entity instanceof Mob _ent ? _ent.getTarget() : null).getY(),
									(entity instanceof Mob _ent ? _ent.getTarget() : null).getZ()));
							if (entity instanceof SpiderColossusEntity _setAnim)
								_setAnim.setControllerAnimation("procedure", "webattack");
						}
						// The flag is stored on the entity and read on later ticks of the same
						// period; beyond 15 blocks it enables the volleys at remainders 14 and 28.
						if (((entity instanceof Mob _ent ? _ent.getTarget() : null).position().distanceTo(entity.position())) > 15) {
							ExtraFabricData.data(entity).putBoolean("eligible_web_cycle", true);
						} else {
							ExtraFabricData.data(entity).putBoolean("eligible_web_cycle", false);
							// Any distance reaching this branch is at most 15, so the close-range
							// burst runs whenever the target is this near.
							if (((entity instanceof Mob _ent ? _ent.getTarget() : null).position().distanceTo(entity.position())) < 16) {
								// Two chained delays: 20 ticks later 200 particles spread 0.4
								// around the queued position, and 20 ticks after that the effects
								// are applied.
								LanvirelMod.queueServerWork(20, () -> {
									{
										if (world instanceof ServerLevel _level)
											_level.sendParticles(LanvirelModParticleTypes.URTICATE_HAIR, x, y, z, 200, 0.4, 0.4, 0.4, 1);
									}
									LanvirelMod.queueServerWork(20, () -> {
										{
											Vec3 _center = new Vec3((entity.getX()), (entity.getY()), (entity.getZ()));
											// The cube reaches 15 blocks each way from the
											// entity's position when the effects fire, not when
											// queued; every living entity overlapping it is
											// affected, and sorting by distance only changes the
											// order.
											for (Entity entityiterator : world
													.getEntitiesOfClass(Entity.class, new AABB(_center, _center).inflate(15), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.distanceToSqr(_center)))
													.toList()) {
												// Each effect lasts 80 ticks with ambient and
												// particles off; blindness, nausea and weakness use
												// amplifier 0 (level I) and slowness amplifier 1
												// (level II), applied server-side only.
												if (entityiterator instanceof LivingEntity _entity2 && !_entity2.level().isClientSide())
													_entity2.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 80, 0, false, false));
												if (entityiterator instanceof LivingEntity _entity2 && !_entity2.level().isClientSide())
													_entity2.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 80, 0, false, false));
												if (entityiterator instanceof LivingEntity _entity2 && !_entity2.level().isClientSide())
													_entity2.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0, false, false));
												if (entityiterator instanceof LivingEntity _entity2 && !_entity2.level().isClientSide())
													_entity2.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1, false, false));
											}
										}
									});
								});
							}
						}
					} else {
						// Losing the target clears the flag, so no volley fires later in this
						// period even if a target is found again.
						ExtraFabricData.data(entity).putBoolean("eligible_web_cycle", false);
					}
				}
				if ((entity instanceof Mob _ent ? _ent.getTarget() : null) != null) {
					// A volley needs the flag set at this period's start and a target at the
					// sample and fire ticks; the target is read fresh on each of those ticks.
					if (ExtraFabricData.data(entity).getBooleanOr("eligible_web_cycle", false)) {
						// sample the target position one tick before shooting to estimate its movement for leading the shot
						if (((entity.tickCount) % faster_web_low) == 13) {
							ExtraFabricData.data(entity).putDouble("target_speed_compare_x", (entity instanceof Mob _ent ? _ent.getTarget() : null).getX());
							ExtraFabricData.data(entity).putDouble("target_speed_compare_y", (entity instanceof Mob _ent ? _ent.getTarget() : null).getY());
							ExtraFabricData.data(entity).putDouble("target_speed_compare_z", (entity instanceof Mob _ent ? _ent.getTarget() : null).getZ());
						} else {
							if (((entity.tickCount) % faster_web_low) == 14) {
								// distance_shoot_higher is still 0 at this point in every call, so
								// lead comes out as 4 here.
								lead = 4 + distance_shoot_higher / 80;
								if (lead == 0) {
									lead = 4;
								}
								// Range is checked again at fire time; a target that has closed to
								// 15 blocks or less since the period began gets no volley.
								distance_only = (entity instanceof Mob _ent ? _ent.getTarget() : null).position().distanceTo(entity.position());
								if ((distance_only) > 15) {
									// The aim is raised by a tenth of the distance plus a sixtieth
									// of the height difference: at 30 blocks with the target 6
									// blocks higher, 3 + 0.1 = 3.1 blocks.
									distance_shoot_higher = distance_only / 10 + (((entity instanceof Mob _ent ? _ent.getTarget() : null).getY()) - (entity.getY())) / 60;
									// The deltas are the target's movement over the one tick since
									// remainder 13; multiplying by distance / lead projects ahead,
									// so 0.2 blocks per tick at 30 blocks becomes 0.2 × 7.5 = 1.5
									// blocks of lead.
									delta_x_estimate = (entity instanceof Mob _ent ? _ent.getTarget() : null).getX() - ExtraFabricData.data(entity).getDoubleOr("target_speed_compare_x", 0);
									delta_y_estimate = (entity instanceof Mob _ent ? _ent.getTarget() : null).getY() - ExtraFabricData.data(entity).getDoubleOr("target_speed_compare_y", 0);
									delta_z_estimate = (entity instanceof Mob _ent ? _ent.getTarget() : null).getZ() - ExtraFabricData.data(entity).getDoubleOr("target_speed_compare_z", 0);
									if (ExtraProceduresSupport.rayLineOfSight(entity, entity instanceof Mob _ent ? _ent.getTarget() : null)) {
										if (!world.isClientSide()) {
											// Each shot is preceded by lookAt because shoot takes
											// its direction from getLookAngle; dropping or
											// reordering a lookAt sends that web along the
											// previous aim.
											entity.lookAt(EntityAnchorArgument.Anchor.EYES,
													new Vec3((entity instanceof Mob _ent ? _ent.getTarget() : null).getX() + delta_x_estimate * ((distance_only) / (lead)),
															(entity instanceof Mob _ent ? _ent.getTarget() : null).getY() + distance_shoot_higher + delta_y_estimate * ((distance_only) / (lead)),
															(entity instanceof Mob _ent ? _ent.getTarget() : null).getZ() + delta_z_estimate * ((distance_only) / (lead))));
											{
												Entity _shootFrom = entity;
												Level projectileLevel = _shootFrom.level();
												if (!projectileLevel.isClientSide()) {
													// The web is built at the origin and only moved to
													// 0.1 below the shooter's eyes by setPos before
													// launch.
													AbstractArrow _entityToSpawn = new ColossusWebEntity(LanvirelModEntities.COLOSSUS_WEB, 0, 0, 0, projectileLevel,
															createArrowWeaponItemStack(projectileLevel, 1, (byte) 0));
													// Damage 5, silent, not burning, not critical, and
													// the web cannot be picked up.
													Projectile _projectile = initArrowProjectile(_entityToSpawn, entity, 5f, (true), (false), (false), AbstractArrow.Pickup.DISALLOWED);
													_projectile.setPos(_shootFrom.getX(), _shootFrom.getEyeY() - 0.1, _shootFrom.getZ());
													// Speed is 4 plus a fifteenth of the raise, about
													// 4.21 for a 3.1 raise, with zero inaccuracy so the
													// web follows the look angle exactly.
													_projectile.shoot(_shootFrom.getLookAngle().x, _shootFrom.getLookAngle().y, _shootFrom.getLookAngle().z, (float) (4 + distance_shoot_higher / 15), 0f);
													projectileLevel.addFreshEntity(_projectile);
												}
											}
											// The second web is shifted along +x by Mth.nextInt
											// between 2 and the truncated 2 + raise / 20,
											// inclusive; any raise under 20 truncates to 2, so the
											// shift is then exactly 2 blocks. A fresh RandomSource
											// is made for each draw.
											entity.lookAt(EntityAnchorArgument.Anchor.EYES,
													new Vec3((entity instanceof Mob _ent ? _ent.getTarget() : null).getX() + Mth.nextInt(RandomSource.create(), 2, (int) (2 + distance_shoot_higher / 20))
															+ delta_x_estimate * ((distance_only) / (lead)),
															(entity instanceof Mob _ent ? _ent.getTarget() : null).getY() + distance_shoot_higher + delta_y_estimate * ((distance_only) / (lead)),
															(entity instanceof Mob _ent ? _ent.getTarget() : null).getZ() + delta_z_estimate * ((distance_only) / (lead))));
											{
												Entity _shootFrom = entity;
												Level projectileLevel = _shootFrom.level();
												if (!projectileLevel.isClientSide()) {
													AbstractArrow _entityToSpawn = new ColossusWebEntity(LanvirelModEntities.COLOSSUS_WEB, 0, 0, 0, projectileLevel,
															createArrowWeaponItemStack(projectileLevel, 1, (byte) 0));
													Projectile _projectile = initArrowProjectile(_entityToSpawn, entity, 5f, (true), (false), (false), AbstractArrow.Pickup.DISALLOWED);
													_projectile.setPos(_shootFrom.getX(), _shootFrom.getEyeY() - 0.1, _shootFrom.getZ());
													_projectile.shoot(_shootFrom.getLookAngle().x, _shootFrom.getLookAngle().y, _shootFrom.getLookAngle().z, (float) (4 + distance_shoot_higher / 15), 0f);
													projectileLevel.addFreshEntity(_projectile);
												}
											}
											// The third web takes the same kind of shift along +z
											// instead, fanning the volley into three webs.
											entity.lookAt(EntityAnchorArgument.Anchor.EYES,
													new Vec3((entity instanceof Mob _ent ? _ent.getTarget() : null).getX() + delta_x_estimate * ((distance_only) / (lead)),
															(entity instanceof Mob _ent ? _ent.getTarget() : null).getY() + distance_shoot_higher + delta_y_estimate * ((distance_only) / (lead)),
															(entity instanceof Mob _ent ? _ent.getTarget() : null).getZ() + Mth.nextInt(RandomSource.create(), 2, (int) (2 + distance_shoot_higher / 20))
																	+ delta_z_estimate * ((distance_only) / (lead))));
											{
												Entity _shootFrom = entity;
												Level projectileLevel = _shootFrom.level();
												if (!projectileLevel.isClientSide()) {
													AbstractArrow _entityToSpawn = new ColossusWebEntity(LanvirelModEntities.COLOSSUS_WEB, 0, 0, 0, projectileLevel,
															createArrowWeaponItemStack(projectileLevel, 1, (byte) 0));
													Projectile _projectile = initArrowProjectile(_entityToSpawn, entity, 5f, (true), (false), (false), AbstractArrow.Pickup.DISALLOWED);
													_projectile.setPos(_shootFrom.getX(), _shootFrom.getEyeY() - 0.1, _shootFrom.getZ());
													_projectile.shoot(_shootFrom.getLookAngle().x, _shootFrom.getLookAngle().y, _shootFrom.getLookAngle().z, (float) (4 + distance_shoot_higher / 15), 0f);
													projectileLevel.addFreshEntity(_projectile);
												}
											}
										}
									}
								}
							} else {
								// The period's second volley repeats the sample-then-fire pattern
								// at remainders 27 and 28, fourteen ticks after the first.
								if (((entity.tickCount) % faster_web_low) == 27) {
									ExtraFabricData.data(entity).putDouble("target_speed_compare_x", (entity instanceof Mob _ent ? _ent.getTarget() : null).getX());
									ExtraFabricData.data(entity).putDouble("target_speed_compare_y", (entity instanceof Mob _ent ? _ent.getTarget() : null).getY());
									ExtraFabricData.data(entity).putDouble("target_speed_compare_z", (entity instanceof Mob _ent ? _ent.getTarget() : null).getZ());
								} else {
									if (((entity.tickCount) % faster_web_low) == 28) {
										// Deltas are computed before lead and distance here;
										// neither of those depends on them, so the order leaves
										// the aim unchanged.
										delta_x_estimate = (entity instanceof Mob _ent ? _ent.getTarget() : null).getX() - ExtraFabricData.data(entity).getDoubleOr("target_speed_compare_x", 0);
										delta_y_estimate = (entity instanceof Mob _ent ? _ent.getTarget() : null).getY() - ExtraFabricData.data(entity).getDoubleOr("target_speed_compare_y", 0);
										delta_z_estimate = (entity instanceof Mob _ent ? _ent.getTarget() : null).getZ() - ExtraFabricData.data(entity).getDoubleOr("target_speed_compare_z", 0);
										lead = 4 + distance_shoot_higher / 80;
										if (lead == 0) {
											lead = 4;
										}
										distance_only = (entity instanceof Mob _ent ? _ent.getTarget() : null).position().distanceTo(entity.position());
										if ((distance_only) > 15) {
											distance_shoot_higher = distance_only / 10 + (((entity instanceof Mob _ent ? _ent.getTarget() : null).getY()) - (entity.getY())) / 60;
											if (ExtraProceduresSupport.rayLineOfSight(entity, entity instanceof Mob _ent ? _ent.getTarget() : null)) {
												if (!world.isClientSide()) {
													entity.lookAt(EntityAnchorArgument.Anchor.EYES,
															new Vec3((entity instanceof Mob _ent ? _ent.getTarget() : null).getX() + delta_x_estimate * ((distance_only) / (lead)),
																	(entity instanceof Mob _ent ? _ent.getTarget() : null).getY() + distance_shoot_higher + delta_y_estimate * ((distance_only) / (lead)),
																	(entity instanceof Mob _ent ? _ent.getTarget() : null).getZ() + delta_z_estimate * ((distance_only) / (lead))));
													{
														Entity _shootFrom = entity;
														Level projectileLevel = _shootFrom.level();
														if (!projectileLevel.isClientSide()) {
															AbstractArrow _entityToSpawn = new ColossusWebEntity(LanvirelModEntities.COLOSSUS_WEB, 0, 0, 0, projectileLevel,
																	createArrowWeaponItemStack(projectileLevel, 1, (byte) 0));
															Projectile _projectile = initArrowProjectile(_entityToSpawn, entity, 5f, (true), (false), (false), AbstractArrow.Pickup.DISALLOWED);
															_projectile.setPos(_shootFrom.getX(), _shootFrom.getEyeY() - 0.1, _shootFrom.getZ());
															_projectile.shoot(_shootFrom.getLookAngle().x, _shootFrom.getLookAngle().y, _shootFrom.getLookAngle().z, (float) (4 + distance_shoot_higher / 15), 0f);
															projectileLevel.addFreshEntity(_projectile);
														}
													}
													// The side webs of this volley are shifted toward -x
													// and -z, mirroring the first volley's +x and +z
													// spread.
													entity.lookAt(EntityAnchorArgument.Anchor.EYES,
															new Vec3((entity instanceof Mob _ent ? _ent.getTarget() : null).getX() - Mth.nextInt(RandomSource.create(), 2, (int) (2 + distance_shoot_higher / 20))
																	+ delta_x_estimate * ((distance_only) / (lead)),
																	(entity instanceof Mob _ent ? _ent.getTarget() : null).getY() + distance_shoot_higher + delta_y_estimate * ((distance_only) / (lead)),
																	(entity instanceof Mob _ent ? _ent.getTarget() : null).getZ() + delta_z_estimate * ((distance_only) / (lead))));
													{
														Entity _shootFrom = entity;
														Level projectileLevel = _shootFrom.level();
														if (!projectileLevel.isClientSide()) {
															AbstractArrow _entityToSpawn = new ColossusWebEntity(LanvirelModEntities.COLOSSUS_WEB, 0, 0, 0, projectileLevel,
																	createArrowWeaponItemStack(projectileLevel, 1, (byte) 0));
															Projectile _projectile = initArrowProjectile(_entityToSpawn, entity, 5f, (true), (false), (false), AbstractArrow.Pickup.DISALLOWED);
															_projectile.setPos(_shootFrom.getX(), _shootFrom.getEyeY() - 0.1, _shootFrom.getZ());
															_projectile.shoot(_shootFrom.getLookAngle().x, _shootFrom.getLookAngle().y, _shootFrom.getLookAngle().z, (float) (4 + distance_shoot_higher / 15), 0f);
															projectileLevel.addFreshEntity(_projectile);
														}
													}
													entity.lookAt(EntityAnchorArgument.Anchor.EYES,
															new Vec3((entity instanceof Mob _ent ? _ent.getTarget() : null).getX() + delta_x_estimate * ((distance_only) / (lead)),
																	(entity instanceof Mob _ent ? _ent.getTarget() : null).getY() + distance_shoot_higher + delta_y_estimate * ((distance_only) / (lead)),
																	(entity instanceof Mob _ent ? _ent.getTarget() : null).getZ() - Mth.nextInt(RandomSource.create(), 2, (int) (2 + distance_shoot_higher / 20))
																			+ delta_z_estimate * ((distance_only) / (lead))));
													{
														Entity _shootFrom = entity;
														Level projectileLevel = _shootFrom.level();
														if (!projectileLevel.isClientSide()) {
															AbstractArrow _entityToSpawn = new ColossusWebEntity(LanvirelModEntities.COLOSSUS_WEB, 0, 0, 0, projectileLevel,
																	createArrowWeaponItemStack(projectileLevel, 1, (byte) 0));
															Projectile _projectile = initArrowProjectile(_entityToSpawn, entity, 5f, (true), (false), (false), AbstractArrow.Pickup.DISALLOWED);
															_projectile.setPos(_shootFrom.getX(), _shootFrom.getEyeY() - 0.1, _shootFrom.getZ());
															_projectile.shoot(_shootFrom.getLookAngle().x, _shootFrom.getLookAngle().y, _shootFrom.getLookAngle().z, (float) (4 + distance_shoot_higher / 15), 0f);
															projectileLevel.addFreshEntity(_projectile);
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Rider handling and the cooldown countdown run only on the server, for every entity
		// whatever its tame state.
		if (!world.isClientSide()) {
			if (entity.getControllingPassenger() != null) {
				// holdingspace comes from the rider's player-variables attachment, created if
				// absent; with it off, or with no rider at all, sprinting is switched off.
				if ((entity.getControllingPassenger().getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES)).holdingspace) {
					// A ServerPlayer rider holding none of forward, back, left or right keeps the
					// entity still and may shoot; any movement input, or a rider that is not a
					// ServerPlayer, takes the sprint branch instead.
					if (entity.getControllingPassenger() instanceof ServerPlayer
							&& (!(ExtraProceduresSupport.serverPlayerInput((ServerPlayer) entity.getControllingPassenger(), "forward") || ExtraProceduresSupport.serverPlayerInput((ServerPlayer) entity.getControllingPassenger(), "back")
									|| ExtraProceduresSupport.serverPlayerInput((ServerPlayer) entity.getControllingPassenger(), "left") || ExtraProceduresSupport.serverPlayerInput((ServerPlayer) entity.getControllingPassenger(), "right")))) {
						entity.setSprinting(false);
						if (ExtraProceduresSupport.isHandSwinging(entity.getControllingPassenger(), InteractionHand.MAIN_HAND)) {
							// A main-hand swing fires only at cooldown 0 or less. Setting it to 40
							// and counting down once per call, starting in this same call, allows
							// the next shot 40 calls later.
							if ((entity instanceof SpiderColossusEntity _datEntI ? _datEntI.getEntityData().get(SpiderColossusEntity.DATA_ride_attack_cooldown) : 0) <= 0) {
								if (entity instanceof SpiderColossusEntity _setAnim)
									_setAnim.setControllerAnimation("procedure", "webattack");
								if (entity instanceof SpiderColossusEntity _datSetI)
									_datSetI.getEntityData().set(SpiderColossusEntity.DATA_ride_attack_cooldown, 40);
								// The web leaves 10 ticks after the swing along the entity's look
								// angle at that moment, at a fixed speed of 4 with no raise or
								// lead.
								LanvirelMod.queueServerWork(10, () -> {
									{
										Entity _shootFrom = entity;
										Level projectileLevel = _shootFrom.level();
										if (!projectileLevel.isClientSide()) {
											AbstractArrow _entityToSpawn = new ColossusWebEntity(LanvirelModEntities.COLOSSUS_WEB, 0, 0, 0, projectileLevel, createArrowWeaponItemStack(projectileLevel, 1, (byte) 0));
											Projectile _projectile = initArrowProjectile(_entityToSpawn, entity, 5f, (true), (false), (false), AbstractArrow.Pickup.DISALLOWED);
											_projectile.setPos(_shootFrom.getX(), _shootFrom.getEyeY() - 0.1, _shootFrom.getZ());
											_projectile.shoot(_shootFrom.getLookAngle().x, _shootFrom.getLookAngle().y, _shootFrom.getLookAngle().z, (float) 4, 0f);
											projectileLevel.addFreshEntity(_projectile);
										}
									}
								});
							}
						}
					} else {
						// Moving while holding space sprints and refreshes Speed at amplifier 1
						// (level II) for 40 ticks on each such call.
						entity.setSprinting(true);
						if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
							_entity.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 1, false, false));
					}
				} else {
					entity.setSprinting(false);
				}
			} else {
				entity.setSprinting(false);
			}
			// Counts down by one per server call until 0; an entity that is not a
			// SpiderColossusEntity reads 0 and skips this.
			if ((entity instanceof SpiderColossusEntity _datEntI ? _datEntI.getEntityData().get(SpiderColossusEntity.DATA_ride_attack_cooldown) : 0) > 0) {
				if (entity instanceof SpiderColossusEntity _datSetI)
					_datSetI.getEntityData().set(SpiderColossusEntity.DATA_ride_attack_cooldown, (entity instanceof SpiderColossusEntity _datEntI ? _datEntI.getEntityData().get(SpiderColossusEntity.DATA_ride_attack_cooldown) : 0) - 1);
			}
		}
	}

	/**
	 * Configures the new projectile in place and returns the same instance: owner, base damage and
	 * pickup rule always, silence, 100 seconds of burning and the critical flag only on request.
	 * Every call in this class passes silent true and the other two false, so webs are silent,
	 * unlit and not critical.
	 */
	private static AbstractArrow initArrowProjectile(AbstractArrow entityToSpawn, Entity shooter, float damage, boolean silent, boolean fire, boolean particles, AbstractArrow.Pickup pickup) {
		entityToSpawn.setOwner(shooter);
		entityToSpawn.setBaseDamage(damage);
		if (silent) {
			entityToSpawn.setSilent(true);
		}
		if (fire) {
			entityToSpawn.igniteForSeconds(100f);
		}
		if (particles) {
			entityToSpawn.setCritArrow(true);
		}
		entityToSpawn.pickup = pickup;
		return entityToSpawn;
	}

	private static ItemStack createArrowWeaponItemStack(Level level, int knockback, byte piercing) {
		ItemStack weapon = new ItemStack(Items.ARROW);
		if (knockback > 0) {
			weapon.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.KNOCKBACK), knockback);
		}
		if (piercing > 0) {
			weapon.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.PIERCING), piercing);
		}
		return weapon;
	}
}
