/*
 * Places fruit blocks on the sides of a tree's lower logs during tree decoration, as a registered
 * decorator type with no configurable fields. registerTreeDecorator adds DECORATOR_TYPE to the
 * tree decorator registry, and m_6663_ returns that same instance, so each decorator reports the
 * registered type. m_214187_ makes one draw per tree, then tries every side of the low logs, and
 * oriented turns each placed state.
 */
package net.lanvirel.world.features.treedecorators;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.treedecorators.CocoaDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class CrawlingCanopyFruitDecorator extends CocoaDecorator {
	/**
	 * Codec.unit gives a codec with no fields, so decoding always yields a fresh decorator from
	 * the no-argument constructor.
	 */
	public static Codec<CrawlingCanopyFruitDecorator> CODEC = Codec.unit(CrawlingCanopyFruitDecorator::new);
	public static TreeDecoratorType<?> DECORATOR_TYPE = new TreeDecoratorType<>(CODEC);

	@SubscribeEvent
	public static void registerTreeDecorator(RegisterEvent event) {
		event.register(ForgeRegistries.Keys.TREE_DECORATOR_TYPES, registerHelper -> {
			registerHelper.register("crawling_canopy_tree_fruit_decorator", DECORATOR_TYPE);
		});
	}
	public CrawlingCanopyFruitDecorator() {
		super(0.2F);
	}

	protected TreeDecoratorType<?> m_6663_() {
		return DECORATOR_TYPE;
	}

	@Override
	public void m_214187_(TreeDecorator.Context pContext) {
		RandomSource random = pContext.m_226067_();
		// There is one gate per tree, so any single side of a low log gets a fruit attempt with
		// chance 0.2 × 0.25 = 0.05.
		if (random.m_188501_() < 0.2F) {
			List<BlockPos> logs = pContext.m_226068_();
			// The filter below is measured from the first entry of logs. With baseY 64, values 64,
			// 65 and 66 pass and 67 is skipped.
			int baseY = logs.get(0).m_123342_();
			// only the lowest three layers of the trunk get fruit
			logs.stream().filter(logPos -> logPos.m_123342_() - baseY <= 2).forEach(logPos -> {
				for (Direction direction : Direction.Plane.HORIZONTAL) {
					if (random.m_188501_() <= 0.25F) {
						// Every side is still tried once because all four sides are looped. The
						// offset uses this opposite side and the rotation faces back toward the log.
						Direction opposite = direction.m_122424_();
						BlockPos fruitPos = logPos.m_7918_(opposite.m_122429_(), 0, opposite.m_122431_());
						if (pContext.m_226059_(fruitPos)) {
							pContext.m_226061_(fruitPos, oriented(Blocks.f_50033_.m_49966_(), direction));
						}
					}
				}
			});
		}
	}

	/**
	 * SOUTH turns the state 180 degrees, WEST 90 degrees counterclockwise and EAST 90 degrees
	 * clockwise. NORTH, or any other value, keeps the state as it is.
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
