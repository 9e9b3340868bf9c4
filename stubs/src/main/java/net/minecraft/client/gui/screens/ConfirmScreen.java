// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.network.chat.Component;

// no button of the screen is pressed here, so the callback and message are not kept
public class ConfirmScreen extends Screen {
	public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
		super(title);
	}
}
