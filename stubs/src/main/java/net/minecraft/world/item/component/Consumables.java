// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemUseAnimation;

public class Consumables {
	public static Consumable.Builder defaultFood() {
		return Consumable.builder().consumeSeconds(1.6F).animation(ItemUseAnimation.EAT);
	}

}
