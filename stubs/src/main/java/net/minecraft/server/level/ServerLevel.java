// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ServerLevel extends Level implements WorldGenLevel {
	// the host's entity tracking in its plainest form: one range for every type, the host's default client tracking range of
	// 5 chunks (no entity type of the mod sets another), measured across, as the host measures it
	private static final double TRACKING_RANGE = 5 * 16;
	private final Map<Entity, ServerEntity> seenBy = new LinkedHashMap<>();
	private final MinecraftServer server;
	private final TickRateManager tickRateManager = new TickRateManager();
	private final LevelStorageSource.LevelStorageAccess world;
	// the level's folder in the world
	private final String folder;
	private final DimensionDataStorage dataStorage;
	// what the level sent to its clients, in order
	public final List<ParticleCall> particles = new ArrayList<>();
	public final List<SoundCall> sounds = new ArrayList<>();
	public final List<EntityEventCall> entityEvents = new ArrayList<>();

	public record ParticleCall(ParticleOptions particle, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
	}

	public record SoundCall(Entity except, SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch) {
	}

	public record EntityEventCall(Entity entity, byte event) {
	}

	// the level starts with the world's clocks, which every level shares, as its saved level data holds them, and with the
	// blocks and block ticks its chunks saved, placed as they were (nothing is told of them, as nothing is of a chunk loaded)
	public ServerLevel(MinecraftServer server, LevelStorageSource.LevelStorageAccess world, ResourceKey<Level> dimension) {
		super(dimension, false);
		this.server = server;
		this.world = world;
		this.folder = "dimensions/" + dimension.identifier() + "/";
		this.dataStorage = new DimensionDataStorage(world, this.folder + "data/");
		world.read("level.dat").ifPresent(data -> {
			this.gameTime = data.getLongOr("Time", 0);
			this.dayTime = data.getLongOr("DayTime", 0);
		});
		world.read(this.folder + "region").ifPresent(file -> {
			ValueInput chunks = TagValueInput.create(ProblemReporter.DISCARDING, this.registryAccess(), file);
			for (ValueInput block : chunks.childrenListOrEmpty("blocks"))
				block.read("state", BlockState.CODEC).ifPresent(state -> this.blocks.put(pos(block), state));
			for (ValueInput tick : chunks.childrenListOrEmpty("block_ticks"))
				this.blockTicks.put(pos(tick), this.gameTime + tick.getLongOr("t", 0));
		});
	}

	private static BlockPos pos(ValueInput input) {
		return new BlockPos(input.getIntOr("x", 0), input.getIntOr("y", 0), input.getIntOr("z", 0));
	}

	private static ValueOutput addAt(ValueOutput.ValueOutputList list, BlockPos pos) {
		ValueOutput output = list.addChild();
		output.putInt("x", pos.getX());
		output.putInt("y", pos.getY());
		output.putInt("z", pos.getZ());
		return output;
	}

	// the entities saved in the level come back into it, each made by its type's id and loaded
	public void loadEntities() {
		this.world.read(this.folder + "entities").ifPresent(file -> {
			for (ValueInput saved : TagValueInput.create(ProblemReporter.DISCARDING, this.registryAccess(), file).childrenListOrEmpty("Entities"))
				EntityType.loadEntityRecursive(saved, this, EntitySpawnReason.LOAD);
		});
	}

	// the level as the server saves it: its chunks (each block by its state: its block's id, the blocks here having no
	// properties; each block tick to come by the delay left), each entity that is saved, not riding (its vehicle saves it),
	// then the level's saved data; the overworld writes the world's level data: its clocks and game rules
	public void save() {
		TagValueOutput chunks = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
		ValueOutput.ValueOutputList blocks = chunks.childrenList("blocks");
		this.blocks.forEach((pos, state) -> addAt(blocks, pos).store("state", BlockState.CODEC, state));
		ValueOutput.ValueOutputList ticks = chunks.childrenList("block_ticks");
		this.blockTicks.forEach((pos, time) -> addAt(ticks, pos).putLong("t", time - this.gameTime));
		this.world.write(this.folder + "region", chunks.buildResult());
		ListTag entities = new ListTag();
		for (Entity entity : this.entities) {
			TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
			if (entity.getVehicle() == null && entity.save(output))
				entities.add(output.buildResult());
		}
		CompoundTag file = new CompoundTag();
		file.put("Entities", entities);
		this.world.write(this.folder + "entities", file);
		this.dataStorage.saveAndJoin();
		if (this.dimension() == Level.OVERWORLD) {
			CompoundTag data = new CompoundTag();
			data.putLong("Time", this.gameTime);
			data.putLong("DayTime", this.dayTime);
			data.put("game_rules", this.getGameRules().save());
			this.world.write("level.dat", data);
		}
	}

	@Override
	public MinecraftServer getServer() {
		return this.server;
	}

	@Override
	public ServerLevel getLevel() {
		return this;
	}

	@Override
	public RegistryAccess registryAccess() {
		return this.server.registryAccess();
	}

	// the world's rules, which all its levels share
	public GameRules getGameRules() {
		return this.server.getGameRules();
	}

	public DimensionDataStorage getDataStorage() {
		return this.dataStorage;
	}

	public StructureTemplateManager getStructureManager() {
		return this.server.getStructureManager();
	}

	@Override
	public List<ServerPlayer> players() {
		List<ServerPlayer> list = new ArrayList<>();
		for (Entity e : this.entities)
			if (e instanceof ServerPlayer p && !p.isRemoved())
				list.add(p);
		return list;
	}

	public Entity getEntity(UUID uuid) {
		for (Entity e : this.entities)
			if (e.getUUID().equals(uuid))
				return e;
		return null;
	}

	public int sendParticles(ParticleOptions particle, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
		this.particles.add(new ParticleCall(particle, x, y, z, count, xDist, yDist, zDist, speed));
		// Counts every player in the level, where the host counts only those near enough to
		// receive the particles.
		return this.players().size();
	}

	public boolean sendParticles(ServerPlayer player, ParticleOptions particle, boolean force, boolean alwaysShow, double x, double y, double z, int count, double xDist,
			double yDist, double zDist, double speed) {
		// Recorded whatever the player, with force and alwaysShow ignored and no distance check,
		// unlike the host, which sends only to that player and only when it is near enough.
		this.sendParticles(particle, x, y, z, count, xDist, yDist, zDist, speed);
		return player.level() == this;
	}

	@Override
	public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
		// Only recorded, never sent; the host sends the sound to nearby players other than except.
		this.sounds.add(new SoundCall(except, sound, source, x, y, z, volume, pitch));
	}

	@Override
	public void broadcastEntityEvent(Entity entity, byte event) {
		// Only recorded; the host sends the event to the players who track the entity, and to the
		// entity itself if it is a player.
		this.entityEvents.add(new EntityEventCall(entity, event));
	}

	// one level tick: the clocks move on and removed entities leave the list
	public void tick() {
		if (this.tickRateManager.runsNormally()) {
			this.gameTime++;
			// Day time always advances here; the host holds it while the daylight-cycle game rule
			// is off.
			this.dayTime++;
		}
		this.runBlockTicks();
		this.updateTracking();
		// each entity not riding ticks between the entity tick events, then its passengers
		for (Entity entity : List.copyOf(this.entities))
			if (!entity.isRemoved() && entity.getVehicle() == null)
				this.tickNonPassenger(entity);
		for (Entity entity : List.copyOf(this.entities))
			if (entity.isRemoved())
				this.entityLeft(entity);
	}

	// before the entities tick, the tracking moves on: a player who comes within range of an entity starts seeing it, one
	// out of range stops; then what changed of each entity goes to the players who see it
	private void updateTracking() {
		List<ServerPlayer> players = this.players();
		for (Entity entity : List.copyOf(this.entities)) {
			if (entity.isRemoved())
				continue;
			ServerEntity tracked = this.seenBy.computeIfAbsent(entity, ServerEntity::new);
			for (ServerPlayer player : players) {
				double dx = player.getX() - entity.getX();
				double dz = player.getZ() - entity.getZ();
				if (player != entity && dx * dx + dz * dz <= TRACKING_RANGE * TRACKING_RANGE) {
					if (tracked.seenBy.add(player))
						tracked.addPairing(player);
				} else if (tracked.seenBy.remove(player))
					tracked.removePairing(player);
			}
			tracked.sendChanges();
		}
	}

	// a player placed in this level (logging in, respawning, come from another level) has its client's level follow: its
	// client's player, with its id, is in a level of this dimension
	@Override
	public boolean addFreshEntity(Entity entity) {
		boolean added = super.addFreshEntity(entity);
		if (added && entity instanceof ServerPlayer player) {
			ResourceKey<Level> dimension = this.dimension();
			int id = player.getId();
			ServerEntity.send(player, client -> client.handleRespawn(dimension, id));
		}
		return added;
	}

	// a player who leaves the level (logged out, respawned, gone to another level) stops seeing what it saw, and an entity
	// that leaves stops being seen, before the leave event
	@Override
	public void entityLeft(Entity entity) {
		if (entity instanceof ServerPlayer player)
			for (ServerEntity tracked : List.copyOf(this.seenBy.values()))
				if (tracked.seenBy.remove(player))
					tracked.removePairing(player);
		ServerEntity tracked = this.seenBy.remove(entity);
		if (tracked != null)
			for (ServerPlayer player : tracked.seenBy)
				tracked.removePairing(player);
		super.entityLeft(entity);
	}

	private void tickNonPassenger(Entity entity) {
		this.tickEntity(entity);
		for (Entity passenger : List.copyOf(entity.getPassengers()))
			if (!passenger.isRemoved())
				this.tickNonPassenger(passenger);
	}

	// the block ticks that have fallen due run on the block still standing there
	private void runBlockTicks() {
		List<BlockPos> due = new ArrayList<>();
		this.blockTicks.forEach((pos, time) -> {
			if (time <= this.gameTime)
				due.add(pos);
		});
		for (BlockPos pos : due) {
			this.blockTicks.remove(pos);
			// Runs on whatever block stands there now, where the host ticks only if it is still
			// the block the tick was scheduled for.
			this.getBlockState(pos).tick(this, pos, this.random);
		}
	}
}
