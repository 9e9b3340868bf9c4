/*
 * Defines a single-stack, fire-resistant epic weapon that lengthens main-hand entity reach, glows,
 * and drops blocks as if it were the right tool. A right-click starts a bow-style hold, and
 * letting go runs RequiredForAnimProcedure before the base release logic. Each hit on a living
 * entity runs the base hurtEnemy first and then the hit procedure. The nested record feeds the
 * client a numeric model property taken from RandomReturnProcedure on every render, which lets the
 * item's model switch between ranges.
 */
package net.lanvirel.item;

import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.lanvirel.procedures.InfiniteTormentLivingEntityIsHitWithItemProcedure;
import net.lanvirel.procedures.RandomReturnProcedure;
import net.lanvirel.procedures.RequiredForAnimProcedure;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Item whose main-hand attribute map carries two separate entity-reach additions, and which runs
 * procedures on hit and on release.
 */
public class InfiniteTormentItem extends Item {
	/**
	 * Stack size, fire resistance and rarity are set on the passed properties before the attribute
	 * map, all in one chained builder call.
	 */
	public InfiniteTormentItem(Item.Properties properties) {
		// Two modifiers with different ids, so they stay separate entries: with both added, the
		// main-hand entity reach rises by 250 + 999 = 1249.
		super(properties.stacksTo(1).fireResistant().rarity(Rarity.EPIC).attributes(ItemAttributeModifiers.builder()
				.add(Attributes.ENTITY_INTERACTION_RANGE, new AttributeModifier(
						Identifier.fromNamespaceAndPath("lanvirel", "infinite_torment_attribute_0"), 250,
						AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
				.add(Attributes.ENTITY_INTERACTION_RANGE, new AttributeModifier(
						Identifier.fromNamespaceAndPath("lanvirel", "infinite_torment_attribute_1"), 999,
						AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
				.build()));
	}

	@Override
	public ItemUseAnimation getUseAnimation(ItemStack itemstack) {
		// BOW makes the holder draw the item back like a bow for as long as the use lasts.
		return ItemUseAnimation.BOW;
	}

	@Override
	public int getUseDuration(ItemStack itemstack, LivingEntity livingEntity) {
		// 128000 ticks is 6400 seconds at 20 ticks per second. Nearly every use therefore ends
		// when the player lets go, which calls releaseUsing, rather than by running out of time.
		return 128000;
	}

	@Override
	public boolean isFoil(ItemStack itemstack) {
		// Returning true shows the enchantment glint on every stack, enchanted or not.
		return true;
	}

	@Override
	public boolean isCorrectToolForDrops(ItemStack itemstack, BlockState state) {
		// True for every block state, so any block broken with this item yields the drops of a
		// correct tool.
		return true;
	}

	@Override
	public void appendHoverText(ItemStack itemstack, Item.TooltipContext context, TooltipDisplay tooltipDisplay,
			Consumer<Component> tooltip, TooltipFlag flag) {
		// The base lines come first, then the eight keys from description_0 to description_7 in
		// order.
		super.appendHoverText(itemstack, context, tooltipDisplay, tooltip, flag);
		tooltip.accept(Component.translatable("item.lanvirel.infinite_torment.description_0"));
		tooltip.accept(Component.translatable("item.lanvirel.infinite_torment.description_1"));
		tooltip.accept(Component.translatable("item.lanvirel.infinite_torment.description_2"));
		tooltip.accept(Component.translatable("item.lanvirel.infinite_torment.description_3"));
		tooltip.accept(Component.translatable("item.lanvirel.infinite_torment.description_4"));
		tooltip.accept(Component.translatable("item.lanvirel.infinite_torment.description_5"));
		tooltip.accept(Component.translatable("item.lanvirel.infinite_torment.description_6"));
		tooltip.accept(Component.translatable("item.lanvirel.infinite_torment.description_7"));
	}

	@Override
	public InteractionResult use(Level world, Player entity, InteractionHand hand) {
		InteractionResult retval = super.use(world, entity, hand);
		// The hold starts whatever super.use returned. That result is still handed back unchanged.
		entity.startUsingItem(hand);
		return retval;
	}

	@Override
	public void hurtEnemy(ItemStack itemstack, LivingEntity entity, LivingEntity sourceentity) {
		super.hurtEnemy(itemstack, entity, sourceentity);
		// Runs on every hit. The level comes from the hit entity, not the attacker.
		InfiniteTormentLivingEntityIsHitWithItemProcedure.execute(entity.level(), entity, sourceentity);
	}

	@Override
	public boolean releaseUsing(ItemStack itemstack, Level world, LivingEntity entity, int time) {
		// Stack, level, entity and duration are all ignored.
		RequiredForAnimProcedure.execute();
		// The procedure runs before the base release logic, and the base result is returned.
		return super.releaseUsing(itemstack, world, entity, time);
	}

	/**
	 * Model property lanvirel:infinite_torment/random, the value of RandomReturnProcedure. No input
	 * is passed, so neither the stack nor the holder feeds it.
	 */
	public record RandomProperty() implements RangeSelectItemModelProperty {
		/**
		 * A unit codec writes no fields and always decodes to this one instance, because the
		 * record has no state.
		 */
		public static final MapCodec<RandomProperty> MAP_CODEC = MapCodec.unit(new RandomProperty());

		@Override
		public float get(ItemStack itemStackToRender, @Nullable ClientLevel clientWorld, @Nullable ItemOwner itemOwner, int seed) {
			// All four arguments, including the seed, are ignored. The procedure's result is cast
			// to float on each call.
			return (float) RandomReturnProcedure.execute();
		}

		@Override
		public MapCodec<RandomProperty> type() {
			return MAP_CODEC;
		}
	}
}
