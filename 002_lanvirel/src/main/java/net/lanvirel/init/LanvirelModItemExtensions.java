/*
 * Registers SCORCH_CHARGE as furnace fuel burning 20,000 ticks through Fabric's fuel-value event.
 */
package net.lanvirel.init;

import net.fabricmc.fabric.api.registry.FuelValueEvents;

public class LanvirelModItemExtensions {
	public static void load(){
		FuelValueEvents.BUILD.register((builder, context) -> builder.add(LanvirelModItems.SCORCH_CHARGE, 20_000));
	}
}
