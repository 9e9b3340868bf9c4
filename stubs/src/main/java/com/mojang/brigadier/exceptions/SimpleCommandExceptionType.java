// Stand-in for the host (Brigadier), not the real class: only the members that the mod's code calls.
package com.mojang.brigadier.exceptions;

import net.minecraft.network.chat.Component;

public class SimpleCommandExceptionType {
	private final Component message;

	public SimpleCommandExceptionType(Component message) {
		this.message = message;
	}

	public CommandSyntaxException create() {
		return new CommandSyntaxException(message.getString());
	}
}
