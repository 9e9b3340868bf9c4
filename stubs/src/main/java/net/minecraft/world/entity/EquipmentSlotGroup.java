// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.entity;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Predicate;

public enum EquipmentSlotGroup implements Iterable<EquipmentSlot> {
	/**
	 * Unlike the game, there is no SADDLE group here; only ANY covers the SADDLE slot.
	 */
	ANY(slot -> true), MAINHAND(slot -> slot == EquipmentSlot.MAINHAND), OFFHAND(slot -> slot == EquipmentSlot.OFFHAND), HAND(slot -> slot.getType() == EquipmentSlot.Type.HAND), FEET(slot -> slot == EquipmentSlot.FEET), LEGS(slot -> slot == EquipmentSlot.LEGS), CHEST(slot -> slot == EquipmentSlot.CHEST), HEAD(slot -> slot == EquipmentSlot.HEAD), ARMOR(EquipmentSlot::isArmor), BODY(slot -> slot == EquipmentSlot.BODY);

	private final Predicate<EquipmentSlot> predicate;

	EquipmentSlotGroup(Predicate<EquipmentSlot> predicate) {
		this.predicate = predicate;
	}

	// the slots of the group, in slot order
	@Override
	public Iterator<EquipmentSlot> iterator() {
		return Arrays.stream(EquipmentSlot.values()).filter(this.predicate).iterator();
	}
}
