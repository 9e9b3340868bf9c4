// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
// Flies in a straight line with gravity; the nearest entity that can be picked in its path, other than those riding
// with its owner, takes its base damage, then the arrow is removed. It stops on the first non-air block it lands on.
package net.minecraft.world.entity.projectile.arrow;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
	public Pickup pickup = Pickup.DISALLOWED;
	private double baseDamage = 2.0;
	private boolean critArrow;
	private boolean inGround;
	protected int inGroundTime;
	private ItemStack pickupItemStack = ItemStack.EMPTY;
	@Nullable
	private ItemStack firedFromWeapon;

	protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
		super(type, level);
	}

	protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
		this(type, level);
		this.pickupItemStack = pickupItemStack.copy();
		this.firedFromWeapon = firedFromWeapon;
		this.setPos(x, y, z);
	}

	protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
		this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickupItemStack, firedFromWeapon);
		this.setOwner(owner);
	}

	/**
	 * Defines no synched data in this stub, where the game's arrow keeps its crit flag and other
	 * flags there.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	protected abstract ItemStack getDefaultPickupItem();

	public void setBaseDamage(double baseDamage) {
		this.baseDamage = baseDamage;
	}

	public double getBaseDamage() {
		return this.baseDamage;
	}

	/**
	 * Only stored in this stub and never adds damage, where the game gives a crit arrow a random
	 * damage bonus.
	 */
	public void setCritArrow(boolean critArrow) {
		this.critArrow = critArrow;
	}

	protected boolean isInGround() {
		return this.inGround;
	}

	protected void doPostHurtEffects(LivingEntity target) {
	}

	@Override
	public void tick() {
		super.tick();
		if (this.inGround) {
			this.inGroundTime++;
			return;
		}
		Vec3 motion = this.getDeltaMovement();
		Entity owner = this.getOwner();
		// as the host's projectiles, it hits the nearest box that its path enters (not one it starts in) of what is alive and
		// can be picked (a multipart mob's parts too), not those riding with its shooter
		Vec3 from = this.position(), to = from.add(motion);
		Entity nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for (Entity e : this.level().getEntities(this, this.getBoundingBox().expandTowards(motion).inflate(1.0), e -> e.isAlive() && e.isPickable() && (owner == null || !owner.isPassengerOfSameVehicle(e)))) {
			AABB box = e.getBoundingBox().inflate(0.3);
			Optional<Vec3> at = box.clip(from, to);
			if (at.isPresent() && from.distanceToSqr(at.get()) < nearestDistance) {
				nearest = e;
				nearestDistance = from.distanceToSqr(at.get());
			}
		}
		if (nearest != null) {
			this.onHitEntity(new EntityHitResult(nearest));
			return;
		}
		this.move(MoverType.SELF, motion);
		if (this.onGround()) {
			this.inGround = true;
			this.onHitBlock(new BlockHitResult(this.position(), Direction.UP, this.blockPosition().below(), false));
			this.setDeltaMovement(Vec3.ZERO);
		} else if (!this.isNoGravity()) {
			this.setDeltaMovement(motion.scale(0.99).add(0.0, -0.05, 0.0));
		}
	}

	/** The hit entity takes the base damage from this arrow (and its owner); then the arrow is removed. */
	@Override
	protected void onHitEntity(EntityHitResult result) {
		Entity hit = result.getEntity();
		Entity owner = this.getOwner();
		if (this.level() instanceof ServerLevel serverLevel) {
			DamageSource source = new DamageSource(serverLevel.holderOrThrow(DamageTypes.ARROW), this, owner == null ? this : owner);
			// The target takes the base damage as it stands, where the game scales it by the
			// arrow's speed.
			if (hit.hurtServer(serverLevel, source, (float) this.baseDamage) && hit instanceof LivingEntity living)
				this.doPostHurtEffects(living);
		}
		// The arrow is removed even when the hit does no harm, where the game's arrow bounces off
		// instead.
		this.discard();
	}

	public enum Pickup {
		DISALLOWED, ALLOWED, CREATIVE_ONLY
	}
}
