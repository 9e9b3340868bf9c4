/*
 * Declares the mod's blocks and registers them through a single NeoForge DeferredRegister under
 * the lanvirel namespace. Each public constant is a DeferredBlock holder, assigned in the static
 * initializer by passing a registry name and a constructor reference to register. The register
 * only records the name and factory; the block object is built later, when the block registry
 * fires. The static initializer runs when the class is first loaded, so the holders exist from
 * then on while their blocks do not yet.
 */
package net.lanvirel.init;

import java.util.function.Function;

import net.lanvirel.block.AscendedCubeBlock;
import net.lanvirel.block.BaneBlossomBlock;
import net.lanvirel.block.BlockOfAbyssalCrystalBlock;
import net.lanvirel.block.BlockOfEntropyMatrixBlock;
import net.lanvirel.block.BlockOfFireOpalBlock;
import net.lanvirel.block.BlockOfTimePrismBlock;
import net.lanvirel.block.BlockOfVoidGeodeBlock;
import net.lanvirel.block.ChitinBlockBlock;
import net.lanvirel.block.ExquisiteOreBlock;
import net.lanvirel.block.HeavyChitinBlockBlock;
import net.lanvirel.block.MangledFlyFleshBlock;
import net.lanvirel.block.MangledScorpionFleshBlock;
import net.lanvirel.block.MangledSpiderFleshBlock;
import net.lanvirel.block.MobTrophyBlock;
import net.lanvirel.block.ScorchBlock;
import net.lanvirel.block.ScorchedGlassBlock;
import net.lanvirel.block.ScorchedSandBlock;
import net.lanvirel.block.SilkenStoneBlock;
import net.lanvirel.block.TesseractTransporterBlock;
import net.lanvirel.block.TrapdoorDirtBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every member is static, and the class is used through REGISTRY and its holder constants.
 */
public class LanvirelModBlocks {
	/**
	 * Holders stay unbound until this register is attached to the mod event bus and the block
	 * registry fires. Blocks register before items, so the block items in LanvirelModItems can call
	 * get() on these holders while they are built.
	 */
	public static final DeferredRegister.Blocks REGISTRY = DeferredRegister.createBlocks("lanvirel");
	/**
	 * Holders have no initializers because Java runs static initializers in source order, so the
	 * static block that assigns them runs only after REGISTRY above is created. Each final field
	 * must be assigned exactly once there, and the compiler rejects a field that is left
	 * unassigned.
	 */
	public static final DeferredBlock<Block> SCORCH;
	public static final DeferredBlock<Block> CRAWLING_BARRIER;
	public static final DeferredBlock<Block> ANT_NEST;
	public static final DeferredBlock<Block> LANVIREL_JIGSAW;
	public static final DeferredBlock<Block> ANT_SHIELD_TEMPORARY;
	public static final DeferredBlock<Block> TERMITE_MOUND;
	public static final DeferredBlock<Block> CRAWLING_CLAY;
	public static final DeferredBlock<Block> DECADENT_DUST;
	public static final DeferredBlock<Block> RANDOM_LOOT_CHOICES;
	public static final DeferredBlock<Block> INVISIBLE_DETECTOR_BLOCK;
	public static final DeferredBlock<Block> CRAWLING_PORTAL;
	public static final DeferredBlock<Block> CRAWLING_COMPOST;
	public static final DeferredBlock<Block> WARP_MANIFOLD;
	public static final DeferredBlock<Block> SCORCH_TORCH_WALL;
	public static final DeferredBlock<Block> SCORCH_TORCH_GROUND;
	public static final DeferredBlock<Block> REAPER_WEB;
	public static final DeferredBlock<Block> FUNNEL_WEB;
	public static final DeferredBlock<Block> TRAPDOOR_GRASS;
	public static final DeferredBlock<Block> TRAPDOOR_DIRT;
	public static final DeferredBlock<Block> BARRIER_GAP;
	public static final DeferredBlock<Block> SCORCH_PILLAR;
	public static final DeferredBlock<Block> CRAWLING_ALTAR;
	public static final DeferredBlock<Block> INVISIBLE_HALF_SLAB;
	public static final DeferredBlock<Block> STRUCTURE_FILL_BLOCK;
	public static final DeferredBlock<Block> SILKEN_SOIL;
	public static final DeferredBlock<Block> SILKEN_STONE;
	/**
	 * Each cocoon variant is a separate registered block with its own id, not a state of one
	 * block.
	 */
	public static final DeferredBlock<Block> SPIDER_EGG;
	public static final DeferredBlock<Block> SPIDER_COCOON;
	public static final DeferredBlock<Block> SPIDER_COCOON_CREEPER;
	public static final DeferredBlock<Block> SPIDER_COCOON_SKELETON;
	public static final DeferredBlock<Block> SPIDER_COCOON_VILLAGER;
	public static final DeferredBlock<Block> WEB_WALL;
	public static final DeferredBlock<Block> WEB_LINE;
	public static final DeferredBlock<Block> SPIDER_COCOON_PLAYER;
	public static final DeferredBlock<Block> COBWEB_PASSABLE;
	/**
	 * TROPHY is a plain Block, while MOB_TROPHY below uses MobTrophyBlock.
	 */
	public static final DeferredBlock<Block> TROPHY;
	public static final DeferredBlock<Block> MOB_TROPHY;
	public static final DeferredBlock<Block> BANE_BLOSSOM;
	public static final DeferredBlock<Block> SCORCHED_SAND;
	public static final DeferredBlock<Block> SCORCHED_GLASS;
	public static final DeferredBlock<Block> MANGLED_SPIDER_FLESH;
	public static final DeferredBlock<Block> MANGLED_SCORPION_FLESH;
	public static final DeferredBlock<Block> MANGLED_FLY_FLESH;
	public static final DeferredBlock<Block> CHITIN_BLOCK;
	public static final DeferredBlock<Block> HEAVY_CHITIN_BLOCK;
	public static final DeferredBlock<Block> EXQUISITE_ORE;
	public static final DeferredBlock<Block> TESSERACT_TRANSPORTER;
	public static final DeferredBlock<Block> BLOCK_OF_ABYSSAL_CRYSTAL;
	public static final DeferredBlock<Block> BLOCK_OF_FIRE_OPAL;
	public static final DeferredBlock<Block> BLOCK_OF_VOID_GEODE;
	public static final DeferredBlock<Block> BLOCK_OF_TIME_PRISM;
	public static final DeferredBlock<Block> BLOCK_OF_ENTROPY_MATRIX;
	/**
	 * Each new block needs a final field here and a single assignment in the static block.
	 */
	public static final DeferredBlock<Block> ASCENDED_CUBE;

	/**
	 * The register builds the Properties, sets the block id on them and passes them to the
	 * factory. The name becomes the block id under the "lanvirel" namespace.
	 */
	private static <B extends Block> DeferredBlock<B> register(String name, Function<BlockBehaviour.Properties, ? extends B> supplier) {
		// B is inferred from the target field's type, which is always Block here, and the wildcard
		// on the factory lets subclass constructors such as ScorchBlock::new be passed. The name
		// must be a valid id path, and the register rejects a name that has already been
		// registered.
		return REGISTRY.registerBlock(name, supplier);
	}

	static {
		// Blocks with no class of their own are plain blocks with default properties.
		SCORCH = register("scorch", ScorchBlock::new);
		// Each call records only the name and factory; Block::new runs once, when the block
		// registry fires, on the Properties the register built.
		CRAWLING_BARRIER = register("crawling_barrier", Block::new);
		ANT_NEST = register("ant_nest", Block::new);
		LANVIREL_JIGSAW = register("lanvirel_jigsaw", Block::new);
		ANT_SHIELD_TEMPORARY = register("ant_shield_temporary", Block::new);
		TERMITE_MOUND = register("termite_mound", Block::new);
		CRAWLING_CLAY = register("crawling_clay", Block::new);
		DECADENT_DUST = register("decadent_dust", Block::new);
		RANDOM_LOOT_CHOICES = register("random_loot_choices", Block::new);
		INVISIBLE_DETECTOR_BLOCK = register("invisible_detector_block", Block::new);
		CRAWLING_PORTAL = register("crawling_portal", Block::new);
		CRAWLING_COMPOST = register("crawling_compost", Block::new);
		WARP_MANIFOLD = register("warp_manifold", Block::new);
		SCORCH_TORCH_WALL = register("scorch_torch_wall", Block::new);
		SCORCH_TORCH_GROUND = register("scorch_torch_ground", Block::new);
		REAPER_WEB = register("reaper_web", Block::new);
		FUNNEL_WEB = register("funnel_web", Block::new);
		// TRAPDOOR_GRASS and TRAPDOOR_DIRT both use TrapdoorDirtBlock::new, so they are two
		// separate block instances of the same class under different ids.
		TRAPDOOR_GRASS = register("trapdoor_grass", TrapdoorDirtBlock::new);
		TRAPDOOR_DIRT = register("trapdoor_dirt", TrapdoorDirtBlock::new);
		BARRIER_GAP = register("barrier_gap", Block::new);
		SCORCH_PILLAR = register("scorch_pillar", Block::new);
		CRAWLING_ALTAR = register("crawling_altar", Block::new);
		INVISIBLE_HALF_SLAB = register("invisible_half_slab", Block::new);
		STRUCTURE_FILL_BLOCK = register("structure_fill_block", Block::new);
		SILKEN_SOIL = register("silken_soil", Block::new);
		// SILKEN_SOIL above is a plain Block, while SILKEN_STONE gets its own class.
		SILKEN_STONE = register("silken_stone", SilkenStoneBlock::new);
		SPIDER_EGG = register("spider_egg", Block::new);
		SPIDER_COCOON = register("spider_cocoon", Block::new);
		SPIDER_COCOON_CREEPER = register("spider_cocoon_creeper", Block::new);
		SPIDER_COCOON_SKELETON = register("spider_cocoon_skeleton", Block::new);
		SPIDER_COCOON_VILLAGER = register("spider_cocoon_villager", Block::new);
		WEB_WALL = register("web_wall", Block::new);
		WEB_LINE = register("web_line", Block::new);
		SPIDER_COCOON_PLAYER = register("spider_cocoon_player", Block::new);
		COBWEB_PASSABLE = register("cobweb_passable", Block::new);
		TROPHY = register("trophy", Block::new);
		// From here on, most entries use a dedicated block class instead of Block::new.
		MOB_TROPHY = register("mob_trophy", MobTrophyBlock::new);
		BANE_BLOSSOM = register("bane_blossom", BaneBlossomBlock::new);
		SCORCHED_SAND = register("scorched_sand", ScorchedSandBlock::new);
		SCORCHED_GLASS = register("scorched_glass", ScorchedGlassBlock::new);
		MANGLED_SPIDER_FLESH = register("mangled_spider_flesh", MangledSpiderFleshBlock::new);
		MANGLED_SCORPION_FLESH = register("mangled_scorpion_flesh", MangledScorpionFleshBlock::new);
		MANGLED_FLY_FLESH = register("mangled_fly_flesh", MangledFlyFleshBlock::new);
		CHITIN_BLOCK = register("chitin_block", ChitinBlockBlock::new);
		HEAVY_CHITIN_BLOCK = register("heavy_chitin_block", HeavyChitinBlockBlock::new);
		EXQUISITE_ORE = register("exquisite_ore", ExquisiteOreBlock::new);
		TESSERACT_TRANSPORTER = register("tesseract_transporter", TesseractTransporterBlock::new);
		BLOCK_OF_ABYSSAL_CRYSTAL = register("block_of_abyssal_crystal", BlockOfAbyssalCrystalBlock::new);
		BLOCK_OF_FIRE_OPAL = register("block_of_fire_opal", BlockOfFireOpalBlock::new);
		BLOCK_OF_VOID_GEODE = register("block_of_void_geode", BlockOfVoidGeodeBlock::new);
		BLOCK_OF_TIME_PRISM = register("block_of_time_prism", BlockOfTimePrismBlock::new);
		BLOCK_OF_ENTROPY_MATRIX = register("block_of_entropy_matrix", BlockOfEntropyMatrixBlock::new);
		// Last assignment; after it, every holder declared above refers to a registered name.
		ASCENDED_CUBE = register("ascended_cube", AscendedCubeBlock::new);
	}
}
