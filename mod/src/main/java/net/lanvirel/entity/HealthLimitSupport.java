/*
 * Lifts the upper bound of the max-health attribute from 1024 to LIMIT by finding the
 * RangedAttribute field that holds it and overwriting it. raise runs the work once, guarded by a
 * flag under a lock.
 */
package net.lanvirel.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

/** Raises the vanilla max-health attribute range once, via reflection. */
public final class HealthLimitSupport {
	public static final double LIMIT = 1_000_000.0D;
	private static boolean raised;

	private HealthLimitSupport() {
	}

	public static synchronized void raise() {
		if (raised) {
			return;
		}
		raiseAttribute((RangedAttribute) Attributes.MAX_HEALTH.value());
		// Set only after raiseAttribute returns, so a thrown failure leaves it false and the next
		// call retries; a maximum already other than 1024 also counts as done.
		raised = true;
	}

	static void raiseAttribute(RangedAttribute attribute) {
		double current = attribute.getMaxValue();
		if (Double.compare(current, 1024.0D) != 0) {
			return;
		}
		try {
			Field target = null;
			for (Field field : RangedAttribute.class.getDeclaredFields()) {
				if (field.getType() != Double.TYPE || Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				field.setAccessible(true);
				// The field is matched by value, not name: exactly one instance double must equal
				// the current maximum, and a second match stops with an error rather than writing
				// the wrong field.
				if (Double.compare(field.getDouble(attribute), current) == 0) {
					if (target != null) {
						throw new IllegalStateException("Ambiguous vanilla max-health range field");
					}
					target = field;
				}
			}
			if (target == null) {
				throw new IllegalStateException("Vanilla max-health range field not found");
			}
			target.setDouble(attribute, LIMIT);
			if (attribute.getMaxValue() < LIMIT) {
				throw new IllegalStateException("Vanilla max-health range did not update");
			}
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("Unable to raise vanilla max-health limit", ex);
		}
	}
}
