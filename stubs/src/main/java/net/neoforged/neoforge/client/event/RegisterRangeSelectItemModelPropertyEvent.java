// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRangeSelectItemModelPropertyEvent extends Event implements IModBusEvent {
	private final Map<Identifier, MapCodec<? extends RangeSelectItemModelProperty>> properties = new LinkedHashMap<>();

	public void register(Identifier id, MapCodec<? extends RangeSelectItemModelProperty> codec) {
		// Codecs are only kept in this map; NeoForge enters them where item model properties are
		// decoded.
		if (this.properties.putIfAbsent(id, codec) != null)
			throw new IllegalArgumentException("Duplicate item model property " + id);
	}
}
