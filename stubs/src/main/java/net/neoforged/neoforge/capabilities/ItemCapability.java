// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A capability of item stacks: the provider registered for the stack's item builds the answer.
 */
public final class ItemCapability<T, C> {
	private final Identifier name;
	private final Map<Item, ICapabilityProvider<ItemStack, C, T>> providers = new HashMap<>();

	private ItemCapability(Identifier name) {
		this.name = name;
	}

	public static <T, C> ItemCapability<T, C> create(Identifier name) {
		// A new capability on each call; NeoForge reuses the one already made for that name and
		// types.
		return new ItemCapability<>(name);
	}

	void register(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
		if (providers.putIfAbsent(item, provider) != null)
			throw new IllegalStateException("Duplicate provider of " + name + " for " + item);
	}

	public T getCapability(ItemStack stack, C context) {
		if (stack.isEmpty())
			return null;
		ICapabilityProvider<ItemStack, C, T> provider = providers.get(stack.getItem());
		return provider == null ? null : provider.getCapability(stack, context);
	}
}
