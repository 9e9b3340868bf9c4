/*
 * An arrow-based projectile that renders as an item stack and is fired through static shoot
 * helpers. Each tick it runs a flight procedure, then discards itself once f_36703_ is set. Spawn
 * data carries the shooter's network id and UUID, so the client can resolve the shooter, and it
 * accepts only a live entity whose UUID still matches.
 */
package net.lanvirel.entity;

import java.util.UUID;

import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModBlocks;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.WebRopeWhileProjectileFlyingTickProcedure;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;

@OnlyIn(value = Dist.CLIENT, _interface = ItemSupplier.class)
public class WebRopeEntity extends AbstractArrow implements ItemSupplier, ExtraProceduresSupport.GroundedProjectile,
		IEntityAdditionalSpawnData, ExtraProceduresSupport.ProjectileShooterView {
	/**
	 * Serves both as the rendered item and as the stack returned by m_7941_.
	 */
	public static final ItemStack PROJECTILE_ITEM = new ItemStack(LanvirelModBlocks.INVISIBLE_DETECTOR_BLOCK.get());
	private int extraTriggersShooterId;
	private UUID extraTriggersShooterUuid;

	public WebRopeEntity(PlayMessages.SpawnEntity packet, Level world) {
		super(LanvirelModEntities.WEB_ROPE.get(), world);
	}

	public WebRopeEntity(EntityType<? extends WebRopeEntity> type, Level world) {
		super(type, world);
	}

	public WebRopeEntity(EntityType<? extends WebRopeEntity> type, double x, double y, double z, Level world) {
		super(type, x, y, z, world);
	}

	public WebRopeEntity(EntityType<? extends WebRopeEntity> type, LivingEntity entity, Level world) {
		super(type, entity, world);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	@OnlyIn(Dist.CLIENT)
	public ItemStack m_7846_() {
		return PROJECTILE_ITEM;
	}

	protected ItemStack m_7941_() {
		return PROJECTILE_ITEM;
	}

	@Override
	protected void m_7761_(LivingEntity entity) {
		super.m_7761_(entity);
		// After the inherited hit handling, lowers the struck entity's m_21234_ value by one.
		entity.m_21317_(entity.m_21234_() - 1);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		WebRopeWhileProjectileFlyingTickProcedure.execute(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_());
		// Runs after the flight procedure, so that procedure still executes on the tick the
		// projectile becomes grounded.
		if (this.f_36703_)
			this.m_146870_();
	}

	public static WebRopeEntity shoot(Level world, LivingEntity entity, RandomSource source) {
		// Default power 7 gives launch speed 14, because the full overload doubles power. With
		// pullingPower 0.5, power is 3.5 and speed is 7.
		return shoot(world, entity, source, 7f, 0, 0);
	}

	public static WebRopeEntity shoot(Level world, LivingEntity entity, RandomSource source, float pullingPower) {
		return shoot(world, entity, source, pullingPower * 7f, 0, 0);
	}

	public static WebRopeEntity shoot(Level world, LivingEntity entity, RandomSource random, float power, double damage, int knockback) {
		WebRopeEntity entityarrow = new WebRopeEntity(LanvirelModEntities.WEB_ROPE.get(), entity, world);
		// Aims along the shooter's look vector with zero inaccuracy.
		entityarrow.m_6686_(entity.m_20252_(1).f_82479_, entity.m_20252_(1).f_82480_, entity.m_20252_(1).f_82481_, power * 2, 0f);
		entityarrow.m_20225_(true);
		entityarrow.m_36762_(false);
		entityarrow.m_36781_(damage);
		entityarrow.m_36735_(knockback);
		world.m_7967_(entityarrow);
		return entityarrow;
	}

	public static WebRopeEntity shoot(LivingEntity entity, LivingEntity target) {
		WebRopeEntity entityarrow = new WebRopeEntity(LanvirelModEntities.WEB_ROPE.get(), entity, entity.m_9236_());
		double dx = target.m_20185_() - entity.m_20185_();
		// dy starts as an absolute height: the target's eye height minus 1.1. Subtracting the
		// arrow's y makes it relative, and 0.2 times the horizontal distance adds lift, so a
		// target 10 blocks away is aimed 2 blocks higher. Speed is 14 with inaccuracy 12.
		double dy = target.m_20186_() + target.m_20192_() - 1.1;
		double dz = target.m_20189_() - entity.m_20189_();
		entityarrow.m_6686_(dx, dy - entityarrow.m_20186_() + Math.hypot(dx, dz) * 0.2F, dz, 1.4f * 10, 12.0F);
		entityarrow.m_20225_(true);
		entityarrow.m_36781_(0);
		entityarrow.m_36735_(0);
		entityarrow.m_36762_(false);
		entity.m_9236_().m_7967_(entityarrow);
		return entityarrow;
	}

	@Override
	public int extraTriggersGroundedTicks() {
		return this.f_36704_;
	}

	@Override
	public boolean extraTriggersIsGrounded() {
		return this.f_36703_;
	}

	@Override
	public void writeSpawnData(FriendlyByteBuf buffer) {
		Entity shooter = this.m_19749_();
		// The presence flag comes first so the reader knows whether an id and UUID follow;
		// readSpawnData must read in this exact order.
		buffer.writeBoolean(shooter != null);
		if (shooter != null) {
			buffer.m_130130_(shooter.m_19879_());
			buffer.m_130077_(shooter.m_20148_());
		}
	}

	@Override
	public void readSpawnData(FriendlyByteBuf buffer) {
		if (buffer.readBoolean()) {
			this.extraTriggersShooterId = buffer.m_130242_();
			this.extraTriggersShooterUuid = buffer.m_130259_();
		} else {
			// Only the UUID is cleared; a null UUID alone makes extraTriggersClientShooter return
			// null.
			this.extraTriggersShooterUuid = null;
		}
	}

	@Override
	public Entity extraTriggersClientShooter() {
		// Returns a shooter only on the client. It gives null when no shooter was sent, when the
		// id resolves to nothing or to a removed entity, or when the id now belongs to an entity
		// with another UUID.
		if (this.extraTriggersShooterUuid == null || !this.m_9236_().m_5776_())
			return null;
		Entity entity = this.m_9236_().m_6815_(this.extraTriggersShooterId);
		return entity != null && !entity.m_213877_() && this.extraTriggersShooterUuid.equals(entity.m_20148_()) ? entity : null;
	}
}
