// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
	private String value = "";
	private int maxLength = 32;
	private Consumer<String> responder;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
		if (this.responder != null)
			this.responder.accept(this.value);
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		if (this.value.length() > maxLength)
			setValue(this.value);
	}

	// the box is not drawn here, so its text colour is not kept
	public void setTextColor(int textColor) {
	}

	public void setResponder(Consumer<String> responder) {
		this.responder = responder;
	}
}
