/*
 * Defines a glinting, fire-resistant food item with very large food values and three translated
 * tooltip lines. Its finishing hook passes the eater on to a separate procedure.
 */
package net.lanvirel.item;

import java.util.function.Consumer;

import net.lanvirel.procedures.ScorchedSoupPlayerFinishesUsingItemProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Food item that runs a procedure once the base finish logic is done. Eating takes 40 ticks.
 */
public class ScorchedSoupItem extends Item {
	public ScorchedSoupItem(Item.Properties properties) {
		// Saturation works out to 50 × 2 × 2 = 200, far past the food-level cap of 20, which also
		// limits saturation. alwaysEdible lets the soup be eaten at full hunger.
		super(properties.fireResistant().rarity(Rarity.EPIC).food(new FoodProperties.Builder().nutrition(50).saturationModifier(2f).alwaysEdible().build(),
				Consumables.defaultFood().consumeSeconds(2F).build()));
	}

	@Override
	public boolean isFoil(ItemStack itemstack) {
		// The glint shows on every stack, whether or not it is enchanted.
		return true;
	}

	@Override
	public void appendHoverText(ItemStack itemstack, Item.TooltipContext context, TooltipDisplay tooltipDisplay,
			Consumer<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(itemstack, context, tooltipDisplay, tooltip, flag);
		tooltip.accept(Component.translatable("item.lanvirel.scorched_soup.description_0"));
		tooltip.accept(Component.translatable("item.lanvirel.scorched_soup.description_1"));
		tooltip.accept(Component.translatable("item.lanvirel.scorched_soup.description_2"));
	}

	@Override
	public ItemStack finishUsingItem(ItemStack itemstack, Level world, LivingEntity entity) {
		ItemStack retval = super.finishUsingItem(itemstack, world, entity);
		// Because this runs after the base call, the food has already been applied when the
		// procedure sees the entity. The stack left by the base call is what gets returned.
		ScorchedSoupPlayerFinishesUsingItemProcedure.execute(entity);
		return retval;
	}
}
