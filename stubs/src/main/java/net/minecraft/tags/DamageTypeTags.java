// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
	public static final TagKey<DamageType> BYPASSES_COOLDOWN = create("bypasses_cooldown");
	public static final TagKey<DamageType> BYPASSES_SHIELD = create("bypasses_shield");
	public static final TagKey<DamageType> IS_EXPLOSION = create("is_explosion");
	public static final TagKey<DamageType> IS_PROJECTILE = create("is_projectile");

	private static TagKey<DamageType> create(String name) {
		return TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
	}
}
