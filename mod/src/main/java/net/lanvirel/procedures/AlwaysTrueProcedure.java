/*
 * Condition that holds in every case; it takes no input and changes nothing.
 */
package net.lanvirel.procedures;

public class AlwaysTrueProcedure {
	public static boolean execute() {
		return true;
	}
}
