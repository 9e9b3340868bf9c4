// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

public final class EntityReference<T extends Entity> {
	private final UUID uuid;
	@Nullable
	private T entity;

	private EntityReference(UUID uuid, @Nullable T entity) {
		this.uuid = uuid;
		this.entity = entity;
	}

	public static <T extends Entity> EntityReference<T> of(T entity) {
		return new EntityReference<>(entity.getUUID(), entity);
	}

	public static <T extends Entity> EntityReference<T> of(UUID uuid) {
		return new EntityReference<>(uuid, null);
	}

	public UUID getUUID() {
		return this.uuid;
	}

	public boolean matches(Entity entity) {
		return this.uuid.equals(entity.getUUID());
	}

	@Nullable
	public T getEntity(Level level, Class<T> type) {
		if (this.entity != null && !this.entity.isRemoved())
			return this.entity;
		for (Entity candidate : level.getEntities((Entity) null, new net.minecraft.world.phys.AABB(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7), e -> e.getUUID().equals(this.uuid))) {
			if (type.isInstance(candidate)) {
				this.entity = type.cast(candidate);
				return this.entity;
			}
		}
		return null;
	}
}
