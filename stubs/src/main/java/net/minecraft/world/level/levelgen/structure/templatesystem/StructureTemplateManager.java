// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class StructureTemplateManager {
	// no structure files are loaded: templates are the ones made here
	private final Map<Identifier, StructureTemplate> templates = new HashMap<>();

	public Optional<StructureTemplate> get(Identifier id) {
		return Optional.ofNullable(this.templates.get(id));
	}

	public StructureTemplate getOrCreate(Identifier id) {
		return this.templates.computeIfAbsent(id, k -> new StructureTemplate());
	}
}
