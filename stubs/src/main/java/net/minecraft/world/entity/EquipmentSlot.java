// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
	MAINHAND(Type.HAND), OFFHAND(Type.HAND), FEET(Type.HUMANOID_ARMOR), LEGS(Type.HUMANOID_ARMOR), CHEST(Type.HUMANOID_ARMOR), HEAD(Type.HUMANOID_ARMOR), BODY(Type.ANIMAL_ARMOR), SADDLE(Type.SADDLE);

	private final Type type;

	EquipmentSlot(Type type) {
		this.type = type;
	}

	public Type getType() {
		return this.type;
	}

	public boolean isArmor() {
		return this.type == Type.HUMANOID_ARMOR || this.type == Type.ANIMAL_ARMOR;
	}

	public enum Type {
		HAND, HUMANOID_ARMOR, ANIMAL_ARMOR, SADDLE
	}
}
