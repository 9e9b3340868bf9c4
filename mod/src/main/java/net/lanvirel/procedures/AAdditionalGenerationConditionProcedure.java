package net.lanvirel.procedures;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;

public class AAdditionalGenerationConditionProcedure {
	public static boolean execute(LevelAccessor world) {
		// True only for the lanvirel:the_crawling dimension. A world-gen region is checked through
		// its level, and any other accessor is treated as the overworld.
		return (((world instanceof Level _lvl4 ? _lvl4.dimension() : world instanceof WorldGenLevel _wgl2 ? _wgl2.getLevel().dimension() : Level.OVERWORLD)) == (ResourceKey.create(Registries.DIMENSION, Identifier.parse("lanvirel:the_crawling"))));
	}
}
