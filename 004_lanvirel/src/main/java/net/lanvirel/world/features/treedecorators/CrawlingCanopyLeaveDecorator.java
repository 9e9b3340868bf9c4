/*
 * Hangs short vine strands from a tree's leaves during tree decoration, as a registered decorator
 * type with no configurable fields. registerTreeDecorator adds DECORATOR_TYPE to the tree
 * decorator registry, and m_6663_ returns that same instance. m_214187_ tries four sides of every
 * leaf position, and addVine places each strand, using oriented for the blocks it hangs below the
 * first.
 */
package net.lanvirel.world.features.treedecorators;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.treedecorators.LeaveVineDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class CrawlingCanopyLeaveDecorator extends LeaveVineDecorator {
	public static Codec<LeaveVineDecorator> CODEC = Codec.unit(CrawlingCanopyLeaveDecorator::new);
	public static TreeDecoratorType<?> DECORATOR_TYPE = new TreeDecoratorType<>(CODEC);

	@SubscribeEvent
	public static void registerTreeDecorator(RegisterEvent event) {
		event.register(ForgeRegistries.Keys.TREE_DECORATOR_TYPES, registerHelper -> {
			registerHelper.register("crawling_canopy_tree_leave_decorator", DECORATOR_TYPE);
		});
	}
	public CrawlingCanopyLeaveDecorator() {
		super(0.25F);
	}

	protected TreeDecoratorType<?> m_6663_() {
		return DECORATOR_TYPE;
	}

	@Override
	public void m_214187_(TreeDecorator.Context pContext) {
		// Each leaf position gets four independent 0.25 draws, one per side, so about one side per
		// leaf is tried. Each attempt also needs m_226059_ to accept the neighbor.
		pContext.m_226069_().forEach(leafPos -> {
			// The draw order per leaf is fixed as EAST, WEST, SOUTH, NORTH, so for a given seed,
			// reordering these blocks changes which vines appear.
			if (pContext.m_226067_().m_188501_() < 0.25F) {
				BlockPos vinePos = leafPos.m_122024_();
				if (pContext.m_226059_(vinePos)) {
					addVine(vinePos, Direction.EAST, pContext);
				}
			}

			if (pContext.m_226067_().m_188501_() < 0.25F) {
				BlockPos vinePos = leafPos.m_122029_();
				if (pContext.m_226059_(vinePos)) {
					addVine(vinePos, Direction.WEST, pContext);
				}
			}

			if (pContext.m_226067_().m_188501_() < 0.25F) {
				BlockPos vinePos = leafPos.m_122012_();
				if (pContext.m_226059_(vinePos)) {
					addVine(vinePos, Direction.SOUTH, pContext);
				}
			}

			if (pContext.m_226067_().m_188501_() < 0.25F) {
				BlockPos vinePos = leafPos.m_122019_();
				if (pContext.m_226059_(vinePos)) {
					addVine(vinePos, Direction.NORTH, pContext);
				}
			}
		});
	}

	/**
	 * Places the top block unrotated at pPos, which the caller has already checked, then extends
	 * downward until m_226059_ rejects a position.
	 */
	private static void addVine(BlockPos pPos, Direction direction, TreeDecorator.Context pContext) {
		pContext.m_226061_(pPos, Blocks.f_152475_.m_49966_());
		int remaining = 4;

		// hang up to four more blocks downward while the space is free
		for (BlockPos belowPos = pPos.m_7495_(); pContext.m_226059_(belowPos) && remaining > 0; remaining--) {
			pContext.m_226061_(belowPos, oriented(Blocks.f_152475_.m_49966_(), direction));
			belowPos = belowPos.m_7495_();
		}
	}

	/**
	 * Same mapping as in the other decorators: SOUTH turns 180 degrees, WEST 90 counterclockwise,
	 * EAST 90 clockwise, and NORTH keeps the state unchanged.
	 */
	private static BlockState oriented(BlockState stateIn, Direction facingIn) {
		return switch (facingIn) {
			case SOUTH -> stateIn.m_60734_().m_6843_(stateIn, Rotation.CLOCKWISE_180);
			case WEST -> stateIn.m_60734_().m_6843_(stateIn, Rotation.COUNTERCLOCKWISE_90);
			case EAST -> stateIn.m_60734_().m_6843_(stateIn, Rotation.CLOCKWISE_90);
			default -> stateIn;
		};
	}
}
