// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.transfer.transaction;

public interface TransactionContext {
	/**
	 * The change a handler made within this transaction is undone by the given action if the transaction is not
	 * committed.
	 */
	void addRollback(Runnable undo);
}
