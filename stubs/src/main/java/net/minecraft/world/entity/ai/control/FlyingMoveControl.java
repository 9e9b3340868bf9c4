// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class FlyingMoveControl extends MoveControl {
	private final boolean hoversInPlace;

	/**
	 * maxTurn is ignored here, while the host uses it to limit each tick's pitch change.
	 */
	public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
		super(mob);
		this.hoversInPlace = hoversInPlace;
	}

	@Override
	public void tick() {
		if (!this.hasWanted) {
			if (!this.hoversInPlace)
				this.mob.setNoGravity(false);
			return;
		}
		this.mob.setNoGravity(true);
		super.tick();
		double dy = this.wantedY - this.mob.getY();
		double speed = this.speedModifier * (this.mob.getAttributes().hasAttribute(Attributes.FLYING_SPEED) ? this.mob.getAttributeValue(Attributes.FLYING_SPEED) : this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
		Vec3 motion = this.mob.getDeltaMovement();
		this.mob.setDeltaMovement(motion.x, Math.signum(dy) * Math.min(Math.abs(dy), speed), motion.z);
	}
}
