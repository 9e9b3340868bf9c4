/*
 * A silent, non-critical arrow fired either along a living shooter's view direction or at a chosen
 * target, and it calls WebRopeWhileProjectileFlyingTickProcedure at its own position on every
 * tick. The shooter's numeric id and UUID travel in the spawn packet: writeSpawnData fills it on
 * the sending side and readSpawnData unpacks it on the client. extraTriggersClientShooter then
 * resolves those two values in the client level. Its ground state and ground time are exposed
 * through the GroundedProjectile methods, and its display and pickup stack is the
 * INVISIBLE_DETECTOR_BLOCK stack.
 */
package net.lanvirel.entity;

import java.util.UUID;

import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModBlocks;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.WebRopeWhileProjectileFlyingTickProcedure;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

/**
 * Arrow-based projectile. Spawn data carries the shooter's id and UUID so the client can resolve
 * the shooter.
 */
public class WebRopeEntity extends AbstractArrow implements ItemSupplier, ExtraProceduresSupport.GroundedProjectile,
		IEntityWithComplexSpawn, ExtraProceduresSupport.ProjectileShooterView {
	/**
	 * Created when the class is first loaded by calling get on the block holder, so that block
	 * must be available by then; all instances share this one stack.
	 */
	public static final ItemStack PROJECTILE_ITEM = new ItemStack(LanvirelModBlocks.INVISIBLE_DETECTOR_BLOCK.get());
	/**
	 * Client-side copy of the shooter's entity id, set only by readSpawnData and meaningful only
	 * while extraTriggersShooterUuid is non-null.
	 */
	private int extraTriggersShooterId;
	private UUID extraTriggersShooterUuid;

	public WebRopeEntity(EntityType<? extends WebRopeEntity> type, Level world) {
		super(type, world);
	}

	public WebRopeEntity(EntityType<? extends WebRopeEntity> type, double x, double y, double z, Level world) {
		super(type, x, y, z, world, PROJECTILE_ITEM, null);
	}

	/**
	 * The living entity becomes the owner, which writeSpawnData later sends to the client; no
	 * firing weapon is recorded.
	 */
	public WebRopeEntity(EntityType<? extends WebRopeEntity> type, LivingEntity entity, Level world) {
		super(type, entity, world, PROJECTILE_ITEM, null);
	}


	@Override
	public ItemStack getItem() {
		return PROJECTILE_ITEM;
	}

	@Override
	protected ItemStack getDefaultPickupItem() {
		return PROJECTILE_ITEM;
	}

	@Override
	protected void doPostHurtEffects(LivingEntity entity) {
		super.doPostHurtEffects(entity);
		// Adjusts the hit entity's getArrowCount value down by one after the superclass hit handling.
		entity.setArrowCount(entity.getArrowCount() - 1);
	}

	@Override
	public void tick() {
		super.tick();
		// Runs on every tick, whether the arrow is in flight or not, before the ground check
		// below, using the arrow's current coordinates.
		WebRopeWhileProjectileFlyingTickProcedure.execute(this.level(), this.getX(), this.getY(), this.getZ());
		// Removed once extraTriggersIsGrounded would report true, after the tick procedure has run
		// at its final position.
		if (this.isInGround())
			this.discard();
	}

	public static WebRopeEntity shoot(Level world, LivingEntity entity, RandomSource source) {
		// Uses power 7 and damage 0; the full overload doubles the power, for a launch speed of
		// 14.
		return shoot(world, entity, source, 7f, 0, 0);
	}

	public static WebRopeEntity shoot(Level world, LivingEntity entity, RandomSource source, float pullingPower) {
		// Example: pullingPower 0.5 gives 3.5, which shoot doubles to a speed of 7.
		return shoot(world, entity, source, pullingPower * 7f, 0, 0);
	}

	/**
	 * Aims along the shooter's view vector with zero inaccuracy at speed power * 2, then adds the
	 * arrow to the world; callers get the spawned instance back.
	 */
	public static WebRopeEntity shoot(Level world, LivingEntity entity, RandomSource random, float power, double damage, int knockback) {
		WebRopeEntity entityarrow = new WebRopeEntity(LanvirelModEntities.WEB_ROPE.get(), entity, world);
		entityarrow.shoot(entity.getViewVector(1).x, entity.getViewVector(1).y, entity.getViewVector(1).z, power * 2, 0f);
		entityarrow.setSilent(true);
		entityarrow.setCritArrow(false);
		entityarrow.setBaseDamage(damage);
		world.addFreshEntity(entityarrow);
		return entityarrow;
	}

	public static WebRopeEntity shoot(LivingEntity entity, LivingEntity target) {
		// The shooter is passed as owner, so the arrow starts at the shooter and its y, used
		// below, is already its launch height.
		WebRopeEntity entityarrow = new WebRopeEntity(LanvirelModEntities.WEB_ROPE.get(), entity, entity.level());
		double dx = target.getX() - entity.getX();
		// Absolute target height at eye level minus 1.1; the arrow's own y is subtracted below.
		double dy = target.getY() + target.getEyeHeight() - 1.1;
		double dz = target.getZ() - entity.getZ();
		// Adds 0.2 per block of horizontal distance to arc the shot, for example +2 at 10 blocks.
		// Speed 14, inaccuracy 12.
		entityarrow.shoot(dx, dy - entityarrow.getY() + Math.hypot(dx, dz) * 0.2F, dz, 1.4f * 10, 12.0F);
		entityarrow.setSilent(true);
		entityarrow.setBaseDamage(0);
		entityarrow.setCritArrow(false);
		entity.level().addFreshEntity(entityarrow);
		return entityarrow;
	}

	@Override
	public int extraTriggersGroundedTicks() {
		// Returns the superclass's ground-time counter directly.
		return this.inGroundTime;
	}

	@Override
	public boolean extraTriggersIsGrounded() {
		return this.isInGround();
	}

	@Override
	public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
		Entity shooter = this.getOwner();
		// The flag says whether the id and UUID follow. readSpawnData must read the fields in this
		// same order.
		buffer.writeBoolean(shooter != null);
		if (shooter != null) {
			buffer.writeVarInt(shooter.getId());
			buffer.writeUUID(shooter.getUUID());
		}
	}

	@Override
	public void readSpawnData(RegistryFriendlyByteBuf buffer) {
		if (buffer.readBoolean()) {
			this.extraTriggersShooterId = buffer.readVarInt();
			this.extraTriggersShooterUuid = buffer.readUUID();
		} else {
			// The id keeps its old value; a null UUID alone disables lookup.
			this.extraTriggersShooterUuid = null;
		}
	}

	@Override
	public Entity extraTriggersClientShooter() {
		// Client only. The UUID check stops a reused numeric id from returning some other entity.
		if (this.extraTriggersShooterUuid == null || !this.level().isClientSide())
			return null;
		// Returns null on the server, when no spawn data named a shooter, or when the id is
		// unknown, removed, or now held by a different entity.
		Entity entity = this.level().getEntity(this.extraTriggersShooterId);
		return entity != null && !entity.isRemoved() && this.extraTriggersShooterUuid.equals(entity.getUUID()) ? entity : null;
	}
}
