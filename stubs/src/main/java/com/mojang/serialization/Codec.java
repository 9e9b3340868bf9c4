// Stand-in for the host (DataFixerUpper), not the real class: only the members that the mod's code calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public interface Codec<A> {
	Codec<Boolean> BOOL = primitive(DynamicOps::createBoolean, DynamicOps::getBooleanValue);
	Codec<String> STRING = primitive(DynamicOps::createString, DynamicOps::getStringValue);
	Codec<Integer> INT = Codec.<Number>primitive(DynamicOps::createNumeric, DynamicOps::getNumberValue).xmap(Number::intValue, value -> value);
	Codec<Float> FLOAT = Codec.<Number>primitive(DynamicOps::createNumeric, DynamicOps::getNumberValue).xmap(Number::floatValue, value -> value);
	Codec<Double> DOUBLE = Codec.<Number>primitive(DynamicOps::createNumeric, DynamicOps::getNumberValue).xmap(Number::doubleValue, value -> value);

	<T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

	<T> DataResult<A> parse(DynamicOps<T> ops, T input);

	private static <A> Codec<A> primitive(PrimitiveWriter<A> writer, PrimitiveReader<A> reader) {
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
				return DataResult.success(writer.write(ops, input));
			}

			@Override
			public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
				return reader.read(ops, input);
			}
		};
	}

	/**
	 * Only for the primitive constants above: the method references are generic in the ops' type.
	 */
	interface PrimitiveWriter<A> {
		<T> T write(DynamicOps<T> ops, A value);
	}

	interface PrimitiveReader<A> {
		<T> DataResult<A> read(DynamicOps<T> ops, T input);
	}

	default <S> Codec<S> flatXmap(Function<? super A, DataResult<? extends S>> to, Function<? super S, DataResult<? extends A>> from) {
		Codec<A> self = this;
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
				return from.apply(input).flatMap(value -> self.encodeStart(ops, value));
			}

			@Override
			@SuppressWarnings("unchecked")
			public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
				return self.parse(ops, input).flatMap(value -> (DataResult<S>) to.apply(value));
			}
		};
	}

	default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
		return flatXmap(value -> DataResult.success(to.apply(value)), value -> DataResult.success(from.apply(value)));
	}

	default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
		return flatXmap(to::apply, value -> DataResult.success(from.apply(value)));
	}

	default Codec<List<A>> listOf() {
		Codec<A> self = this;
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
				List<T> values = new ArrayList<>();
				for (A value : input) {
					DataResult<T> result = self.encodeStart(ops, value);
					// Both directions stop at the first failing element, with the message wrapped
					// as DataResult.Error[...] and no partial result; the real list codec goes on
					// and keeps the good elements as a partial result.
					if (result.isError())
						return DataResult.error(result::toString);
					values.add(result.getOrThrow());
				}
				return DataResult.success(ops.createList(values.stream()));
			}

			@Override
			public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
				return ops.getStream(input).flatMap(stream -> {
					List<A> values = new ArrayList<>();
					for (T element : stream.toList()) {
						DataResult<A> result = self.parse(ops, element);
						if (result.isError())
							return DataResult.error(result::toString);
						values.add(result.getOrThrow());
					}
					return DataResult.success(values);
				});
			}
		};
	}

	default MapCodec<A> fieldOf(String name) {
		return MapCodec.field(name, this);
	}
}
