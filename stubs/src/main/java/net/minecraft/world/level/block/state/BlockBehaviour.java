// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.block.state;

import java.util.function.Function;
import java.util.function.ToIntFunction;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public abstract class BlockBehaviour {
	protected final boolean hasCollision;
	protected final float destroyTime;
	protected final float explosionResistance;
	protected final boolean isAir;
	protected final ResourceKey<Block> id;
	protected final SoundType soundType;
	protected final float speedFactor;
	protected final float jumpFactor;
	protected final PushReaction pushReaction;
	protected final NoteBlockInstrument instrument;
	protected final ToIntFunction<BlockState> lightEmission;
	protected final MapColor mapColor;
	protected final boolean requiresCorrectToolForDrops;

	/**
	 * A block may be built with no id here, unlike Minecraft, where building a block whose
	 * properties have no id set throws.
	 */
	protected BlockBehaviour(Properties properties) {
		this.soundType = properties.soundType;
		this.speedFactor = properties.speedFactor;
		this.jumpFactor = properties.jumpFactor;
		this.pushReaction = properties.pushReaction;
		this.instrument = properties.instrument;
		this.lightEmission = properties.lightEmission;
		this.mapColor = properties.mapColor;
		this.requiresCorrectToolForDrops = properties.requiresCorrectToolForDrops;
		this.isAir = properties.isAir;
		this.id = properties.id;
		this.hasCollision = properties.hasCollision;
		this.destroyTime = properties.destroyTime;
		this.explosionResistance = properties.explosionResistance;
	}

	protected abstract MapCodec<? extends Block> codec();

	// a codec that makes the block from default properties; nothing of the block is written
	protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
		return new MapCodec<>() {
			@Override
			public <T> DataResult<B> decode(DynamicOps<T> ops, T map) {
				return DataResult.success(factory.apply(Properties.of()));
			}

			@Override
			public <T> DataResult<T> encode(B input, DynamicOps<T> ops, T map) {
				return DataResult.success(map);
			}
		};
	}

	/**
	 * By default this is always 0, so no block dims light passing through it, unlike Minecraft,
	 * where a solid block gives 15.
	 */
	protected int getLightBlock(BlockState state) {
		return 0;
	}

	protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier, boolean intersects) {
	}

	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
	}

	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
	}

	// the blocks here have no facing of their own, so a turn leaves the state as it is
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state;
	}

	@FunctionalInterface
	public interface StatePredicate {
		boolean test(BlockState state, BlockGetter level, BlockPos pos);
	}

	public static class Properties {
		SoundType soundType = SoundType.STONE;
		float speedFactor = 1.0F;
		float jumpFactor = 1.0F;
		PushReaction pushReaction = PushReaction.NORMAL;
		NoteBlockInstrument instrument = NoteBlockInstrument.HARP;
		ToIntFunction<BlockState> lightEmission = s -> 0;
		MapColor mapColor = MapColor.NONE;
		boolean requiresCorrectToolForDrops;
		/**
		 * The post-process and emissive settings stay on the properties and nothing here reads
		 * them, unlike Minecraft, where block states consult both.
		 */
		StatePredicate postProcess = (s, l, p) -> false;
		StatePredicate emissiveRendering = (s, l, p) -> false;
		boolean hasCollision = true;
		float destroyTime;
		float explosionResistance;
		boolean isAir;
		ResourceKey<Block> id;

		public static Properties of() {
			return new Properties();
		}

		public Properties noCollision() {
			this.hasCollision = false;
			return this;
		}

		public Properties strength(float destroyTime, float explosionResistance) {
			this.destroyTime = destroyTime;
			this.explosionResistance = explosionResistance;
			return this;
		}

		public Properties strength(float strength) {
			return this.strength(strength, strength);
		}

		public Properties sound(SoundType soundType) {
			this.soundType = soundType;
			return this;
		}

		public Properties speedFactor(float factor) {
			this.speedFactor = factor;
			return this;
		}

		public Properties jumpFactor(float factor) {
			this.jumpFactor = factor;
			return this;
		}

		public Properties pushReaction(PushReaction reaction) {
			this.pushReaction = reaction;
			return this;
		}

		public Properties instrument(NoteBlockInstrument instrument) {
			this.instrument = instrument;
			return this;
		}

		public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
			this.lightEmission = lightEmission;
			return this;
		}

		public Properties postProcess(StatePredicate predicate) {
			this.postProcess = predicate;
			return this;
		}

		public Properties emissiveRendering(StatePredicate predicate) {
			this.emissiveRendering = predicate;
			return this;
		}

		public Properties requiresCorrectToolForDrops() {
			this.requiresCorrectToolForDrops = true;
			return this;
		}

		public Properties air() {
			this.isAir = true;
			return this;
		}

		public Properties setId(ResourceKey<Block> id) {
			this.id = id;
			return this;
		}
	}
}
