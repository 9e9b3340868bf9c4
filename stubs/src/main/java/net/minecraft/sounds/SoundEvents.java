// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class SoundEvents {
	public static final Holder<SoundEvent> SHIELD_BLOCK = event("item.shield.block");
	public static final Holder<SoundEvent> SHIELD_BREAK = event("item.shield.break");

	private static Holder<SoundEvent> event(String name) {
		return Holder.direct(SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name)));
	}
}
