/*
 * Runs every tick for the spider patriarch and drives three behaviours: breaking blocks around its
 * body, a web-shooting cycle against its target, and sprinting and web shots controlled by a
 * rider. Block breaking runs every 10 ticks through a BlockBlast that must be entered and left in
 * pairs. The web cycle is timed by tickCount modulo a period that depends on health. Tick 0 of
 * each period decides what happens, ticks 13 and 27 sample the target's position, and ticks 14 and
 * 28 fire volleys of three webs aimed ahead of the target using that sample. Persistent data
 * carries the decision and the samples between ticks, and DATA_ride_attack_cooldown limits how
 * often the rider can shoot.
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
	 * Expects one call per tick. x, y and z are used only for the particle burst; every other
	 * position is read live from the entity. A null entity returns at once.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// These locals restart at 0 on every call, so nothing computed here survives to the next
		// tick; anything needed across ticks goes into persistent data.
		double falling_shoot = 0;
		double shoot_distance = 0;
		double lead = 0;
		double distance_x = 0;
		double distance_y = 0;
		double distance_z = 0;
		double shoot_low = 0;
		// Block breaking runs for untamed spiders, and for tamed ones only while something rides
		// them.
		if ((!(entity instanceof TamableAnimal _tamIsSit ? _tamIsSit.isTame() : false) || entity.isVehicle())) {
			// Fires every 10 ticks, only on a server level, only when both the mod's griefing
			// setting and the mobGriefing game rule allow it, and only when the spider is
			// aggressive or ridden.
			if (entity.tickCount % 10 == 0 && ConfigurationSettingsConfiguration.LANVIREL_GRIEFING.get()
					&& world instanceof ServerLevel && (((ServerLevel) world).getGameRules().get(GameRules.MOB_GRIEFING))
					&& (((entity instanceof Mob _entAgg ? _entAgg.isAggressive() : false) || entity.isVehicle()))) {
				{
					// The centre sits 3 blocks above the spider's mid-height; each of the three
					// size arguments adds 2 to either the attack-box width or half the body
					// height.
					ExtraProceduresSupport.BlockBlast blastForLoop = ExtraProceduresSupport.prepareBoxBlockBlast(world, entity,
							(entity.getX()), (entity.getY() + entity.getBbHeight() / 2 + 3), (entity.getZ()),
							AttackboxDimensions.read(entity, false) + 2, (entity.getBbHeight() / 2 + 2),
							AttackboxDimensions.read(entity, false) + 2, 2, false);
					// prepareBoxBlockBlast may return null, and then this tick's breaking is
					// skipped.
					if (blastForLoop != null) {
						// enterBlockBlast returns the blast that was active before; the finally
						// block restores it, so an exception in accept or finish cannot leave this
						// blast installed.
						ExtraProceduresSupport.BlockBlast previousBlastForLoop = ExtraProceduresSupport.enterBlockBlast(blastForLoop);
						try {
							for (BlockPos _bpos : blastForLoop.positions) {
								// Positions refused by beginBlock are skipped and never reach
								// accept.
								if (!blastForLoop.beginBlock(_bpos)) {
									continue;
								}
								double positionx = _bpos.getX();
								double positiony = _bpos.getY();
								double positionz = _bpos.getZ();
								{
									ExtraProceduresSupport.currentBlastState();
									blastForLoop.accept(_bpos);
								}
							}
							// finish runs once after every position, still inside the try, so the
							// previous blast is restored after it.
							blastForLoop.finish();
						} finally {
							ExtraProceduresSupport.leaveBlockBlast(previousBlastForLoop);
						}
					}
				}
			}
		}
		// Only untamed spiders run the web cycle.
		if (!(entity instanceof TamableAnimal _tamIsSit ? _tamIsSit.isTame() : false)) {
			// The cycle only starts once health drops below 80% of maximum.
			if (((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 0.8) > (entity instanceof LivingEntity _livEnt ? _livEnt.getHealth() : -1)) {
				// the lower the health, the shorter the web attack cycle
				if (((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 0.25) > (entity instanceof LivingEntity _livEnt ? _livEnt.getHealth() : -1)) {
					// Example: with max health 200, health 40 is below 50, so the period is 140
					// ticks; health 90 falls in the 50% band and gives 200 ticks.
					shoot_low = 140;
				} else if (((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 0.5) > (entity instanceof LivingEntity _livEnt ? _livEnt.getHealth() : -1)) {
					shoot_low = 200;
				} else if (((entity instanceof LivingEntity _livEnt ? _livEnt.getMaxHealth() : -1) * 0.8) > (entity instanceof LivingEntity _livEnt ? _livEnt.getHealth() : -1)) {
					shoot_low = 400;
				} else {
					shoot_low = 800;
				}
				// Tick 0 of each period decides, from the target's distance, whether the web
				// volleys at ticks 13 to 28 fire or a close-range hair burst is queued instead.
				if (entity.tickCount % shoot_low == 0) {
					// With no target the flag is cleared, so the later volley ticks do nothing.
					if ((entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null) != null) {
						// Turning toward the target and playing the web animation both need the
						// server and a clear ray; the distance decision below runs either way.
						if (!world.isClientSide() && ExtraProceduresSupport.rayLineOfSight(entity, (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null))) {
							entity.lookAt(EntityAnchorArgument.Anchor.EYES,
									new Vec3((entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getX(), (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getY(),
											(entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getZ()));
							if (entity instanceof SpiderColossusEntity) {
								((SpiderColossusEntity) entity).setControllerAnimation("procedure", "webattack");
							}
						}
						// Targets farther than 15 blocks get web volleys; closer ones get the hair
						// burst.
						if ((entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).position().distanceTo(entity.position()) > 15) {
							entity.getPersistentData().putBoolean("eligible_web_cycle", true);
						} else {
							entity.getPersistentData().putBoolean("eligible_web_cycle", false);
							if ((entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).position().distanceTo(entity.position()) < 16) {
								// Two chained 20-tick delays: particles appear after 20 ticks and
								// effects land 20 ticks later. The particles use the x, y and z
								// passed to this call, while the effect area uses the spider's
								// position when the second task runs.
								LanvirelMod.queueServerWork(20, () -> {
									if (world instanceof ServerLevel _level)
										_level.sendParticles((SimpleParticleType) (LanvirelModParticleTypes.URTICATE_HAIR.get()), x, y, z, 200, 0.4, 0.4, 0.4, 1);
									LanvirelMod.queueServerWork(20, () -> {
										{
											final Vec3 _center = new Vec3((entity.getX()), (entity.getY()), (entity.getZ()));
											// The box reaches 15 blocks in every direction from
											// the centre. Every entity in it is collected and
											// sorted nearest first, which only sets the order in
											// which effects are applied.
											List<Entity> _entfound = world.getEntitiesOfClass(Entity.class, new AABB(_center, _center).inflate(15), e -> true).stream()
													.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.distanceToSqr(_center))).toList();
											for (Entity entityiterator : _entfound) {
												if (entityiterator instanceof LivingEntity _livEnt && !_livEnt.level().isClientSide())
													_livEnt.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 80, 0, false, false));
												if (entityiterator instanceof LivingEntity _livEnt && !_livEnt.level().isClientSide())
													_livEnt.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 80, 0, false, false));
												if (entityiterator instanceof LivingEntity _livEnt && !_livEnt.level().isClientSide())
													_livEnt.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0, false, false));
												if (entityiterator instanceof LivingEntity _livEnt && !_livEnt.level().isClientSide())
													_livEnt.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1, false, false));
											}
										}
									});
								});
							}
						}
					} else {
						// Cleared when there is no target at tick 0, so a flag stored in an
						// earlier period cannot trigger volleys in this one.
						entity.getPersistentData().putBoolean("eligible_web_cycle", false);
					}
				}
				// Volleys need a target plus the flag stored at tick 0 of this period; the flag
				// lives in persistent data because each call starts with fresh locals.
				if ((entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null) != null && entity.getPersistentData().getBooleanOr("eligible_web_cycle", false)) {
					// remember the target position one tick before firing to estimate its movement
					if (entity.tickCount % shoot_low == 13) {
						// Stores the target's position one tick before the first volley; tick 14
						// subtracts it to get the target's movement per tick.
						entity.getPersistentData().putDouble("target_speed_compare_x", (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getX());
						entity.getPersistentData().putDouble("target_speed_compare_y", (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getY());
						entity.getPersistentData().putDouble("target_speed_compare_z", (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getZ());
					} else if (entity.tickCount % shoot_low == 14) {
						// falling_shoot is always still 0 at this point in a call, so lead comes
						// out as 4.
						lead = 4 + falling_shoot / 80;
						if (lead == 0)
							lead = 4;
						// The volley fires only if the target is still more than 15 blocks away at
						// this tick.
						shoot_distance = (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).position().distanceTo(entity.position());
						if (shoot_distance > 15) {
							// Raises the aim to allow for range and height difference: a target 30
							// blocks away and 6 blocks above gives 30/10 + 6/60 = 3.1 blocks.
							falling_shoot = shoot_distance / 10 + ((entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getY() - entity.getY()) / 60;
							// Movement since tick 13, which is about one tick of motion;
							// getDoubleOr falls back to 0 if no sample was stored.
							distance_x = (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getX() - entity.getPersistentData().getDoubleOr("target_speed_compare_x", 0);
							distance_y = (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getY() - entity.getPersistentData().getDoubleOr("target_speed_compare_y", 0);
							distance_z = (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getZ() - entity.getPersistentData().getDoubleOr("target_speed_compare_z", 0);
							// All three webs need line of sight and the server side at this tick.
							if (ExtraProceduresSupport.rayLineOfSight(entity, (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null)) && !world.isClientSide()) {
								// The aim point leads the target by its per-tick motion times
								// shoot_distance / lead. A target moving 0.2 blocks per tick in x
								// at 30 blocks, with lead 4, shifts the aim by 0.2 × 7.5 = 1.5
								// blocks.
								entity.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3((entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getX()
										+ distance_x * (shoot_distance / lead), (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getY() + falling_shoot + distance_y * (shoot_distance / lead),
										(entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getZ() + distance_z * (shoot_distance / lead)));
								{
									Entity _shootFrom = entity;
									Level projectileLevel = _shootFrom.level();
									if (!projectileLevel.isClientSide()) {
										// The web is built as an arrow-type projectile owned by
										// the spider, with base damage 5; it is silent, not
										// burning, has no crit particles and cannot be picked up.
										Projectile _entityToSpawn = initArrowProjectile(
												new ColossusWebEntity(LanvirelModEntities.COLOSSUS_WEB.get(), 0, 0, 0, projectileLevel,
														createArrowWeaponItemStack(projectileLevel, 1, (byte) 0)),
												entity, (float) 5, true, false, false, AbstractArrow.Pickup.DISALLOWED);
										// Spawns at the spider's x and z just below eye height,
										// then launches along the look vector set by the lookAt
										// call above.
										_entityToSpawn.setPos(_shootFrom.getX(), _shootFrom.getEyeY() - 0.1, _shootFrom.getZ());
										// Speed rises with falling_shoot: 4 + 3.1/15 ≈ 4.21 in the
										// worked example, with inaccuracy 0.
										_entityToSpawn.shoot(_shootFrom.getLookAngle().x, _shootFrom.getLookAngle().y, _shootFrom.getLookAngle().z, (float) (4 + falling_shoot / 15), 0);
										projectileLevel.addFreshEntity(_entityToSpawn);
									}
								}
								// The second web aims at the same point shifted in +x by
								// Mth.nextInt(2, 2 + falling_shoot/20). With falling_shoot 3.1 the
								// upper bound is (int) 2.155 = 2, so the shift is exactly 2
								// blocks.
								entity.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3((entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getX()
										+ Mth.nextInt(RandomSource.create(), 2, (int) (2 + falling_shoot / 20)) + distance_x * (shoot_distance / lead),
										(entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getY() + falling_shoot + distance_y * (shoot_distance / lead),
										(entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getZ() + distance_z * (shoot_distance / lead)));
								{
									Entity _shootFrom = entity;
									Level projectileLevel = _shootFrom.level();
									if (!projectileLevel.isClientSide()) {
										Projectile _entityToSpawn = initArrowProjectile(
												new ColossusWebEntity(LanvirelModEntities.COLOSSUS_WEB.get(), 0, 0, 0, projectileLevel,
														createArrowWeaponItemStack(projectileLevel, 1, (byte) 0)),
												entity, (float) 5, true, false, false, AbstractArrow.Pickup.DISALLOWED);
										_entityToSpawn.setPos(_shootFrom.getX(), _shootFrom.getEyeY() - 0.1, _shootFrom.getZ());
										_entityToSpawn.shoot(_shootFrom.getLookAngle().x, _shootFrom.getLookAngle().y, _shootFrom.getLookAngle().z, (float) (4 + falling_shoot / 15), 0);
										projectileLevel.addFreshEntity(_entityToSpawn);
									}
								}
								// The third web shifts the point in +z by the same kind of random
								// amount, spreading the volley around the predicted spot.
								entity.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3((entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getX()
										+ distance_x * (shoot_distance / lead), (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getY() + falling_shoot + distance_y * (shoot_distance / lead),
										(entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getZ() + Mth.nextInt(RandomSource.create(), 2, (int) (2 + falling_shoot / 20))
												+ distance_z * (shoot_distance / lead)));
								{
									Entity _shootFrom = entity;
									Level projectileLevel = _shootFrom.level();
									if (!projectileLevel.isClientSide()) {
										Projectile _entityToSpawn = initArrowProjectile(
												new ColossusWebEntity(LanvirelModEntities.COLOSSUS_WEB.get(), 0, 0, 0, projectileLevel,
														createArrowWeaponItemStack(projectileLevel, 1, (byte) 0)),
												entity, (float) 5, true, false, false, AbstractArrow.Pickup.DISALLOWED);
										_entityToSpawn.setPos(_shootFrom.getX(), _shootFrom.getEyeY() - 0.1, _shootFrom.getZ());
										_entityToSpawn.shoot(_shootFrom.getLookAngle().x, _shootFrom.getLookAngle().y, _shootFrom.getLookAngle().z, (float) (4 + falling_shoot / 15), 0);
										projectileLevel.addFreshEntity(_entityToSpawn);
									}
								}
							}
						}
					} else if (entity.tickCount % shoot_low == 27) {
						// Second position sample, taken one tick before the second volley, just as
						// at tick 13.
						entity.getPersistentData().putDouble("target_speed_compare_x", (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getX());
						entity.getPersistentData().putDouble("target_speed_compare_y", (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getY());
						entity.getPersistentData().putDouble("target_speed_compare_z", (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getZ());
					} else if (entity.tickCount % shoot_low == 28) {
						// Here movement is computed before the range check, the reverse of the
						// order at tick 14; lead again comes out as 4.
						distance_x = (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getX() - entity.getPersistentData().getDoubleOr("target_speed_compare_x", 0);
						distance_y = (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getY() - entity.getPersistentData().getDoubleOr("target_speed_compare_y", 0);
						distance_z = (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getZ() - entity.getPersistentData().getDoubleOr("target_speed_compare_z", 0);
						lead = 4 + falling_shoot / 80;
						if (lead == 0)
							lead = 4;
						shoot_distance = (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).position().distanceTo(entity.position());
						if (shoot_distance > 15) {
							falling_shoot = shoot_distance / 10 + ((entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getY() - entity.getY()) / 60;
							if (ExtraProceduresSupport.rayLineOfSight(entity, (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null)) && !world.isClientSide()) {
								entity.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3((entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getX()
										+ distance_x * (shoot_distance / lead), (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getY() + falling_shoot + distance_y * (shoot_distance / lead),
										(entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getZ() + distance_z * (shoot_distance / lead)));
								{
									Entity _shootFrom = entity;
									Level projectileLevel = _shootFrom.level();
									if (!projectileLevel.isClientSide()) {
										Projectile _entityToSpawn = initArrowProjectile(
												new ColossusWebEntity(LanvirelModEntities.COLOSSUS_WEB.get(), 0, 0, 0, projectileLevel,
														createArrowWeaponItemStack(projectileLevel, 1, (byte) 0)),
												entity, (float) 5, true, false, false, AbstractArrow.Pickup.DISALLOWED);
										_entityToSpawn.setPos(_shootFrom.getX(), _shootFrom.getEyeY() - 0.1, _shootFrom.getZ());
										_entityToSpawn.shoot(_shootFrom.getLookAngle().x, _shootFrom.getLookAngle().y, _shootFrom.getLookAngle().z, (float) (4 + falling_shoot / 15), 0);
										projectileLevel.addFreshEntity(_entityToSpawn);
									}
								}
								// This volley mirrors the first, but the side webs shift in -x and
								// then -z, so the two volleys together cover both sides of the
								// predicted point.
								entity.lookAt(EntityAnchorArgument.Anchor.EYES,
										new Vec3((entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getX()
												- Mth.nextInt(RandomSource.create(), 2, (int) (2 + falling_shoot / 20)) + distance_x * (shoot_distance / lead),
												(entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getY() + falling_shoot + distance_y * (shoot_distance / lead),
												(entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getZ() + distance_z * (shoot_distance / lead)));
								{
									Entity _shootFrom = entity;
									Level projectileLevel = _shootFrom.level();
									if (!projectileLevel.isClientSide()) {
										Projectile _entityToSpawn = initArrowProjectile(
												new ColossusWebEntity(LanvirelModEntities.COLOSSUS_WEB.get(), 0, 0, 0, projectileLevel,
														createArrowWeaponItemStack(projectileLevel, 1, (byte) 0)),
												entity, (float) 5, true, false, false, AbstractArrow.Pickup.DISALLOWED);
										_entityToSpawn.setPos(_shootFrom.getX(), _shootFrom.getEyeY() - 0.1, _shootFrom.getZ());
										_entityToSpawn.shoot(_shootFrom.getLookAngle().x, _shootFrom.getLookAngle().y, _shootFrom.getLookAngle().z, (float) (4 + falling_shoot / 15), 0);
										projectileLevel.addFreshEntity(_entityToSpawn);
									}
								}
								entity.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3((entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getX()
										+ distance_x * (shoot_distance / lead), (entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getY() + falling_shoot + distance_y * (shoot_distance / lead),
										(entity instanceof Mob _mobTgt ? _mobTgt.getTarget() : null).getZ() - Mth.nextInt(RandomSource.create(), 2, (int) (2 + falling_shoot / 20))
												+ distance_z * (shoot_distance / lead)));
								{
									Entity _shootFrom = entity;
									Level projectileLevel = _shootFrom.level();
									if (!projectileLevel.isClientSide()) {
										Projectile _entityToSpawn = initArrowProjectile(
												new ColossusWebEntity(LanvirelModEntities.COLOSSUS_WEB.get(), 0, 0, 0, projectileLevel,
														createArrowWeaponItemStack(projectileLevel, 1, (byte) 0)),
												entity, (float) 5, true, false, false, AbstractArrow.Pickup.DISALLOWED);
										_entityToSpawn.setPos(_shootFrom.getX(), _shootFrom.getEyeY() - 0.1, _shootFrom.getZ());
										_entityToSpawn.shoot(_shootFrom.getLookAngle().x, _shootFrom.getLookAngle().y, _shootFrom.getLookAngle().z, (float) (4 + falling_shoot / 15), 0);
										projectileLevel.addFreshEntity(_entityToSpawn);
									}
								}
							}
						}
					}
				}
			}
		}
		// Rider controls and the cooldown countdown run only on the server.
		if (!world.isClientSide()) {
			if (entity.getControllingPassenger() != null) {
				// holdingspace is read from the rider's attached player variables; when it is
				// false the spider stops sprinting.
				if (entity.getControllingPassenger().getData(LanvirelModVariables.PLAYER_VARIABLES).holdingspace) {
					// A ServerPlayer rider pressing none of the four movement inputs puts the
					// spider into shooting stance. Moving, or a rider that is not a ServerPlayer,
					// makes it sprint instead.
					if (entity.getControllingPassenger() instanceof ServerPlayer _rider && !ExtraProceduresSupport.serverPlayerInput(_rider, "forward")
							&& !ExtraProceduresSupport.serverPlayerInput(_rider, "back") && !ExtraProceduresSupport.serverPlayerInput(_rider, "left")
							&& !ExtraProceduresSupport.serverPlayerInput(_rider, "right")) {
						entity.setSprinting(false);
						// A main-hand swing fires a web only once the cooldown has reached 0.
						if (ExtraProceduresSupport.isHandSwinging(entity.getControllingPassenger(), InteractionHand.MAIN_HAND)
								&& ((entity instanceof SpiderColossusEntity _datEntI ? _datEntI.getEntityData().get(SpiderColossusEntity.DATA_ride_attack_cooldown) : 0) <= 0)) {
							if (entity instanceof SpiderColossusEntity) {
								((SpiderColossusEntity) entity).setControllerAnimation("procedure", "webattack");
							}
							// The cooldown of 40 is reduced by 1 per call further down, so the
							// rider's next shot becomes possible about 40 ticks later.
							if (entity instanceof SpiderColossusEntity _datEntSetI)
								_datEntSetI.getEntityData().set(SpiderColossusEntity.DATA_ride_attack_cooldown, 40);
							// The web leaves 10 ticks after the animation starts, along the
							// spider's look vector at that later moment, at a fixed speed of 4
							// with no lead or arc.
							LanvirelMod.queueServerWork(10, () -> {
								{
									Entity _shootFrom = entity;
									Level projectileLevel = _shootFrom.level();
									if (!projectileLevel.isClientSide()) {
										Projectile _entityToSpawn = initArrowProjectile(
												new ColossusWebEntity(LanvirelModEntities.COLOSSUS_WEB.get(), 0, 0, 0, projectileLevel,
														createArrowWeaponItemStack(projectileLevel, 1, (byte) 0)),
												entity, (float) 5, true, false, false, AbstractArrow.Pickup.DISALLOWED);
										_entityToSpawn.setPos(_shootFrom.getX(), _shootFrom.getEyeY() - 0.1, _shootFrom.getZ());
										_entityToSpawn.shoot(_shootFrom.getLookAngle().x, _shootFrom.getLookAngle().y, _shootFrom.getLookAngle().z, 4, 0);
										projectileLevel.addFreshEntity(_entityToSpawn);
									}
								}
							});
						}
					} else {
						// Moving with space held makes the spider sprint and renews Speed II for
						// 40 ticks on each call, so the boost runs out shortly after the rider
						// stops.
						entity.setSprinting(true);
						if (entity instanceof LivingEntity _livEnt && !_livEnt.level().isClientSide())
							_livEnt.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 1, false, false));
					}
				} else {
					entity.setSprinting(false);
				}
			} else {
				entity.setSprinting(false);
			}
			// Lowers the ride cooldown by one per call; it never goes below 0 because this only
			// runs while the value is positive.
			if (((entity instanceof SpiderColossusEntity _datEntI ? _datEntI.getEntityData().get(SpiderColossusEntity.DATA_ride_attack_cooldown) : 0) > 0)
					&& (entity instanceof SpiderColossusEntity _datEntSetI))
				_datEntSetI.getEntityData().set(SpiderColossusEntity.DATA_ride_attack_cooldown, ((entity instanceof SpiderColossusEntity _datEntI ? _datEntI.getEntityData().get(SpiderColossusEntity.DATA_ride_attack_cooldown) : 0) - 1));
		}
	}

	/**
	 * Configures an arrow-type projectile that has already been built and returns the same
	 * instance. fire sets it burning for 100 seconds, and particles marks it as a critical arrow;
	 * every call in this class passes silent as true and the other two as false.
	 */
	private static AbstractArrow initArrowProjectile(AbstractArrow entityToSpawn, Entity shooter, float damage, boolean silent, boolean fire, boolean particles, AbstractArrow.Pickup pickup) {
		entityToSpawn.setOwner(shooter);
		entityToSpawn.setBaseDamage(damage);
		if (silent)
			entityToSpawn.setSilent(true);
		if (fire)
			entityToSpawn.igniteForSeconds(100);
		if (particles)
			entityToSpawn.setCritArrow(true);
		// Pickup is set on the field directly and controls whether players can collect the
		// projectile after it lands.
		entityToSpawn.pickup = pickup;
		return entityToSpawn;
	}

	/**
	 * Builds the arrow ItemStack that the web projectile receives as its weapon item, enchanted
	 * with Knockback and Piercing at the given levels; a level of 0 or below adds nothing. Every
	 * call here passes knockback 1 and piercing 0.
	 */
	private static ItemStack createArrowWeaponItemStack(Level level, int knockback, byte piercing) {
		ItemStack itemstack = new ItemStack(Items.ARROW);
		if (knockback > 0)
			itemstack.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.KNOCKBACK), knockback);
		if (piercing > 0)
			itemstack.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.PIERCING), piercing);
		return itemstack;
	}
}
