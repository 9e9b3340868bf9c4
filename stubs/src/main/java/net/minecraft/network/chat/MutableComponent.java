// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
	// a literal text, or a translation key (shown as the key: no language is loaded; its arguments are not kept)
	private final String text;
	private final String key;
	private final List<Component> siblings = new ArrayList<>();
	private Style style = Style.EMPTY;

	MutableComponent(String text, String key) {
		this.text = text;
		this.key = key;
	}

	@Override
	public Style getStyle() {
		return this.style;
	}

	public MutableComponent setStyle(Style style) {
		this.style = style;
		return this;
	}

	@Override
	public List<Component> getSiblings() {
		return this.siblings;
	}

	@Override
	public String getString() {
		StringBuilder b = new StringBuilder(this.text != null ? this.text : this.key);
		for (Component c : this.siblings)
			b.append(c.getString());
		return b.toString();
	}

	@Override
	public MutableComponent copy() {
		MutableComponent c = new MutableComponent(this.text, this.key);
		c.style = this.style;
		c.siblings.addAll(this.siblings);
		return c;
	}

	@Override
	public String toString() {
		return this.getString();
	}
}
