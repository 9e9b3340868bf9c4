// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class KeyMapping {
	private final InputConstants.Key key;
	private boolean isDown;
	private final IKeyConflictContext keyConflictContext = KeyConflictContext.UNIVERSAL;

	/**
	 * The name and category are dropped here, while Minecraft's mapping keeps them.
	 */
	public KeyMapping(String name, int keyCode, Category category) {
		this.key = new InputConstants.Key(keyCode);
	}

	public InputConstants.Key getKey() {
		return this.key;
	}

	public boolean isDown() {
		return this.isDown;
	}

	public void setDown(boolean isDown) {
		this.isDown = isDown;
	}

	public KeyModifier getKeyModifier() {
		return KeyModifier.NONE;
	}

	public IKeyConflictContext getKeyConflictContext() {
		return this.keyConflictContext;
	}

	public record Category(Identifier id) {
		public static final Category MISC = new Category(Identifier.withDefaultNamespace("misc"));
		public static final Category MOVEMENT = new Category(Identifier.withDefaultNamespace("movement"));
		public static final Category GAMEPLAY = new Category(Identifier.withDefaultNamespace("gameplay"));
	}
}
