// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
	protected final Mob mob;
	protected double wantedX;
	protected double wantedY;
	protected double wantedZ;
	protected double speedModifier;
	protected boolean hasWanted;

	public MoveControl(Mob mob) {
		this.mob = mob;
	}

	public boolean hasWanted() {
		return this.hasWanted;
	}

	public void setWantedPosition(double x, double y, double z, double speedModifier) {
		this.wantedX = x;
		this.wantedY = y;
		this.wantedZ = z;
		this.speedModifier = speedModifier;
		this.hasWanted = true;
	}

	public void tick() {
		if (!this.hasWanted) {
			this.mob.zza = 0.0F;
			return;
		}
		this.hasWanted = false;
		double dx = this.wantedX - this.mob.getX();
		double dz = this.wantedZ - this.mob.getZ();
		if (dx * dx + dz * dz < 2.5E-7) {
			this.mob.zza = 0.0F;
			return;
		}
		float yaw = (float) (Math.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F;
		// Yaw snaps straight to the target here; the real MoveControl turns at most 90 degrees per
		// tick and jumps toward a higher target.
		this.mob.setYRot(yaw);
		this.mob.yBodyRot = yaw;
		this.mob.setSpeed((float) (this.speedModifier * this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
		this.mob.zza = 1.0F;
	}
}
