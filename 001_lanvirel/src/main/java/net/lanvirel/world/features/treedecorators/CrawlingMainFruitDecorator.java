/*
 * Places blocks beside the lower logs of a tree during tree decoration. A single roll on the
 * context's RandomSource decides whether the tree is decorated at all. After that, each kept log
 * gets a separate roll for each horizontal side. The codec and type are built once when the class
 * loads and are registered on the mod bus. m_6663_ returns that same type, so serialization and
 * registration agree.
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
public class CrawlingMainFruitDecorator extends CocoaDecorator {
    public static Codec<CrawlingMainFruitDecorator> CODEC;
    public static TreeDecoratorType<?> DECORATOR_TYPE;

    static {
        // Codec.unit carries no fields, so every decode yields a fresh instance built by the
        // no-argument constructor; the static block runs at class load, before registration reads
        // DECORATOR_TYPE.
        CODEC = Codec.unit(CrawlingMainFruitDecorator::new);
        DECORATOR_TYPE = new TreeDecoratorType<>(CODEC);
    }

    @SubscribeEvent
    public static void registerTreeDecorator(RegisterEvent event) {
        // Forge runs this consumer only for the tree decorator registry event; the string is the
        // registry path, so renaming it changes the registered id.
        event.register(ForgeRegistries.Keys.TREE_DECORATOR_TYPES,
                registerHelper -> registerHelper.register("crawling_main_tree_fruit_decorator", DECORATOR_TYPE));
    }

    public CrawlingMainFruitDecorator() {
        // The 0.2f goes to CocoaDecorator, but the override below compares against its own 0.2F
        // literal, so changing one does not change the other.
        super(0.2f);
    }

    @Override
    protected TreeDecoratorType<?> m_6663_() {
        return DECORATOR_TYPE;
    }

    @Override
    public void m_214187_(TreeDecorator.Context context) {
        RandomSource randomsource = context.m_226067_();
        // This is one roll for the whole tree: on a 20% hit it continues, otherwise no block is
        // placed at all.
        if (randomsource.m_188501_() >= 0.2F)
            return;
        List<BlockPos> list = context.m_226068_();
        // The first entry of the m_226068_ list sets the base height; an empty list would throw
        // here.
        int i = list.get(0).m_123342_();
        // Keeps positions at most two above the base, plus any below it; for example, a base y of
        // 64 keeps y 64 through 66.
        list.stream().filter(pos -> pos.m_123342_() - i <= 2).forEach(logPos -> {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                // Each side rolls on the same source independently, so one log can receive zero to
                // four blocks.
                if (randomsource.m_188501_() <= 0.25F) {
                    Direction direction1 = direction.m_122424_();
                    // Steps one block in the opposite direction, which places the pod on that side
                    // of the log while it is oriented back toward the log.
                    BlockPos blockpos = logPos.m_7918_(direction1.m_122429_(), 0, direction1.m_122431_());
                    // A block is placed only where m_226059_ accepts the position; otherwise that
                    // side is skipped with no retry.
                    if (context.m_226059_(blockpos)) {
                        context.m_226061_(blockpos, oriented(Blocks.f_50033_.m_49966_(), direction));
                    }
                }
            }

        });
    }

    /**
     * NORTH, and any non-horizontal value, falls to default and returns the state as given; the
     * other three sides are turned by the matching Rotation through m_6843_ on the state's block.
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
