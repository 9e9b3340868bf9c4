/*
 * Holds an empty procedure that takes no input and has no effect.
 */
package net.lanvirel.procedures;

public class RequiredForAnimProcedure {
	/**
	 * Does nothing: the item calls it only so that its animation hook has a procedure to run.
	 */
	public static void execute() {
	}
}
