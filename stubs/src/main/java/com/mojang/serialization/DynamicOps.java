// Stand-in for the host (DataFixerUpper), not the real class: only the members that the mod's code calls.
package com.mojang.serialization;

import java.util.stream.Stream;

/**
 * The data format a codec writes to and reads from: numbers, strings, booleans, lists and maps with string keys.
 */
public interface DynamicOps<T> {
	T createNumeric(Number value);

	T createString(String value);

	T createBoolean(boolean value);

	T emptyMap();

	T createList(Stream<T> values);

	/**
	 * Returns the map with the field added; the given map may be changed.
	 */
	T set(T map, String key, T value);

	DataResult<Number> getNumberValue(T input);

	DataResult<String> getStringValue(T input);

	DataResult<Boolean> getBooleanValue(T input);

	DataResult<Stream<T>> getStream(T input);

	/**
	 * The field's value, or null when the map has no such field; an error when the input is no map.
	 */
	DataResult<T> get(T map, String key);
}
