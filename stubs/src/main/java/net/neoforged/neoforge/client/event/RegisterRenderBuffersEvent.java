// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Fired on the mod bus while the fixed buffers are built; each registered render type gets a buffer of its own.
 */
public class RegisterRenderBuffersEvent extends Event implements IModBusEvent {
	private final Set<RenderType> renderBuffers = new LinkedHashSet<>();

	public void registerRenderBuffer(RenderType renderType) {
		// Only recorded here; no buffer is built from this set.
		this.renderBuffers.add(renderType);
	}
}
