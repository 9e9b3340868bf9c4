/*
 * Builds the tooltip text for a trophy item from its custom data. The stored trophy_entity name is
 * upper-cased and stripped of "_TEST", followed by a fixed two-line description. A colour code is
 * put in front of it according to the milestone_number tag. A stack without custom data uses the
 * defaults, milestone 0, so the name gets no colour prefix.
 */
package net.lanvirel.procedures;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class TrophyItemSpecialInformationProcedure {
	public static String execute(ItemStack itemstack) {
		// Thresholds are tested from highest down, so milestone 12 fails above 19 and above 14,
		// then matches above 9 and gets the §d prefix. Milestones above 19 get §c (red).
		if (itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDoubleOr("milestone_number", 0) > 19) {
			// Upper-casing runs before the replacement, so a stored "tormentor_test" becomes
			// "TORMENTOR"; the "§7" code greys the second line.
			return "§c" + ((itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("trophy_entity", "").toUpperCase().replace("_TEST", "")
					+ "\nMob Trophy - Place down to show off your mob kill milestone!\n§7Drops from almost any LanviRel mob, with a rarity corresponding to the health of the mob\n"));
		} else {
			if (itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDoubleOr("milestone_number", 0) > 14) {
				// Milestones 15 to 19 get the §a (green) prefix.
				return "§a" + ((itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("trophy_entity", "").toUpperCase().replace("_TEST", "")
						+ "\nMob Trophy - Place down to show off your mob kill milestone!\n§7Drops from almost any LanviRel mob, with a rarity corresponding to the health of the mob\n"));
			} else {
				if (itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDoubleOr("milestone_number", 0) > 9) {
					return "§d" + ((itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("trophy_entity", "").toUpperCase().replace("_TEST", "")
							+ "\nMob Trophy - Place down to show off your mob kill milestone!\n§7Drops from almost any LanviRel mob, with a rarity corresponding to the health of the mob\n"));
				} else {
					if (itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDoubleOr("milestone_number", 0) > 4) {
						// Milestones 5 to 9 get the §b (aqua) prefix.
						return "§b" + ((itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("trophy_entity", "").toUpperCase().replace("_TEST", "")
								+ "\nMob Trophy - Place down to show off your mob kill milestone!\n§7Drops from almost any LanviRel mob, with a rarity corresponding to the health of the mob\n"));
					} else {
						// Milestones of 4 or less, including a missing tag read as 0, return the
						// text with no colour prefix.
						return (itemstack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("trophy_entity", "").toUpperCase().replace("_TEST", "")
								+ "\nMob Trophy - Place down to show off your mob kill milestone!\n§7Drops from almost any LanviRel mob, with a rarity corresponding to the health of the mob\n");
					}
				}
			}
		}
	}
}
