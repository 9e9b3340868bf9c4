// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface DamageTypes {
	ResourceKey<DamageType> IN_FIRE = register("in_fire");
	ResourceKey<DamageType> LIGHTNING_BOLT = register("lightning_bolt");
	ResourceKey<DamageType> IN_WALL = register("in_wall");
	ResourceKey<DamageType> CRAMMING = register("cramming");
	ResourceKey<DamageType> FREEZE = register("freeze");
	ResourceKey<DamageType> FALL = register("fall");
	ResourceKey<DamageType> CACTUS = register("cactus");
	ResourceKey<DamageType> DROWN = register("drown");
	ResourceKey<DamageType> GENERIC = register("generic");
	ResourceKey<DamageType> GENERIC_KILL = register("generic_kill");
	ResourceKey<DamageType> MAGIC = register("magic");
	ResourceKey<DamageType> WITHER = register("wither");
	ResourceKey<DamageType> DRAGON_BREATH = register("dragon_breath");
	ResourceKey<DamageType> FALLING_ANVIL = register("falling_anvil");
	ResourceKey<DamageType> MOB_ATTACK = register("mob_attack");
	ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack");
	ResourceKey<DamageType> ARROW = register("arrow");
	ResourceKey<DamageType> TRIDENT = register("trident");
	ResourceKey<DamageType> EXPLOSION = register("explosion");
	ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion");
	ResourceKey<DamageType> WITHER_SKULL = register("wither_skull");

	/** Creates the key and puts its damage type into the level's damage type registry. */
	@SuppressWarnings("unchecked")
	private static ResourceKey<DamageType> register(String name) {
		ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
		Registry<DamageType> registry = (Registry<DamageType>) BuiltInRegistries.REGISTRY.getValue(Identifier.withDefaultNamespace("damage_type"));
		// Every type gets zero exhaustion here, while most of the host's damage types carry 0.1.
		Registry.register(registry, key.identifier(), new DamageType(name, 0.0F));
		return key;
	}
}
