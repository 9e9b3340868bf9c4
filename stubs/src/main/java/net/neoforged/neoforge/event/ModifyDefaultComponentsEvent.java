// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Lets mods change the default components of items, after the registries are filled.
 */
public class ModifyDefaultComponentsEvent extends Event implements IModBusEvent {
	@FunctionalInterface
	public interface Modifier {
		void modify(DataComponentMap.Builder components, HolderLookup.Provider registryContext, Item item);
	}

	private final HolderLookup.Provider registryContext = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);

	public ModifyDefaultComponentsEvent() {
	}

	public void modify(ItemLike item, Modifier modifier) {
		Item target = item.asItem();
		DataComponentMap.Builder components = DataComponentMap.builder().addAll(target.components());
		modifier.modify(components, registryContext, target);
		target.modifyDefaultComponentsFrom(components.build());
	}
}
