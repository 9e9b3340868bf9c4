// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.gamerules;

public final class GameRule<T> {
	private final String id;
	private final T defaultValue;

	public GameRule(String id, T defaultValue) {
		this.id = id;
		this.defaultValue = defaultValue;
	}

	public String id() {
		return this.id;
	}

	public T defaultValue() {
		return this.defaultValue;
	}
}
