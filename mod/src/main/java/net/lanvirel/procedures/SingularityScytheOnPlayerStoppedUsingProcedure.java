/*
 * An execute hook that takes no arguments and performs no action.
 */
package net.lanvirel.procedures;

public class SingularityScytheOnPlayerStoppedUsingProcedure {
	public static void execute() {
	}
}
