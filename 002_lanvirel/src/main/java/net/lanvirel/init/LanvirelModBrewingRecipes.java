/*
 * Adds one brewing recipe when Fabric's potion brewing builder runs: a water potion brewed with a
 * necrotic fang yields the potion of necrosis.
 */
package net.lanvirel.init;

import net.fabricmc.fabric.api.registry.FabricPotionBrewingBuilder;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.Ingredient;

public class LanvirelModBrewingRecipes {

	public static void load() {
		FabricPotionBrewingBuilder.BUILD.register(builder -> builder.registerPotionRecipe(Potions.WATER, Ingredient.of(LanvirelModItems.NECROTIC_FANG), LanvirelModPotions.POTION_OF_NECROSIS));
	}

}
