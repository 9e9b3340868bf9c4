// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
	public static final int INFINITE_DURATION = -1;
	private final Holder<MobEffect> effect;
	private int duration;
	private int amplifier;
	private boolean ambient;
	private boolean visible;
	private boolean showIcon;

	public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
		this(effect, duration, amplifier, false, true);
	}

	public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
		this(effect, duration, amplifier, ambient, visible, visible);
	}

	public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
		this.effect = effect;
		this.duration = duration;
		this.amplifier = Math.max(0, Math.min(255, amplifier));
		this.ambient = ambient;
		this.visible = visible;
		this.showIcon = showIcon;
	}

	public Holder<MobEffect> getEffect() {
		return this.effect;
	}

	public int getDuration() {
		return this.duration;
	}

	public int getAmplifier() {
		return this.amplifier;
	}

	public boolean isAmbient() {
		return this.ambient;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public boolean showIcon() {
		return this.showIcon;
	}

	public boolean isInfiniteDuration() {
		return this.duration == INFINITE_DURATION;
	}

	/** Takes the longer duration or the higher amplifier of the two, as the host does when an effect is added again. */
	public boolean update(MobEffectInstance other) {
		boolean changed = false;
		// The host keeps the weaker instance that is replaced here as a hidden effect, to resume
		// once this one ends; this stub discards it.
		if (other.amplifier > this.amplifier) {
			this.amplifier = other.amplifier;
			this.duration = other.duration;
			changed = true;
		} else if (other.amplifier == this.amplifier && this.isShorterDurationThan(other)) {
			this.duration = other.duration;
			changed = true;
		}
		if (other.ambient != this.ambient || other.visible != this.visible || other.showIcon != this.showIcon) {
			this.ambient = other.ambient;
			this.visible = other.visible;
			this.showIcon = other.showIcon;
			changed = true;
		}
		return changed;
	}

	private boolean isShorterDurationThan(MobEffectInstance other) {
		return !this.isInfiniteDuration() && (this.duration < other.duration || other.isInfiniteDuration());
	}

	/** Applies the effect's tick when due and counts down; false once the effect has run out. */
	public boolean tick(LivingEntity entity, Runnable onUpdate) {
		// onUpdate is never run in this stub; the host calls it when a hidden effect takes over.
		if (this.duration == 0)
			return false;
		if (entity.level() instanceof ServerLevel level && this.effect.value().shouldApplyEffectTickThisTick(this.duration, this.amplifier)) {
			if (!this.effect.value().applyEffectTick(level, entity, this.amplifier))
				return false;
		}
		if (!this.isInfiniteDuration())
			this.duration--;
		return this.duration != 0;
	}

	@Override
	public String toString() {
		return this.effect.getRegisteredName() + " x " + (this.amplifier + 1) + ", Duration: " + this.duration;
	}
}
