// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * A setup event; work handed to enqueueWork runs at once, on the posting thread.
 */
public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
	public CompletableFuture<Void> enqueueWork(Runnable work) {
		// NeoForge instead queues it to run later on the main thread.
		work.run();
		return CompletableFuture.completedFuture(null);
	}
}
