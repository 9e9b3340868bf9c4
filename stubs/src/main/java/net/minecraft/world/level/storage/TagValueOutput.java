// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
	private final CompoundTag output;

	private TagValueOutput(CompoundTag output) {
		this.output = output;
	}

	public static TagValueOutput createWithoutContext(ProblemReporter reporter) {
		return new TagValueOutput(new CompoundTag());
	}

	public CompoundTag buildResult() {
		return this.output;
	}

	@Override
	public void putString(String key, String value) {
		this.output.putString(key, value);
	}

	@Override
	public void putInt(String key, int value) {
		this.output.putInt(key, value);
	}

	@Override
	public void putShort(String key, short value) {
		this.output.putShort(key, value);
	}

	@Override
	public void putFloat(String key, float value) {
		this.output.putFloat(key, value);
	}

	@Override
	public void putDouble(String key, double value) {
		this.output.putDouble(key, value);
	}

	@Override
	public void putBoolean(String key, boolean value) {
		this.output.putBoolean(key, value);
	}
}
