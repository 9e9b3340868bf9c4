/*
 * Runs each call for one entity and does three independent jobs in order: it breaks blocks in a
 * box above the entity through the ExtraProceduresSupport block-blast helpers, it runs a
 * web-volley cycle against the Mob's m_5448_() entity (called the target below) whose period
 * shrinks as m_21223_() falls, and it reacts to input from the player returned by m_6688_() by
 * firing a web on swing under a cooldown. All locals are re-created on every call, so state that
 * must survive between ticks lives in the entity's persistent data ("eligible_web_cycle" and the
 * three "target_speed_compare" keys) and in the DATA_ride_attack_cooldown entity data. The volley
 * relies on calls arriving on consecutive ticks: one tick records the target's position and the
 * next reads it back to estimate the target's motion. Every web is built by the two private
 * helpers at the end.
 */
package net.lanvirel.procedures;

import java.util.Comparator;
import java.util.List;

import net.lanvirel.LanvirelMod;
import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.lanvirel.entity.AttackboxDimensions;
import net.lanvirel.entity.ColossusWebEntity;
import net.lanvirel.entity.SpiderColossusEntity;
import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members; execute is the single public entry point.
 */
public class SpiderPatriarchOnEntityTickUpdateProcedure {
	/**
	 * Returns at once for a null entity; x, y and z are read only for the particle burst, which
	 * the lambdas capture with the values from this call.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		double distance_shoot_higher = 0;
		double distance_only = 0;
		double lead = 0;
		double delta_x_estimate = 0;
		double delta_y_estimate = 0;
		double delta_z_estimate = 0;
		// Length in ticks of one volley cycle, chosen from the health ratio below; it stays 0
		// outside that branch and is only used inside it.
		double faster_web_low = 0;
		// A TamableAnimal whose m_21824_() is true is skipped unless m_20160_() is also true;
		// besides that the LANVIREL_GRIEFING option and the f_46132_ game rule must both be on,
		// and the Mob must pass m_5912_() or the entity must pass m_20160_().
		if ((!((entity instanceof TamableAnimal _tamIsTamd) && _tamIsTamd.m_21824_() && !entity.m_20160_()))
				&& (entity.f_19797_ % 10 == 0 && (Boolean) ConfigurationSettingsConfiguration.LANVIREL_GRIEFING.get()
						&& world.m_6106_().m_5470_().m_46207_(GameRules.f_46132_))
				&& ((entity instanceof Mob _mobM && _mobM.m_5912_()) || entity.m_20160_())) {
			// Break blocks in a box above the spider every 10 ticks while it is aggressive or ridden
			ExtraProceduresSupport.BlockBlast _blockBlast = ExtraProceduresSupport.prepareBoxBlockBlast(world, entity,
					entity.m_20185_(), entity.m_20186_() + entity.m_20206_() / 2 + 3, entity.m_20189_(),
					AttackboxDimensions.read(entity, false) + 2, entity.m_20206_() / 2 + 2,
					AttackboxDimensions.read(entity, false) + 2, 2, false);
			// The box is centred half the entity's height plus 3 above its feet, with horizontal
			// half-sizes of AttackboxDimensions.read(entity, false) + 2 and a vertical half-size
			// of height / 2 + 2; when prepareBoxBlockBlast returns null nothing is broken.
			if (_blockBlast != null) {
				// The blast that was active before is kept and restored in the finally block, so a
				// blast entered here never stays current after this block, even if accept or
				// finish throws.
				ExtraProceduresSupport.BlockBlast _previousBlockBlast = ExtraProceduresSupport.enterBlockBlast(_blockBlast);
				try {
					for (BlockPos _blastPosition : _blockBlast.positions) {
						// Positions for which beginBlock returns false are skipped without calling
						// accept.
						if (!_blockBlast.beginBlock(_blastPosition))
							continue;
						double positionx = _blastPosition.m_123341_();
						double positiony = _blastPosition.m_123342_();
						double positionz = _blastPosition.m_123343_();
						ExtraProceduresSupport.currentBlastState();
						_blockBlast.accept(_blastPosition);
					}
					// finish runs once, after every position has been offered, and only when the
					// loop completed without throwing.
					_blockBlast.finish();
				} finally {
					ExtraProceduresSupport.leaveBlockBlast(_previousBlockBlast);
				}
			}
		}
		// Unlike the blast above, any TamableAnimal whose m_21824_() is true is left out here,
		// ridden or not.
		if ((!((entity instanceof TamableAnimal _tamIsTamd) && _tamIsTamd.m_21824_()))) {
			// The cycle only runs below 80% of m_21233_(). For an entity that is not a
			// LivingEntity both sides fall back to -1, so -0.8 > -1 holds and the 140 tier would
			// be picked, though no target can be read from it afterwards.
			if (((entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1) * 0.8) > (entity instanceof LivingEntity _livEnt ? _livEnt.m_21223_() : -1)) {
				// Tiers are checked from the lowest ratio up. Example: with m_21233_() 300 and
				// m_21223_() 100, 75 > 100 fails and 150 > 100 holds, so the cycle lasts 200
				// ticks.
				if (((entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1) * 0.25) > (entity instanceof LivingEntity _livEnt ? _livEnt.m_21223_() : -1)) {
					faster_web_low = 140;
				} else {
					if (((entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1) * 0.5) > (entity instanceof LivingEntity _livEnt
							? _livEnt.m_21223_()
							: -1)) {
						faster_web_low = 200;
					} else {
						if (((entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1) * 0.8) > (entity instanceof LivingEntity _livEnt
								? _livEnt.m_21223_()
								: -1)) {
							faster_web_low = 400;
						} else {
							faster_web_low = 800;
						}
					}
				}
				// Remainder 0 opens a cycle; f_19797_ is divided by a double, so the remainder is
				// a double compared against whole numbers.
				if ((entity.f_19797_ % faster_web_low) == 0) {
					// With no target the else branch clears the eligibility flag, so a flag left
					// true by an earlier cycle cannot trigger volleys.
					if ((entity instanceof Mob _entity ? _entity.m_5448_() : null) != null) {
						// The entity turns to the target and plays the animation only when
						// m_5776_() is false and there is a clear line of sight; the flag below is
						// set either way.
						if (!world.m_5776_()) {
							if (ExtraProceduresSupport.rayLineOfSight(entity, (entity instanceof Mob _entity ? _entity.m_5448_() : null))) {
								entity.m_7618_(EntityAnchorArgument.Anchor.EYES,
										new Vec3((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20185_(),
												(entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20186_(),
												(entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20189_()));
								if (entity instanceof SpiderColossusEntity) {
									((SpiderColossusEntity) entity).setControllerAnimation("procedure", "webattack");
								}
							}
						}
						// Beyond 15 blocks the cycle is marked eligible for ranged volleys; at 15
						// or closer the flag is cleared and the close-range burst is queued
						// instead.
						if (((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20182_())
								.m_82554_((entity.m_20182_())) > 15) {
							entity.getPersistentData().m_128379_("eligible_web_cycle", true);
						} else {
							entity.getPersistentData().m_128379_("eligible_web_cycle", false);
							if (((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20182_())
									.m_82554_((entity.m_20182_())) < 16) {
								// Two chained 20-tick delays: after 20 ticks particles appear at
								// the position captured from this call, and after 20 more the
								// effects are applied around the entity's position at that later
								// time.
								LanvirelMod.queueServerWork(20, () -> {
									// The particle burst is skipped when world is not a
									// ServerLevel; the effect step still runs.
									if (world instanceof ServerLevel _level) {
										_level.m_8767_((SimpleParticleType) (LanvirelModParticleTypes.URTICATE_HAIR.get()), x, y, z, 200, 0.4, 0.4, 0.4, 1);
									}
									LanvirelMod.queueServerWork(20, () -> {
										{
											final Vec3 _center = new Vec3(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
											// A zero-size box around the centre grown by 15 gives
											// a 30-block cube; the predicate accepts every entity,
											// and the sort by distance only fixes the order in
											// which the effects are applied.
											List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(15), e -> true).stream()
													.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList();
											for (Entity entityiterator : _entfound) {
												// Four effects are applied for 80 ticks each, only
												// to LivingEntity instances whose level reports
												// m_5776_() false; the last one uses amplifier 1 and
												// the others 0.
												if ((entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()))
													_entity.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0, false, false));
												if ((entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()))
													_entity.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 80, 0, false, false));
												if ((entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()))
													_entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0, false, false));
												if ((entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()))
													_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1, false, false));
											}
										}
									});
								});
							}
						}
					} else {
						entity.getPersistentData().m_128379_("eligible_web_cycle", false);
					}
				}
				// Runs on every tick of the cycle, but acts only on remainders 13, 14, 27 and 28,
				// giving two volleys per cycle fourteen ticks apart.
				if ((entity instanceof Mob _entity ? _entity.m_5448_() : null) != null) {
					// The flag is read from persistent data because it was written on the
					// remainder-0 tick of the same cycle.
					if ((entity.getPersistentData().m_128471_("eligible_web_cycle")) == true) {
						// Example with a cycle of 200: tick 213 samples, 214 fires, 227 samples
						// and 228 fires; if a call for one of these ticks is missed, the stored
						// sample is older than one tick or a volley is skipped.
						if ((entity.f_19797_ % faster_web_low) == 13) {
							// Records the target's position so the next tick can turn the
							// difference into a per-tick motion estimate.
							entity.getPersistentData().m_128347_("target_speed_compare_x", (entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20185_());
							entity.getPersistentData().m_128347_("target_speed_compare_y", (entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20186_());
							entity.getPersistentData().m_128347_("target_speed_compare_z", (entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20189_());
						} else if ((entity.f_19797_ % faster_web_low) == 14) {
							// distance_shoot_higher is still 0 at this point of the call, so lead
							// is 4; it divides the distance to turn it into how far ahead to aim.
							lead = 4 + (distance_shoot_higher / 80);
							if (lead == 0) {
								lead = 4;
							}
							distance_only = ((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20182_())
									.m_82554_((entity.m_20182_()));
							// The distance is checked again at firing time, so a target that
							// closed to 15 blocks or less since the cycle started gets no volley.
							if (distance_only > 15) {
								// Aim is raised by the height difference / 60 plus the distance /
								// 10. Example: target 6 blocks higher at distance 30 gives 0.1 + 3
								// = 3.1.
								distance_shoot_higher = ((((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20186_()) - entity.m_20186_()) / 60) + (distance_only / 10);
								// Each delta is the target's displacement since the tick with
								// remainder 13.
								delta_x_estimate = (entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20185_()
										- entity.getPersistentData().m_128459_("target_speed_compare_x");
								delta_y_estimate = ((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20186_())
										- entity.getPersistentData().m_128459_("target_speed_compare_y");
								delta_z_estimate = (entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20189_()
										- entity.getPersistentData().m_128459_("target_speed_compare_z");
								if (ExtraProceduresSupport.rayLineOfSight(entity, (entity instanceof Mob _entity ? _entity.m_5448_() : null))) {
									if (!world.m_5776_()) {
										// The aim point is the target's position plus its delta
										// times distance / lead, with distance_shoot_higher added
										// to Y. Example: delta_x 0.3, distance 30 and lead 4 give
										// 0.3 × 7.5 = 2.25 blocks ahead on X.
										entity.m_7618_(EntityAnchorArgument.Anchor.EYES,
												new Vec3((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20185_()
														+ (delta_x_estimate * (distance_only / lead)),
														((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20186_())
																+ distance_shoot_higher + (delta_y_estimate * (distance_only / lead)),
														(entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20189_()
																+ (delta_z_estimate * (distance_only / lead))));
										{
											// The turn must come before the spawn, because the
											// shot's direction is read from m_20154_() right after
											// the turn.
											Entity _ent = entity;
											Level projectileLevel = _ent.m_9236_();
											if (!projectileLevel.m_5776_()) {
												Projectile _entityToSpawn = initArrowProjectile(
														createArrowWeaponItemStack(
																new ColossusWebEntity((EntityType<ColossusWebEntity>) LanvirelModEntities.COLOSSUS_WEB.get(), 0,
																		0, 0,
																		projectileLevel),
																1, (byte) 0),
														entity, 5, true, false, false, AbstractArrow.Pickup.DISALLOWED);
												// The web starts at the entity's x and z, 0.1 below
												// the value of m_20188_().
												_entityToSpawn.m_6034_(_ent.m_20185_(), _ent.m_20188_() - 0.1, _ent.m_20189_());
												// The speed grows with the arc boost. Example: with
												// distance_shoot_higher 3.1 the speed is 4 + 3.1 /
												// 15, about 4.21.
												_entityToSpawn.m_6686_(_ent.m_20154_().f_82479_, _ent.m_20154_().f_82480_, _ent.m_20154_().f_82481_, (float) (4 + distance_shoot_higher / 15), 0);
												projectileLevel.m_7967_(_entityToSpawn);
											}
										}
										// The second web's aim adds Mth.m_216271_ with bounds 2
										// and (int)(2 + distance_shoot_higher / 20) to X; with
										// distance_shoot_higher 3.1 both bounds are 2.
										entity.m_7618_(EntityAnchorArgument.Anchor.EYES,
												new Vec3((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20185_()
														+ Mth.m_216271_(RandomSource.m_216327_(), 2, (int) (2 + distance_shoot_higher / 20)) + (delta_x_estimate * (distance_only / lead)),
														((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20186_())
																+ distance_shoot_higher + (delta_y_estimate * (distance_only / lead)),
														(entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20189_()
																+ (delta_z_estimate * (distance_only / lead))));
										{
											Entity _ent = entity;
											Level projectileLevel = _ent.m_9236_();
											if (!projectileLevel.m_5776_()) {
												Projectile _entityToSpawn = initArrowProjectile(
														createArrowWeaponItemStack(
																new ColossusWebEntity((EntityType<ColossusWebEntity>) LanvirelModEntities.COLOSSUS_WEB.get(), 0,
																		0, 0,
																		projectileLevel),
																1, (byte) 0),
														entity, 5, true, false, false, AbstractArrow.Pickup.DISALLOWED);
												_entityToSpawn.m_6034_(_ent.m_20185_(), _ent.m_20188_() - 0.1, _ent.m_20189_());
												_entityToSpawn.m_6686_(_ent.m_20154_().f_82479_, _ent.m_20154_().f_82480_, _ent.m_20154_().f_82481_, (float) (4 + distance_shoot_higher / 15), 0);
												projectileLevel.m_7967_(_entityToSpawn);
											}
										}
										// The third web gets the same random offset on Z instead,
										// so the first volley's spread is centre, +X and +Z.
										entity.m_7618_(EntityAnchorArgument.Anchor.EYES,
												new Vec3((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20185_()
														+ (delta_x_estimate * (distance_only / lead)),
														((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20186_())
																+ distance_shoot_higher + (delta_y_estimate * (distance_only / lead)),
														(entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20189_()
																+ Mth.m_216271_(RandomSource.m_216327_(), 2, (int) (2 + distance_shoot_higher / 20))
																+ (delta_z_estimate * (distance_only / lead))));
										{
											Entity _ent = entity;
											Level projectileLevel = _ent.m_9236_();
											if (!projectileLevel.m_5776_()) {
												Projectile _entityToSpawn = initArrowProjectile(
														createArrowWeaponItemStack(
																new ColossusWebEntity((EntityType<ColossusWebEntity>) LanvirelModEntities.COLOSSUS_WEB.get(), 0,
																		0, 0,
																		projectileLevel),
																1, (byte) 0),
														entity, 5, true, false, false, AbstractArrow.Pickup.DISALLOWED);
												_entityToSpawn.m_6034_(_ent.m_20185_(), _ent.m_20188_() - 0.1, _ent.m_20189_());
												_entityToSpawn.m_6686_(_ent.m_20154_().f_82479_, _ent.m_20154_().f_82480_, _ent.m_20154_().f_82481_, (float) (4 + distance_shoot_higher / 15), 0);
												projectileLevel.m_7967_(_entityToSpawn);
											}
										}
									}
								}
							}
						} else if ((entity.f_19797_ % faster_web_low) == 27) {
							// Second sample of the cycle, mirroring remainder 13 for the volley on
							// the next tick.
							entity.getPersistentData().m_128347_("target_speed_compare_x", (entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20185_());
							entity.getPersistentData().m_128347_("target_speed_compare_y", (entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20186_());
							entity.getPersistentData().m_128347_("target_speed_compare_z", (entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20189_());
						} else if ((entity.f_19797_ % faster_web_low) == 28) {
							// Here the deltas are computed before lead and distance, which gives
							// the same values as the order used at remainder 14.
							delta_x_estimate = (entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20185_()
									- entity.getPersistentData().m_128459_("target_speed_compare_x");
							delta_y_estimate = ((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20186_())
									- entity.getPersistentData().m_128459_("target_speed_compare_y");
							delta_z_estimate = (entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20189_()
									- entity.getPersistentData().m_128459_("target_speed_compare_z");
							lead = 4 + (distance_shoot_higher / 80);
							if (lead == 0) {
								lead = 4;
							}
							distance_only = ((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20182_())
									.m_82554_((entity.m_20182_()));
							if (distance_only > 15) {
								distance_shoot_higher = ((((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20186_()) - entity.m_20186_()) / 60) + (distance_only / 10);
								if (ExtraProceduresSupport.rayLineOfSight(entity, (entity instanceof Mob _entity ? _entity.m_5448_() : null))) {
									if (!world.m_5776_()) {
										entity.m_7618_(EntityAnchorArgument.Anchor.EYES,
												new Vec3((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20185_()
														+ (delta_x_estimate * (distance_only / lead)),
														((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20186_())
																+ distance_shoot_higher + (delta_y_estimate * (distance_only / lead)),
														(entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20189_()
																+ (delta_z_estimate * (distance_only / lead))));
										{
											Entity _ent = entity;
											Level projectileLevel = _ent.m_9236_();
											if (!projectileLevel.m_5776_()) {
												Projectile _entityToSpawn = initArrowProjectile(
														createArrowWeaponItemStack(
																new ColossusWebEntity((EntityType<ColossusWebEntity>) LanvirelModEntities.COLOSSUS_WEB.get(), 0,
																		0, 0,
																		projectileLevel),
																1, (byte) 0),
														entity, 5, true, false, false, AbstractArrow.Pickup.DISALLOWED);
												_entityToSpawn.m_6034_(_ent.m_20185_(), _ent.m_20188_() - 0.1, _ent.m_20189_());
												_entityToSpawn.m_6686_(_ent.m_20154_().f_82479_, _ent.m_20154_().f_82480_, _ent.m_20154_().f_82481_, (float) (4 + distance_shoot_higher / 15), 0);
												projectileLevel.m_7967_(_entityToSpawn);
											}
										}
										// The second volley subtracts the random offset, so its
										// spread is centre, −X and −Z.
										entity.m_7618_(EntityAnchorArgument.Anchor.EYES,
												new Vec3(
														(entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20185_()
																- Mth.m_216271_(RandomSource.m_216327_(), 2, (int) (2 + distance_shoot_higher / 20))
																+ (delta_x_estimate * (distance_only / lead)),
														((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20186_())
																+ distance_shoot_higher + (delta_y_estimate * (distance_only / lead)),
														(entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20189_()
																+ (delta_z_estimate * (distance_only / lead))));
										{
											Entity _ent = entity;
											Level projectileLevel = _ent.m_9236_();
											if (!projectileLevel.m_5776_()) {
												Projectile _entityToSpawn = initArrowProjectile(
														createArrowWeaponItemStack(
																new ColossusWebEntity((EntityType<ColossusWebEntity>) LanvirelModEntities.COLOSSUS_WEB.get(), 0,
																		0, 0,
																		projectileLevel),
																1, (byte) 0),
														entity, 5, true, false, false, AbstractArrow.Pickup.DISALLOWED);
												_entityToSpawn.m_6034_(_ent.m_20185_(), _ent.m_20188_() - 0.1, _ent.m_20189_());
												_entityToSpawn.m_6686_(_ent.m_20154_().f_82479_, _ent.m_20154_().f_82480_, _ent.m_20154_().f_82481_, (float) (4 + distance_shoot_higher / 15), 0);
												projectileLevel.m_7967_(_entityToSpawn);
											}
										}
										// Third web of the second volley, offset on Z.
										entity.m_7618_(EntityAnchorArgument.Anchor.EYES,
												new Vec3((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20185_()
														+ (delta_x_estimate * (distance_only / lead)),
														((entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20186_())
																+ distance_shoot_higher + (delta_y_estimate * (distance_only / lead)),
														(entity instanceof Mob _entity ? _entity.m_5448_() : null).m_20189_()
																- Mth.m_216271_(RandomSource.m_216327_(), 2, (int) (2 + distance_shoot_higher / 20))
																+ (delta_z_estimate * (distance_only / lead))));
										{
											Entity _ent = entity;
											Level projectileLevel = _ent.m_9236_();
											if (!projectileLevel.m_5776_()) {
												Projectile _entityToSpawn = initArrowProjectile(
														createArrowWeaponItemStack(
																new ColossusWebEntity((EntityType<ColossusWebEntity>) LanvirelModEntities.COLOSSUS_WEB.get(), 0,
																		0, 0,
																		projectileLevel),
																1, (byte) 0),
														entity, 5, true, false, false, AbstractArrow.Pickup.DISALLOWED);
												_entityToSpawn.m_6034_(_ent.m_20185_(), _ent.m_20188_() - 0.1, _ent.m_20189_());
												_entityToSpawn.m_6686_(_ent.m_20154_().f_82479_, _ent.m_20154_().f_82480_, _ent.m_20154_().f_82481_, (float) (4 + distance_shoot_higher / 15), 0);
												projectileLevel.m_7967_(_entityToSpawn);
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
		// Rider handling and the cooldown countdown run only when world.m_5776_() is false.
		if (!world.m_5776_()) {
			if (entity.m_6688_() != null) {
				// When the capability is absent, a new PlayerVariables supplies its default
				// holdingspace value.
				if (((entity.m_6688_().getCapability(LanvirelModVariables.PLAYER_VARIABLES).orElseGet(LanvirelModVariables.PlayerVariables::new))
						.holdingspace) == true) {
					// The swing shot is possible only while holdingspace is set and a ServerPlayer
					// gives none of the four movement inputs; any other case with holdingspace set
					// goes to the else branch.
					if (entity.m_6688_() instanceof ServerPlayer _player && ((!ExtraProceduresSupport.serverPlayerInput(_player, "forward"))
							&& !ExtraProceduresSupport.serverPlayerInput(_player, "back") && !ExtraProceduresSupport.serverPlayerInput(_player, "left")
							&& !ExtraProceduresSupport.serverPlayerInput(_player, "right"))) {
						entity.m_6858_(false);
						// The cooldown reads 0 for entities that are not SpiderColossusEntity, so
						// they can always fire.
						if (ExtraProceduresSupport.isHandSwinging(entity.m_6688_(), InteractionHand.MAIN_HAND)
								&& (((entity instanceof SpiderColossusEntity _datEntI
										? _datEntI.m_20088_().m_135370_(SpiderColossusEntity.DATA_ride_attack_cooldown)
										: 0)) <= 0)) {
							if (entity instanceof SpiderColossusEntity) {
								((SpiderColossusEntity) entity).setControllerAnimation("procedure", "webattack");
							}
							// A cooldown of 40 blocks the next swing shot for 40 calls, since each
							// call below subtracts one.
							if (entity instanceof SpiderColossusEntity _datEntSetI)
								_datEntSetI.m_20088_().m_135381_(SpiderColossusEntity.DATA_ride_attack_cooldown, 40);
							// The web is created 10 ticks later and reads the entity's position
							// and look vector at that time, with a fixed speed of 4.
							LanvirelMod.queueServerWork(10, () -> {
								{
									Entity _ent = entity;
									Level projectileLevel = _ent.m_9236_();
									if (!projectileLevel.m_5776_()) {
										Projectile _entityToSpawn = initArrowProjectile(
												createArrowWeaponItemStack(
														new ColossusWebEntity((EntityType<ColossusWebEntity>) LanvirelModEntities.COLOSSUS_WEB.get(), 0, 0, 0,
																projectileLevel),
														1, (byte) 0),
												entity, 5, true, false, false, AbstractArrow.Pickup.DISALLOWED);
										_entityToSpawn.m_6034_(_ent.m_20185_(), _ent.m_20188_() - 0.1, _ent.m_20189_());
										_entityToSpawn.m_6686_(_ent.m_20154_().f_82479_, _ent.m_20154_().f_82480_, _ent.m_20154_().f_82481_, 4, 0);
										projectileLevel.m_7967_(_entityToSpawn);
									}
								}
							});
						}
					} else {
						// This also covers holdingspace with a movement input, or a controller
						// that is not a ServerPlayer; the effect is reapplied on every call while
						// that holds.
						entity.m_6858_(true);
						if ((entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()))
							_entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, 1, false, false));
					}
				} else {
					entity.m_6858_(false);
				}
			} else {
				entity.m_6858_(false);
			}
			// Counts the cooldown down by one per call and stops at 0.
			if (((entity instanceof SpiderColossusEntity _datEntI ? _datEntI.m_20088_().m_135370_(SpiderColossusEntity.DATA_ride_attack_cooldown) : 0)) > 0) {
				if (entity instanceof SpiderColossusEntity _datEntSetI)
					_datEntSetI.m_20088_()
							.m_135381_(SpiderColossusEntity.DATA_ride_attack_cooldown,
									(entity instanceof SpiderColossusEntity _datEntI ? _datEntI.m_20088_().m_135370_(SpiderColossusEntity.DATA_ride_attack_cooldown) : 0) - 1);
			}
		}
	}

	/**
	 * Passes shooter to m_5602_ and damage to m_36781_, applies the three optional flags (fire
	 * sets m_20254_ to 100), stores the pickup rule, and returns the same instance. Every caller
	 * here passes damage 5, silent true, the other two flags false, and DISALLOWED.
	 */
	private static AbstractArrow initArrowProjectile(AbstractArrow _entityToSpawn, Entity shooter, float damage, boolean silent,
			boolean fire, boolean particles, AbstractArrow.Pickup pickup) {
		_entityToSpawn.m_5602_(shooter);
		_entityToSpawn.m_36781_(damage);
		if (silent)
			_entityToSpawn.m_20225_(true);
		if (fire)
			_entityToSpawn.m_20254_(100);
		if (particles)
			_entityToSpawn.m_36762_(true);
		_entityToSpawn.f_36705_ = pickup;
		return _entityToSpawn;
	}

	/**
	 * Changes only the given projectile and creates no item stack; knockback and piercing are
	 * applied only when positive, so with the callers' 1 and 0 only knockback is set.
	 */
	private static AbstractArrow createArrowWeaponItemStack(AbstractArrow _entityToSpawn, int knockback, byte piercing) {
		if (knockback > 0)
			_entityToSpawn.m_36735_(knockback);
		if (piercing > 0)
			_entityToSpawn.m_36767_(piercing);
		return _entityToSpawn;
	}
}
