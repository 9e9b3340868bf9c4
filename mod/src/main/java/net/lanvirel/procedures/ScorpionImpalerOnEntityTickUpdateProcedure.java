/*
 * Drives the scorpion impaler each tick. It keeps regeneration on, counts down the synced
 * DATA_spit_time cooldown, fires an automatic venom spit at its target when it is hurt, and lets a
 * controlling rider fire one with jump plus a main-hand swing. Both paths set the cooldown first
 * and then fire through a delayed task that calls spit. spit builds a VenomSpitEntity using
 * initArrowProjectile and an arrow stack from createArrowWeaponItemStack. DATA_spit_time is the
 * only state the two paths share, so a reset by either one holds both back until it counts down to
 * zero.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.ScorpionImpalerEntity;
import net.lanvirel.entity.VenomSpitEntity;
import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class ScorpionImpalerOnEntityTickUpdateProcedure {
	/**
	 * Runs every tick. It keeps an effect applied, counts down the DATA_spit_time cooldown, and
	 * spits venom either on its own at a target or on rider input.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// The 200-tick regeneration is applied only when it is absent, so it is reapplied after it
		// ends rather than on every tick.
		if (!(entity instanceof LivingEntity _livEnt ? _livEnt.hasEffect(MobEffects.REGENERATION) : false)) {
			// hasEffect is checked on both sides, but the effect is added only on the server.
			// Amplifier 0 is the lowest level, and visible false hides its particles.
			if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
				_entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 0, false, false));
		}
		// Spitting is considered only once the cooldown reaches zero. While it is positive, the
		// else branch lowers it by one per tick.
		if ((entity instanceof ScorpionImpalerEntity _datEntI ? _datEntI.getEntityData().get(ScorpionImpalerEntity.DATA_spit_time) : 0) <= 0) {
			// A ridden impaler never spits on its own. While it is ridden, the cooldown is spent
			// only through the rider path below.
			if (!entity.isVehicle()) {
				// The automatic spit needs health below 90% of maximum, e.g. under 36 when the
				// maximum is 40.
				if ((entity instanceof LivingEntity livingEntity ? livingEntity.getHealth() : -1f) < ((entity instanceof LivingEntity livingEntity1 ? livingEntity1.getMaxHealth() : -1f) * 0.9)) {
					// An entity that is not a Mob reads as having no target, so it never starts
					// the spray.
					if ((entity instanceof Mob _mobTarget ? _mobTarget.getTarget() : null) != null) {
						// The animation starts now. The projectile follows only when the delayed
						// task runs.
						if (entity instanceof ScorpionImpalerEntity animatable)
							animatable.setControllerAnimation("spray", "spray");
						// Turn towards the target and spit venom after a short wind-up
						LanvirelMod.queueServerWork(20, () -> {
							// The target is read again after the 20-tick delay because it may have
							// been lost by then; nothing fires without one.
							LivingEntity target = entity instanceof Mob _mob ? _mob.getTarget() : null;
							// The delayed task rechecks isVehicle, so if a rider mounted during
							// the wait the automatic shot is dropped.
							if (target != null && !entity.isVehicle()) {
								// Aim point example: for a target with feet at y 64 and height
								// 1.8, the impaler looks toward y 67.8. The look vector, and so
								// the spit, tilts upward.
								if (!world.isClientSide())
									entity.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(target.getX(), target.getY() + target.getBbHeight() + 2, target.getZ()));
								// The automatic spit flies at speed 3 with no spread; the
								// rider-triggered spit uses 4.
								spit(entity, 3);
							}
						});
					}
					// The cooldown resets to 150..210 even when there is no target, so the health
					// check waits that long before running again.
					if (entity instanceof ScorpionImpalerEntity _datEntSetI)
						_datEntSetI.getEntityData().set(ScorpionImpalerEntity.DATA_spit_time, Mth.nextInt(RandomSource.create(), 150, 210));
				}
			}
		} else {
			// The zero check and this countdown run in the same tick, so a value of 1 becomes 0
			// here and is acted on only in the next tick. After a reset to 150, the next automatic
			// attempt comes 151 ticks later.
			if (entity instanceof ScorpionImpalerEntity _datEntSetI)
				_datEntSetI.getEntityData().set(ScorpionImpalerEntity.DATA_spit_time, ((entity instanceof ScorpionImpalerEntity _datEntI ? _datEntI.getEntityData().get(ScorpionImpalerEntity.DATA_spit_time) : 0) - 1));
		}
		// This runs after the countdown above, so a cooldown that reached 0 earlier in the same
		// tick already allows a rider spit.
		if (!world.isClientSide()) {
			if (entity.getControllingPassenger() != null) {
				// While jump is held, sprinting is left as it was. Only the else branches below
				// clear it.
				if (ExtraProceduresSupport.serverPlayerInput(entity.getControllingPassenger(), "jump")) {
					// The rider spit needs jump input and a main-hand swing together while the
					// cooldown is at zero.
					if (ExtraProceduresSupport.isHandSwinging(entity.getControllingPassenger(), InteractionHand.MAIN_HAND)) {
						if ((entity instanceof ScorpionImpalerEntity _datEntI ? _datEntI.getEntityData().get(ScorpionImpalerEntity.DATA_spit_time) : 0) <= 0) {
							if (entity instanceof ScorpionImpalerEntity animatable)
								animatable.setControllerAnimation("spray", "spray");
							// The cooldown is set to 40 at once, before the 10-tick delay, so held
							// input on the following ticks does not queue more spits. Because the
							// countdown runs before this check, held input fires again exactly 40
							// ticks later.
							if (entity instanceof ScorpionImpalerEntity _datEntSetI)
								_datEntSetI.getEntityData().set(ScorpionImpalerEntity.DATA_spit_time, 40);
							// This task does not retarget or recheck the rider. It fires along
							// whatever direction the impaler faces when the task runs.
							LanvirelMod.queueServerWork(10, () -> spit(entity, 4));
						}
					}
				} else {
					// Without jump input, or with no rider in control, sprinting is switched off on
					// every server tick.
					entity.setSprinting(false);
				}
			} else {
				entity.setSprinting(false);
			}
		}
	}

	/**
	 * Spit deals 5 damage, is silent, cannot be picked up, and has knockback 1 and no pierce. It
	 * leaves 0.1 below eye height along the look vector.
	 */
	private static void spit(Entity entity, float speed) {
		// The position and the look angle are both read from the impaler when the delayed task
		// runs, not when it was queued.
		Entity shootFrom = entity;
		Level projectileLevel = shootFrom.level();
		if (!projectileLevel.isClientSide()) {
			// The spit is built at the origin and moved by setPos below. The arrow stack comes
			// from createArrowWeaponItemStack with knockback 1 and pierce 0.
			Projectile _entityToSpawn = initArrowProjectile(new VenomSpitEntity(LanvirelModEntities.VENOM_SPIT.get(), 0, 0, 0, projectileLevel, createArrowWeaponItemStack(projectileLevel, 1, (byte) 0)), entity, 5f, true, false, false,
					AbstractArrow.Pickup.DISALLOWED);
			// The position must be set before shoot and addFreshEntity, or the projectile would
			// start at the origin it was built at.
			_entityToSpawn.setPos(shootFrom.getX(), shootFrom.getEyeY() - 0.1, shootFrom.getZ());
			// shoot normalizes the look vector and scales it by speed, 3 or 4 blocks per tick.
			// Inaccuracy 0 removes the random spread.
			_entityToSpawn.shoot(shootFrom.getLookAngle().x, shootFrom.getLookAngle().y, shootFrom.getLookAngle().z, speed, 0);
			projectileLevel.addFreshEntity(_entityToSpawn);
		}
	}

	/**
	 * Applies the shooter and flag settings in place and returns the same arrow, so a call can
	 * wrap the constructor directly. The owner set here is the shooter, who is credited with the
	 * hit.
	 */
	private static AbstractArrow initArrowProjectile(AbstractArrow entityToSpawn, Entity shooter, float damage, boolean isSilent, boolean isFlameArrow, boolean critical, AbstractArrow.Pickup arrowPickupType) {
		entityToSpawn.setOwner(shooter);
		entityToSpawn.setBaseDamage(damage);
		if (isSilent)
			entityToSpawn.setSilent(true);
		// Fire time is set only for flame arrows.
		if (isFlameArrow)
			entityToSpawn.igniteForSeconds(100);
		if (critical)
			entityToSpawn.setCritArrow(true);
		// Pickup decides whether a player can collect the landed projectile. spit passes
		// DISALLOWED.
		entityToSpawn.pickup = arrowPickupType;
		return entityToSpawn;
	}

	/**
	 * The arrow stack passed to the projectile; knockback and pierce are applied only when
	 * positive.
	 */
	private static ItemStack createArrowWeaponItemStack(Level level, int knockback, byte arrowpierce) {
		// Each call makes a fresh arrow stack. Enchantments are looked up through the level's
		// registry access, and lookupOrThrow and getOrThrow throw if the registry or the entry is
		// absent.
		ItemStack itemstack = new ItemStack(Items.ARROW);
		if (knockback > 0)
			itemstack.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.KNOCKBACK), knockback);
		// The byte pierce level is widened to int for enchant. spit passes 0, so this branch is
		// skipped.
		if (arrowpierce > 0)
			itemstack.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.PIERCING), (int) arrowpierce);
		return itemstack;
	}
}
