/*
 * Starts the mod outside the game by having ModLoader build it for the client side, then prints a
 * summary to standard output. For each built-in registry it lists the sorted paths of the lanvirel
 * entries, then the number of stacks in the one creative tab, the number of entity renderers and
 * the number of subscriber classes.
 */
package net.lanvirel.example;

import java.util.Set;
import java.util.TreeSet;

import net.lanvirel.LanvirelMod;
import net.lanvirel.init.LanvirelModTabs;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * The start: does the mod loader's part and no more. The stand-in loader builds the mod bus, constructs LanvirelMod,
 * registers its subscriber classes and posts the registry and setup events; then this prints what the lanvirel
 * registries hold.
 */
public class LanvirelExample {
	public static void main(String[] args) {
		ModLoader loader = ModLoader.load(LanvirelMod.class, Dist.CLIENT);
		for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
			// A TreeSet sorts the paths, so the printed order does not depend on how the registry
			// iterates its keys.
			Set<String> ids = new TreeSet<>();
			for (Identifier id : registry.keySet())
				if (id.getNamespace().equals(LanvirelMod.MODID))
					ids.add(id.getPath());
			// Registries with no lanvirel entries print nothing.
			if (!ids.isEmpty())
				System.out.println(registry.key().identifier() + " (" + ids.size() + "): " + String.join(", ", ids));
		}
		// The tab's display list is filled by buildContents, so it has to run before the count
		// below is read.
		LanvirelModTabs.AR_PH_EX.get().buildContents(new CreativeModeTab.ItemDisplayParameters(false));
		System.out.println("creative tab lanvirel:ar_ph_ex lists " + LanvirelModTabs.AR_PH_EX.get().getDisplayItems().size() + " stacks");
		System.out.println("entity renderers registered: " + loader.event(EntityRenderersEvent.RegisterRenderers.class).getRenderers().size());
		System.out.println("event handler classes registered: " + loader.subscribers.size());
	}
}
