// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends FormattedText {
	String getString();

	Style getStyle();

	List<Component> getSiblings();

	MutableComponent copy();

	static MutableComponent literal(String text) {
		return new MutableComponent(text, null);
	}

	static MutableComponent translatable(String key) {
		return new MutableComponent(null, key);
	}

	static Component empty() {
		return literal("");
	}
}
