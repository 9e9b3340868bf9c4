// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
	private final CompoundTag tag;

	private TagValueInput(CompoundTag tag) {
		this.tag = tag;
	}

	/**
	 * The reporter and the lookup are both ignored in this stub, so codec reads go straight to the
	 * tag with no registry context and no problem is ever reported. The host's input reads through
	 * the lookup's serialization context and reports bad entries to the reporter.
	 */
	public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
		return new TagValueInput(tag);
	}

	@Override
	public String getStringOr(String key, String fallback) {
		return this.tag.getStringOr(key, fallback);
	}

	@Override
	public int getIntOr(String key, int fallback) {
		return this.tag.getIntOr(key, fallback);
	}

	@Override
	public long getLongOr(String key, long fallback) {
		return this.tag.getLongOr(key, fallback);
	}

	@Override
	public short getShortOr(String key, short fallback) {
		return this.tag.getShortOr(key, fallback);
	}

	@Override
	public float getFloatOr(String key, float fallback) {
		return this.tag.getFloatOr(key, fallback);
	}

	@Override
	public double getDoubleOr(String key, double fallback) {
		return this.tag.getDoubleOr(key, fallback);
	}

	@Override
	public boolean getBooleanOr(String key, boolean fallback) {
		return this.tag.getBooleanOr(key, fallback);
	}

	@Override
	public <T> Optional<T> read(String key, Codec<T> codec) {
		return this.tag.read(key, codec);
	}

	@Override
	public Optional<ValueInput> child(String key) {
		return this.tag.getCompound(key).map(TagValueInput::new);
	}

	@Override
	public Iterable<ValueInput> childrenListOrEmpty(String key) {
		ListTag list = this.tag.getListOrEmpty(key);
		List<ValueInput> children = new ArrayList<>();
		for (int i = 0; i < list.size(); i++)
			children.add(new TagValueInput(list.getCompoundOrEmpty(i)));
		return children;
	}
}
