// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

public class EntityType<T extends Entity> {
	public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", Builder.of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F));
	public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
	public static final EntityType<Silverfish> SILVERFISH = register("silverfish", Builder.<Silverfish>of(Silverfish::new, MobCategory.MONSTER).sized(0.4F, 0.3F));
	public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F));

	private final EntityFactory<T> factory;
	private final EntityDimensions dimensions;
	private final String descriptionId;

	private EntityType(EntityFactory<T> factory, EntityDimensions dimensions, String descriptionId) {
		this.factory = factory;
		this.dimensions = dimensions;
		this.descriptionId = descriptionId;
	}

	private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
		ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, key.identifier(), builder.build(key));
	}

	@Nullable
	public T create(Level level, EntitySpawnReason reason) {
		// Unlike the game, which returns null when the type's feature flags are off in the level,
		// this stub never checks flags.
		T entity = this.factory.create(this, level);
		if (entity != null)
			entity.refreshDimensions();
		return entity;
	}

	/**
	 * A saved entity made again: of the type its id names, loaded, in the level, with its saved passengers seated on it;
	 * null when the id names no type.
	 */
	@Nullable
	public static Entity loadEntityRecursive(ValueInput input, Level level, EntitySpawnReason reason) {
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(input.getStringOr("id", "")));
		Entity entity = type != null ? type.create(level, reason) : null;
		if (entity == null)
			return null;
		entity.load(input);
		// The game's method takes a function that decides what becomes of each loaded entity; this
		// stub always adds it to the level.
		level.addFreshEntity(entity);
		for (ValueInput saved : input.childrenListOrEmpty("Passengers")) {
			Entity passenger = loadEntityRecursive(saved, level, reason);
			if (passenger != null)
				passenger.startRiding(entity, true);
		}
		return entity;
	}

	@Nullable
	public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
		T entity = this.create(level, reason);
		if (entity == null)
			return null;
		entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
		if (entity instanceof Mob mob) {
			mob.yHeadRot = mob.getYRot();
			mob.yBodyRot = mob.getYRot();
			mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), reason, null);
		}
		level.addFreshEntity(entity);
		return entity;
	}

	public EntityDimensions getDimensions() {
		return this.dimensions;
	}

	public float getWidth() {
		return this.dimensions.width();
	}

	// No type that the stand-in builds is fire-immune.
	public boolean fireImmune() {
		return false;
	}

	// The stand-in world loads no tag data, so every entity type tag is empty.
	public boolean is(TagKey<EntityType<?>> tag) {
		return false;
	}

	public Component getDescription() {
		return Component.translatable(this.descriptionId);
	}

	@Override
	public String toString() {
		return this.descriptionId;
	}

	@FunctionalInterface
	public interface EntityFactory<T extends Entity> {
		@Nullable
		T create(EntityType<T> type, Level level);
	}

	public static class Builder<T extends Entity> {
		private final EntityFactory<T> factory;
		private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);

		private Builder(EntityFactory<T> factory) {
			this.factory = factory;
		}

		/**
		 * The category is dropped here; in the game the built type keeps it.
		 */
		public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
			return new Builder<>(factory);
		}

		public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
			return new Builder<>((type, level) -> null);
		}

		public Builder<T> sized(float width, float height) {
			this.dimensions = EntityDimensions.scalable(width, height);
			return this;
		}

		public EntityType<T> build(ResourceKey<EntityType<?>> key) {
			String descriptionId = "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath();
			return new EntityType<>(this.factory, this.dimensions, descriptionId);
		}
	}
}
