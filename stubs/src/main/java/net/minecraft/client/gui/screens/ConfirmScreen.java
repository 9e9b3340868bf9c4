// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

// the message is not drawn here, so it is not kept
public class ConfirmScreen extends Screen {
	protected final BooleanConsumer callback;

	public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
		super(title);
		this.callback = callback;
	}

	// the host's two buttons hand the user's choice to the callback
	@Override
	protected void init() {
		// Literal labels here, where Minecraft uses its translated Yes and No texts.
		addRenderableWidget(Button.builder(Component.literal("Yes"), button -> this.callback.accept(true)).bounds(this.width / 2 - 155, this.height / 6 + 96, 150, 20).build());
		addRenderableWidget(Button.builder(Component.literal("No"), button -> this.callback.accept(false)).bounds(this.width / 2 + 5, this.height / 6 + 96, 150, 20).build());
	}
}
