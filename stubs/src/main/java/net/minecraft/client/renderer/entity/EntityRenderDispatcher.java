// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
	public static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();
	private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
	private final EntityRendererProvider.Context context = new EntityRendererProvider.Context();
	private AvatarRenderer<LocalPlayer> playerRenderer;

	@SuppressWarnings("unchecked")
	public <T extends Entity> EntityRenderer<T, ?> getRenderer(T entity) {
		if (entity instanceof LocalPlayer) {
			if (this.playerRenderer == null)
				this.playerRenderer = new AvatarRenderer<>(this.context);
			return (EntityRenderer<T, ?>) (EntityRenderer<?, ?>) this.playerRenderer;
		}
		return (EntityRenderer<T, ?>) this.renderers.computeIfAbsent(entity.getType(), type -> {
			EntityRendererProvider<Entity> provider = (EntityRendererProvider<Entity>) PROVIDERS.get(type);
			return provider == null ? null : provider.create(this.context);
		});
	}

	public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
		// Only removed entities are skipped here, while Minecraft asks the entity's renderer,
		// which also tests distance and the frustum.
		return !entity.isRemoved();
	}
}
