// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * A key mapping needs no entering here: the stand-in's mappings are pressed and read directly.
 */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
	/**
	 * NeoForge appends it to the options' key mappings instead.
	 */
	public void register(KeyMapping mapping) {
	}
}
