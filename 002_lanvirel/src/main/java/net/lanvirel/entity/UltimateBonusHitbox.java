/*
 * Defines an invisible, non-saved entity that acts as an extra hit area for a living parent and
 * forwards damage, knockback, clicks and pick results to that parent. The parent's id, the box
 * size, the offsets and an optional part name are kept in synced entity data, so the client sees
 * the same box. A part with an empty name is repositioned each tick from the parent's position and
 * body yaw. A named part stays where it was placed. While a hit is forwarded, the part is marked
 * through AttackboxDimensions.PartHit.
 */
package net.lanvirel.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class UltimateBonusHitbox extends Entity implements AttackboxDimensions.Part {
	@Override public net.minecraft.world.entity.LivingEntity attackboxParent() { return getParent(); }
	/**
	 * The 0.1 size is only a placeholder, since getDimensions uses the synced width and height; an
	 * update interval of 1 sends the position every tick so the box keeps pace with its parent.
	 */
	public static final EntityType<UltimateBonusHitbox> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
			Identifier.fromNamespaceAndPath("lanvirel", "ultimate_bonus_hitbox"),
			EntityType.Builder.<UltimateBonusHitbox>of(UltimateBonusHitbox::new, MobCategory.MISC).noLootTable()
					.sized(0.1F, 0.1F).clientTrackingRange(64).updateInterval(1)
					.build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("lanvirel", "ultimate_bonus_hitbox"))));

	private static final EntityDataAccessor<Integer> OWNER =
			SynchedEntityData.defineId(UltimateBonusHitbox.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.defineId(UltimateBonusHitbox.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> HEIGHT = SynchedEntityData.defineId(UltimateBonusHitbox.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> OFFSET = SynchedEntityData.defineId(UltimateBonusHitbox.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> OFFSET_X = SynchedEntityData.defineId(UltimateBonusHitbox.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> OFFSET_Z = SynchedEntityData.defineId(UltimateBonusHitbox.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<String> PART_NAME = SynchedEntityData.defineId(UltimateBonusHitbox.class,
			EntityDataSerializers.STRING);
	/**
	 * Kept only on the server because it is not synced; it stays 1 unless the named-part
	 * constructor sets it.
	 */
	private float damageMultiplier = 1.0F;
	@Override public String attackboxName() { return this.entityData.get(PART_NAME); }

	@Override public float attackboxDamageMultiplier() { return this.damageMultiplier; }

	/**
	 * Cached parent; getParent checks it against the synced OWNER id and the current level before
	 * using it.
	 */
	private LivingEntity owner;

	/**
	 * A parent that implements this receives forwarded hits through ultimateHurtBonus instead of
	 * hurtServer.
	 */
	public interface Owner {
		boolean ultimateHurtBonus(ServerLevel level, DamageSource source, float amount);
	}

	/**
	 * Empty body; calling it loads the class, which runs the static registration of TYPE.
	 */
	public static void init() {}

	public UltimateBonusHitbox(EntityType<? extends UltimateBonusHitbox> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
		this.setInvisible(true);
	}

	/**
	 * Offset part: it keeps an empty name, so tick moves it to the parent every tick using these
	 * offsets.
	 */
	public UltimateBonusHitbox(LivingEntity parent, float width, float height, float offset, float offsetX, float offsetZ) {
		this(TYPE, parent.level());
		this.owner = parent;
		this.entityData.set(OWNER, parent.getId());
		this.entityData.set(WIDTH, width);
		this.entityData.set(HEIGHT, height);
		this.entityData.set(OFFSET, offset);
		this.entityData.set(OFFSET_X, offsetX);
		this.entityData.set(OFFSET_Z, offsetZ);
		this.refreshDimensions();
		this.followParent();
		this.setOldPosAndRot();
	}

	/**
	 * Named part: the box is centred on the given point, so with height 2 and a centre y of 10,
	 * its feet sit at y 9. Its offsets stay 0 and it is not moved by tick.
	 */
	public UltimateBonusHitbox(LivingEntity parent, float width, float height, String name, float damageMultiplier, Vec3 center) {
		this(TYPE, parent.level());
		this.entityData.set(OWNER, parent.getId());
		this.owner = parent;
		this.entityData.set(WIDTH, width);
		this.entityData.set(HEIGHT, height);
		this.entityData.set(PART_NAME, name);
		this.damageMultiplier = damageMultiplier;
		this.refreshDimensions();
		this.setPos(center.x, center.y - height / 2, center.z);
		this.setOldPosAndRot();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// -1 stands for no parent until a constructor sets the real id.
		builder.define(OWNER, -1);
		builder.define(WIDTH, 0.1F);
		builder.define(HEIGHT, 0.1F);
		builder.define(OFFSET, 0.0F);
		builder.define(OFFSET_X, 0.0F);
		builder.define(OFFSET_Z, 0.0F);
		builder.define(PART_NAME, "");
	}

	/**
	 * Falls back to looking up the synced id in the current level, so a stale or cleared cache
	 * heals itself; the result is null when the id names no living entity.
	 */
	public LivingEntity getParent() {
		if (this.owner != null && this.owner.level() == this.level()
				&& this.owner.getId() == this.entityData.get(OWNER))
			return this.owner;
		Entity entity = this.level().getEntity(this.entityData.get(OWNER));
		this.owner = entity instanceof LivingEntity living ? living : null;
		return this.owner;
	}

	public void followParent() {
		LivingEntity parent = getParent();
		if (parent == null)
			return;
		// Rotate the horizontal offset by the parent's body yaw
		double yaw = Math.toRadians(parent.yBodyRot);
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		double x = this.entityData.get(OFFSET_X);
		double z = this.entityData.get(OFFSET_Z);
		// At yaw 0 this places the part at parentX − offsetX and parentZ + offsetZ. At yaw 90 (sin
		// 1, cos 0) with offsets 1 and 2, it lands at parentX − 2 and parentZ − 1.
		setPos(parent.getX() - cos * x - sin * z, parent.getY() + this.entityData.get(OFFSET),
				parent.getZ() - sin * x + cos * z);
	}

	@Override
	public void tick() {
		super.tick();
		LivingEntity parent = getParent();
		// The part is removed only on the server; the client just skips its update and waits for
		// the server-side removal.
		if (parent == null || !parent.isAlive() || parent.isRemoved() || parent.level() != this.level()) {
			if (!this.level().isClientSide())
				this.discard();
			return;
		}
		if (this.attackboxName().isEmpty())
			followParent();
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		if (key == WIDTH || key == HEIGHT)
			this.refreshDimensions();
		// Clearing the cache makes the next getParent look up the new id.
		if (key == OWNER)
			this.owner = null;
	}

	@Override
	public EntityDimensions getDimensions(Pose pose) {
		// Uses the 0.1 default while synced data does not yet exist.
		return this.entityData == null ? EntityDimensions.fixed(0.1F, 0.1F)
				: EntityDimensions.fixed(this.entityData.get(WIDTH), this.entityData.get(HEIGHT));
	}

	@Override
	public boolean isPickable() {
		LivingEntity parent = getParent();
		return !this.isRemoved() && parent != null && parent.isAlive();
	}

	@Override
	public boolean isAttackable() {
		return isPickable();
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean canBeCollidedWith(Entity other) {
		return false;
	}

	@Override
	public boolean is(Entity other) {
		// Counts the parent as the same entity, so identity checks made through is() match both.
		return this == other || getParent() == other;
	}

	@Override
	public boolean shouldBeSaved() {
		// Parts are never written to disk, so the save hooks below store nothing.
		return false;
	}

	@Override
	public boolean ignoreExplosion(Explosion explosion) {
		// Explosions skip the part, so it never passes blast damage to the parent.
		return true;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		LivingEntity parent = getParent();
		// Damage with neither a causing nor a direct entity is refused, and so is anything
		// AttackboxDimensions rejects.
		if (!isPickable() || parent == null || !AttackboxDimensions.canReceiveAttack(this, source)
				|| source.getEntity() == null && source.getDirectEntity() == null)
			return false;
		// Forward the scaled damage to the parent while this part is marked as the hit part
		try (AttackboxDimensions.PartHit hit = AttackboxDimensions.PartHit.open(this)) {
			// With an amount of 6 and a multiplier of 1.5, the parent receives 9;
			// try-with-resources ends the part mark even if the forwarded call throws.
			float scaled = amount * damageMultiplier;
			return parent instanceof Owner target
					? target.ultimateHurtBonus(level, source, scaled)
					: parent.hurtServer(level, source, scaled);
		}
	}

	@Override
	public boolean hurtClient(DamageSource source) {
		return true;
	}

	@Override
	public void push(double x, double y, double z) {
		LivingEntity parent = getParent();
		// Only horizontal push counts: x 0.3 and z 0.4 give a strength of 0.5, and a zero push is
		// skipped.
		double strength = Math.sqrt(x * x + z * z);
		if (parent != null && parent.isAlive() && strength > 0)
			parent.knockback(strength, -x, -z);
	}

	/**
	 * Contact with other entities does nothing.
	 */
	@Override
	public void push(Entity other) {
	}

	@Override
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		LivingEntity parent = getParent();
		// A rider clicking its own mount's parts gets FAIL when the mount asks for this.
		if (parent != null && player.getVehicle() == parent && parent instanceof AttackboxDimensions mount
				&& mount.blocksRiderAttackboxClick())
			return InteractionResult.FAIL;
		return parent == null || !parent.isAlive() ? InteractionResult.PASS
				: parent.interact(player, hand, location.add(getX() - parent.getX(), getY() - parent.getY(), getZ() - parent.getZ()));
	}

	@Override
	public ItemStack getPickResult() {
		LivingEntity parent = getParent();
		return parent == null ? ItemStack.EMPTY : parent.getPickResult();
	}

	@Override
	public Entity getRootVehicle() {
		LivingEntity parent = getParent();
		// Reports the parent's root vehicle so the part counts as part of the parent's riding
		// stack.
		return parent == null ? this : parent.getRootVehicle();
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}
}
