/*
 * Defines a pickaxe whose tool stats come from an anonymous Tier built in the constructor, and
 * which raises block reach by 1 while held in the main hand. Most of its game hooks let
 * PickaxeItem decide first. They then pass the level, position, entity or stack to a lanvirel
 * procedure for extra effects. The glint check instead asks a procedure about the local player's
 * surroundings, and the tooltip gains five localized lines.
 */
package net.lanvirel.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;

import net.lanvirel.procedures.AbyssalBladeHasItemGlowingEffectProcedure;
import net.lanvirel.procedures.AbyssalPickaxeItemIsCraftedsmeltedProcedure;
import net.lanvirel.procedures.AbyssalPickaxeLivingEntityIsHitWithToolProcedure;
import net.lanvirel.procedures.AbyssalPickaxeRightclickedProcedure;
import net.lanvirel.procedures.AbyssalPickaxeToolInHandTickProcedure;
import net.lanvirel.procedures.BlockBrokenProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.ForgeMod;

/**
 * Pickaxe whose stats come from a fixed anonymous Tier. Every override calls super first and
 * returns super's result unchanged, so the lanvirel procedures only add effects after the base
 * behaviour.
 */
public class AbyssalPickaxeItem extends PickaxeItem {
	public AbyssalPickaxeItem() {
		// The anonymous Tier only returns constants, so every AbyssalPickaxeItem shares identical
		// tool stats. The 1 and -3f after it are PickaxeItem's attack damage and attack speed
		// arguments, and the properties mark the item RARE.
		super(new Tier() {
			public int m_6609_() {
				return 0;
			}

			public float m_6624_() {
				return 36f;
			}

			public float m_6631_() {
				return 8f;
			}

			public int m_6604_() {
				return 4;
			}

			public int m_6601_() {
				return 1;
			}

			public Ingredient m_6282_() {
				return Ingredient.m_151265_();
			}
		}, 1, -3f, new Item.Properties().m_41497_(Rarity.RARE).m_41486_());
	}
	/**
	 * Fixed so the reach modifier has the same identity on every call. A fresh UUID per call would
	 * make each returned modifier look like a new one to the attribute system.
	 */
	private static final java.util.UUID UUID_0 = java.util.UUID.fromString("7cb270cd-d6c9-384b-a81d-e5c93c174110");

	/**
	 * Only the main hand changes: super's modifiers are copied into a fresh builder and one
	 * ADDITION of 1 to Forge block reach is appended, so a base reach of 4.5 becomes 5.5 while
	 * held there. Every other slot gets super's map untouched.
	 */
	@Override
	public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot equipmentSlot, ItemStack stack) {
		if (equipmentSlot == EquipmentSlot.MAINHAND) {
			ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
			builder.putAll(super.getAttributeModifiers(equipmentSlot, stack));
			builder.put(ForgeMod.BLOCK_REACH.get(),
					new AttributeModifier(UUID_0, "Tool modifier", 1,
							AttributeModifier.Operation.ADDITION));
			return builder.build();
		}
		return super.getAttributeModifiers(equipmentSlot, stack);
	}

	/**
	 * The base result is captured before the procedure runs, so the procedure cannot change what
	 * is returned. The procedure gets the broken position as three integer coordinates, plus the
	 * breaking entity and the stack.
	 */
	public boolean m_6813_(ItemStack itemstack, Level world, BlockState blockstate, BlockPos pos, LivingEntity entity) {
		boolean retval = super.m_6813_(itemstack, world, blockstate, pos, entity);
		BlockBrokenProcedure.execute(world, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), entity, itemstack);
		return retval;
	}

	/**
	 * Only the entity that was hit reaches the procedure; the attacker is seen by super alone.
	 */
	public boolean m_7579_(ItemStack itemstack, LivingEntity entity, LivingEntity sourceentity) {
		boolean retval = super.m_7579_(itemstack, entity, sourceentity);
		AbyssalPickaxeLivingEntityIsHitWithToolProcedure.execute(entity);
		return retval;
	}

	/**
	 * The procedure runs after super has decided the outcome, and receives the player's
	 * coordinates and the stack carried in that result.
	 */
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		InteractionResultHolder<ItemStack> result = super.m_7203_(world, entity, hand);
		AbyssalPickaxeRightclickedProcedure.execute(world, entity.m_20185_(), entity.m_20186_(),
				entity.m_20189_(), entity, result.m_19095_());
		return result;
	}

	/**
	 * Appends five translation keys, in this order, after the base tooltip lines; the displayed
	 * text is whatever each key translates to.
	 */
	@Override
	public void m_7373_(ItemStack itemstack, Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		list.add(Component.m_237115_("item.lanvirel.abyssal_pickaxe.description_0"));
		list.add(Component.m_237115_("item.lanvirel.abyssal_pickaxe.description_1"));
		list.add(Component.m_237115_("item.lanvirel.abyssal_pickaxe.description_2"));
		list.add(Component.m_237115_("item.lanvirel.abyssal_pickaxe.description_3"));
		list.add(Component.m_237115_("item.lanvirel.abyssal_pickaxe.description_4"));
	}

	/**
	 * Once super's handling is done, the procedure gets the level and the crafted stack; the
	 * player is not passed on.
	 */
	@Override
	public void m_7836_(ItemStack itemstack, Level world, Player entity) {
		super.m_7836_(itemstack, world, entity);
		AbyssalPickaxeItemIsCraftedsmeltedProcedure.execute(world, itemstack);
	}

	@Override
	public void m_6883_(ItemStack itemstack, Level world, Entity entity, int slot, boolean selected) {
		super.m_6883_(itemstack, world, entity, slot, selected);
		// The tick procedure only fires for the selected slot, so a pickaxe elsewhere in the
		// inventory gets only super's tick.
		if (selected) {
			AbyssalPickaxeToolInHandTickProcedure.execute(world, entity.m_20185_(), entity.m_20186_(),
					entity.m_20189_(), entity, itemstack);
		}
	}

	/**
	 * Client-only glint check that ignores the stack. It reads the local player's level and x, y,
	 * z and returns the procedure's answer, so all stacks of this item agree at any moment.
	 */
	@OnlyIn(Dist.CLIENT)
	@Override
	public boolean m_5812_(ItemStack itemstack) {
		Entity entity = Minecraft.m_91087_().f_91074_;
		return AbyssalBladeHasItemGlowingEffectProcedure.execute(entity.m_9236_(), entity.m_20185_(),
				entity.m_20186_(), entity.m_20189_());
	}
}
