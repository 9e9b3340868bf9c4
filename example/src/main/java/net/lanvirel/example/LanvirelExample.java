package net.lanvirel.example;

import java.util.Set;
import java.util.TreeSet;

import net.lanvirel.LanvirelMod;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The start: does the mod loader's part and no more. It builds LanvirelMod on the served event bus, posts the
 * registry and setup events, and prints what the lanvirel registries hold.
 */
public class LanvirelExample {
	public static void main(String[] args) {
		IEventBus modBus = BusBuilder.builder().build();
		new LanvirelMod(modBus, new ModContainer("lanvirel"));
		// One RegisterEvent per registry, in the order the registries were made: blocks come before items, so the
		// block items find their blocks.
		for (Registry<?> registry : BuiltInRegistries.REGISTRY)
			modBus.post(new RegisterEvent(registry.key(), registry));
		modBus.post(new FMLCommonSetupEvent());
		modBus.post(new RegisterPayloadHandlersEvent());
		for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
			Set<String> ids = new TreeSet<>();
			for (Identifier id : registry.keySet())
				if (id.getNamespace().equals(LanvirelMod.MODID))
					ids.add(id.getPath());
			if (!ids.isEmpty())
				System.out.println(registry.key().location() + " (" + ids.size() + "): " + String.join(", ", ids));
		}
	}
}
