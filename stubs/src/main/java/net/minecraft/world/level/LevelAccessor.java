// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelAccessor extends LevelReader {
	boolean isClientSide();

	MinecraftServer getServer();

	RandomSource getRandom();

	RegistryAccess registryAccess();

	LevelData getLevelData();

	DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

	long getGameTime();

	boolean setBlock(BlockPos pos, BlockState state, int flags);

	boolean hasChunkAt(BlockPos pos);

	boolean isOutsideBuildHeight(BlockPos pos);

	int getHeight(Heightmap.Types type, int x, int z);

	int getMinY();

	int getHeight();

	boolean addFreshEntity(Entity entity);

	List<? extends Player> players();

	<T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter);

	List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter);

	Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box);

	boolean noCollision(Entity entity, AABB box);

	void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);

	boolean canSeeSkyFromBelowWater(BlockPos pos);

	int getMaxLocalRawBrightness(BlockPos pos);

	int getSkyDarken();

	default boolean isEmptyBlock(BlockPos pos) {
		return this.getBlockState(pos).isAir();
	}

	default <T> Holder.Reference<T> holderOrThrow(ResourceKey<T> key) {
		return this.registryAccess().<T>lookupOrThrow(ResourceKey.<T>createRegistryKey(key.registry())).getOrThrow(key);
	}

	default boolean isInWorldBounds(BlockPos pos) {
		// A coordinate of exactly -30000000 counts as out of bounds here, unlike Minecraft, which
		// accepts -30000000 and rejects only values below it or from 30000000 up.
		return !this.isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000;
	}
}
