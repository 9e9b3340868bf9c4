/*
 * Provides a condition that returns false on every call, whatever the game state.
 */
package net.lanvirel.procedures;

public class ReturnNeverProcedure {
	public static boolean execute() {
		return false;
	}
}
