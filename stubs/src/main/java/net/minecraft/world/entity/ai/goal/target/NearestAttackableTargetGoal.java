// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
	protected final Class<T> targetType;
	protected final int randomInterval;
	@Nullable
	private final Predicate<LivingEntity> selector;
	@Nullable
	protected LivingEntity target;

	/**
	 * Candidates are filtered only by canAttack and the selector within the box, so box corners up
	 * to range times about 1.41 away still count, while Minecraft also rejects anything beyond the
	 * follow range.
	 */
	public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, boolean mustReach) {
		this(mob, targetType, 10, mustSee, mustReach, null);
	}

	public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach, @Nullable Predicate<LivingEntity> selector) {
		super(mob, mustSee, mustReach);
		this.targetType = targetType;
		this.randomInterval = reducedTickDelay(randomInterval);
		this.selector = selector;
		this.setFlags(EnumSet.of(Goal.Flag.TARGET));
	}

	@Override
	public boolean canUse() {
		if (this.randomInterval > 0 && this.mob.getRandom().nextInt(this.randomInterval) != 0)
			return false;
		this.findTarget();
		return this.target != null;
	}

	protected void findTarget() {
		double range = this.getFollowDistance();
		List<T> found = this.mob.level().getEntitiesOfClass(this.targetType, this.mob.getBoundingBox().inflate(range, 4.0, range),
				candidate -> this.canAttack(candidate) && (this.selector == null || this.selector.test(candidate)));
		this.target = found.stream().min(Comparator.comparingDouble(this.mob::distanceToSqr)).orElse(null);
	}

	@Override
	public void start() {
		this.mob.setTarget(this.target);
		this.targetMob = this.target;
	}
}
