/*
 * Runs each tick for the scorpion impaler. It keeps an effect on the creature, counts down a spit
 * cooldown stored in the synced DATA_spit_time field, and fires venom spit. Spit fires on its own
 * at the attack target, or on request from the m_6688_ entity. Automatic spits launch 20 ticks
 * after the spray animation starts and rider spits after 10, both through queued server work. The
 * two helpers configure each VenomSpitEntity before it is placed, aimed and added to the level.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.ScorpionImpalerEntity;
import net.lanvirel.entity.VenomSpitEntity;
import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class ScorpionImpalerOnEntityTickUpdateProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// Reapplied only when missing, for 200 ticks at amplifier 0, not ambient and not visible.
		if (!(entity instanceof LivingEntity _livEnt ? _livEnt.m_21023_(MobEffects.f_19605_) : false)) {
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 0, false, false));
		}
		if ((entity instanceof ScorpionImpalerEntity _datEntI ? _datEntI.m_20088_().m_135370_(ScorpionImpalerEntity.DATA_spit_time) : 0) <= 0) {
			if (!entity.m_20160_()) {
				// Automatic spitting needs health below 90% of maximum. For example, with a
				// maximum of 40 it starts once health drops under 36.
				if ((entity instanceof LivingEntity livingEntity ? livingEntity.m_21223_() : -1f) < ((entity instanceof LivingEntity livingEntity1 ? livingEntity1.m_21233_() : -1f) * 0.9)) {
					if ((entity instanceof Mob _mobTarget ? _mobTarget.m_5448_() : null) != null) {
						if (entity instanceof ScorpionImpalerEntity animatable)
							animatable.setControllerAnimation("spray", "spray");
						// Turn towards the target and spit venom after a short wind-up
						LanvirelMod.queueServerWork(20, () -> {
							// The target is read again after the 20-tick delay, so a target that
							// was lost or a newly true m_20160_ cancels the shot.
							LivingEntity target = entity instanceof Mob _mob ? _mob.m_5448_() : null;
							if (target != null && !entity.m_20160_()) {
								if (!world.m_5776_())
									entity.m_7618_(EntityAnchorArgument.Anchor.EYES, new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() + 2, target.m_20189_()));
								Entity shootFrom = entity;
								Level projectileLevel = shootFrom.m_9236_();
								if (!projectileLevel.m_5776_()) {
									// Damage 5, silent, no fire, not critical and not collectable.
									// Knockback 1 is applied, while pierce 0 is skipped.
									Projectile _entityToSpawn = initArrowProjectile(createArrowWeaponItemStack(new VenomSpitEntity((EntityType) LanvirelModEntities.VENOM_SPIT.get(), 0, 0, 0, projectileLevel), 1, (byte) 0), entity, 5f, true, false, false, AbstractArrow.Pickup.DISALLOWED);
									// Starts 0.1 below the shooter's m_20188_ height and is
									// launched along m_20154_ with power 3 and no spread.
									_entityToSpawn.m_6034_(shootFrom.m_20185_(), shootFrom.m_20188_() - 0.1, shootFrom.m_20189_());
									_entityToSpawn.m_6686_(shootFrom.m_20154_().f_82479_, shootFrom.m_20154_().f_82480_, shootFrom.m_20154_().f_82481_, 3f, 0);
									projectileLevel.m_7967_(_entityToSpawn);
								}
							}
						});
					}
					// The cooldown resets to 150..210 ticks whenever the health check passes, even
					// without a target. A healthy-enough impaler with nothing to attack still
					// restarts the timer.
					if (entity instanceof ScorpionImpalerEntity _datEntSetI)
						_datEntSetI.m_20088_().m_135381_(ScorpionImpalerEntity.DATA_spit_time, Mth.m_216271_(RandomSource.m_216327_(), 150, 210));
				}
			}
		} else {
			// Counts the cooldown down by one per tick until it reaches 0, which re-enables both
			// spit paths.
			if (entity instanceof ScorpionImpalerEntity _datEntSetI)
				_datEntSetI.m_20088_().m_135381_(ScorpionImpalerEntity.DATA_spit_time, ((entity instanceof ScorpionImpalerEntity _datEntI ? _datEntI.m_20088_().m_135370_(ScorpionImpalerEntity.DATA_spit_time) : 0) - 1));
		}
		// Rider control runs only off the client. Holding jump while swinging the main hand fires
		// a spit once the shared cooldown is at or below 0.
		if (!world.m_5776_()) {
			if (entity.m_6688_() != null) {
				if (ExtraProceduresSupport.serverPlayerInput(entity.m_6688_(), "jump")) {
					if (ExtraProceduresSupport.isHandSwinging(entity.m_6688_(), InteractionHand.MAIN_HAND)) {
						if ((entity instanceof ScorpionImpalerEntity _datEntI ? _datEntI.m_20088_().m_135370_(ScorpionImpalerEntity.DATA_spit_time) : 0) <= 0) {
							if (entity instanceof ScorpionImpalerEntity animatable)
								animatable.setControllerAnimation("spray", "spray");
							// Setting 40 here caps rider spits at one per 40 ticks and also holds
							// back the automatic path, which reads the same cooldown.
							if (entity instanceof ScorpionImpalerEntity _datEntSetI)
								_datEntSetI.m_20088_().m_135381_(ScorpionImpalerEntity.DATA_spit_time, 40);
							LanvirelMod.queueServerWork(10, () -> {
								Entity shootFrom = entity;
								Level projectileLevel = shootFrom.m_9236_();
								if (!projectileLevel.m_5776_()) {
									Projectile _entityToSpawn = initArrowProjectile(createArrowWeaponItemStack(new VenomSpitEntity((EntityType) LanvirelModEntities.VENOM_SPIT.get(), 0, 0, 0, projectileLevel), 1, (byte) 0), entity, 5f, true, false, false, AbstractArrow.Pickup.DISALLOWED);
									_entityToSpawn.m_6034_(shootFrom.m_20185_(), shootFrom.m_20188_() - 0.1, shootFrom.m_20189_());
									// Launched with power 4, faster than the automatic spit's 3.
									_entityToSpawn.m_6686_(shootFrom.m_20154_().f_82479_, shootFrom.m_20154_().f_82480_, shootFrom.m_20154_().f_82481_, 4f, 0);
									projectileLevel.m_7967_(_entityToSpawn);
								}
							});
						}
					}
				} else {
					// Reset to false on every tick where jump is not held, and also when m_6688_
					// gives null.
					entity.m_6858_(false);
				}
			} else {
				entity.m_6858_(false);
			}
		}
	}

	/**
	 * Sets shooter and base damage first, then applies each optional flag only when requested. The
	 * flame option passes 100 to m_20254_.
	 */
	private static AbstractArrow initArrowProjectile(AbstractArrow entityToSpawn, Entity shooter, float damage, boolean isSilent, boolean isFlameArrow, boolean critical, AbstractArrow.Pickup arrowPickupType) {
		entityToSpawn.m_5602_(shooter);
		entityToSpawn.m_36781_(damage);
		if (isSilent)
			entityToSpawn.m_20225_(true);
		if (isFlameArrow)
			entityToSpawn.m_20254_(100);
		if (critical)
			entityToSpawn.m_36762_(true);
		entityToSpawn.f_36705_ = arrowPickupType;
		return entityToSpawn;
	}

	/**
	 * Only positive values are applied, so zero leaves the projectile's defaults untouched.
	 */
	private static AbstractArrow createArrowWeaponItemStack(AbstractArrow entityToSpawn, int knockback, byte arrowpierce) {
		if (knockback > 0)
			entityToSpawn.m_36735_(knockback);
		if (arrowpierce > 0)
			entityToSpawn.m_36767_(arrowpierce);
		return entityToSpawn;
	}
}
