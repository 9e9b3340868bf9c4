/*
 * Builds the mod's creative tab directly and checks what it lists. It must hold more than 250
 * stacks, each a distinct lanvirel item with a count of one. Its icon, its search bar, the items
 * that start each section, and its first and last items are fixed.
 */
package net.lanvirel.init;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.lanvirel.LanvirelStart;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class LanvirelModTabsTest {
	static final Object START = LanvirelStart.LOADER;

	@Test
	void tabListsModItemsOnceEachWithSectionItems() {
		CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(Identifier.parse("lanvirel:ar_ph_ex"));
		// The registry lookup by id and the holder must give the same tab instance.
		assertSame(LanvirelModTabs.AR_PH_EX.get(), tab);
		// the host throws while building when a stack is listed twice or is not a single item
		tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
		// Each displayed stack is turned into its item's registry id, so the checks below work on
		// plain strings.
		List<String> ids = tab.getDisplayItems().stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()).toList();
		assertTrue(ids.size() > 250);
		// A repeated id would make the distinct count smaller than the list size.
		assertEquals(ids.size(), ids.stream().distinct().count());
		assertTrue(ids.stream().allMatch(id -> id.startsWith("lanvirel:")), ids.toString());
		assertTrue(tab.getDisplayItems().stream().allMatch(s -> s.getCount() == 1));
		assertSame(LanvirelModItems.TORMENTOR_EGG.get(), tab.getIconItem().getItem());
		assertTrue(tab.hasSearchBar());
		// each section header of the creative screen starts at one of the tab's items
		for (String first : List.of("bug_repellant", "dagger_of_dissolution", "ectoplasm", "web_wall", "spider_jar", "spider_moth_egg", "solifuge_skulker_egg",
				"venus_flytrap_egg", "vitality_armour_helmet", "temporal_guardian"))
			assertTrue(ids.contains("lanvirel:" + first), first);
		// The first and last ids pin the order at both ends, bug repellant first and the creative
		// cooldown reset last.
		assertEquals("lanvirel:bug_repellant", ids.get(0));
		assertEquals("lanvirel:creative_cooldown_reset", ids.get(ids.size() - 1));
	}
}
