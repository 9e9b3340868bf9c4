// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the host's saving uses.
package net.minecraft.nbt;

import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/**
 * The tag format for codecs: values as CompoundTag keeps them (boxed numbers, booleans as bytes, strings), maps as
 * compound tags, lists as list tags.
 */
public final class NbtOps implements DynamicOps<Object> {
	public static final NbtOps INSTANCE = new NbtOps();

	private NbtOps() {
	}

	@Override
	public Object createNumeric(Number value) {
		// Kept as the boxed type it came in; the host's NbtOps makes a double tag of every number.
		return value;
	}

	@Override
	public Object createString(String value) {
		return value;
	}

	@Override
	public Object createBoolean(boolean value) {
		return (byte) (value ? 1 : 0);
	}

	@Override
	public Object emptyMap() {
		return new CompoundTag();
	}

	@Override
	public Object createList(Stream<Object> values) {
		ListTag list = new ListTag();
		values.forEach(list.list::add);
		return list;
	}

	@Override
	public Object set(Object map, String key, Object value) {
		((CompoundTag) map).putRaw(key, value);
		return map;
	}

	@Override
	public DataResult<Number> getNumberValue(Object input) {
		return input instanceof Number n ? DataResult.success(n) : DataResult.error(() -> "Not a number: " + input);
	}

	@Override
	public DataResult<String> getStringValue(Object input) {
		return input instanceof String s ? DataResult.success(s) : DataResult.error(() -> "Not a string: " + input);
	}

	@Override
	public DataResult<Boolean> getBooleanValue(Object input) {
		return input instanceof Number n ? DataResult.success(n.byteValue() != 0) : DataResult.error(() -> "Not a boolean: " + input);
	}

	@Override
	public DataResult<Stream<Object>> getStream(Object input) {
		// Only list tags stream here; the host streams any collection tag, arrays too.
		return input instanceof ListTag l ? DataResult.success(l.list.stream()) : DataResult.error(() -> "Not a list: " + input);
	}

	@Override
	public DataResult<Object> get(Object map, String key) {
		return map instanceof CompoundTag c ? DataResult.success(c.getRaw(key)) : DataResult.error(() -> "Not a map: " + map);
	}
}
