// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;

public class OwnerHurtTargetGoal extends TargetGoal {
	private final TamableAnimal tameAnimal;
	private LivingEntity ownerLastHurt;

	public OwnerHurtTargetGoal(TamableAnimal tameAnimal) {
		super(tameAnimal, false);
		this.tameAnimal = tameAnimal;
		this.setFlags(EnumSet.of(Goal.Flag.TARGET));
	}

	@Override
	public boolean canUse() {
		if (!this.tameAnimal.isTame() || this.tameAnimal.isOrderedToSit())
			return false;
		LivingEntity owner = this.tameAnimal.getOwner();
		if (owner == null)
			return false;
		// Minecraft acts only on a new last-hurt timestamp and a passing wantsToAttack check; here
		// any set target is taken.
		this.ownerLastHurt = owner.getLastHurtMob();
		return this.ownerLastHurt != null && this.canAttack(this.ownerLastHurt);
	}

	@Override
	public void start() {
		this.mob.setTarget(this.ownerLastHurt);
		this.targetMob = this.ownerLastHurt;
	}
}
