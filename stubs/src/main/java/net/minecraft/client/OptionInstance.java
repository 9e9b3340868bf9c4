// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client;

public class OptionInstance<T> {
	private T value;

	public OptionInstance(T value) {
		this.value = value;
	}

	public T get() {
		return this.value;
	}

	/**
	 * Stores any value, with no range check or change callback as Minecraft's option has.
	 */
	public void set(T value) {
		this.value = value;
	}
}
