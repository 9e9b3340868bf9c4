// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
	EntityRenderer<T, ?> create(Context context);

	class Context {
		private final ItemModelResolver itemModelResolver = new ItemModelResolver();

		public ModelPart bakeLayer(ModelLayerLocation layer) {
			return new ModelPart(layer);
		}

		public ItemModelResolver getItemModelResolver() {
			return this.itemModelResolver;
		}
	}
}
