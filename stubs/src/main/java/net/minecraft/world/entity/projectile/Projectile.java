// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
	@Nullable
	private EntityReference<Entity> owner;

	protected Projectile(EntityType<? extends Projectile> type, Level level) {
		super(type, level);
	}

	public void setOwner(@Nullable Entity owner) {
		this.owner = owner == null ? null : EntityReference.of(owner);
	}

	@Nullable
	public Entity getOwner() {
		return this.owner == null ? null : this.owner.getEntity(this.level(), Entity.class);
	}

	public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
		Vec3 motion = new Vec3(x, y, z).normalize().add((this.random.nextDouble() - this.random.nextDouble()) * 0.0172275 * inaccuracy, (this.random.nextDouble() - this.random.nextDouble()) * 0.0172275 * inaccuracy, (this.random.nextDouble() - this.random.nextDouble()) * 0.0172275 * inaccuracy).scale(velocity);
		this.setDeltaMovement(motion);
		double horizontal = motion.horizontalDistance();
		this.setYRot((float) (Math.atan2(motion.x, motion.z) * 180.0F / (float) Math.PI));
		this.setXRot((float) (Math.atan2(motion.y, horizontal) * 180.0F / (float) Math.PI));
		this.yRotO = this.getYRot();
		this.xRotO = this.getXRot();
	}

	protected void onHitEntity(EntityHitResult result) {
	}

	/**
	 * Does nothing in this stub, where the game's projectile also passes a block hit on to the
	 * struck block's state.
	 */
	protected void onHitBlock(BlockHitResult result) {
	}
}
