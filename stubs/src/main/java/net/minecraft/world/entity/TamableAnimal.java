// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
	@Nullable
	private EntityReference<LivingEntity> owner;
	private boolean tame;
	private boolean orderedToSit;

	protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
		super(type, level);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		if (this.owner != null)
			output.putString("Owner", this.owner.getUUID().toString());
		output.putBoolean("Sitting", this.orderedToSit);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		String owner = input.getStringOr("Owner", "");
		if (!owner.isEmpty()) {
			this.owner = EntityReference.of(java.util.UUID.fromString(owner));
			this.tame = true;
		}
		this.orderedToSit = input.getBooleanOr("Sitting", false);
	}

	public boolean isTame() {
		return this.tame;
	}

	/**
	 * The second argument is ignored here, while the host calls applyTamingSideEffects when it is
	 * true.
	 */
	public void setTame(boolean tame, boolean applyTamingSideEffects) {
		this.tame = tame;
	}

	/**
	 * The host also triggers the tame-animal advancement for a server player.
	 */
	public void tame(Player player) {
		this.setTame(true, true);
		this.setOwner(player);
	}

	public void setOwner(@Nullable LivingEntity owner) {
		this.owner = owner == null ? null : EntityReference.of(owner);
	}

	@Override
	@Nullable
	public EntityReference<LivingEntity> getOwnerReference() {
		return this.owner;
	}

	public boolean isOwnedBy(LivingEntity entity) {
		return this.owner != null && this.owner.matches(entity);
	}

	public boolean isOrderedToSit() {
		return this.orderedToSit;
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		return !this.isOwnedBy(target) && super.canAttack(target);
	}
}
