package net.lanvirel.init;

import net.lanvirel.world.features.treedecorators.WebbedWastelandFruitDecorator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType;

public class LanvirelModBiomeDecorators {

	public static void load() {
		// This decorator is registered under the id lanvirel:webbed_wasteland_tree_fruit_decorator.
		register("webbed_wasteland_tree_fruit_decorator", WebbedWastelandFruitDecorator.DECORATOR_TYPE);
	}

	private static void register(String registryname, TreeDecoratorType<?> treeDecoratorType) {
		// The "lanvirel" namespace is fixed, so every name passed in lands under it.
		Registry.register(BuiltInRegistries.TREE_DECORATOR_TYPE, Identifier.fromNamespaceAndPath("lanvirel", registryname), treeDecoratorType);
	}
}
