// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface HolderGetter<T> {
	Holder.Reference<T> getOrThrow(ResourceKey<T> key);

	interface Provider {
		/**
		 * Always returns a new empty set without any lookup in this stub, unlike Minecraft, which
		 * looks the tag up and throws for a missing one.
		 */
		default <T> HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
			return new HolderSet.Named<>(tag);
		}
	}
}
