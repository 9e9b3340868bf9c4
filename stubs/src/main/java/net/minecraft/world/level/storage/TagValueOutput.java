// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
	private final CompoundTag output;

	private TagValueOutput(CompoundTag output) {
		this.output = output;
	}

	/**
	 * The reporter is ignored here, so a failed store reports nothing, while the host's output
	 * records encoding failures with the reporter.
	 */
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
	public void putLong(String key, long value) {
		this.output.putLong(key, value);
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

	@Override
	public <T> void store(String key, Codec<T> codec, T value) {
		this.output.store(key, codec, value);
	}

	@Override
	public ValueOutput child(String key) {
		CompoundTag child = new CompoundTag();
		this.output.put(key, child);
		return new TagValueOutput(child);
	}

	@Override
	public ValueOutputList childrenList(String key) {
		ListTag list = new ListTag();
		this.output.put(key, list);
		return () -> {
			CompoundTag child = new CompoundTag();
			list.add(child);
			return new TagValueOutput(child);
		};
	}

	@Override
	public void discard(String key) {
		this.output.remove(key);
	}
}
