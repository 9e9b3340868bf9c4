// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class ItemCooldowns {
	// cooldowns by group: the tick they started and the tick they end, on this object's own tick count
	private final Map<Identifier, long[]> cooldowns = new HashMap<>();
	private long tickCount;

	public Identifier getCooldownGroup(ItemStack stack) {
		Item item = stack.getItem();
		// Always the item's own id here, where the game first takes the group from the stack's
		// use-cooldown component when it has one.
		return item.getId() != null ? item.getId().identifier() : Identifier.withDefaultNamespace("unregistered_item");
	}

	public boolean isOnCooldown(ItemStack stack) {
		return this.getCooldownPercent(stack, 0.0F) > 0.0F;
	}

	public float getCooldownPercent(ItemStack stack, float partialTick) {
		long[] c = this.cooldowns.get(this.getCooldownGroup(stack));
		if (c == null)
			return 0.0F;
		float total = c[1] - c[0];
		float left = c[1] - (this.tickCount + partialTick);
		return Math.max(0.0F, Math.min(1.0F, left / total));
	}

	public void addCooldown(ItemStack stack, int ticks) {
		this.addCooldown(this.getCooldownGroup(stack), ticks);
	}

	public void addCooldown(Identifier group, int ticks) {
		if (ticks > 0)
			this.cooldowns.put(group, new long[] { this.tickCount, this.tickCount + ticks });
		else
			this.cooldowns.remove(group);
	}

	public void removeCooldown(Identifier group) {
		this.cooldowns.remove(group);
	}

	public void tick() {
		this.tickCount++;
		this.cooldowns.values().removeIf(c -> c[1] <= this.tickCount);
	}
}
