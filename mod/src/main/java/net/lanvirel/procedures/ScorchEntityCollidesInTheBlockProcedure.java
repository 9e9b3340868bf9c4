/*
 * Sets the given entity on fire for five seconds. Unless the entity is protected, it also gets
 * necrosis and darkness and takes in-fire damage. Protection needs a full infernal or full eternal
 * armour set together with a judgement blaster in either hand. Armour alone, or the blaster alone,
 * still lets the effects and damage through.
 */
package net.lanvirel.procedures;

import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModMobEffects;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class ScorchEntityCollidesInTheBlockProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// Arthropods in the lanvirel:the_crawling dimension are exempt from everything below,
		// including ignition.
		if (!((entity.level().dimension() == ResourceKey.create(Registries.DIMENSION, Identifier.parse("lanvirel:the_crawling"))) && entity.is(EntityTypeTags.ARTHROPOD))) {
			// Because && binds tighter than ||, this reads as (not full infernal and not full
			// eternal) or (not holding the blaster). For example, a full eternal set with the
			// blaster in the offhand makes both sides false, so the effects are skipped. The same
			// set with empty hands makes the right side true, so they apply.
			if (!(((entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.HEAD) : ItemStack.EMPTY).getItem() == LanvirelModItems.INFERNAL_HELMET.get())
					&& ((entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY).getItem() == LanvirelModItems.INFERNAL_CHESTPLATE.get())
					&& ((entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.LEGS) : ItemStack.EMPTY).getItem() == LanvirelModItems.INFERNAL_LEGGINGS.get())
					&& ((entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.INFERNAL_BOOTS.get()))
					&& !(((entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.HEAD) : ItemStack.EMPTY).getItem() == LanvirelModItems.ETERNAL_HELMET.get())
							&& ((entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY).getItem() == LanvirelModItems.ETERNAL_CHESTPLATE.get())
							&& ((entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.LEGS) : ItemStack.EMPTY).getItem() == LanvirelModItems.ETERNAL_LEGGINGS.get())
							&& ((entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.ETERNAL_BOOTS.get()))
					|| !((entity instanceof LivingEntity _livEnt ? _livEnt.getMainHandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.JUDGEMENT_BLASTER.get()
							|| (entity instanceof LivingEntity _livEnt ? _livEnt.getOffhandItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.JUDGEMENT_BLASTER.get())) {
				// Necrosis lasts 60 ticks at amplifier 1, with both ambient and particle flags
				// false. The client-side check means only the server adds the effect.
				if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
					_entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.NECROSIS, 60, 1, (false), (false)));
				// Darkness lasts only 2 ticks, so it ends almost at once unless it is applied
				// again.
				if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
					_entity.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 2, 1, (false), (false)));
				// Deals 2 damage using the IN_FIRE damage type looked up from the registry. It
				// runs only when the entity's level is a ServerLevel.
				if (entity.level() instanceof ServerLevel _level)
					entity.hurtServer(_level, new DamageSource(world.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(DamageTypes.IN_FIRE)), 2);
			}
			// Ignition sits outside the protection check, so even a protected entity catches fire;
			// only the arthropod exemption above prevents it.
			entity.igniteForSeconds(5);
		}
	}
}
