// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
// Keeps health (synched), attributes with their modifiers, effects and equipment for real; the tick applies the
// attribute modifiers of the equipment that changed since the last tick. Damage runs the
// cooldown rule (a hit during invulnerability only lands for the part above the last hit), armour, resistance,
// absorption and NeoForge's LivingDamageEvent.Pre (whose new damage is taken) and Post, then dies at 0 health; a
// fresh blow plays the entity's hurt or death sound.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public abstract class LivingEntity extends Entity implements ItemOwner {
	private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
	private final AttributeMap attributes;
	private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
	private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
	private final Map<EquipmentSlot, ItemStack> lastEquipmentItems = new EnumMap<>(EquipmentSlot.class);
	private float absorptionAmount;
	private float speed;
	@Nullable
	private LivingEntity lastHurtByMob;
	private int lastHurtByMobTimestamp;
	@Nullable
	private LivingEntity lastHurtMob;
	protected ItemStack useItem = ItemStack.EMPTY;
	protected int useItemRemaining;
	private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
	protected boolean dead;
	protected boolean jumping;
	public int hurtTime;
	public int hurtDuration;
	public int deathTime;
	// ticks since the mob last acted on its own or was hurt (the server's despawn check reads it)
	protected int noActionTime;
	public float lastHurt;
	public boolean swinging;
	public InteractionHand swingingArm;
	public int swingTime;
	public float attackAnim;
	public float oAttackAnim;
	public float xxa;
	public float yya;
	public float zza;
	private int arrowCount;

	protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
		AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
		this.attributes = new AttributeMap(supplier != null ? supplier : createLivingAttributes().build());
		this.setHealth(this.getMaxHealth());
	}

	public static AttributeSupplier.Builder createLivingAttributes() {
		return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.STEP_HEIGHT).add(Attributes.SCALE).add(Attributes.GRAVITY);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(DATA_HEALTH_ID, 1.0F);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		output.putFloat("Health", this.getHealth());
		output.putShort("HurtTime", (short) this.hurtTime);
		output.putShort("DeathTime", (short) this.deathTime);
		output.putFloat("AbsorptionAmount", this.absorptionAmount);
		if (!this.activeEffects.isEmpty()) {
			ValueOutput.ValueOutputList effects = output.childrenList("active_effects");
			for (MobEffectInstance instance : this.activeEffects.values()) {
				ValueOutput effect = effects.addChild();
				effect.putString("id", BuiltInRegistries.MOB_EFFECT.getKey(instance.getEffect().value()).toString());
				effect.putInt("duration", instance.getDuration());
				effect.putInt("amplifier", instance.getAmplifier());
				effect.putBoolean("ambient", instance.isAmbient());
				effect.putBoolean("show_particles", instance.isVisible());
				effect.putBoolean("show_icon", instance.showIcon());
			}
		}
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		this.setHealth(input.getFloatOr("Health", this.getMaxHealth()));
		this.hurtTime = input.getShortOr("HurtTime", (short) 0);
		this.deathTime = input.getShortOr("DeathTime", (short) 0);
		this.absorptionAmount = input.getFloatOr("AbsorptionAmount", 0.0F);
		for (ValueInput effect : input.childrenListOrEmpty("active_effects")) {
			MobEffect type = BuiltInRegistries.MOB_EFFECT.getValue(Identifier.parse(effect.getStringOr("id", "")));
			if (type != null)
				this.activeEffects.put(type, new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(type), effect.getIntOr("duration", 0), effect.getIntOr("amplifier", 0),
						effect.getBooleanOr("ambient", false), effect.getBooleanOr("show_particles", true), effect.getBooleanOr("show_icon", true)));
		}
	}

	// health

	public float getHealth() {
		return this.entityData.get(DATA_HEALTH_ID);
	}

	public void setHealth(float health) {
		this.entityData.set(DATA_HEALTH_ID, Mth.clamp(health, 0.0F, this.getMaxHealth()));
	}

	public float getMaxHealth() {
		return (float) this.getAttributeValue(Attributes.MAX_HEALTH);
	}

	public void heal(float amount) {
		// NeoForge's LivingHealEvent is not fired here, so no handler can change or cancel the
		// amount.
		float health = this.getHealth();
		if (health > 0.0F)
			this.setHealth(health + amount);
	}

	public boolean isDeadOrDying() {
		return this.getHealth() <= 0.0F;
	}

	@Override
	public boolean isAlive() {
		return !this.isRemoved() && this.getHealth() > 0.0F;
	}

	public float getAbsorptionAmount() {
		return this.absorptionAmount;
	}

	public void setAbsorptionAmount(float amount) {
		this.absorptionAmount = Math.max(0.0F, amount);
	}

	public int getArmorValue() {
		return Mth.floor(this.getAttributeValue(Attributes.ARMOR));
	}

	// attributes

	public AttributeMap getAttributes() {
		return this.attributes;
	}

	@Nullable
	public AttributeInstance getAttribute(Holder<Attribute> attribute) {
		return this.attributes.getInstance(attribute);
	}

	public double getAttributeValue(Holder<Attribute> attribute) {
		return this.attributes.getValue(attribute);
	}

	public float getScale() {
		return this.attributes.hasAttribute(Attributes.SCALE) ? (float) this.getAttributeValue(Attributes.SCALE) : 1.0F;
	}

	public float getSpeed() {
		return this.speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	@Override
	public float maxUpStep() {
		return (float) this.getAttributeValue(Attributes.STEP_HEIGHT);
	}

	public int getArrowCount() {
		return this.arrowCount;
	}

	public void setArrowCount(int count) {
		this.arrowCount = count;
	}

	public boolean isBaby() {
		return false;
	}

	// dimensions

	@Override
	public EntityDimensions getDimensions(Pose pose) {
		return this.getDefaultDimensions(pose).scale(this.getScale());
	}

	public EntityDimensions getDefaultDimensions(Pose pose) {
		return this.getType().getDimensions();
	}

	// effects

	public boolean hasEffect(Holder<MobEffect> effect) {
		return this.activeEffects.containsKey(effect.value());
	}

	@Nullable
	public MobEffectInstance getEffect(Holder<MobEffect> effect) {
		return this.activeEffects.get(effect.value());
	}

	public boolean addEffect(MobEffectInstance instance) {
		return this.addEffect(instance, null);
	}

	public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
		if (!this.canBeAffected(instance))
			return false;
		MobEffect effect = instance.getEffect().value();
		MobEffectInstance current = this.activeEffects.get(effect);
		if (current == null) {
			this.activeEffects.put(effect, instance);
			effect.onEffectStarted(this, instance.getAmplifier());
			return true;
		}
		return current.update(instance);
	}

	public boolean canBeAffected(MobEffectInstance instance) {
		return true;
	}

	public boolean removeEffect(Holder<MobEffect> effect) {
		return this.activeEffects.remove(effect.value()) != null;
	}

	protected void tickEffects() {
		Iterator<MobEffectInstance> iterator = this.activeEffects.values().iterator();
		while (iterator.hasNext()) {
			MobEffectInstance instance = iterator.next();
			if (!instance.tick(this, () -> {
			}))
				iterator.remove();
		}
	}

	// equipment

	public ItemStack getItemBySlot(EquipmentSlot slot) {
		return this.equipment.getOrDefault(slot, ItemStack.EMPTY);
	}

	public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
		// Only stores the stack; the game's setItemSlot also runs onEquipItem, which may play the
		// item's equip sound.
		this.equipment.put(slot, stack);
	}

	// for each slot whose stack changed since the last tick, the old stack's modifiers for the slot go and the new one's come
	private void detectEquipmentUpdates() {
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			ItemStack last = this.lastEquipmentItems.getOrDefault(slot, ItemStack.EMPTY);
			ItemStack stack = this.getItemBySlot(slot);
			if (ItemStack.matches(last, stack))
				continue;
			// Only the ATTRIBUTE_MODIFIERS component counts here; the game also applies the
			// attribute effects of the stack's enchantments.
			ItemAttributeModifiers old = last.get(DataComponents.ATTRIBUTE_MODIFIERS);
			if (old != null)
				old.forEach(slot, (attribute, modifier) -> {
					AttributeInstance instance = this.getAttribute(attribute);
					if (instance != null)
						instance.removeModifier(modifier.id());
				});
			ItemAttributeModifiers now = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
			if (now != null)
				now.forEach(slot, (attribute, modifier) -> {
					AttributeInstance instance = this.getAttribute(attribute);
					if (instance != null)
						instance.addTransientModifier(modifier);
				});
			this.lastEquipmentItems.put(slot, stack.copy());
		}
	}

	// right-handed unless a subclass says otherwise
	public HumanoidArm getMainArm() {
		return HumanoidArm.RIGHT;
	}

	public ItemStack getMainHandItem() {
		return this.getItemBySlot(EquipmentSlot.MAINHAND);
	}

	public ItemStack getOffhandItem() {
		return this.getItemBySlot(EquipmentSlot.OFFHAND);
	}

	public ItemStack getItemInHand(InteractionHand hand) {
		return this.getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
	}

	public void setItemInHand(InteractionHand hand, ItemStack stack) {
		this.setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
	}

	public ItemStack getUseItem() {
		return this.useItem;
	}

	public boolean isUsingItem() {
		return !this.useItem.isEmpty();
	}

	// the use starts at the item's use duration; the tick counts it down and finishes it at 0
	public void startUsingItem(InteractionHand hand) {
		// NeoForge's LivingEntityUseItemEvent.Start is not fired here, so no handler can change
		// the duration or cancel the use.
		ItemStack stack = this.getItemInHand(hand);
		if (stack.isEmpty() || this.isUsingItem())
			return;
		this.useItem = stack;
		this.useItemRemaining = stack.getItem().getUseDuration(stack, this);
		this.usedItemHand = hand;
	}

	protected void updatingUsingItem() {
		if (!this.isUsingItem())
			return;
		if (!ItemStack.isSameItem(this.getItemInHand(this.usedItemHand), this.useItem)) {
			this.stopUsingItem();
			return;
		}
		this.useItem = this.getItemInHand(this.usedItemHand);
		if (--this.useItemRemaining == 0 && !this.level().isClientSide()) {
			ItemStack result = this.useItem.getItem().finishUsingItem(this.useItem, this.level(), this);
			if (result != this.useItem)
				this.setItemInHand(this.usedItemHand, result);
			this.stopUsingItem();
		}
	}

	// let go before the end: the item is told how many ticks were left
	public void releaseUsingItem() {
		if (this.isUsingItem())
			this.useItem.getItem().releaseUsing(this.useItem, this.level(), this, this.useItemRemaining);
		this.stopUsingItem();
	}

	public void stopUsingItem() {
		this.useItem = ItemStack.EMPTY;
		this.useItemRemaining = 0;
	}

	public boolean isBlocking() {
		return this.isUsingItem() && this.useItem.getItem().getUseAnimation(this.useItem) == ItemUseAnimation.BLOCK;
	}

	public int getTicksUsingItem() {
		return this.isUsingItem() ? this.useItem.getItem().getUseDuration(this.useItem, this) - this.useItemRemaining : 0;
	}

	// swinging

	public void swing(InteractionHand hand) {
		this.swing(hand, false);
	}

	// NeoForge asks the held stack first, and a true answer skips the swing; a swing past half its 6 ticks restarts
	public void swing(InteractionHand hand, boolean updateSelf) {
		ItemStack stack = this.getItemInHand(hand);
		if (!stack.isEmpty() && stack.getItem().onEntitySwing(stack, this, hand))
			return;
		// The swing lasts a fixed 6 ticks here; in the game haste and mining fatigue change its
		// length.
		if (!this.swinging || this.swingTime >= 6 / 2 || this.swingTime < 0) {
			this.swingTime = -1;
			this.swinging = true;
			this.swingingArm = hand;
		}
	}

	protected void updateSwingTime() {
		if (this.swinging) {
			this.swingTime++;
			if (this.swingTime >= 6) {
				this.swingTime = 0;
				this.swinging = false;
			}
		} else {
			this.swingTime = 0;
		}
		this.attackAnim = this.swingTime / 6.0F;
	}

	public float getAttackAnim(float partialTick) {
		float delta = this.attackAnim - this.oAttackAnim;
		if (delta < 0.0F)
			delta++;
		return this.oAttackAnim + delta * partialTick;
	}

	// combat

	@Nullable
	public LivingEntity getLastHurtByMob() {
		return this.lastHurtByMob;
	}

	public void setLastHurtByMob(@Nullable LivingEntity entity) {
		this.lastHurtByMob = entity;
		this.lastHurtByMobTimestamp = this.tickCount;
	}

	public int getLastHurtByMobTimestamp() {
		return this.lastHurtByMobTimestamp;
	}

	@Nullable
	public LivingEntity getLastHurtMob() {
		return this.lastHurtMob;
	}

	public void setLastHurtMob(Entity entity) {
		this.lastHurtMob = entity instanceof LivingEntity living ? living : null;
	}

	public boolean canAttack(LivingEntity target) {
		return !(target instanceof Player player && (player.isCreative() || player.isSpectator())) && target.isAlive();
	}

	public boolean hasLineOfSight(Entity entity) {
		// Only the level is compared here; the game also traces a ray from eye to eye and fails
		// when blocks are in the way.
		return entity.level() == this.level();
	}

	public void knockback(double strength, double x, double z) {
		// NeoForge's LivingKnockBackEvent is not fired here, so no handler can change or cancel
		// the push.
		strength *= 1.0 - this.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
		if (strength > 0.0) {
			Vec3 motion = this.getDeltaMovement();
			Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
			this.setDeltaMovement(motion.x / 2.0 - push.x, this.onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - push.z);
			this.hurtMarked = true;
		}
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// No shield blocking is done here, unlike the game, where a blocking entity's shield can
		// stop the damage.
		if (this.isInvulnerable() && !source.is(DamageTypes.GENERIC_KILL) || this.isRemoved() || this.isDeadOrDying())
			return false;
		if (amount < 0.0F)
			amount = 0.0F;
		this.noActionTime = 0;
		boolean fresh = true;
		if (this.invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
			if (amount <= this.lastHurt)
				return false;
			this.actuallyHurt(level, source, amount - this.lastHurt);
			this.lastHurt = amount;
			fresh = false;
		} else {
			this.lastHurt = amount;
			this.invulnerableTime = 20;
			this.actuallyHurt(level, source, amount);
			this.hurtDuration = 10;
			this.hurtTime = this.hurtDuration;
		}
		if (source.getEntity() instanceof LivingEntity attacker)
			this.setLastHurtByMob(attacker);
		if (fresh && source.getDirectEntity() != null) {
			Entity direct = source.getDirectEntity();
			this.knockback(0.4, direct.getX() - this.getX(), direct.getZ() - this.getZ());
		}
		// a fresh blow sounds: the death sound if it killed, else the hurt sound
		if (this.isDeadOrDying()) {
			if (fresh)
				this.makeSound(this.getDeathSound());
			this.die(source);
		} else if (fresh) {
			this.makeSound(this.getHurtSound(source));
		}
		return true;
	}

	protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
		if (this.isInvulnerable() && !source.is(DamageTypes.GENERIC_KILL))
			return;
		float reduced = this.getDamageAfterArmorAbsorb(source, amount);
		reduced = this.getDamageAfterMagicAbsorb(source, reduced);
		LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, reduced));
		float damage = Math.max(pre.getNewDamage(), 0.0F);
		float absorbed = Math.min(damage, this.getAbsorptionAmount());
		this.setAbsorptionAmount(this.getAbsorptionAmount() - absorbed);
		float healthBefore = this.getHealth();
		if (damage - absorbed != 0.0F)
			this.setHealth(healthBefore - (damage - absorbed));
		NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, healthBefore - this.getHealth()));
	}

	protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
		// The source is ignored here; the game skips armour for damage tagged BYPASSES_ARMOR, lets
		// enchantments lower the armour and wears the armour items.
		float armor = this.getArmorValue();
		float toughness = (float) (this.getAttributes().hasAttribute(Attributes.ARMOR_TOUGHNESS) ? this.getAttributeValue(Attributes.ARMOR_TOUGHNESS) : 0.0);
		float effective = Mth.clamp(armor - amount / (2.0F + toughness / 4.0F), armor * 0.2F, 20.0F);
		return amount * (1.0F - effective / 25.0F);
	}

	protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
		// No protection enchantments are counted here, unlike the game, which lowers the damage by
		// them after resistance.
		MobEffectInstance resistance = this.getEffect(MobEffects.RESISTANCE);
		if (resistance != null && !source.is(DamageTypes.GENERIC_KILL))
			amount = Math.max(amount * (25 - (resistance.getAmplifier() + 1) * 5) / 25.0F, 0.0F);
		return amount;
	}

	// a fall past the 3 safe blocks hurts, rounded up
	@Override
	public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
		// The 3 blocks are fixed here; the game reads the SAFE_FALL_DISTANCE and
		// FALL_DAMAGE_MULTIPLIER attributes, and NeoForge fires LivingFallEvent first.
		int damage = (int) Math.ceil((fallDistance - 3.0) * multiplier);
		if (damage <= 0)
			return false;
		if (this.level() instanceof ServerLevel level)
			this.hurtServer(level, source, damage);
		return true;
	}

	// killing hurts with the generic kill damage, so the entity dies as from any blow
	@Override
	public void kill(ServerLevel level) {
		this.hurtServer(level, new DamageSource(level.holderOrThrow(DamageTypes.GENERIC_KILL)), Float.MAX_VALUE);
	}

	public void die(DamageSource source) {
		if (this.isRemoved() || this.dead)
			return;
		this.dead = true;
		Entity killer = source.getEntity();
		if (killer != null)
			killer.awardKillScore(this, source);
		// Only dropCustomDeathLoot runs here; the game also drops loot-table items and experience,
		// and NeoForge's LivingDeathEvent can cancel the death first.
		if (this.level() instanceof ServerLevel serverLevel)
			this.dropCustomDeathLoot(serverLevel, source, killer instanceof Player);
		this.setPose(Pose.DYING);
	}

	protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
	}

	protected void tickDeath() {
		this.deathTime++;
		if (this.deathTime >= 20 && !this.isRemoved())
			this.remove(RemovalReason.KILLED);
	}

	public void makeSound(@Nullable SoundEvent sound) {
		if (sound != null)
			this.playSound(sound, this.getSoundVolume(), this.getVoicePitch());
	}

	protected float getSoundVolume() {
		return 1.0F;
	}

	// a little off 1 (a baby's off 1.5) at random
	public float getVoicePitch() {
		return (this.random.nextFloat() - this.random.nextFloat()) * 0.2F + (this.isBaby() ? 1.5F : 1.0F);
	}

	@Nullable
	protected SoundEvent getHurtSound(DamageSource source) {
		// Null here, so no hurt sound plays unless a subclass overrides it; the game's default is
		// the generic hurt sound.
		return null;
	}

	@Nullable
	protected SoundEvent getDeathSound() {
		return null;
	}

	// riding and movement

	public boolean canBreatheUnderwater() {
		// Always false here; the game answers by entity type tag.
		return false;
	}

	public boolean onClimbable() {
		// Always false, so ladders and vines never hold the entity; the game checks the block it
		// is in against the climbable tag.
		return false;
	}

	public boolean isSleeping() {
		return false;
	}

	public boolean isFallFlying() {
		return false;
	}

	public void stopFallFlying() {
	}

	@Override
	public boolean isPushable() {
		return this.isAlive() && !this.isSpectator() && !this.onClimbable();
	}

	@Override
	public boolean isPickable() {
		return !this.isRemoved();
	}

	protected void pushEntities() {
		for (Entity entity : this.level().getEntities(this, this.getBoundingBox(), Entity::isPushable))
			this.doPush(entity);
	}

	protected void doPush(Entity entity) {
		entity.push(this);
	}

	@Override
	public LivingEntity asLivingEntity() {
		return this;
	}

	protected void jumpFromGround() {
		// A fixed 0.42 here; the game's jump power reads the JUMP_STRENGTH attribute and the
		// block's jump factor and adds a sprint boost.
		this.setDeltaMovement(this.getDeltaMovement().x, 0.42, this.getDeltaMovement().z);
		this.setOnGround(false);
	}

	public void calculateEntityAnimation(boolean includeHeight) {
	}

	protected void tickRidden(Player controller, Vec3 input) {
	}

	protected Vec3 getRiddenInput(Player controller, Vec3 input) {
		return input;
	}

	protected float getRiddenSpeed(Player controller) {
		return this.getSpeed();
	}

	public void travel(Vec3 input) {
		if (this.getControllingPassenger() instanceof Player controller && this.isAlive()) {
			this.tickRidden(controller, input);
			input = this.getRiddenInput(controller, input);
			this.setSpeed(this.getRiddenSpeed(controller));
		}
		Vec3 motion = this.getDeltaMovement();
		if (input.lengthSqr() > 1.0E-7) {
			float yaw = this.getYRot() * (float) (Math.PI / 180.0);
			double speed = this.onGround() ? this.getSpeed() * 0.21600002F : 0.02F;
			Vec3 step = input.lengthSqr() > 1.0 ? input.normalize() : input;
			motion = motion.add((step.x * Math.cos(yaw) - step.z * Math.sin(yaw)) * speed, 0.0, (step.z * Math.cos(yaw) + step.x * Math.sin(yaw)) * speed);
		}
		this.move(MoverType.SELF, motion);
		motion = this.getDeltaMovement();
		double gravity = this.isNoGravity() || this.onGround() ? 0.0 : this.getAttributeValue(Attributes.GRAVITY);
		// Fixed here; the game takes the friction of the block underneath times 0.91 (a normal
		// block's 0.6 gives 0.546) and moves differently in fluids.
		float friction = this.onGround() ? 0.546F : 0.91F;
		this.setDeltaMovement(motion.x * friction, (motion.y - gravity) * 0.98, motion.z * friction);
	}

	public void aiStep() {
		if (this.isEffectiveAi() && this.level() instanceof ServerLevel serverLevel)
			this.serverAiStep(serverLevel);
		if (this.jumping && this.onGround())
			this.jumpFromGround();
		this.xxa *= 0.98F;
		this.zza *= 0.98F;
		this.travel(new Vec3(this.xxa, this.yya, this.zza));
		this.pushEntities();
	}

	protected void serverAiStep(ServerLevel level) {
	}

	@Override
	public void baseTick() {
		this.oAttackAnim = this.attackAnim;
		super.baseTick();
		if (this.isAlive() && this.invulnerableTime > 0)
			this.invulnerableTime--;
		// Being in water at all uses air here; the game needs the eyes under water, outside a
		// bubble column.
		if (this.isAlive() && this.isInWater() && !this.canBreatheUnderwater()) {
			this.setAirSupply(this.getAirSupply() - 1);
			if (this.getAirSupply() <= -20 && this.level() instanceof ServerLevel level) {
				this.setAirSupply(0);
				this.hurtServer(level, new DamageSource(level.holderOrThrow(DamageTypes.DROWN)), 2.0F);
			}
		} else if (this.getAirSupply() < this.getMaxAirSupply()) {
			this.setAirSupply(Math.min(this.getMaxAirSupply(), this.getAirSupply() + 4));
		}
		if (this.hurtTime > 0)
			this.hurtTime--;
		if (this.isDeadOrDying() && !this.isRemoved())
			this.tickDeath();
		this.tickEffects();
	}

	@Override
	public void tick() {
		super.tick();
		if (!this.isRemoved()) {
			this.updatingUsingItem();
			this.updateSwingTime();
			this.detectEquipmentUpdates();
			this.aiStep();
		}
		this.keepRidersSeated();
	}
}
