// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
	protected final Mob mob;
	protected double wantedX;
	protected double wantedY;
	protected double wantedZ;
	protected int lookAtCooldown;

	public LookControl(Mob mob) {
		this.mob = mob;
	}

	/**
	 * Both rotation limits are ignored here, and tick snaps the head at once. The host turns the
	 * head by at most those degrees per tick.
	 */
	public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
		this.setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
	}

	public void setLookAt(double x, double y, double z) {
		this.wantedX = x;
		this.wantedY = y;
		this.wantedZ = z;
		this.lookAtCooldown = 2;
	}

	public void tick() {
		if (this.lookAtCooldown <= 0)
			return;
		this.lookAtCooldown--;
		double dx = this.wantedX - this.mob.getX();
		double dy = this.wantedY - this.mob.getEyeY();
		double dz = this.wantedZ - this.mob.getZ();
		this.mob.yHeadRot = (float) (Math.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F;
		this.mob.setXRot((float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0F / (float) Math.PI));
	}
}
