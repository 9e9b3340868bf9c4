// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

/**
 * Each value holds its default until the config file is loaded or the value is set; save writes the values to the
 * file as TOML. The builder keeps each value and its spec (the type of value allowed) under its path.
 */
public class ModConfigSpec implements IConfigSpec {
	private final UnmodifiableConfig values;
	private final UnmodifiableConfig spec;
	private final List<ConfigValue<?>> all;
	private Path file;

	private ModConfigSpec(UnmodifiableConfig values, UnmodifiableConfig spec, List<ConfigValue<?>> all) {
		this.values = values;
		this.spec = spec;
		this.all = all;
	}

	public UnmodifiableConfig getValues() {
		return values;
	}

	public UnmodifiableConfig getSpec() {
		return spec;
	}

	/**
	 * Takes each value that the file holds and the spec allows; any other is corrected to its default, and the file is
	 * written anew unless it held just the values taken (so it is written with the defaults where there was none).
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void load(Path path) {
		file = path;
		Config read = TomlFormat.instance().createParser().parse(path, FileNotFoundAction.READ_NOTHING);
		for (ConfigValue<?> value : all) {
			Object held = read.get(value.path);
			((ConfigValue<Object>) value).set(spec.<ValueSpec>get(value.path).test(held) ? held : value.getDefault());
		}
		if (!read.valueMap().equals(current().valueMap()))
			save();
	}

	/** Writes the current values to the config file, once it has been loaded. */
	public void save() {
		// Before any load nothing happens here; NeoForge fails when saving a spec with no loaded
		// config.
		if (file != null)
			TomlFormat.instance().createWriter().write(current(), file, WritingMode.REPLACE);
	}

	private Config current() {
		Config config = TomlFormat.newConfig(LinkedHashMap::new);
		for (ConfigValue<?> value : all)
			config.set(value.path, value.get());
		return config;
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
		private final List<ConfigValue<?>> all = new ArrayList<>();

		public <T> ConfigValue<T> define(String path, T defaultValue) {
			ConfigValue<T> value = new ConfigValue<>(Arrays.asList(path.split("\\.")), defaultValue);
			values.set(value.path, value);
			spec.set(value.path, new ValueSpec(defaultValue));
			all.add(value);
			return value;
		}

		public ModConfigSpec build() {
			return new ModConfigSpec(values, spec, all);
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
			// Gives the default before any load; NeoForge throws IllegalStateException when a
			// value is read before its config is loaded.
			return value;
		}

		public void set(T value) {
			this.value = value;
		}
	}
}
