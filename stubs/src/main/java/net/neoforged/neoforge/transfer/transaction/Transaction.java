// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes made in a transaction stay only if it is committed; closing it otherwise undoes them, newest first.
 */
public class Transaction implements TransactionContext, AutoCloseable {
	private final List<Runnable> rollbacks = new ArrayList<>();
	private boolean closed;

	private Transaction() {
	}

	/**
	 * Every call here opens a fresh root; NeoForge's throws while another transaction is open.
	 */
	public static Transaction openRoot() {
		return new Transaction();
	}

	@Override
	public void addRollback(Runnable undo) {
		if (closed)
			throw new IllegalStateException("Transaction is closed");
		rollbacks.add(undo);
	}

	public void commit() {
		if (closed)
			throw new IllegalStateException("Transaction is closed");
		closed = true;
		rollbacks.clear();
	}

	@Override
	public void close() {
		if (closed)
			return;
		closed = true;
		for (int i = rollbacks.size() - 1; i >= 0; i--)
			rollbacks.get(i).run();
		rollbacks.clear();
	}
}
