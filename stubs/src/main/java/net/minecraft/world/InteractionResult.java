// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world;

public interface InteractionResult {
	Success SUCCESS = new Success(true);
	Success CONSUME = new Success(false);
	Fail FAIL = new Fail();
	Pass PASS = new Pass();

	record Success(boolean swings) implements InteractionResult {
	}

	record Fail() implements InteractionResult {
	}

	record Pass() implements InteractionResult {
	}
}
