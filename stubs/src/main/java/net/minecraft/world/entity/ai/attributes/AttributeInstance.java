// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class AttributeInstance {
	private final Holder<Attribute> attribute;
	private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();
	private double baseValue;

	public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
		this.attribute = attribute;
		this.baseValue = baseValue;
	}

	public void setBaseValue(double baseValue) {
		this.baseValue = baseValue;
	}

	/**
	 * A modifier with the same id is replaced here, while the host throws IllegalArgumentException
	 * for a duplicate.
	 */
	public void addTransientModifier(AttributeModifier modifier) {
		this.modifiers.put(modifier.id(), modifier);
	}

	public void removeModifier(Identifier id) {
		this.modifiers.remove(id);
	}

	public double getValue() {
		double value = this.baseValue;
		for (AttributeModifier modifier : this.modifiers.values()) {
			if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE)
				value += modifier.amount();
		}
		double result = value;
		for (AttributeModifier modifier : this.modifiers.values()) {
			if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE)
				result += value * modifier.amount();
		}
		for (AttributeModifier modifier : this.modifiers.values()) {
			if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
				result *= 1.0 + modifier.amount();
		}
		return this.attribute.value().sanitizeValue(result);
	}
}
