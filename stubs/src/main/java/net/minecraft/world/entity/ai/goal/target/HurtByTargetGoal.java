// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

public class HurtByTargetGoal extends TargetGoal {
	private final Class<?>[] toIgnoreDamage;
	private boolean alertSameType;
	private Class<?>[] toIgnoreAlert = new Class<?>[0];
	private LivingEntity lastHurtBy;
	private int timestamp = -1;

	public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
		super(mob, true);
		this.toIgnoreDamage = toIgnoreDamage;
		this.setFlags(EnumSet.of(Goal.Flag.TARGET));
	}

	@Override
	public boolean canUse() {
		LivingEntity attacker = this.mob.getLastHurtByMob();
		if (attacker == null || this.mob.getLastHurtByMobTimestamp() == this.timestamp)
			return false;
		for (Class<?> ignored : this.toIgnoreDamage) {
			if (ignored.isAssignableFrom(attacker.getClass()))
				return false;
		}
		return this.mob.canAttack(attacker);
	}

	public HurtByTargetGoal setAlertOthers(Class<?>... toIgnoreAlert) {
		this.alertSameType = true;
		this.toIgnoreAlert = toIgnoreAlert;
		return this;
	}

	@Override
	public void start() {
		this.lastHurtBy = this.mob.getLastHurtByMob();
		this.timestamp = this.mob.getLastHurtByMobTimestamp();
		this.mob.setTarget(this.lastHurtBy);
		this.targetMob = this.lastHurtBy;
		if (this.alertSameType)
			this.alertOthers();
		super.start();
	}

	protected void alertOthers() {
		double range = this.getFollowDistance();
		for (Mob other : this.mob.level().getEntitiesOfClass(this.mob.getClass(), this.mob.getBoundingBox().inflate(range, 10.0, range), e -> true)) {
			// Unlike the real goal, neither a shared owner nor alliance with the attacker is
			// checked before alerting.
			if (other == this.mob || other.getTarget() != null || this.lastHurtBy == null)
				continue;
			boolean ignored = false;
			for (Class<?> type : this.toIgnoreAlert)
				ignored |= type == other.getClass();
			if (!ignored)
				other.setTarget(this.lastHurtBy);
		}
	}
}
