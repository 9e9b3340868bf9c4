// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
	private int age;

	protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
		super(type, level);
	}

	@Nullable
	public abstract AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner);

	/**
	 * Only stores it; Minecraft's also syncs the baby flag when crossing zero.
	 */
	public void setAge(int age) {
		this.age = age;
	}

	@Override
	public void aiStep() {
		super.aiStep();
		if (this.isAlive() && this.age != 0)
			this.age += this.age < 0 ? 1 : -1;
	}

	@Override
	public boolean isBaby() {
		return this.age < 0;
	}
}
