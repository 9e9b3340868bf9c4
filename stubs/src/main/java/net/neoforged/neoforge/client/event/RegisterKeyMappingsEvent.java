// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
	private final List<KeyMapping> keyMappings = new ArrayList<>();

	public void register(KeyMapping mapping) {
		this.keyMappings.add(mapping);
	}

	public List<KeyMapping> getKeyMappings() {
		return this.keyMappings;
	}
}
