/*
 * Hangs downward columns of blocks from a tree's leaves. Every position from context.m_226069_()
 * gets four separate 25% rolls, one for each neighbouring offset. Each hit whose position passes
 * m_226059_ starts a column through addVine. Registration follows the sibling decorators: a
 * field-less codec and a type built at class load, registered on the mod bus and returned from
 * m_6663_.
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
public class CrawlingMainLeaveDecorator extends LeaveVineDecorator {
    /**
     * The field is typed as the parent's codec, yet Codec.unit still builds a
     * CrawlingMainLeaveDecorator on every decode.
     */
    public static Codec<LeaveVineDecorator> CODEC;
    public static TreeDecoratorType<?> DECORATOR_TYPE;

    static {
        CODEC = Codec.unit(CrawlingMainLeaveDecorator::new);
        DECORATOR_TYPE = new TreeDecoratorType<>(CODEC);
    }

    @SubscribeEvent
    public static void registerTreeDecorator(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.TREE_DECORATOR_TYPES,
                registerHelper -> registerHelper.register("crawling_main_tree_leave_decorator", DECORATOR_TYPE));
    }

    public CrawlingMainLeaveDecorator() {
        // The 0.25f goes to LeaveVineDecorator, while the override rolls against its own 0.25F
        // literals, so changing one does not change the other.
        super(0.25f);
    }

    @Override
    protected TreeDecoratorType<?> m_6663_() {
        return DECORATOR_TYPE;
    }

    @Override
    public void m_214187_(TreeDecorator.Context context) {
        context.m_226069_().forEach((leaf) -> {
            // Each roll calls context.m_226067_() again; the four checks are independent, so one
            // leaf can start up to four columns.
            if (context.m_226067_().m_188501_() < 0.25F) {
                BlockPos blockpos = leaf.m_122024_();
                if (context.m_226059_(blockpos)) {
                    // The facing points back toward the leaf the vine was stepped away from, as in
                    // the parent vine decorator.
                    addVine(blockpos, Direction.EAST, context);
                }
            }
            if (context.m_226067_().m_188501_() < 0.25F) {
                BlockPos blockpos1 = leaf.m_122029_();
                if (context.m_226059_(blockpos1)) {
                    addVine(blockpos1, Direction.WEST, context);
                }
            }

            if (context.m_226067_().m_188501_() < 0.25F) {
                BlockPos blockpos2 = leaf.m_122012_();
                if (context.m_226059_(blockpos2)) {
                    addVine(blockpos2, Direction.SOUTH, context);
                }
            }

            if (context.m_226067_().m_188501_() < 0.25F) {
                BlockPos blockpos3 = leaf.m_122019_();
                if (context.m_226059_(blockpos3)) {
                    addVine(blockpos3, Direction.NORTH, context);
                }
            }

        });
    }

    /**
     * Places the start block with the plain default state, unrotated whatever the facing, then
     * walks down with m_7495_. It places oriented copies until m_226059_ rejects a spot or i
     * reaches zero.
     */
    private static void addVine(BlockPos blockPos, Direction facing, TreeDecorator.Context context) {
        context.m_226061_(blockPos, Blocks.f_152475_.m_49966_());
        // Caps the descent at four extra blocks, so a column is at most five tall; for example,
        // with only two accepted spots below the start, three blocks are placed.
        int i = 4;
        for (BlockPos blockpos = blockPos.m_7495_(); context.m_226059_(blockpos) && i > 0; --i) {
            context.m_226061_(blockpos, oriented(Blocks.f_152475_.m_49966_(), facing));
            blockpos = blockpos.m_7495_();
        }
    }

    /**
     * NORTH and any other unlisted value return the state unchanged; SOUTH, EAST and WEST get
     * CLOCKWISE_180, CLOCKWISE_90 and COUNTERCLOCKWISE_90.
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
