/*
 * Bridges the mod's ModConfigSpec files and the config screens. files() lists the files, and
 * entries(file) flattens one file's spec into Entry objects. save and resetFile then write values
 * back and save the file. Each Entry checks every change against its own ValueSpec, so a screen
 * can show errors before anything reaches the config.
 */
package net.lanvirel.client;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Reads the mod's registered config files for LanvirelModConfigScreen. Edits stay in each Entry's
 * candidate until save writes them into the config values.
 */
public final class LanvirelModConfigEditor {
	private LanvirelModConfigEditor() {
	}

	public record ConfigFile(ModConfig config) {
		public String name() {
			return config.getFileName();
		}

		public ModConfig.Type type() {
			return config.getType();
		}

		/** Server files belong to the world, so they are only editable while a single-player world runs. */
		public boolean editable(boolean singleplayer) {
			// Every type other than SERVER passes whatever the flag says.
			return type() != ModConfig.Type.SERVER || singleplayer;
		}

		/** The last path element with its underscores as spaces and each word capitalised. */
		public String displayLabel(List<String> path) {
			// An empty path, meaning the top level, falls back to the file name.
			if (path.isEmpty())
				return name();
			StringBuilder label = new StringBuilder();
			// For example, [general, max_spawn_count] gives "Max Spawn Count"; empty pieces from
			// doubled or edge underscores are skipped, so "_a__b" gives "A B".
			for (String word : path.get(path.size() - 1).split("_")) {
				if (word.isEmpty())
					continue;
				if (label.length() > 0)
					label.append(' ');
				label.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
			}
			return label.toString();
		}

		private ModConfigSpec spec() {
			// The cast holds because files() only wraps configs whose spec is a ModConfigSpec.
			return (ModConfigSpec) config.getSpec();
		}
	}

	/**
	 * One config value being edited. candidate is what save would write, input is the text last
	 * shown or typed, and error is empty while the last change passed the spec.
	 */
	public static final class Entry {
		public final ModConfigSpec.ConfigValue<?> value;
		public final ModConfigSpec.ValueSpec specification;
		public Object candidate;
		public String input;
		public String error = "";

		Entry(ModConfigSpec.ConfigValue<?> value, ModConfigSpec.ValueSpec specification) {
			this.value = value;
			this.specification = specification;
			// Starts from the loaded value, so isBoolean, isList and the parsing in updateText all
			// follow its runtime type.
			this.candidate = value.get();
			this.input = String.valueOf(candidate);
		}

		public String comment() {
			return specification.getComment();
		}

		public boolean isBoolean() {
			return candidate instanceof Boolean;
		}

		public boolean isList() {
			return candidate instanceof List;
		}

		public void updateValue(Object newValue) {
			candidate = newValue;
			input = String.valueOf(newValue);
			// Unlike updateText, this replaces the candidate even when the spec rejects it; only
			// error records the rejection.
			error = specification.test(newValue) ? "" : "This value is not allowed by the configuration.";
		}

		/** Parses typed text to the type of the current value; text that does not parse or pass the spec keeps the old candidate. */
		public void updateText(String text) {
			input = text;
			Object parsed;
			try {
				// With an Integer candidate, " 42 " parses to 42, while "4.5" throws
				// NumberFormatException, an IllegalArgumentException caught below. Enum names are
				// matched in upper case, so "easy" becomes EASY if that constant exists.
				if (candidate instanceof Integer)
					parsed = Integer.parseInt(text.trim());
				else if (candidate instanceof Long)
					parsed = Long.parseLong(text.trim());
				else if (candidate instanceof Double)
					parsed = Double.parseDouble(text.trim());
				else if (candidate instanceof Enum<?> current)
					parsed = Enum.valueOf(current.getDeclaringClass(), text.trim().toUpperCase(Locale.ROOT));
				else
					parsed = text;
			} catch (IllegalArgumentException ex) {
				error = value.getPath().get(value.getPath().size() - 1) + ": not a valid value";
				return;
			}
			if (!specification.test(parsed)) {
				error = value.getPath().get(value.getPath().size() - 1) + ": value out of range";
				return;
			}
			candidate = parsed;
			error = "";
		}
	}

	public static List<ConfigFile> files() {
		List<ConfigFile> files = new ArrayList<>();
		for (ModConfig config : ModConfigs.getModConfigs("lanvirel")) {
			if (config.getSpec() instanceof ModConfigSpec)
				files.add(new ConfigFile(config));
		}
		return files;
	}

	public static List<Entry> entries(ConfigFile file) {
		List<Entry> entries = new ArrayList<>();
		collect(file.spec().getValues(), file.spec(), entries);
		return entries;
	}

	private static void collect(UnmodifiableConfig values, ModConfigSpec spec, List<Entry> entries) {
		// Walks nested sections depth first, in the order valueMap returns them, and pairs each
		// value with the ValueSpec stored under its full path.
		for (Object value : values.valueMap().values()) {
			if (value instanceof UnmodifiableConfig section)
				collect(section, spec, entries);
			else if (value instanceof ModConfigSpec.ConfigValue<?> configValue)
				entries.add(new Entry(configValue, spec.getSpec().get(configValue.getPath())));
		}
	}

	@SuppressWarnings("unchecked")
	public static void save(ConfigFile file, List<Entry> entries, boolean singleplayer) {
		// The check comes before any value is set, so a refused save changes nothing.
		if (!file.editable(singleplayer))
			throw new IllegalStateException(file.name() + " needs a running single-player world");
		for (Entry entry : entries)
			((ModConfigSpec.ConfigValue<Object>) entry.value).set(entry.candidate);
		file.spec().save();
	}

	/** Copies the current file to a .bak beside it, then sets every value back to its default and saves. */
	public static void resetFile(ConfigFile file, boolean singleplayer) throws IOException {
		if (!file.editable(singleplayer))
			throw new IllegalStateException(file.name() + " needs a running single-player world");
		Path path = file.config().getFullPath();
		// A null path or missing file skips the backup; an existing backup, such as x.toml.bak for
		// x.toml, is overwritten.
		if (path != null && Files.exists(path))
			Files.copy(path, path.resolveSibling(path.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
		// Fresh entries are read from the config, so unsaved edits held by a screen play no part
		// in a reset.
		for (Entry entry : entries(file))
			((ModConfigSpec.ConfigValue<Object>) entry.value).set(entry.value.getDefault());
		file.spec().save();
	}
}
