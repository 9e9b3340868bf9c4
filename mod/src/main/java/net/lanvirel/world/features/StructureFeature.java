/*
 * Turns a decoded configuration into one template placement. The template is looked up by
 * identifier in the level's structure manager, and rotation and mirror are drawn from the
 * feature's random source when the configuration asks for them. The template is then placed at the
 * origin, which also serves as the pivot. Every subclass in the package shares this one method, so
 * changing it changes all of them.
 */
package net.lanvirel.world.features;

import com.mojang.serialization.Codec;

import net.lanvirel.world.features.configurations.StructureFeatureConfiguration;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Places the configured structure template with its corner at the origin. The subclasses only
 * name a feature and may add a check before this runs.
 */
public class StructureFeature extends Feature<StructureFeatureConfiguration> {
	public StructureFeature(Codec<StructureFeatureConfiguration> codec) {
		super(codec);
	}

	@Override
	public boolean place(FeaturePlaceContext<StructureFeatureConfiguration> context) {
		WorldGenLevel world = context.level();
		// A template that no structure file holds places nothing.
		StructureTemplate template = world.getLevel().getStructureManager().get(context.config().structure()).orElse(null);
		if (template == null)
			return false;
		// Rotation is drawn before the mirror from the same random source, so swapping these two
		// lines changes every seeded result.
		Rotation rotation = context.config().randomRotation() ? Rotation.getRandom(context.random()) : Rotation.NONE;
		// Picks uniformly among all Mirror values, which include NONE, so a random mirror still
		// leaves some placements unmirrored.
		Mirror mirror = context.config().randomMirror() ? Mirror.values()[context.random().nextInt(Mirror.values().length)] : Mirror.NONE;
		BlockPos placePos = context.origin();
		// Flag 2 sends the changes to clients without block updates, as world generation does.
		return template.placeInWorld(world, placePos, placePos, new StructurePlaceSettings().setRotation(rotation).setMirror(mirror).setIgnoreEntities(false), context.random(), 2);
	}
}
