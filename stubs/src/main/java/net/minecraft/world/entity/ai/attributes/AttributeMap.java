// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;

public class AttributeMap {
	private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();

	public AttributeMap(AttributeSupplier supplier) {
		supplier.baseValues().forEach((attribute, value) -> this.attributes.put(attribute, new AttributeInstance(attribute, value)));
	}

	@Nullable
	public AttributeInstance getInstance(Holder<Attribute> attribute) {
		return this.attributes.get(attribute);
	}

	public boolean hasAttribute(Holder<Attribute> attribute) {
		return this.attributes.containsKey(attribute);
	}

	public double getValue(Holder<Attribute> attribute) {
		AttributeInstance instance = this.attributes.get(attribute);
		if (instance == null)
			throw new IllegalArgumentException("Can't find attribute " + attribute.getRegisteredName());
		return instance.getValue();
	}
}
