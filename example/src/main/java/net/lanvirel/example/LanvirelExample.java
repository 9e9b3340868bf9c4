package net.lanvirel.example;

/**
 * The start: does the mod loader's part and no more. It will build LanvirelMod on the served event bus, post the
 * registry and setup events, and print what the lanvirel registries hold, once LanvirelMod is in the build
 * (README.md, "Out of the build").
 */
public class LanvirelExample {
	public static void main(String[] args) {
		System.out.println("lanvirel: LanvirelMod is not in the build yet");
	}
}
