/*
 * A tree decorator that, on roughly one tree in five, places cobweb beside logs near the bottom of
 * the trunk. The static block builds a fieldless codec and the decorator type. The event handler
 * registers that same type object under its identifier, and type() returns it, so encoding an
 * instance resolves back to the registered id.
 */
package net.lanvirel.world.features.treedecorators;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.treedecorators.CocoaDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Listens on the mod event bus, where RegisterEvent is posted, so the static registration method
 * runs once per registry.
 */
@EventBusSubscriber(modid = "lanvirel")
public class CrawlingMainFruitDecorator extends CocoaDecorator {
	public static MapCodec<CrawlingMainFruitDecorator> CODEC;
	/**
	 * Shared by the registration supplier and type(); both must hand out this one instance for the
	 * identifier lookup to match.
	 */
	public static TreeDecoratorType<?> DECORATOR_TYPE;

	static {
		// The codec carries no fields, so every decoded instance is a fresh default decorator with
		// the fixed 0.2 chance.
		CODEC = MapCodec.unit(CrawlingMainFruitDecorator::new);
		DECORATOR_TYPE = new TreeDecoratorType<>(CODEC);
	}

	@SubscribeEvent
	public static void registerTreeDecorator(RegisterEvent event) {
		event.register(Registries.TREE_DECORATOR_TYPE, Identifier.fromNamespaceAndPath("lanvirel", "crawling_main_tree_fruit_decorator"), () -> DECORATOR_TYPE);
	}

	public CrawlingMainFruitDecorator() {
		// The parent probability is passed along, but the overriding placement method below tests
		// its own 0.2 literal instead of reading it.
		super(0.2f);
	}

	@Override
	protected TreeDecoratorType<?> type() {
		return DECORATOR_TYPE;
	}

	@Override
	public void place(TreeDecorator.Context context) {
		RandomSource randomsource = context.random();
		// Whole-tree roll: about one tree in five gets any fruit at all, and the rest return
		// before touching the log list.
		if (randomsource.nextFloat() >= 0.2F)
			return;
		List<BlockPos> list = context.logs();
		// Takes the first log's height as the base, so an empty log list would throw here; the
		// filter keeps logs at most two blocks above it.
		int i = list.get(0).getY();
		// Example: if the first log is at y 64, logs at y 64 to 66 pass and y 67 is dropped; logs
		// below the first also pass, since their difference is negative.
		list.stream().filter(pos -> pos.getY() - i <= 2).forEach(logPos -> {
			// Four random draws are made per passing log whatever the neighbors hold, so the
			// random sequence does not depend on which spots are air.
			for (Direction direction : Direction.Plane.HORIZONTAL) {
				// Each of the four horizontal sides gets its own 25% roll, so one log can carry up
				// to four pods.
				if (randomsource.nextFloat() <= 0.25F) {
					// Worked case: for a log at x 0, z 0 and direction EAST, the opposite is WEST,
					// the target is x -1, and the state is rotated clockwise 90.
					Direction direction1 = direction.getOpposite();
					// Steps one block in the opposite direction, which places the pod on that side
					// of the log while it is oriented back toward the log.
					BlockPos blockpos = logPos.offset(direction1.getStepX(), 0, direction1.getStepZ());
					// Only empty positions are filled, so existing blocks and other decorations
					// are never overwritten.
					if (context.isAir(blockpos)) {
						context.setBlock(blockpos, oriented(Blocks.COBWEB.defaultBlockState(), direction));
					}
				}
			}

		});
	}

	/**
	 * Rotates the default block state from its north-facing default; NORTH and any non-horizontal
	 * direction fall through unchanged.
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
