/*
 * Rescales the damage a living entity is about to take, on the server side only. onEntityDamage
 * passes the event's pending amount to ExtraProceduresSupport, calls execute, and writes the
 * resulting amount back to the event, with endDamage in a finally block closing the begin step.
 * execute multiplies that shared amount by 0.9, 0.8 or 0.6 when the victim wears a full matching
 * set and the attacker's relative yaw exceeds 120 in absolute value. It doubles the amount when
 * the attacker is a player whose inherent_power_cooldown is above 10800. Particles mark each
 * multiplier that fires.
 */
package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber
public class DamageReductionProcedure {
	public static boolean eventResult = true;

	@SubscribeEvent
	public static void onEntityDamage(LivingDamageEvent.Pre event) {
		// Skips the client copy of the event, so the damage is scaled once, on the logical server,
		// and particles are sent from there.
		if (event.getEntity().level().isClientSide())
			return;
		// beginDamage takes the event's pending damage and returns a frame, and execute works on
		// the amount read through damageAmount(), so both calls must bracket execute.
		ExtraProceduresSupport.DamageFrame previousDamage = ExtraProceduresSupport.beginDamage(event.getNewDamage());
		try {
			execute(event.getEntity().level(), event.getEntity().getX(), event.getEntity().getY(), event.getEntity().getZ(), event.getEntity(), event.getSource().getEntity());
			// The double amount is narrowed to float for the event. When execute returns early, as
			// for a source without an attacking entity, no multiplier has touched the amount.
			event.setNewDamage((float) ExtraProceduresSupport.damageAmount());
		} finally {
			// Sits in finally so endDamage runs even if execute or setNewDamage throws, pairing
			// each beginDamage with exactly one endDamage.
			ExtraProceduresSupport.endDamage(previousDamage);
		}
	}

	/**
	 * Each matching block multiplies the pending damage in turn, so an armour reduction and the
	 * power bonus compound. The tier blocks exclude one another because the feet slot holds a
	 * single item.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity sourceentity) {
		// Both entities are needed because the armour tests read the victim's slots while the yaw
		// and bonus tests need the attacker, so damage with no causing entity is left as is.
		if (entity == null || sourceentity == null)
			return;
		// Tier 1 applies with a full chitin set on the wearer. The attacker's absolute relative
		// yaw must exceed 120, and both +150 and -150 qualify.
		if ((entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_BOOTS.get()) {
			if ((entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.LEGS) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_LEGGINGS.get()) {
				if ((entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_CHESTPLATE.get()) {
					if ((entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.HEAD) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_HELMET.get()) {
						// An absolute yaw of exactly 120 fails the strict comparison, so the
						// reduction needs the attacker more than 120 off.
						if (Math.abs(ExtraProceduresSupport.relativeYawToEntity(entity, sourceentity)) > 120) {
							// Tier 1 keeps 90% of the damage, so 10 becomes 9.
							ExtraProceduresSupport.setDamageAmount(ExtraProceduresSupport.damageAmount() * 0.9);
							// Particles are spawned only on a server level.
							if (world instanceof ServerLevel _level)
								_level.sendParticles((SimpleParticleType) (LanvirelModParticleTypes.CHARCOAL.get()), x, y, z, 5, 0.3, 0.3, 0.3, 0.2);
						}
					}
				}
			}
		}
		// Tier 2 needs all four tier 2 pieces and keeps 80% of the damage, so 10 becomes 8.
		if ((entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_TIER_2_BOOTS.get()) {
			if ((entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.LEGS) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_TIER_2_LEGGINGS.get()) {
				if ((entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_TIER_2_CHESTPLATE.get()) {
					if ((entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.HEAD) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_TIER_2_HELMET.get()) {
						if (Math.abs(ExtraProceduresSupport.relativeYawToEntity(entity, sourceentity)) > 120) {
							ExtraProceduresSupport.setDamageAmount(ExtraProceduresSupport.damageAmount() * 0.8);
							// This is the same burst as tier 1: 5 charcoal particles at the
							// wearer's position, spread 0.3 on each axis, with speed 0.2.
							if (world instanceof ServerLevel _level)
								_level.sendParticles((SimpleParticleType) (LanvirelModParticleTypes.CHARCOAL.get()), x, y, z, 5, 0.3, 0.3, 0.3, 0.2);
						}
					}
				}
			}
		}
		// Boots may be tier 3 or juggernaut. The other three slots must all be tier 3 or all be
		// juggernaut, with no mixing among them.
		if ((((entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_TIER_3_BOOTS.get())
				|| ((entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.JUGGERNAUT_BOOTS.get()))
				&& (((entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.LEGS) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_TIER_3_LEGGINGS.get()
						&& (entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_TIER_3_CHESTPLATE.get()
						&& (entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.HEAD) : ItemStack.EMPTY).getItem() == LanvirelModItems.CHITIN_ARMOUR_TIER_3_HELMET.get())
				|| ((entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.LEGS) : ItemStack.EMPTY).getItem() == LanvirelModItems.JUGGERNAUT_LEGGINGS.get()
						&& (entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY).getItem() == LanvirelModItems.JUGGERNAUT_CHESTPLATE.get()
						&& (entity instanceof LivingEntity livingEntity ? livingEntity.getItemBySlot(EquipmentSlot.HEAD) : ItemStack.EMPTY).getItem() == LanvirelModItems.JUGGERNAUT_HELMET.get()))) {
			// The yaw test runs only after a full set is found, so a matching set hit with
			// absolute yaw 120 or less keeps the full damage.
			if (Math.abs(ExtraProceduresSupport.relativeYawToEntity(entity, sourceentity)) > 120) {
				// Keeps 60% of the damage, so 10 becomes 6.
				ExtraProceduresSupport.setDamageAmount(ExtraProceduresSupport.damageAmount() * 0.6);
				if (world instanceof ServerLevel _level)
					_level.sendParticles((SimpleParticleType) (LanvirelModParticleTypes.CHARCOAL.get()), x, y, z, 5, 0.3, 0.3, 0.3, 0.2);
			}
		}
		// A player attacker whose inherent_power_cooldown is above 10800 doubles the damage. With
		// the tier 3 reduction, 10 * 0.6 * 2 gives 12.
		if (sourceentity instanceof Player) {
			// Reads the attacker's own player variables, not the victim's. A value of exactly
			// 10800 does not qualify, while 10801 does.
			if ((sourceentity.getData(LanvirelModVariables.PLAYER_VARIABLES)).inherent_power_cooldown > 10800) {
				// Particles go at the victim's coordinates read afresh from entity, which match x,
				// y, z when called from onEntityDamage.
				if (world instanceof ServerLevel _level)
					_level.sendParticles(ParticleTypes.ELECTRIC_SPARK, entity.getX(), entity.getY(), entity.getZ(), 10, 0.15, 0.15, 0.15, 0.2);
				if (world instanceof ServerLevel _level)
					_level.sendParticles(ParticleTypes.SWEEP_ATTACK, entity.getX(), entity.getY(), entity.getZ(), 2, 0.15, 0.15, 0.15, 0.2);
				if (world instanceof ServerLevel _level)
					_level.sendParticles((SimpleParticleType) (LanvirelModParticleTypes.HEAVY_GOLD_SMOKE.get()), entity.getX(), entity.getY(), entity.getZ(), 2, 0.15, 0.15, 0.15, 0.2);
				// The doubling also applies when no armour matched, so 10 becomes 20. With tier 1
				// it gives 10 * 0.9 * 2 = 18.
				ExtraProceduresSupport.setDamageAmount(ExtraProceduresSupport.damageAmount() * 2);
			}
		}
	}
}
