/*
 * Defines an arrow projectile that shows a block item, runs a per-tick procedure and deletes
 * itself once it lands. The static shoot helpers build the arrow, aim it along the shooter's view
 * or toward a target, and add it to the world. When the arrow spawns, the server writes the
 * owner's id and UUID into Forge's spawn packet and the client reads them back in the same order,
 * so the client can later resolve the shooter. The grounded accessors and the client shooter
 * lookup expose this state through the ExtraProceduresSupport interfaces.
 */
package net.lanvirel.entity;

import java.util.UUID;

import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModBlocks;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.procedures.InvisibleArrowWhileProjectileFlyingTickProcedure;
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
public class InvisibleArrowEntity extends AbstractArrow
        implements ItemSupplier, ExtraProceduresSupport.GroundedProjectile, IEntityAdditionalSpawnData, ExtraProceduresSupport.ProjectileShooterView {
    /**
     * Built once when the class loads and returned by both item getters, so every arrow shares
     * this one stack.
     */
    public static final ItemStack PROJECTILE_ITEM = new ItemStack(LanvirelModBlocks.INVISIBLE_DETECTOR_BLOCK.get());
    /**
     * Filled only by readSpawnData, and meaningful only while the UUID field below is non-null.
     */
    private int extraTriggersShooterId;
    private UUID extraTriggersShooterUuid;

    /**
     * The packet is ignored, and the type always comes from the registered INVISIBLE_ARROW entry.
     */
    public InvisibleArrowEntity(PlayMessages.SpawnEntity packet, Level world) {
        super(LanvirelModEntities.INVISIBLE_ARROW.get(), world);
    }

    public InvisibleArrowEntity(EntityType<? extends InvisibleArrowEntity> type, Level world) {
        super(type, world);
    }

    public InvisibleArrowEntity(EntityType<? extends InvisibleArrowEntity> type, double x, double y, double z, Level world) {
        super(type, x, y, z, world);
    }

    public InvisibleArrowEntity(EntityType<? extends InvisibleArrowEntity> type, LivingEntity entity, Level world) {
        super(type, entity, world);
    }

    /**
     * Forge's spawning packet is what makes writeSpawnData and readSpawnData run when the entity
     * is sent to clients.
     */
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
        // Do not leave a stuck arrow visible on the hit entity
        entity.m_21317_(entity.m_21234_() - 1);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs after the parent tick and before the landing check, so the procedure still sees the
        // arrow on the tick it lands.
        InvisibleArrowWhileProjectileFlyingTickProcedure.execute(this.m_9236_(), this);
        // Remove the arrow as soon as it lands
        if (this.f_36703_) {
            this.m_146870_();
        }

    }

    public static InvisibleArrowEntity shoot(Level world, LivingEntity entity, RandomSource source) {
        return shoot(world, entity, source, 7.0F, 0.0D, 0);
    }

    /**
     * The draw value is scaled by 7, and the general overload doubles it again: pullingPower 0.5
     * gives 3.5, which is passed on as 7.
     */
    public static InvisibleArrowEntity shoot(Level world, LivingEntity entity, RandomSource source, float pullingPower) {
        return shoot(world, entity, source, pullingPower * 7.0F, 0.0D, 0);
    }

    public static InvisibleArrowEntity shoot(Level world, LivingEntity entity, RandomSource random, float power, double damage, int knockback) {
        InvisibleArrowEntity entityarrow = new InvisibleArrowEntity(LanvirelModEntities.INVISIBLE_ARROW.get(), entity, world);
        // The shooter's look vector at partial tick 1.0 is read once per component, and the given
        // power is doubled.
        entityarrow.m_6686_(entity.m_20252_(1.0F).f_82479_, entity.m_20252_(1.0F).f_82480_, entity.m_20252_(1.0F).f_82481_, power * 2.0F, 0.0F);
        entityarrow.m_20225_(true);
        entityarrow.m_36762_(false);
        entityarrow.m_36781_(damage);
        entityarrow.m_36735_(knockback);
        world.m_7967_(entityarrow);
        return entityarrow;
    }

    public static InvisibleArrowEntity shoot(LivingEntity entity, LivingEntity target) {
        InvisibleArrowEntity entityarrow = new InvisibleArrowEntity(LanvirelModEntities.INVISIBLE_ARROW.get(), entity, entity.m_9236_());
        double dx = target.m_20185_() - entity.m_20185_();
        // dy is the target's absolute eye height minus 1.1, not an offset; the next line subtracts
        // the arrow's own y.
        double dy = target.m_20186_() + (double) target.m_20192_() - 1.1D;
        double dz = target.m_20189_() - entity.m_20189_();
        // Adds 0.2 per block of horizontal distance to the vertical component: dx 3 and dz 4 give
        // a hypot of 5, which adds about 1.0.
        entityarrow.m_6686_(dx, dy - entityarrow.m_20186_() + Math.hypot(dx, dz) * (double) 0.2F, dz, 14.0F, 12.0F);
        entityarrow.m_20225_(true);
        entityarrow.m_36781_(0.0D);
        entityarrow.m_36735_(0);
        entityarrow.m_36762_(false);
        entity.m_9236_().m_7967_(entityarrow);
        return entityarrow;
    }

    /**
     * Both grounded accessors read the parent's state directly; the boolean is the same flag that
     * tick uses to remove the arrow.
     */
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
        Entity owner = this.m_19749_();
        // A presence flag precedes the optional id and UUID, and readSpawnData must consume them
        // in exactly this order.
        buffer.writeBoolean(owner != null);
        if (owner != null) {
            buffer.m_130130_(owner.m_19879_());
            buffer.m_130077_(owner.m_20148_());
        }
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        if (buffer.readBoolean()) {
            this.extraTriggersShooterId = buffer.m_130242_();
            this.extraTriggersShooterUuid = buffer.m_130259_();
        } else {
            // The id is left unchanged here; clearing the UUID is enough because the shooter
            // lookup checks it first.
            this.extraTriggersShooterUuid = null;
        }
    }

    @Override
    public @org.jetbrains.annotations.Nullable Entity extraTriggersClientShooter() {
        // Resolves a shooter only when spawn data supplied a UUID and the level's m_5776_ check
        // holds.
        if (this.extraTriggersShooterUuid != null && this.m_9236_().m_5776_()) {
            Entity entity = this.m_9236_().m_6815_(this.extraTriggersShooterId);
            // The UUID comparison rejects a different entity that now holds the same numeric id,
            // and removed entities are rejected too.
            return entity != null && !entity.m_213877_() && this.extraTriggersShooterUuid.equals(entity.m_20148_()) ? entity : null;
        }
        return null;
    }
}
