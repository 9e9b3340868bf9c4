/*
 * An invisible, silent arrow that hides itself on hit and disappears as soon as it lands, running
 * a flying-tick procedure every tick until then. The static shoot helpers build the arrow, aim it
 * along a shooter's view or at a target, and add it to the world. When the arrow spawns on a
 * client, writeSpawnData sends the owner's network id and UUID and readSpawnData stores them.
 * extraTriggersClientShooter then resolves them back to the live shooter entity. The grounded
 * getters expose the base arrow's in-ground state.
 */
package net.lanvirel.entity;

import java.util.UUID;

import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModBlocks;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.InvisibleArrowWhileProjectileFlyingTickProcedure;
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

public class InvisibleArrowEntity extends AbstractArrow
        implements ItemSupplier, ExtraProceduresSupport.GroundedProjectile, IEntityWithComplexSpawn, ExtraProceduresSupport.ProjectileShooterView {
    /**
     * One shared stack is returned by both item getters, so changing it changes every arrow.
     */
    public static final ItemStack PROJECTILE_ITEM = new ItemStack(LanvirelModBlocks.INVISIBLE_DETECTOR_BLOCK.get());
    /**
     * Client copies of the owner's network id and UUID, filled only by readSpawnData.
     */
    private int extraTriggersShooterId;
    private UUID extraTriggersShooterUuid;


    public InvisibleArrowEntity(EntityType<? extends InvisibleArrowEntity> type, Level world) {
        super(type, world);
    }

    public InvisibleArrowEntity(EntityType<? extends InvisibleArrowEntity> type, double x, double y, double z, Level world) {
        // Arrows made this way have no owner, which is why writeSpawnData must allow for a null
        // owner.
        super(type, x, y, z, world, PROJECTILE_ITEM, null);
    }

    public InvisibleArrowEntity(EntityType<? extends InvisibleArrowEntity> type, LivingEntity entity, Level world) {
        // The given entity becomes the owner, which writeSpawnData later sends to clients.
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
        // Do not leave a stuck arrow visible on the hit entity
        entity.setArrowCount(entity.getArrowCount() - 1);
    }

    @Override
    public void tick() {
        super.tick();
        // The procedure runs after super.tick has moved the arrow, so on the landing tick it still
        // sees the arrow once before it is discarded below.
        InvisibleArrowWhileProjectileFlyingTickProcedure.execute(this.level(), this);
        // Remove the arrow as soon as it lands
        if (this.isInGround()) {
            this.discard();
        }

    }

    public static InvisibleArrowEntity shoot(Level world, LivingEntity entity, RandomSource source) {
        // Uses power 7, which the full overload doubles to a speed of 14, with zero base damage.
        return shoot(world, entity, source, 7.0F, 0.0D, 0);
    }

    public static InvisibleArrowEntity shoot(Level world, LivingEntity entity, RandomSource source, float pullingPower) {
        // pullingPower 1.0 gives 7, the same as the default overload, and becomes 14 after the
        // doubling below.
        return shoot(world, entity, source, pullingPower * 7.0F, 0.0D, 0);
    }

    public static InvisibleArrowEntity shoot(Level world, LivingEntity entity, RandomSource random, float power, double damage, int knockback) {
        InvisibleArrowEntity entityarrow = new InvisibleArrowEntity(LanvirelModEntities.INVISIBLE_ARROW.get(), entity, world);
        // Aims along the shooter's current look direction with no spread, at twice the given
        // power.
        entityarrow.shoot(entity.getViewVector(1.0F).x, entity.getViewVector(1.0F).y, entity.getViewVector(1.0F).z, power * 2.0F, 0.0F);
        entityarrow.setSilent(true);
        entityarrow.setCritArrow(false);
        // The default overloads pass 0 here, and crits are off, so their hits carry no base
        // damage.
        entityarrow.setBaseDamage(damage);
        world.addFreshEntity(entityarrow);
        return entityarrow;
    }

    /**
     * Aims from the shooter at a target rather than along a look direction, with fixed speed 14,
     * spread 12 and no damage.
     */
    public static InvisibleArrowEntity shoot(LivingEntity entity, LivingEntity target) {
        InvisibleArrowEntity entityarrow = new InvisibleArrowEntity(LanvirelModEntities.INVISIBLE_ARROW.get(), entity, entity.level());
        double dx = target.getX() - entity.getX();
        // This is an absolute height, 1.1 below the target's eye; the arrow's own Y is subtracted
        // in the next call.
        double dy = target.getY() + (double) target.getEyeHeight() - 1.1D;
        double dz = target.getZ() - entity.getZ();
        // The lift grows with horizontal distance: a target 10 blocks away adds 2 to the aim's
        // vertical part.
        entityarrow.shoot(dx, dy - entityarrow.getY() + Math.hypot(dx, dz) * 0.2F, dz, 14.0F, 12.0F);
        entityarrow.setSilent(true);
        entityarrow.setBaseDamage(0.0D);
        entityarrow.setCritArrow(false);
        entity.level().addFreshEntity(entityarrow);
        return entityarrow;
    }

    @Override
    public int extraTriggersGroundedTicks() {
        // Reads the inherited counter of ticks spent in the ground.
        return this.inGroundTime;
    }

    @Override
    public boolean extraTriggersIsGrounded() {
        return this.isInGround();
    }

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
        Entity owner = this.getOwner();
        // A presence flag comes first so the reader knows whether an id and UUID follow.
        buffer.writeBoolean(owner != null);
        if (owner != null) {
            buffer.writeVarInt(owner.getId());
            buffer.writeUUID(owner.getUUID());
        }
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buffer) {
        // Reads must mirror writeSpawnData exactly: presence flag, then varint id, then UUID.
        if (buffer.readBoolean()) {
            // Stored rather than resolved here; extraTriggersClientShooter looks the entity up on
            // every call.
            this.extraTriggersShooterId = buffer.readVarInt();
            this.extraTriggersShooterUuid = buffer.readUUID();
        } else {
            // Only the UUID is cleared; the stale id is harmless because the lookup below checks
            // the UUID first.
            this.extraTriggersShooterUuid = null;
        }
    }

    @Override
    public @org.jetbrains.annotations.Nullable Entity extraTriggersClientShooter() {
        // The id alone could now belong to another entity, so the result must also match the UUID
        // and still be present.
        if (this.extraTriggersShooterUuid != null && this.level().isClientSide()) {
            Entity entity = this.level().getEntity(this.extraTriggersShooterId);
            return entity != null && !entity.isRemoved() && this.extraTriggersShooterUuid.equals(entity.getUUID()) ? entity : null;
        }
        // Reached on the server, or when no owner was sent.
        return null;
    }
}
