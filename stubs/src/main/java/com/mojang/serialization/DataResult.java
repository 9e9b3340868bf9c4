// Stand-in for the host (DataFixerUpper), not the real class: only the members that the mod's code calls.
package com.mojang.serialization;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Errors carry no partial result or lifecycle here, unlike the real class.
 */
public final class DataResult<R> {
	private final R value;
	private final Supplier<String> error;

	private DataResult(R value, Supplier<String> error) {
		this.value = value;
		this.error = error;
	}

	public static <R> DataResult<R> success(R value) {
		return new DataResult<>(value, null);
	}

	public static <R> DataResult<R> error(Supplier<String> message) {
		return new DataResult<>(null, message);
	}

	public boolean isError() {
		return error != null;
	}

	public R getOrThrow() {
		if (error != null)
			throw new IllegalStateException(error.get());
		return value;
	}

	public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
		return error != null ? new DataResult<>(null, error) : success(function.apply(value));
	}

	public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function) {
		return error != null ? new DataResult<>(null, error) : function.apply(value);
	}

	@Override
	public String toString() {
		return error != null ? "DataResult.Error[" + error.get() + "]" : "DataResult.Success[" + value + "]";
	}
}
