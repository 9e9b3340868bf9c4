/*
 * Splits one creative tab's item grid into titled sections. When selectTab, refreshSearchResults
 * or refreshCurrentTabContents return, the menu's item list is rebuilt so that each configured
 * item starts a fresh row behind a blank title row, and the row of each title is recorded.
 * renderLabels then paints those titles over any blank rows that fall in the five visible rows.
 * The tab captured when selectTab starts and the row-to-title map are shared by both halves.
 */
package net.lanvirel.mixin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreativeModeInventoryScreen.class)
public abstract class ExtraCreativeSectionsMixin {
	/**
	 * Each row holds a tab registry key, the key of the item that opens a section, and its title.
	 * Titles follow the order their items have in the tab, not the order of this table.
	 */
	@Unique
	private static final String[][] extraTriggersSections = {
			{"lanvirel:ar_ph_ex", "lanvirel:bug_repellant", "Tools"},
			{"lanvirel:ar_ph_ex", "lanvirel:dagger_of_dissolution", "Primary Weapons"},
			{"lanvirel:ar_ph_ex", "lanvirel:ectoplasm", "Materials"},
			{"lanvirel:ar_ph_ex", "lanvirel:web_wall", "Blocks"},
			{"lanvirel:ar_ph_ex", "lanvirel:spider_jar", "Consumeables"},
			{"lanvirel:ar_ph_ex", "lanvirel:spider_moth_egg", "Bosses"},
			{"lanvirel:ar_ph_ex", "lanvirel:solifuge_skulker_egg", "Sidebosses and Minibosses"},
			{"lanvirel:ar_ph_ex", "lanvirel:venus_flytrap_egg", "Regular Mobs"},
			{"lanvirel:ar_ph_ex", "lanvirel:vitality_armour_helmet", "Armour"},
			{"lanvirel:ar_ph_ex", "lanvirel:temporal_guardian", "WIP"}
	};
	@Shadow
	private float scrollOffs;
	@Shadow
	private EditBox searchBox;
	@Unique
	private CreativeModeTab extraTriggersTab;
	/**
	 * Maps a grid row, counted from the top of the whole list, to its title. Rows go in ascending
	 * order.
	 */
	@Unique
	private final Map<Integer, String> extraTriggersHeaders = new LinkedHashMap<>();

	/**
	 * The tab is captured at HEAD so that a refresh fired while selectTab runs already sees the
	 * new tab.
	 */
	@Inject(method = "selectTab", at = @At("HEAD"))
	private void extraTriggersSelectTab(CreativeModeTab tab, CallbackInfo callback) {
		this.extraTriggersTab = tab;
	}
	@Inject(method = "selectTab", at = @At("RETURN"))
	private void extraTriggersApplySelectedTab(CreativeModeTab tab, CallbackInfo callback) {
		this.extraTriggersApplySections();
	}
	@Inject(method = "refreshSearchResults", at = @At("RETURN"))
	private void extraTriggersApplySearch(CallbackInfo callback) {
		this.extraTriggersApplySections();
	}
	@Inject(method = "refreshCurrentTabContents", at = @At("RETURN"))
	private void extraTriggersRefresh(Collection<ItemStack> stacks, CallbackInfo callback) {
		this.extraTriggersApplySections();
	}

	@Unique
	private void extraTriggersApplySections() {
		// Titles are cleared first so that a skipped rebuild leaves none stale to draw.
		this.extraTriggersHeaders.clear();
		// Active search text turns sectioning off, so search results keep the plain layout.
		if (extraTriggersSections.length == 0 || this.extraTriggersTab == null
				|| this.searchBox != null && this.searchBox.isVisible() && !this.searchBox.getValue().isEmpty())
			return;

		// An unregistered tab yields the empty string, which matches no row and ends at the empty
		// check below.
		String tabId = Objects.toString(BuiltInRegistries.CREATIVE_MODE_TAB.getKey(this.extraTriggersTab), "");
		Map<String, String> sections = new LinkedHashMap<>();
		for (String[] section : extraTriggersSections) {
			if (section[0].equals(tabId))
				sections.put(section[1], section[2]);
		}
		if (sections.isEmpty())
			return;

		CreativeModeInventoryScreen.ItemPickerMenu menu = (CreativeModeInventoryScreen.ItemPickerMenu) (Object) ((CreativeModeInventoryScreen) (Object) this).getMenu();
		ArrayList<ItemStack> items = new ArrayList<>();
		// Empty stacks, including blank rows left by an earlier pass, are skipped. Rebuilding an
		// already sectioned list therefore gives the same layout rather than extra blanks.
		for (ItemStack stack : menu.items) {
			if (stack.isEmpty())
				continue;
			String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
			// Removing the entry means only the first stack of an item gets a title.
			String header = sections.remove(itemId);
			if (header != null) {
				// pad to a row start, then reserve one blank row for the header text
				while (items.size() % 9 != 0)
					items.add(ItemStack.EMPTY);
				// Example: with 13 items placed, 5 blanks pad the list to 18. The title goes on
				// row 2, nine blanks bring the size to 27, and the item opens row 3.
				this.extraTriggersHeaders.put(items.size() / 9, header);
				for (int slot = 0; slot < 9; slot++)
					items.add(ItemStack.EMPTY);
			}
			items.add(stack);
		}
		// The menu is rewritten only when a title was placed. scrollTo then re-applies the current
		// offset to the longer list.
		if (!this.extraTriggersHeaders.isEmpty()) {
			menu.items.clear();
			menu.items.addAll(items);
			menu.scrollTo(this.scrollOffs);
		}
	}

	@Inject(method = "renderLabels", at = @At("TAIL"))
	private void extraTriggersDrawHeaders(GuiGraphics graphics, int mouseX, int mouseY, CallbackInfo callback) {
		if (this.extraTriggersHeaders.isEmpty())
			return;

		CreativeModeInventoryScreen.ItemPickerMenu menu = (CreativeModeInventoryScreen.ItemPickerMenu) (Object) ((CreativeModeInventoryScreen) (Object) this).getMenu();
		// These are the rows beyond the five visible ones. For example, 47 slots give (47+8)/9 = 6
		// rows, so 1 is hidden.
		int hiddenRows = Math.max(0, (menu.items.size() + 8) / 9 - 5);
		// Rounds the scroll fraction to a row. With 1 hidden row, scrollOffs 0.6 gives 1.1, so row
		// 1 is at the top.
		int first = (int) (this.scrollOffs * hiddenRows + 0.5);
		Font font = Minecraft.getInstance().font;
		for (Map.Entry<Integer, String> entry : this.extraTriggersHeaders.entrySet()) {
			int row = entry.getKey() - first;
			if (row < 0 || row >= 5 || entry.getValue().isEmpty())
				continue;
			String title = font.plainSubstrByWidth(entry.getValue(), 156);
			// Each row is 18 pixels tall, which puts the title on its blank row. It is cut to 156
			// pixels above, and drawn without shadow.
			graphics.drawString(font, title, 10, 23 + row * 18, 0xFF404040, false);
		}
	}
}
