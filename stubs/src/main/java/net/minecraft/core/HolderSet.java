// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> {
	/**
	 * The set of a tag. Tags are not loaded in the stand-in host, so the set holds nothing.
	 */
	final class Named<T> implements HolderSet<T> {
		public Named(TagKey<T> key) {
		}
	}
}
