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
 * each value and its spec (the type of value allowed) under its path.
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
		private final Class<?> clazz;

		ValueSpec(Object defaultValue) {
			this.clazz = defaultValue.getClass();
		}

		/** No value is given a comment. */
		public String getComment() {
			return null;
		}

		public boolean test(Object value) {
			return value != null && clazz.isInstance(value);
		}
	}

	public static class Builder {
		private final Config values = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
		private final Config spec = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());

		public <T> ConfigValue<T> define(String path, T defaultValue) {
			ConfigValue<T> value = new ConfigValue<>(Arrays.asList(path.split("\\.")), defaultValue);
			values.set(value.path, value);
			spec.set(value.path, new ValueSpec(defaultValue));
			return value;
		}

		public ModConfigSpec build() {
			return new ModConfigSpec(values, spec);
		}
	}

	public static class ConfigValue<T> implements Supplier<T> {
		private final List<String> path;
		private final T defaultValue;
		private T value;

		ConfigValue(List<String> path, T defaultValue) {
			this.path = path;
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
}
