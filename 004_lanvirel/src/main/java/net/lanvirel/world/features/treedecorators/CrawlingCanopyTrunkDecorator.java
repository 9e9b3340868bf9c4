/*
 * Attaches single vine blocks to the sides of a tree's logs during tree decoration, as a
 * registered decorator type with no configurable fields. registerTreeDecorator adds DECORATOR_TYPE
 * to the tree decorator registry, and m_6663_ returns that same instance, so the reported type
 * matches the registered one. Unlike the leaf decorator, nothing grows downward: each accepted
 * side receives one block, turned by oriented.
 */
package net.lanvirel.world.features.treedecorators;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType;
import net.minecraft.world.level.levelgen.feature.treedecorators.TrunkVineDecorator;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class CrawlingCanopyTrunkDecorator extends TrunkVineDecorator {
	/**
	 * The codec carries no data, and decoding creates a new decorator through
	 * CrawlingCanopyTrunkDecorator::new.
	 */
	public static Codec<CrawlingCanopyTrunkDecorator> CODEC = Codec.unit(CrawlingCanopyTrunkDecorator::new);
	public static TreeDecoratorType<?> DECORATOR_TYPE = new TreeDecoratorType<>(CODEC);

	@SubscribeEvent
	public static void registerTreeDecorator(RegisterEvent event) {
		event.register(ForgeRegistries.Keys.TREE_DECORATOR_TYPES, registerHelper -> {
			registerHelper.register("crawling_canopy_tree_trunk_decorator", DECORATOR_TYPE);
		});
	}

	protected TreeDecoratorType<?> m_6663_() {
		return DECORATOR_TYPE;
	}

	@Override
	public void m_214187_(TreeDecorator.Context pContext) {
		// Every log position gets four independent draws in the order EAST, WEST, SOUTH, NORTH. A
		// side passes when m_188503_(3) returns more than 0, and placement still needs m_226059_
		// to accept the neighbor.
		pContext.m_226068_().forEach(logPos -> {
			if (pContext.m_226067_().m_188503_(3) > 0) {
				BlockPos vinePos = logPos.m_122024_();
				if (pContext.m_226059_(vinePos)) {
					pContext.m_226061_(vinePos, oriented(Blocks.f_152475_.m_49966_(), Direction.EAST));
				}
			}

			if (pContext.m_226067_().m_188503_(3) > 0) {
				BlockPos vinePos = logPos.m_122029_();
				if (pContext.m_226059_(vinePos)) {
					pContext.m_226061_(vinePos, oriented(Blocks.f_152475_.m_49966_(), Direction.WEST));
				}
			}

			if (pContext.m_226067_().m_188503_(3) > 0) {
				BlockPos vinePos = logPos.m_122012_();
				if (pContext.m_226059_(vinePos)) {
					pContext.m_226061_(vinePos, oriented(Blocks.f_152475_.m_49966_(), Direction.SOUTH));
				}
			}

			if (pContext.m_226067_().m_188503_(3) > 0) {
				BlockPos vinePos = logPos.m_122019_();
				if (pContext.m_226059_(vinePos)) {
					pContext.m_226061_(vinePos, oriented(Blocks.f_152475_.m_49966_(), Direction.NORTH));
				}
			}
		});
	}

	/**
	 * SOUTH turns the state 180 degrees, WEST 90 counterclockwise and EAST 90 clockwise. NORTH
	 * falls through to the default and is placed as it is.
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
