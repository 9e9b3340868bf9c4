// Stand-in for the host (DataFixerUpper), not the real class: only the members that the mod's code calls.
package com.mojang.serialization;

import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Reads and writes a value as fields of a map.
 */
public abstract class MapCodec<A> {
	/**
	 * Here decode and encode take the whole map value. DataFixerUpper's MapCodec reads through a
	 * MapLike and writes through a RecordBuilder.
	 */
	public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T map);

	public abstract <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map);

	static <A> MapCodec<A> field(String name, Codec<A> codec) {
		return new MapCodec<>() {
			@Override
			public <T> DataResult<A> decode(DynamicOps<T> ops, T map) {
				return ops.get(map, name).flatMap(value -> {
					if (value == null)
						return DataResult.error(() -> "No key " + name + " in " + map);
					return codec.parse(ops, value);
				});
			}

			@Override
			public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map) {
				return codec.encodeStart(ops, input).map(value -> ops.set(map, name, value));
			}
		};
	}

	public static <A> MapCodec<A> unit(A value) {
		return new MapCodec<>() {
			@Override
			public <T> DataResult<A> decode(DynamicOps<T> ops, T map) {
				return DataResult.success(value);
			}

			@Override
			public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map) {
				return DataResult.success(map);
			}
		};
	}

	public static <A> MapCodec<A> unit(Supplier<A> value) {
		return new MapCodec<>() {
			@Override
			public <T> DataResult<A> decode(DynamicOps<T> ops, T map) {
				return DataResult.success(value.get());
			}

			@Override
			public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map) {
				return DataResult.success(map);
			}
		};
	}

	public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
		return RecordCodecBuilder.of(getter, this);
	}

	public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
		MapCodec<A> self = this;
		return new MapCodec<>() {
			@Override
			public <T> DataResult<S> decode(DynamicOps<T> ops, T map) {
				return self.decode(ops, map).map(to);
			}

			@Override
			public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T map) {
				return self.encode(from.apply(input), ops, map);
			}
		};
	}

	public Codec<A> codec() {
		MapCodec<A> self = this;
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
				return self.encode(input, ops, ops.emptyMap());
			}

			@Override
			public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
				return self.decode(ops, input);
			}
		};
	}
}
