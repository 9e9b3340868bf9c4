// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
	// a state is read and written as its block's id; the blocks here define no properties
	public static final Codec<BlockState> CODEC = BuiltInRegistries.BLOCK.byNameCodec().xmap(Block::defaultBlockState, BlockState::getBlock);
	private final Block block;
	// the state's property values; the blocks here define none
	private final Map<Property<?>, Comparable<?>> values;

	public BlockState(Block block) {
		this(block, Map.of());
	}

	private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
		this.block = block;
		this.values = values;
	}

	public Collection<Property<?>> getProperties() {
		return this.values.keySet();
	}

	public <T extends Comparable<T>> T getValue(Property<T> property) {
		Comparable<?> v = this.values.get(property);
		if (v == null)
			throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + this.block);
		return property.getValueClass().cast(v);
	}

	public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
		if (!this.values.containsKey(property))
			throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + this.block);
		Map<Property<?>, Comparable<?>> copy = new HashMap<>(this.values);
		copy.put(property, value);
		return new BlockState(this.block, copy);
	}

	public void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier, boolean intersects) {
		this.block.entityInside(this, level, pos, entity, effectApplier, intersects);
	}

	public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
		this.block.tick(this, level, pos, random);
	}

	public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		this.block.onPlace(this, level, pos, oldState, movedByPiston);
	}

	public BlockState rotate(Rotation rotation) {
		return this.block.rotate(this, rotation);
	}

	public Block getBlock() {
		return this.block;
	}

	public boolean is(Block block) {
		return this.block == block;
	}

	public boolean is(TagKey<Block> tag) {
		// no block tags are loaded
		return false;
	}

	public boolean isAir() {
		return this.block.isAir();
	}

	public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
		// Only a full cube or nothing, unlike Minecraft, where each block has its own shape (a
		// cocoa pod, for one, is smaller than a cube).
		return this.block.hasCollision() ? Shapes.block() : Shapes.empty();
	}

	public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
		return this.getCollisionShape(level, pos, CollisionContext.empty());
	}

	// a block that hides what lies behind it: here, any block with collision
	public boolean isSolidRender() {
		return this.block.hasCollision();
	}

	/**
	 * True for every colliding block, cocoa included, unlike Minecraft, which tests the real
	 * shape.
	 */
	public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
		return this.block.hasCollision();
	}

	public float getDestroySpeed(BlockGetter level, BlockPos pos) {
		return this.block.destroyTime();
	}

	public void onExplosionHit(ServerLevel level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> dropConsumer) {
		// the block is blown away; what it drops is not worked out (no loot tables are loaded)
		if (!this.isAir() && explosion.getBlockInteraction() != Explosion.BlockInteraction.TRIGGER_BLOCK && explosion.getBlockInteraction() != Explosion.BlockInteraction.KEEP)
			level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
	}

	public boolean requiresCorrectToolForDrops() {
		return this.block.requiresCorrectToolForDrops;
	}

	public MapColor getMapColor(BlockGetter level, BlockPos pos) {
		return this.block.mapColor();
	}

	public int getLightEmission() {
		return this.block.lightEmission(this);
	}

	public FluidState getFluidState() {
		// Always empty, even for a bubble column, which in Minecraft holds a water source.
		return FluidState.EMPTY;
	}

	@Override
	public String toString() {
		return "Block{" + this.block + "}";
	}
}
