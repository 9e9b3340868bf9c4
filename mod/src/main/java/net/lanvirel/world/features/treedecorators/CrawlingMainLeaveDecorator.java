/*
 * A tree decorator that hangs glow lichen from leaves. Every leaf gives each horizontal side a 25%
 * chance, and an air neighbor receives a column of up to five blocks. The static block builds a
 * fieldless codec and the type, the event handler registers that type under its identifier, and
 * type() returns the same object.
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
import net.minecraft.world.level.levelgen.feature.treedecorators.LeaveVineDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "lanvirel")
public class CrawlingMainLeaveDecorator extends LeaveVineDecorator {
	/**
	 * Typed to the parent class so the codec matches the parent decorator's codec type, while
	 * still building this subclass.
	 */
	public static MapCodec<LeaveVineDecorator> CODEC;
	/**
	 * The one type instance that both registration and type() return, so encoding finds the
	 * registered id.
	 */
	public static TreeDecoratorType<?> DECORATOR_TYPE;

	static {
		// A unit codec reads and writes no fields, so every decoded instance is built through the
		// no-argument constructor.
		CODEC = MapCodec.unit(CrawlingMainLeaveDecorator::new);
		DECORATOR_TYPE = new TreeDecoratorType<>(CODEC);
	}

	@SubscribeEvent
	public static void registerTreeDecorator(RegisterEvent event) {
		event.register(Registries.TREE_DECORATOR_TYPE, Identifier.fromNamespaceAndPath("lanvirel", "crawling_main_tree_leave_decorator"), () -> DECORATOR_TYPE);
	}

	public CrawlingMainLeaveDecorator() {
		// The parent chance is unused by the override below, which repeats 0.25 in each side's
		// roll.
		super(0.25f);
	}

	@Override
	protected TreeDecoratorType<?> type() {
		return DECORATOR_TYPE;
	}

	@Override
	public void place(TreeDecorator.Context context) {
		// Every leaf rolls each of the four sides independently at 25%, drawing four random values
		// per leaf in a fixed order.
		context.leaves().forEach((leaf) -> {
			if (context.random().nextFloat() < 0.25F) {
				BlockPos blockpos = leaf.west();
				// Only the first position is checked here; addVine writes it without checking
				// again.
				if (context.isAir(blockpos)) {
					// The facing points back toward the leaf the vine was stepped away from, as in
					// the parent vine decorator.
					addVine(blockpos, Direction.EAST, context);
				}
			}
			if (context.random().nextFloat() < 0.25F) {
				BlockPos blockpos1 = leaf.east();
				if (context.isAir(blockpos1)) {
					addVine(blockpos1, Direction.WEST, context);
				}
			}

			if (context.random().nextFloat() < 0.25F) {
				BlockPos blockpos2 = leaf.north();
				if (context.isAir(blockpos2)) {
					addVine(blockpos2, Direction.SOUTH, context);
				}
			}

			if (context.random().nextFloat() < 0.25F) {
				BlockPos blockpos3 = leaf.south();
				if (context.isAir(blockpos3)) {
					addVine(blockpos3, Direction.NORTH, context);
				}
			}

		});
	}

	/**
	 * Places an unrotated block at the start position, then extends downward through empty space.
	 */
	private static void addVine(BlockPos blockPos, Direction facing, TreeDecorator.Context context) {
		// The top block keeps the default state; only the blocks below it go through oriented with
		// the facing.
		context.setBlock(blockPos, Blocks.GLOW_LICHEN.defaultBlockState());
		// Caps the hanging length: at most four rotated blocks below the first, five in total,
		// stopping early at any non-empty block.
		int i = 4;
		// Air is tested before the counter. Example: with open space below, i counts 4, 3, 2, 1
		// and places four blocks; with a solid block two below the start, only one is placed.
		for (BlockPos blockpos = blockPos.below(); context.isAir(blockpos) && i > 0; --i) {
			context.setBlock(blockpos, oriented(Blocks.GLOW_LICHEN.defaultBlockState(), facing));
			blockpos = blockpos.below();
		}
	}

	/**
	 * Same mapping as the other decorators: SOUTH turns 180, EAST clockwise 90, WEST
	 * counterclockwise 90, and NORTH or vertical directions leave the state unchanged.
	 */
	private static BlockState oriented(BlockState cocoa, Direction direction) {
		return switch (direction) {
			case SOUTH -> cocoa.rotate(Rotation.CLOCKWISE_180);
			case EAST -> cocoa.rotate(Rotation.CLOCKWISE_90);
			case WEST -> cocoa.rotate(Rotation.COUNTERCLOCKWISE_90);
			default -> cocoa;
		};
	}
}
