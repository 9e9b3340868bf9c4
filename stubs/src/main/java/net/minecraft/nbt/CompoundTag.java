// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public class CompoundTag implements Tag {
	// written as its SNBT text and read back with TagParser
	public static final Codec<CompoundTag> CODEC = Codec.STRING.flatXmap(s -> {
		try {
			return DataResult.success(TagParser.parseCompoundFully(s));
		} catch (CommandSyntaxException e) {
			return DataResult.error(e::getMessage);
		}
	}, tag -> DataResult.success(tag.toString()));
	// values are boxed numbers (booleans as bytes), strings, int arrays and tags
	private final Map<String, Object> tags = new LinkedHashMap<>();

	public Set<String> keySet() {
		return this.tags.keySet();
	}

	public boolean isEmpty() {
		return this.tags.isEmpty();
	}

	public boolean contains(String key) {
		return this.tags.containsKey(key);
	}

	public void remove(String key) {
		this.tags.remove(key);
	}

	void putRaw(String key, Object value) {
		this.tags.put(key, value);
	}

	Object getRaw(String key) {
		return this.tags.get(key);
	}

	public void put(String key, Tag tag) {
		this.tags.put(key, tag);
	}

	public Optional<CompoundTag> getCompound(String key) {
		return this.tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
	}

	public ListTag getListOrEmpty(String key) {
		return this.tags.get(key) instanceof ListTag l ? l : new ListTag();
	}

	// the value written by the codec in the tag format
	public <T> void store(String key, Codec<T> codec, T value) {
		this.tags.put(key, codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow());
	}

	public <T> Optional<T> read(String key, Codec<T> codec) {
		Object value = this.tags.get(key);
		if (value == null)
			return Optional.empty();
		DataResult<T> result = codec.parse(NbtOps.INSTANCE, value);
		return result.isError() ? Optional.empty() : Optional.of(result.getOrThrow());
	}

	public void putString(String key, String value) {
		this.tags.put(key, value);
	}

	public void putDouble(String key, double value) {
		this.tags.put(key, value);
	}

	public void putFloat(String key, float value) {
		this.tags.put(key, value);
	}

	public void putInt(String key, int value) {
		this.tags.put(key, value);
	}

	public void putLong(String key, long value) {
		this.tags.put(key, value);
	}

	public void putShort(String key, short value) {
		this.tags.put(key, value);
	}

	public void putBoolean(String key, boolean value) {
		this.tags.put(key, (byte) (value ? 1 : 0));
	}

	private Number number(String key) {
		return this.tags.get(key) instanceof Number n ? n : null;
	}

	public double getDoubleOr(String key, double fallback) {
		Number n = this.number(key);
		return n == null ? fallback : n.doubleValue();
	}

	public float getFloatOr(String key, float fallback) {
		Number n = this.number(key);
		return n == null ? fallback : n.floatValue();
	}

	public int getIntOr(String key, int fallback) {
		Number n = this.number(key);
		return n == null ? fallback : n.intValue();
	}

	public long getLongOr(String key, long fallback) {
		Number n = this.number(key);
		return n == null ? fallback : n.longValue();
	}

	public short getShortOr(String key, short fallback) {
		Number n = this.number(key);
		return n == null ? fallback : n.shortValue();
	}

	public boolean getBooleanOr(String key, boolean fallback) {
		Number n = this.number(key);
		return n == null ? fallback : n.byteValue() != 0;
	}

	public String getStringOr(String key, String fallback) {
		return this.tags.get(key) instanceof String s ? s : fallback;
	}

	static Object copyValue(Object v) {
		if (v instanceof Tag t)
			return t.copy();
		if (v instanceof int[] a)
			return a.clone();
		return v;
	}

	@Override
	public CompoundTag copy() {
		CompoundTag c = new CompoundTag();
		this.tags.forEach((k, v) -> c.tags.put(k, copyValue(v)));
		return c;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CompoundTag c) || c.tags.size() != this.tags.size())
			return false;
		for (Map.Entry<String, Object> e : this.tags.entrySet()) {
			Object v = c.tags.get(e.getKey());
			if (!(e.getValue() instanceof int[] a ? v instanceof int[] b && java.util.Arrays.equals(a, b) : e.getValue().equals(v)))
				return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes only the keys, unlike Minecraft, which hashes the values as well; equal tags
		// still hash alike, since equal tags have the same keys.
		return this.tags.keySet().hashCode();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("{");
		for (Map.Entry<String, Object> e : this.tags.entrySet()) {
			if (b.length() > 1)
				b.append(',');
			String k = e.getKey();
			b.append(k.matches("[A-Za-z0-9_.+-]+") ? k : quote(k)).append(':').append(snbt(e.getValue()));
		}
		return b.append('}').toString();
	}

	static String quote(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	static String snbt(Object v) {
		if (v instanceof String s)
			return quote(s);
		if (v instanceof int[] a) {
			StringBuilder b = new StringBuilder("[I;");
			for (int i = 0; i < a.length; i++)
				b.append(i > 0 ? "," : "").append(a[i]);
			return b.append(']').toString();
		}
		return v + (v instanceof Byte ? "b" : v instanceof Short ? "s" : v instanceof Long ? "L" : v instanceof Float ? "f" : v instanceof Double ? "d" : "");
	}
}
