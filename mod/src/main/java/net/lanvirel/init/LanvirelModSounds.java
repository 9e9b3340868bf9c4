/*
 * Registers eight mod sound events through one helper, so each event's registry id and its sound
 * location come from a single name string. Each holder binds when the register fires on the mod
 * bus. After that, get() gives the SoundEvent to pass to playSound.
 */
package net.lanvirel.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class LanvirelModSounds {
	/** The mod's own sounds, which its mobs and procedures look up by id in the sound event registry. */
	public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(Registries.SOUND_EVENT, "lanvirel");
	public static final DeferredHolder<SoundEvent, SoundEvent> CREEPY_ARTHROPOD = register("creepy_arthropod");
	public static final DeferredHolder<SoundEvent, SoundEvent> CREEPY_ARTHROPOD_LARGE = register("creepy_arthropod_large");
	public static final DeferredHolder<SoundEvent, SoundEvent> CREEPY_ARTHROPOD_TINY = register("creepy_arthropod_tiny");
	public static final DeferredHolder<SoundEvent, SoundEvent> FLYINGMOTH1 = register("flyingmoth1");
	public static final DeferredHolder<SoundEvent, SoundEvent> HEARTBEATS = register("heartbeats");
	public static final DeferredHolder<SoundEvent, SoundEvent> HORNETBUZZLONG = register("hornetbuzzlong");
	public static final DeferredHolder<SoundEvent, SoundEvent> HORNETBUZZSHORT = register("hornetbuzzshort");
	public static final DeferredHolder<SoundEvent, SoundEvent> SILENCE = register("silence");

	/**
	 * The name becomes lanvirel:<name> for both the registry key and the sound location, which
	 * must match an entry in the mod's sounds.json. A variable-range event has no fixed range: it
	 * is heard 16 blocks at volume 1 or less, and 16 times the volume above that, so volume 2
	 * gives 32 blocks.
	 */
	private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
		return REGISTRY.register(name, () -> SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("lanvirel", name)));
	}
}
