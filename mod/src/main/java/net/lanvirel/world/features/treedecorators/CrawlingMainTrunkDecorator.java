/*
 * A tree decorator that covers trunk sides with glow lichen. Every log, at any height, rolls each
 * horizontal side at two in three and fills an air neighbor with one oriented block. The codec and
 * type are built statically, registered under the decorator's identifier by the event handler, and
 * returned by type().
 */
package net.lanvirel.world.features.treedecorators;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType;
import net.minecraft.world.level.levelgen.feature.treedecorators.TrunkVineDecorator;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Uses the parent's no-argument constructor; the codec below builds instances through it.
 */
@EventBusSubscriber(modid = "lanvirel")
public class CrawlingMainTrunkDecorator extends TrunkVineDecorator {
	public static MapCodec<CrawlingMainTrunkDecorator> CODEC;
	public static TreeDecoratorType<?> DECORATOR_TYPE;

	static {
		CODEC = MapCodec.unit(CrawlingMainTrunkDecorator::new);
		// The codec is assigned first because the type is constructed from it.
		DECORATOR_TYPE = new TreeDecoratorType<>(CODEC);
	}

	@SubscribeEvent
	public static void registerTreeDecorator(RegisterEvent event) {
		// The supplier returns the prebuilt type instead of building a new one, so type() and the
		// registry agree.
		event.register(Registries.TREE_DECORATOR_TYPE, Identifier.fromNamespaceAndPath("lanvirel", "crawling_main_tree_trunk_decorator"), () -> DECORATOR_TYPE);
	}

	@Override
	protected TreeDecoratorType<?> type() {
		return DECORATOR_TYPE;
	}

	@Override
	public void place(TreeDecorator.Context context) {
		// No log is skipped and nothing stops early, so an empty log list simply places nothing.
		context.logs().forEach((log) -> {
			// nextInt(3) is 0, 1 or 2, so the test passes two times in three for each side of each
			// log.
			if (context.random().nextInt(3) > 0) {
				// The draw happens before the air check, so each log always consumes four draws.
				// Example: five logs with all sides open expect about 5 × 4 × 2/3, roughly 13
				// blocks.
				BlockPos blockpos = log.west();
				if (context.isAir(blockpos)) {
					// The side and the facing are opposite: the block west of the log is oriented
					// east, and likewise for the other three sides.
					context.setBlock(blockpos, oriented(Blocks.GLOW_LICHEN.defaultBlockState(), Direction.EAST));
				}
			}

			if (context.random().nextInt(3) > 0) {
				BlockPos blockpos1 = log.east();
				if (context.isAir(blockpos1)) {
					context.setBlock(blockpos1, oriented(Blocks.GLOW_LICHEN.defaultBlockState(), Direction.WEST));
				}
			}

			if (context.random().nextInt(3) > 0) {
				BlockPos blockpos2 = log.north();
				if (context.isAir(blockpos2)) {
					context.setBlock(blockpos2, oriented(Blocks.GLOW_LICHEN.defaultBlockState(), Direction.SOUTH));
				}
			}

			if (context.random().nextInt(3) > 0) {
				BlockPos blockpos3 = log.south();
				if (context.isAir(blockpos3)) {
					context.setBlock(blockpos3, oriented(Blocks.GLOW_LICHEN.defaultBlockState(), Direction.NORTH));
				}
			}

		});
	}

	/**
	 * Named for cocoa but used for the vine-side block here; NORTH and vertical directions return
	 * the input state as it is.
	 */
	private static BlockState oriented(BlockState cocoa, Direction direction) {
		// A north-facing default turned clockwise 90 faces east, matching the EAST case; the other
		// cases follow the same rule.
		return switch (direction) {
			case SOUTH -> cocoa.rotate(Rotation.CLOCKWISE_180);
			case EAST -> cocoa.rotate(Rotation.CLOCKWISE_90);
			case WEST -> cocoa.rotate(Rotation.COUNTERCLOCKWISE_90);
			default -> cocoa;
		};
	}
}
