// Stand-in for the host (Brigadier), not the real class: only the members that the mod's code calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

public class RootCommandNode<S> extends CommandNode<S> {
	public RootCommandNode() {
		super(null, c -> true);
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public Object parse(StringReader reader) {
		return "";
	}
}
