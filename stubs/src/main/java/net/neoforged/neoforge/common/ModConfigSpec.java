// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

/**
 * There is no config file: each value holds its default until it is set, and save writes nothing. The builder keeps
 * each value and its spec (comment, default, allowed values) under its section path.
 */
public class ModConfigSpec implements IConfigSpec {
	private final UnmodifiableConfig values;
	private final UnmodifiableConfig spec;

	private ModConfigSpec(UnmodifiableConfig values, UnmodifiableConfig spec) {
		this.values = values;
		this.spec = spec;
	}

	public UnmodifiableConfig getValues() {
		return values;
	}

	public UnmodifiableConfig getSpec() {
		return spec;
	}

	public void save() {
	}

	public static class ValueSpec {
		private final String comment;
		private final Object defaultValue;
		private final Class<?> clazz;
		private final double min;
		private final double max;

		ValueSpec(String comment, Object defaultValue, double min, double max) {
			this.comment = comment;
			this.defaultValue = defaultValue;
			this.clazz = defaultValue.getClass();
			this.min = min;
			this.max = max;
		}

		public String getComment() {
			return comment;
		}

		public Object getDefault() {
			return defaultValue;
		}

		public boolean test(Object value) {
			return value != null && clazz.isInstance(value) && (!(value instanceof Number number) || number.doubleValue() >= min && number.doubleValue() <= max);
		}
	}

	public static class Builder {
		private final Config values = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
		private final Config spec = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
		private final List<String> section = new ArrayList<>();
		private String comment;

		public Builder push(String path) {
			section.addAll(Arrays.asList(path.split("\\.")));
			return this;
		}

		public Builder pop() {
			section.remove(section.size() - 1);
			return this;
		}

		public Builder comment(String... comment) {
			this.comment = String.join("\n", comment);
			return this;
		}

		private <V extends ConfigValue<?>> V add(String path, V value, double min, double max) {
			List<String> full = new ArrayList<>(section);
			full.addAll(Arrays.asList(path.split("\\.")));
			((ConfigValue<?>) value).path = full;
			values.set(full, value);
			spec.set(full, new ValueSpec(comment, value.getDefault(), min, max));
			comment = null;
			return value;
		}

		public <T> ConfigValue<T> define(String path, T defaultValue) {
			return add(path, new ConfigValue<>(defaultValue), Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
		}

		public BooleanValue define(String path, boolean defaultValue) {
			return add(path, new BooleanValue(defaultValue), Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
		}

		public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
			return add(path, new DoubleValue(defaultValue), min, max);
		}

		public IntValue defineInRange(String path, int defaultValue, int min, int max) {
			return add(path, new IntValue(defaultValue), min, max);
		}

		public ModConfigSpec build() {
			return new ModConfigSpec(values, spec);
		}
	}

	public static class ConfigValue<T> implements Supplier<T> {
		private final T defaultValue;
		private T value;
		private List<String> path = List.of();

		ConfigValue(T defaultValue) {
			this.defaultValue = defaultValue;
			this.value = defaultValue;
		}

		public List<String> getPath() {
			return new ArrayList<>(path);
		}

		public T getDefault() {
			return defaultValue;
		}

		@Override
		public T get() {
			return value;
		}

		public void set(T value) {
			this.value = value;
		}
	}

	public static class BooleanValue extends ConfigValue<Boolean> {
		BooleanValue(boolean defaultValue) {
			super(defaultValue);
		}
	}

	public static class DoubleValue extends ConfigValue<Double> {
		DoubleValue(double defaultValue) {
			super(defaultValue);
		}
	}

	public static class IntValue extends ConfigValue<Integer> {
		IntValue(int defaultValue) {
			super(defaultValue);
		}
	}
}
