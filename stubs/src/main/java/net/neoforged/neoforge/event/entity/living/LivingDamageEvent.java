// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Pre is posted before damage is taken from health, and its new damage is what is taken; Post after, with what was
 * taken.
 */
public abstract class LivingDamageEvent extends LivingEvent {
	private final DamageSource source;

	protected LivingDamageEvent(LivingEntity entity, DamageSource source) {
		super(entity);
		this.source = source;
	}

	public DamageSource getSource() {
		return source;
	}

	public static class Pre extends LivingDamageEvent {
		private float newDamage;

		public Pre(LivingEntity entity, DamageSource source, float damage) {
			super(entity, source);
			this.newDamage = damage;
		}

		public float getNewDamage() {
			return newDamage;
		}

		public void setNewDamage(float newDamage) {
			this.newDamage = newDamage;
		}
	}

	public static class Post extends LivingDamageEvent {
		private final float healthDamage;

		public Post(LivingEntity entity, DamageSource source, float healthDamage) {
			super(entity, source);
			this.healthDamage = healthDamage;
		}

		public float getHealthDamage() {
			return healthDamage;
		}
	}
}
