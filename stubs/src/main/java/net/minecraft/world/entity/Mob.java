// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
// The mob's server tick runs its target and goal selectors, then navigation, move and look control; its base tick
// makes its ambient sound now and then. The server level checks it for despawning before each tick (checkDespawn).
package net.minecraft.world.entity;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * noAi and aggressive are plain fields here, while the host keeps them in synced entity data.
 */
public abstract class Mob extends LivingEntity {
	public final GoalSelector goalSelector;
	public final GoalSelector targetSelector;
	protected MoveControl moveControl;
	protected LookControl lookControl;
	protected PathNavigation navigation;
	private final Sensing sensing;
	@Nullable
	private LivingEntity target;
	private boolean persistenceRequired;
	private boolean noAi;
	private boolean aggressive;
	protected int xpReward;
	private int ambientSoundTime;

	protected Mob(EntityType<? extends Mob> type, Level level) {
		super(type, level);
		this.goalSelector = new GoalSelector();
		this.targetSelector = new GoalSelector();
		this.moveControl = new MoveControl(this);
		this.lookControl = new LookControl(this);
		this.navigation = this.createNavigation(level);
		this.sensing = new Sensing(this);
		if (level != null && !level.isClientSide())
			this.registerGoals();
	}

	public static AttributeSupplier.Builder createMobAttributes() {
		return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK).add(Attributes.TEMPT_RANGE);
	}

	protected void registerGoals() {
	}

	protected PathNavigation createNavigation(Level level) {
		return new GroundPathNavigation(this, level);
	}

	/**
	 * Returns the group data untouched, while the host also gives a random follow-range bonus and
	 * may make the mob left-handed.
	 */
	@Nullable
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData spawnData) {
		return spawnData;
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.putBoolean("PersistenceRequired", this.persistenceRequired);
		if (this.noAi)
			output.putBoolean("NoAI", true);
		// its equipment: each slot's stack that is not empty, by the slot's name
		ValueOutput equipment = output.child("equipment");
		for (EquipmentSlot slot : EquipmentSlot.values())
			if (!this.getItemBySlot(slot).isEmpty())
				equipment.store(slot.name().toLowerCase(Locale.ROOT), ItemStack.OPTIONAL_CODEC, this.getItemBySlot(slot));
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		this.persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
		this.noAi = input.getBooleanOr("NoAI", false);
		input.child("equipment").ifPresent(equipment -> {
			for (EquipmentSlot slot : EquipmentSlot.values())
				equipment.read(slot.name().toLowerCase(Locale.ROOT), ItemStack.OPTIONAL_CODEC).ifPresent(stack -> this.setItemSlot(slot, stack));
		});
	}

	public PathNavigation getNavigation() {
		return this.navigation;
	}

	public MoveControl getMoveControl() {
		return this.moveControl;
	}

	public LookControl getLookControl() {
		return this.lookControl;
	}

	public Sensing getSensing() {
		return this.sensing;
	}

	@Nullable
	public LivingEntity getTarget() {
		return this.target;
	}

	public void setTarget(@Nullable LivingEntity target) {
		this.target = target;
	}

	public boolean isAggressive() {
		return this.aggressive;
	}

	public void setAggressive(boolean aggressive) {
		this.aggressive = aggressive;
	}

	public void setNoAi(boolean noAi) {
		this.noAi = noAi;
	}

	public void setPersistenceRequired() {
		this.persistenceRequired = true;
	}

	public boolean canBeLeashed() {
		return !(this instanceof Enemy);
	}

	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return true;
	}

	protected boolean shouldDespawnInPeaceful() {
		return false;
	}

	// A mob that is neither persistent nor riding is discarded by the nearest player's distance (spectators aside):
	// beyond the despawn distance at once, beyond the no-despawn distance now and then once idle; near a player it is
	// not idle. The stand-in's entity types keep no category: these are the host's distances for the mod's categories
	// (monster, creature, misc).
	public void checkDespawn() {
		if (this.level().getDifficulty() == Difficulty.PEACEFUL && this.shouldDespawnInPeaceful()) {
			this.discard();
			return;
		}
		if (this.persistenceRequired || this.isPassenger()) {
			this.noActionTime = 0;
			return;
		}
		double distance = -1.0;
		for (Player player : this.level().players())
			if (!player.isSpectator() && (distance < 0.0 || player.distanceToSqr(this) < distance))
				distance = player.distanceToSqr(this);
		if (distance < 0.0)
			return;
		if (distance > 128 * 128 && this.removeWhenFarAway(distance))
			this.discard();
		else if (this.noActionTime > 600 && this.random.nextInt(800) == 0 && distance > 32 * 32 && this.removeWhenFarAway(distance))
			this.discard();
		else if (distance < 32 * 32)
			this.noActionTime = 0;
	}

	public int getMaxHeadXRot() {
		return 40;
	}

	@Nullable
	protected SoundEvent getAmbientSound() {
		return null;
	}

	public int getAmbientSoundInterval() {
		return 80;
	}

	// now and then, more likely the longer it has been quiet, the mob makes its ambient sound
	@Override
	public void baseTick() {
		super.baseTick();
		if (this.isAlive() && this.random.nextInt(1000) < this.ambientSoundTime++) {
			this.ambientSoundTime = -this.getAmbientSoundInterval();
			this.makeSound(this.getAmbientSound());
		}
	}

	/**
	 * Reach here is a squared distance: twice the width, squared, plus the target's width. A
	 * 0.6-wide mob gets 1.44 + 0.6 = 2.04, about 1.43 blocks between positions. The host instead
	 * tests its attack box against the target's hitbox.
	 */
	public boolean isWithinMeleeAttackRange(LivingEntity target) {
		double reach = this.getBbWidth() * 2.0F * this.getBbWidth() * 2.0F + target.getBbWidth();
		return this.distanceToSqr(target) <= reach;
	}

	/**
	 * Damage here is the attribute alone, while the host also adds enchantment and weapon effects
	 * and slows the attacker after knockback.
	 */
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		float damage = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
		DamageSource source = new DamageSource(level.holderOrThrow(DamageTypes.MOB_ATTACK), this);
		boolean hurt = target.hurtServer(level, source, damage);
		if (hurt) {
			float knockback = this.getAttributes().hasAttribute(Attributes.ATTACK_KNOCKBACK) ? (float) this.getAttributeValue(Attributes.ATTACK_KNOCKBACK) : 0.0F;
			if (knockback > 0.0F && target instanceof LivingEntity living) {
				float yaw = this.getYRot() * (float) (Math.PI / 180.0);
				living.knockback(knockback * 0.5F, Math.sin(yaw), -Math.cos(yaw));
			}
			this.setLastHurtMob(target);
		}
		return hurt;
	}

	/**
	 * This goes straight to mobInteract, while the host first handles name tags and spawn eggs.
	 */
	@Override
	public InteractionResult interact(Player player, InteractionHand hand) {
		if (!this.isAlive())
			return InteractionResult.PASS;
		return this.mobInteract(player, hand);
	}

	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	/**
	 * Both selectors do a full tick on every call here. The host does so only every second tick
	 * and only ticks running goals in between; it also ticks the jump control.
	 */
	@Override
	protected void serverAiStep(ServerLevel level) {
		this.noActionTime++;
		if (this.noAi)
			return;
		this.sensing.tick();
		this.targetSelector.tick();
		this.goalSelector.tick();
		this.navigation.tick();
		this.customServerAiStep(level);
		this.moveControl.tick();
		this.lookControl.tick();
	}

	protected void customServerAiStep(ServerLevel level) {
	}
}
