// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public final class ModelLayers {
	public static final ModelLayerLocation SLIME = new ModelLayerLocation(Identifier.withDefaultNamespace("slime"), "main");
	public static final ModelLayerLocation COD = new ModelLayerLocation(Identifier.withDefaultNamespace("cod"), "main");

	private ModelLayers() {
	}
}
