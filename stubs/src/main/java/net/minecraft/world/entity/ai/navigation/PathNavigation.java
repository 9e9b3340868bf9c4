// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
// Plain navigation: no path finding; the mob is steered in a straight line at the wanted position through its move
// control until it is within one block of it.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
	protected final Mob mob;
	protected final Level level;
	@Nullable
	private Vec3 targetPos;
	@Nullable
	private Entity targetEntity;
	protected double speedModifier;

	protected PathNavigation(Mob mob, Level level) {
		this.mob = mob;
		this.level = level;
	}

	public boolean moveTo(double x, double y, double z, double speedModifier) {
		this.targetEntity = null;
		this.targetPos = new Vec3(x, y, z);
		this.speedModifier = speedModifier;
		// Always true here; Minecraft returns false when no path is found.
		return true;
	}

	public boolean moveTo(Entity entity, double speedModifier) {
		this.targetEntity = entity;
		this.targetPos = entity.position();
		this.speedModifier = speedModifier;
		return true;
	}

	public void setSpeedModifier(double speedModifier) {
		this.speedModifier = speedModifier;
	}

	public boolean isDone() {
		return this.targetPos == null;
	}

	public void stop() {
		this.targetPos = null;
		this.targetEntity = null;
	}

	public void tick() {
		if (this.targetEntity != null)
			this.targetPos = this.targetEntity.isRemoved() ? null : this.targetEntity.position();
		if (this.targetPos == null)
			return;
		if (this.mob.position().distanceToSqr(this.targetPos) < 1.0) {
			this.stop();
			return;
		}
		this.mob.getMoveControl().setWantedPosition(this.targetPos.x, this.targetPos.y, this.targetPos.z, this.speedModifier);
	}
}
