// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class Level implements LevelAccessor {
	public static final ResourceKey<Level> OVERWORLD = key("overworld");
	public static final ResourceKey<Level> NETHER = key("the_nether");
	public static final ResourceKey<Level> END = key("the_end");
	private final ResourceKey<Level> dimension;
	private final boolean isClientSide;
	protected final RandomSource random = RandomSource.create();
	private final LevelData levelData = new LevelData();
	private final WorldBorder worldBorder = new WorldBorder();
	// the world as the shared contract keeps it: block states by position (absent = air) and a list of entities
	protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
	protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
	protected final List<Entity> entities = new ArrayList<>();
	protected long gameTime;
	protected long dayTime;
	// block ticks that blocks asked for, each with the game time it falls due; the server level's tick runs them
	protected final Map<BlockPos, Long> blockTicks = new HashMap<>();

	public Level(ResourceKey<Level> dimension, boolean isClientSide) {
		this.dimension = dimension;
		this.isClientSide = isClientSide;
	}

	private static ResourceKey<Level> key(String name) {
		return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
	}

	public ResourceKey<Level> dimension() {
		return this.dimension;
	}

	@Override
	public boolean isClientSide() {
		return this.isClientSide;
	}

	@Override
	public MinecraftServer getServer() {
		return null;
	}

	@Override
	public RandomSource getRandom() {
		return this.random;
	}

	@Override
	public RegistryAccess registryAccess() {
		return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
	}

	@Override
	public LevelData getLevelData() {
		return this.levelData;
	}

	public WorldBorder getWorldBorder() {
		return this.worldBorder;
	}

	public Difficulty getDifficulty() {
		return this.levelData.getDifficulty();
	}

	@Override
	public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
		return new DifficultyInstance(this.getDifficulty());
	}

	@Override
	public long getGameTime() {
		return this.gameTime;
	}

	/**
	 * Fixed for every dimension, unlike the game, where the nether and end start at 0 and are 256
	 * blocks high.
	 */
	@Override
	public int getMinY() {
		return -64;
	}

	@Override
	public int getHeight() {
		return 384;
	}

	public int getMaxY() {
		return this.getMinY() + this.getHeight() - 1;
	}

	@Override
	public boolean isOutsideBuildHeight(BlockPos pos) {
		return pos.getY() < this.getMinY() || pos.getY() > this.getMaxY();
	}

	@Override
	public boolean hasChunkAt(BlockPos pos) {
		// every chunk is loaded
		return true;
	}

	public boolean hasChunksAt(BlockPos from, BlockPos to) {
		return true;
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		BlockState state = this.blocks.get(pos);
		return state != null ? state : Blocks.AIR.defaultBlockState();
	}

	@Override
	public FluidState getFluidState(BlockPos pos) {
		return this.getBlockState(pos).getFluidState();
	}

	@Override
	public BlockEntity getBlockEntity(BlockPos pos) {
		return this.blockEntities.get(pos);
	}

	public LevelChunk getChunk(int x, int z) {
		Map<BlockPos, BlockEntity> inChunk = new HashMap<>();
		for (Map.Entry<BlockPos, BlockEntity> e : this.blockEntities.entrySet())
			if (e.getKey().getX() >> 4 == x && e.getKey().getZ() >> 4 == z)
				inChunk.put(e.getKey(), e.getValue());
		return new LevelChunk(this, x, z, inChunk);
	}

	/**
	 * Flags are ignored, so neighbours are not updated, and true comes back even for an unchanged
	 * state, where the game returns false; a block entity at the position is always dropped, even
	 * when the block stays the same.
	 */
	@Override
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		if (this.isOutsideBuildHeight(pos))
			return false;
		BlockState previous = this.getBlockState(pos);
		pos = pos.immutable();
		if (state.isAir())
			this.blocks.remove(pos);
		else
			this.blocks.put(pos, state);
		if (previous.getBlock() != state.getBlock())
			state.onPlace(this, pos, previous, false);
		BlockEntity old = this.blockEntities.remove(pos);
		if (old != null)
			old.setRemoved();
		return true;
	}

	/**
	 * Keyed by position alone, so a second block's tick at the same spot is dropped; the game keys
	 * ticks by position and block.
	 */
	public void scheduleTick(BlockPos pos, Block block, int delay) {
		this.blockTicks.putIfAbsent(pos.immutable(), this.gameTime + delay);
	}

	/**
	 * Always leaves air, unlike the game, which leaves the position's fluid behind, so a
	 * waterlogged block turns to water.
	 */
	public boolean removeBlock(BlockPos pos, boolean isMoving) {
		return this.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
	}

	@Override
	public int getHeight(Heightmap.Types type, int x, int z) {
		int top = this.getMinY();
		for (Map.Entry<BlockPos, BlockState> e : this.blocks.entrySet()) {
			BlockPos p = e.getKey();
			if (p.getX() == x && p.getZ() == z && p.getY() + 1 > top && type.isOpaque(e.getValue()))
				top = p.getY() + 1;
		}
		return top;
	}

	@Override
	public boolean addFreshEntity(Entity entity) {
		entity.setLevel(this);
		// a multipart entity's parts are in the level with it
		if (entity.isMultipartEntity())
			for (PartEntity<?> part : entity.getParts())
				part.setLevel(this);
		if (!this.entities.contains(entity))
			this.entities.add(entity);
		return true;
	}

	// an entity gone from this level (removed, or moved to another level) leaves its list, and the listeners are told
	public void entityLeft(Entity entity) {
		if (this.entities.remove(entity))
			NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
	}

	// one entity's tick, between the entity tick events, on either side; on the server a mob is first checked for
	// despawning, and one that despawns does not tick
	protected void tickEntity(Entity entity) {
		if (!this.isClientSide && entity instanceof Mob mob) {
			mob.checkDespawn();
			if (mob.isRemoved())
				return;
		}
		if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled())
			entity.tick();
		NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
	}

	public Entity getEntity(int id) {
		for (Entity e : this.entitiesAndParts())
			if (e.getId() == id)
				return e;
		return null;
	}

	// the level's entities, each followed by its parts if it is a multipart entity not removed: the level finds parts by
	// their ids and boxes, though they are not in its list (the level does not tick, save or send them)
	private List<Entity> entitiesAndParts() {
		List<Entity> list = new ArrayList<>();
		for (Entity e : this.entities) {
			list.add(e);
			if (e.isMultipartEntity() && !e.isRemoved())
				list.addAll(List.of(e.getParts()));
		}
		return list;
	}

	public Iterable<Entity> getAllEntities() {
		return List.copyOf(this.entities);
	}

	@Override
	public List<? extends Player> players() {
		List<Player> list = new ArrayList<>();
		for (Entity e : this.entities)
			if (e instanceof Player p && !p.isRemoved())
				list.add(p);
		return list;
	}

	@Override
	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
		List<T> list = new ArrayList<>();
		for (Entity e : this.entitiesAndParts())
			if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e)))
				list.add(type.cast(e));
		return list;
	}

	@Override
	public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
		List<Entity> list = new ArrayList<>();
		// the parts of the entity left out are left out with it
		for (Entity e : this.entitiesAndParts())
			if (e != except && !(e instanceof PartEntity<?> part && part.getParent() == except) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e))
				list.add(e);
		return list;
	}

	@Override
	public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
		List<VoxelShape> shapes = new ArrayList<>();
		CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
		for (Map.Entry<BlockPos, BlockState> e : this.blocks.entrySet()) {
			BlockPos p = e.getKey();
			if (p.getX() + 1 < box.minX || p.getX() > box.maxX || p.getY() + 1 < box.minY || p.getY() > box.maxY || p.getZ() + 1 < box.minZ || p.getZ() > box.maxZ)
				continue;
			VoxelShape shape = e.getValue().getCollisionShape(this, p, context).move(p.getX(), p.getY(), p.getZ());
			if (shape.toAabbs().stream().anyMatch(b -> b.intersects(box) || touches(b, box)))
				shapes.add(shape);
		}
		return shapes;
	}

	private static boolean touches(AABB a, AABB b) {
		return a.minX <= b.maxX && a.maxX >= b.minX && a.minY <= b.maxY && a.maxY >= b.minY && a.minZ <= b.maxZ && a.maxZ >= b.minZ;
	}

	@Override
	public boolean noCollision(Entity entity, AABB box) {
		for (VoxelShape shape : this.getBlockCollisions(entity, box))
			if (shape.toAabbs().stream().anyMatch(b -> b.intersects(box)))
				return false;
		return true;
	}

	/**
	 * The fluid mode is ignored, so fluids never stop the ray; OUTLINE and VISUAL use full cubes,
	 * not the block's outline or visual shape as in the game.
	 */
	@Override
	public BlockHitResult clip(ClipContext context) {
		Vec3 from = context.getFrom(), to = context.getTo();
		AABB span = new AABB(from, to).inflate(1.0);
		BlockHitResult best = null;
		double bestDist = Double.MAX_VALUE;
		for (Map.Entry<BlockPos, BlockState> e : this.blocks.entrySet()) {
			BlockPos p = e.getKey();
			if (!span.contains(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5))
				continue;
			VoxelShape shape = context.block() == ClipContext.Block.COLLIDER ? e.getValue().getCollisionShape(this, p) : net.minecraft.world.phys.shapes.Shapes.block();
			for (AABB b : shape.move(p.getX(), p.getY(), p.getZ()).toAabbs()) {
				// a start inside the block hits it where it starts
				Optional<Vec3> hit = b.contains(from) ? Optional.of(from) : b.clip(from, to);
				if (hit.isPresent() && hit.get().distanceToSqr(from) < bestDist) {
					bestDist = hit.get().distanceToSqr(from);
					best = new BlockHitResult(hit.get(), face(b, hit.get(), from), p, b.contains(from));
				}
			}
		}
		if (best != null)
			return best;
		Vec3 d = from.subtract(to);
		Direction dir = Math.abs(d.x) >= Math.abs(d.y) && Math.abs(d.x) >= Math.abs(d.z) ? (d.x > 0 ? Direction.EAST : Direction.WEST)
				: Math.abs(d.y) >= Math.abs(d.z) ? (d.y > 0 ? Direction.UP : Direction.DOWN) : (d.z > 0 ? Direction.SOUTH : Direction.NORTH);
		return BlockHitResult.miss(to, dir, BlockPos.containing(to));
	}

	private static Direction face(AABB b, Vec3 hit, Vec3 from) {
		double e = 1.0E-7;
		if (Math.abs(hit.y - b.maxY) < e && from.y >= b.maxY)
			return Direction.UP;
		if (Math.abs(hit.y - b.minY) < e && from.y <= b.minY)
			return Direction.DOWN;
		if (Math.abs(hit.x - b.maxX) < e && from.x >= b.maxX)
			return Direction.EAST;
		if (Math.abs(hit.x - b.minX) < e && from.x <= b.minX)
			return Direction.WEST;
		if (Math.abs(hit.z - b.maxZ) < e && from.z >= b.maxZ)
			return Direction.SOUTH;
		if (Math.abs(hit.z - b.minZ) < e && from.z <= b.minZ)
			return Direction.NORTH;
		return Direction.UP;
	}

	/**
	 * Rain and thunder are not counted; the game darkens the sky further for both.
	 */
	@Override
	public int getSkyDarken() {
		// 0 by day, 11 at midnight, from the sun's angle as the day cycle gives it
		double d = ((this.dayTime / 24000.0) - 0.25) % 1.0;
		if (d < 0)
			d += 1.0;
		double angle = (d * 2.0 + (0.5 - Math.cos(d * Math.PI) / 2.0)) / 3.0;
		double dark = 1.0 - (Math.cos(angle * Math.PI * 2.0) * 2.0 + 0.5);
		return (int) (Math.max(0.0, Math.min(1.0, dark)) * 11.0);
	}

	/**
	 * Liquid gets no special case here; the game sees through liquid between sea level and the
	 * position.
	 */
	@Override
	public boolean canSeeSkyFromBelowWater(BlockPos pos) {
		// open sky: no block above the position
		return this.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()) <= pos.getY();
	}

	/**
	 * Walls do not stop block light, and sky light does not reach under cover, unlike the game's
	 * light engine.
	 */
	@Override
	public int getMaxLocalRawBrightness(BlockPos pos) {
		// daylight where the sky is open, else the light of nearby blocks, one less per block of distance
		int light = this.canSeeSkyFromBelowWater(pos) ? 15 - this.getSkyDarken() : 0;
		for (Map.Entry<BlockPos, BlockState> e : this.blocks.entrySet()) {
			BlockPos p = e.getKey();
			int d = Math.abs(p.getX() - pos.getX()) + Math.abs(p.getY() - pos.getY()) + Math.abs(p.getZ() - pos.getZ());
			light = Math.max(light, e.getValue().getLightEmission() - d);
		}
		return light;
	}

	@Override
	public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
	}

	public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
		this.playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
	}

	/**
	 * Empty, so no sound is played or sent; the game's server level sends it to nearby players.
	 */
	public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
	}

	public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
	}

	/**
	 * Empty; the game's server level sends the event to players tracking the entity.
	 */
	public void broadcastEntityEvent(Entity entity, byte event) {
	}

}
