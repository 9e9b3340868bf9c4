package net.lanvirel.procedures;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;

public class AAdditionalGenerationConditionProcedure {
	public static boolean execute(LevelAccessor world) {
		// True only for the lanvirel:the_crawling dimension. A world-gen region is checked through
		// m_6018_(), and any other accessor is treated as Level.f_46428_.
		return (((world instanceof Level _lvl4 ? _lvl4.m_46472_() : world instanceof WorldGenLevel _wgl2 ? _wgl2.m_6018_().m_46472_() : Level.f_46428_)) == (ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("lanvirel:the_crawling"))));
	}
}
