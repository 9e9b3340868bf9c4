package net.lanvirel;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.util.thread.SidedThreadGroups;

/** Starts the mod once per test run, the way the example does, and hands out fresh stand-in servers. */
public final class LanvirelStart {
	public static final ModLoader LOADER = ModLoader.load(LanvirelMod.class, Dist.CLIENT);

	private LanvirelStart() {
	}

	/** A new server with its levels; the mod is loaded first. */
	public static MinecraftServer server() {
		return new MinecraftServer();
	}

	/** Runs the work on a thread of the server's thread group, as the server's own work runs, and waits for it. */
	public static void onServerThread(Runnable work) {
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Thread thread = new Thread(SidedThreadGroups.SERVER, () -> {
			try {
				work.run();
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (failure.get() instanceof RuntimeException r)
			throw r;
		if (failure.get() instanceof Error e)
			throw e;
	}
}
