// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world;

public class DifficultyInstance {
	private final Difficulty base;
	private final float effectiveDifficulty;

	public DifficultyInstance(Difficulty base, long dayTime) {
		this.base = base;
		// grows with the days played, up to a fixed cap, as the game works it out for a fresh chunk
		float days = Math.min(Math.max((dayTime - 72000.0F) / 1440000.0F, 0.0F), 1.0F) * 0.25F;
		this.effectiveDifficulty = base == Difficulty.PEACEFUL ? 0.0F : (0.75F + days) * (base == Difficulty.HARD ? 1.0F : 0.5F) * base.getId();
	}

	public Difficulty getDifficulty() {
		return this.base;
	}

	public float getEffectiveDifficulty() {
		return this.effectiveDifficulty;
	}

	public float getSpecialMultiplier() {
		return this.effectiveDifficulty < 2.0F ? 0.0F : this.effectiveDifficulty > 4.0F ? 1.0F : (this.effectiveDifficulty - 2.0F) / 2.0F;
	}
}
