// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/**
 * One loaded mod. Creating it enters the mod in {@link ModList}; the configs it is given are kept in order.
 */
public class ModContainer {
	private final String modId;
	private final List<ModConfig> configs = new ArrayList<>();
	private final Map<Class<? extends IExtensionPoint>, IExtensionPoint> extensions = new HashMap<>();

	public ModContainer(String modId) {
		this.modId = modId;
		ModList.get().add(this);
	}

	public String getModId() {
		return modId;
	}

	public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
		configs.add(new ModConfig(type, spec, this, fileName));
	}

	public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
		extensions.put(point, extension);
	}

	public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
		return Optional.ofNullable(point.cast(extensions.get(point)));
	}
}
