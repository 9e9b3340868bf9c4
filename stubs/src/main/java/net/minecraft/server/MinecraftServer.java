// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.CommandStorage;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.fml.util.thread.SidedThreadGroups;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer implements Executor {
	private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
	private final PlayerList playerList;
	private final Commands commands = new Commands();
	private final CommandStorage commandStorage;
	private final GameRules gameRules = new GameRules();
	private final ServerAdvancementManager advancements = new ServerAdvancementManager();
	private final StructureTemplateManager structureManager = new StructureTemplateManager();
	private final RandomSource random = RandomSource.create();
	// work handed to the server thread, run on the next tick
	private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
	private Thread serverThread;
	// the server thread, in the server's thread group; a daemon, so that a JVM that drops the server can end
	private final ExecutorService thread = Executors.newSingleThreadExecutor(work -> {
		this.serverThread = new Thread(SidedThreadGroups.SERVER, work, "Server thread");
		this.serverThread.setDaemon(true);
		return this.serverThread;
	});

	/** A server on a new world. */
	public MinecraftServer() {
		this(new LevelStorageSource.LevelStorageAccess());
	}

	/** A server started on the world: what it saved there when it last stopped comes back. */
	public MinecraftServer(LevelStorageSource.LevelStorageAccess world) {
		this.playerList = new PlayerList(this, world);
		this.commandStorage = new CommandStorage(world);
		world.read("level.dat").flatMap(data -> data.getCompound("game_rules")).ifPresent(this.gameRules::load);
		for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END))
			this.levels.put(key, new ServerLevel(this, world, key));
		// the server is running from here on, as NeoForge records it when a server starts
		ServerLifecycleHooks.handleServerAboutToStart(this);
		// then its levels load, and the entities saved in them
		for (ServerLevel level : this.levels.values())
			NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
		for (ServerLevel level : this.levels.values())
			level.loadEntities();
	}

	/** The server stops (the user quits the world): on its thread the players, the levels and the commands' storage are saved to the world, then the thread ends. */
	public void stopServer() {
		this.runOnServerThread(() -> {
			this.playerList.saveAll();
			for (ServerLevel level : this.levels.values())
				level.save();
			this.commandStorage.save();
		});
		this.thread.shutdown();
		// Neither ServerStoppingEvent nor LevelEvent.Unload is posted, which the host posts while
		// stopping; only the stopped hook runs.
		ServerLifecycleHooks.handleServerStopped(this);
	}

	public ServerLevel overworld() {
		return this.levels.get(Level.OVERWORLD);
	}

	public ServerLevel getLevel(ResourceKey<Level> key) {
		return this.levels.get(key);
	}

	public Iterable<ServerLevel> getAllLevels() {
		return new ArrayList<>(this.levels.values());
	}

	public PlayerList getPlayerList() {
		return this.playerList;
	}

	public GameRules getGameRules() {
		return this.gameRules;
	}

	public Commands getCommands() {
		return this.commands;
	}

	public CommandStorage getCommandStorage() {
		return this.commandStorage;
	}

	public ServerAdvancementManager getAdvancements() {
		return this.advancements;
	}

	public StructureTemplateManager getStructureManager() {
		return this.structureManager;
	}

	public RegistryAccess registryAccess() {
		// A new access over the built-in registries on each call; the host returns its loaded
		// registries, data-pack entries included.
		return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
	}

	public RandomSource getRandom() {
		return this.random;
	}

	public int getPlayerCount() {
		return this.playerList.getPlayerCount();
	}

	public boolean isSameThread() {
		return Thread.currentThread() == this.serverThread;
	}

	@Override
	public void execute(Runnable task) {
		if (this.isSameThread())
			task.run();
		else
			this.pending.add(task);
	}

	/**
	 * Runs the work on the server thread and waits for it; a failure there is thrown here.
	 */
	public void runOnServerThread(Runnable work) {
		if (this.isSameThread()) {
			work.run();
			return;
		}
		try {
			this.thread.submit(work).get();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof RuntimeException r)
				throw r;
			throw (Error) e.getCause();
		}
	}

	// one server tick, on the server thread: the pre event, the queued work, the levels (each with its own events), the post event
	public void tick() {
		this.runOnServerThread(this::tickOnServerThread);
	}

	private void tickOnServerThread() {
		NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, this));
		// Queued work runs inside the tick, after the pre event; the host runs its queued tasks
		// between ticks, while it waits for the next one.
		Runnable task;
		while ((task = this.pending.poll()) != null)
			task.run();
		for (ServerLevel level : this.getAllLevels()) {
			NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(() -> true, level));
			level.tick();
			NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(() -> true, level));
		}
		NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, this));
	}
}
