/*
 * Covers the sides of every trunk position from context.m_226068_() with single oriented blocks.
 * Each of the four neighbouring offsets of each log gets its own roll, and a block is placed only
 * where m_226059_ accepts the spot. Unlike the leaf decorator, nothing chains downward. Unlike the
 * fruit decorator, there is no whole-tree roll and no height filter. The codec, type and
 * registration follow the same pattern as the sibling classes.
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
public class CrawlingMainTrunkDecorator extends TrunkVineDecorator {
    public static Codec<CrawlingMainTrunkDecorator> CODEC;
    public static TreeDecoratorType<?> DECORATOR_TYPE;

    static {
        // Codec.unit uses the implicit no-argument constructor, so each decode gives a fresh
        // instance with no configuration.
        CODEC = Codec.unit(CrawlingMainTrunkDecorator::new);
        DECORATOR_TYPE = new TreeDecoratorType<>(CODEC);
    }

    @SubscribeEvent
    public static void registerTreeDecorator(RegisterEvent event) {
        // The decorator is registered under its own path; the consumer runs only for the tree
        // decorator registry event.
        event.register(ForgeRegistries.Keys.TREE_DECORATOR_TYPES,
                registerHelper -> registerHelper.register("crawling_main_tree_trunk_decorator", DECORATOR_TYPE));
    }

    @Override
    protected TreeDecoratorType<?> m_6663_() {
        return DECORATOR_TYPE;
    }

    @Override
    public void m_214187_(TreeDecorator.Context context) {
        context.m_226068_().forEach((log) -> {
            // A side is skipped only when m_188503_(3) returns 0; every other result goes on to
            // the placement check.
            if (context.m_226067_().m_188503_(3) > 0) {
                BlockPos blockpos = log.m_122024_();
                if (context.m_226059_(blockpos)) {
                    // Each offset is paired with a fixed Direction, using the same pairs as the
                    // leaf decorator, so a change to one pairing should be mirrored there to keep
                    // facings consistent.
                    context.m_226061_(blockpos, oriented(Blocks.f_152475_.m_49966_(), Direction.EAST));
                }
            }

            if (context.m_226067_().m_188503_(3) > 0) {
                BlockPos blockpos1 = log.m_122029_();
                if (context.m_226059_(blockpos1)) {
                    context.m_226061_(blockpos1, oriented(Blocks.f_152475_.m_49966_(), Direction.WEST));
                }
            }

            if (context.m_226067_().m_188503_(3) > 0) {
                BlockPos blockpos2 = log.m_122012_();
                if (context.m_226059_(blockpos2)) {
                    context.m_226061_(blockpos2, oriented(Blocks.f_152475_.m_49966_(), Direction.SOUTH));
                }
            }

            if (context.m_226067_().m_188503_(3) > 0) {
                BlockPos blockpos3 = log.m_122019_();
                if (context.m_226059_(blockpos3)) {
                    context.m_226061_(blockpos3, oriented(Blocks.f_152475_.m_49966_(), Direction.NORTH));
                }
            }

        });
    }

    /**
     * This copy is duplicated in each decorator: NORTH and non-horizontal values return the input
     * unrotated, while SOUTH, EAST and WEST apply CLOCKWISE_180, CLOCKWISE_90 and
     * COUNTERCLOCKWISE_90 via m_6843_.
     */
    private static BlockState oriented(BlockState cocoa, Direction direction) {
        return switch (direction) {
            case SOUTH -> cocoa.m_60734_().m_6843_(cocoa, Rotation.CLOCKWISE_180);
            case EAST -> cocoa.m_60734_().m_6843_(cocoa, Rotation.CLOCKWISE_90);
            case WEST -> cocoa.m_60734_().m_6843_(cocoa, Rotation.COUNTERCLOCKWISE_90);
            default -> cocoa;
        };
    }
}
