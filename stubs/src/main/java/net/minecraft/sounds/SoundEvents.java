// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class SoundEvents {
	/**
	 * The host's sound fields are references registered in the sound event registry; these two are
	 * direct holders that are not registered.
	 */
	public static final Holder<SoundEvent> SHIELD_BLOCK = event("item.shield.block");
	public static final Holder<SoundEvent> SHIELD_BREAK = event("item.shield.break");

	// the game's own sounds that the mod looks up by id, in the sound event registry as the host's bootstrap puts them
	static {
		for (String name : new String[] { "block.stone.break", "entity.generic.death", "entity.generic.explode", "entity.generic.hurt", "entity.lightning_bolt.thunder",
				"entity.spider.death", "entity.spider.hurt", "entity.wither.death", "item.crossbow.shoot" })
			Registry.register(BuiltInRegistries.SOUND_EVENT, Identifier.withDefaultNamespace(name), SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name)));
	}

	/** Called by the registries as they are made, as the host's bootstrap loads its sounds. */
	public static void bootstrap() {
	}

	private static Holder<SoundEvent> event(String name) {
		return Holder.direct(SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name)));
	}
}
