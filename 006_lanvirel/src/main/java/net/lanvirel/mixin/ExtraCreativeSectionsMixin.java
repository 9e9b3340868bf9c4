/*
 * Inserts titled section rows into a creative tab's item grid and draws the titles over them. The
 * selected tab is captured at the start of selectTab. After tab selection, search refresh or
 * content refresh, the item list is rebuilt so that each configured trigger item starts a fresh
 * row, preceded by a blank nine-slot row whose index is recorded with its title. renderLabels then
 * draws each recorded title that falls within the five visible rows, shifted by the scroll-derived
 * top row. The headers map is the only state the rebuild and the drawing share, and every rebuild
 * clears it first.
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
    @Shadow
    private float f_98508_;

    @Shadow
    private EditBox f_98510_;

    // Each entry: tab id, item id that starts the section, section title.
    @Unique
    private static final String[][] extraTriggersSections = new String[][] {{"lanvirel:ar_ph_ex", "lanvirel:bug_repellant", "Tools"},
            {"lanvirel:ar_ph_ex", "lanvirel:dagger_of_dissolution", "Primary Weapons"},
            {"lanvirel:ar_ph_ex", "lanvirel:ectoplasm", "Materials"},
            {"lanvirel:ar_ph_ex", "lanvirel:web_wall", "Blocks"},
            {"lanvirel:ar_ph_ex", "lanvirel:spider_jar", "Consumeables"},
            {"lanvirel:ar_ph_ex", "lanvirel:spider_moth_egg", "Bosses"},
            {"lanvirel:ar_ph_ex", "lanvirel:solifuge_skulker_egg", "Sidebosses and Minibosses"},
            {"lanvirel:ar_ph_ex", "lanvirel:venus_flytrap_egg", "Regular Mobs"},
            {"lanvirel:ar_ph_ex", "lanvirel:vitality_armour_helmet", "Armour"},
            {"lanvirel:ar_ph_ex", "lanvirel:temporal_guardian", "WIP"}};
    /**
     * Set at the head of selectTab so the rebuild that runs at its return already sees the new
     * tab.
     */
    @Unique
    private CreativeModeTab extraTriggersTab;

    // Row index in the item list -> section title drawn on that row.
    @Unique
    private final Map<Integer, String> extraTriggersHeaders = new LinkedHashMap<>();

    @Inject(method = "selectTab", at = @At("HEAD"))
    private void extraTriggersSelectTab(CreativeModeTab tab, CallbackInfo callback) {
        extraTriggersTab = tab;
    }

    @Inject(method = "selectTab", at = @At("RETURN"))
    private void extraTriggersApplySelectedTab(CreativeModeTab tab, CallbackInfo callback) {
        extraTriggersApplySections();
    }

    @Inject(method = "refreshSearchResults", at = @At("RETURN"))
    private void extraTriggersApplySearch(CallbackInfo callback) {
        extraTriggersApplySections();
    }

    @Inject(method = "refreshCurrentTabContents", at = @At("RETURN"))
    private void extraTriggersRefresh(Collection<ItemStack> filteredItems, CallbackInfo callback) {
        extraTriggersApplySections();
    }

    @Unique
    private void extraTriggersApplySections() {
        this.extraTriggersHeaders.clear();
        // Clearing first means an early return leaves no stale titles for renderLabels. The list
        // is also left alone while f_98510_ exists, m_94213_ is true and its text is non-empty.
        if (extraTriggersSections.length == 0 || this.extraTriggersTab == null || this.f_98510_ != null && this.f_98510_.m_94213_() && !this.f_98510_.m_94155_().isEmpty()) {
            return;
        }
        // If the registry yields null, the id falls back to an empty string, which no table entry
        // uses, so nothing is sectioned.
        String tabId = Objects.toString(BuiltInRegistries.f_279662_.m_7981_(this.extraTriggersTab), "");
        Map<String, String> sections = new LinkedHashMap<>();
        for (String[] section : extraTriggersSections) {
            // Keyed by item id, so a duplicate trigger for the same tab keeps the last title.
            if (section[0].equals(tabId))
                sections.put(section[1], section[2]);
        }
        if (sections.isEmpty())
            return;
        CreativeModeInventoryScreen.ItemPickerMenu menu = (CreativeModeInventoryScreen.ItemPickerMenu) (Object) ((CreativeModeInventoryScreen) (Object) this).m_6262_();
        ArrayList<ItemStack> rows = new ArrayList<>();

        for (ItemStack stack : menu.f_98639_) {
            if (stack.m_41619_())
                continue;
            String itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
            // Removing the entry makes each section start only at the first stack with that id;
            // later copies are placed normally.
            String header = sections.remove(itemId);
            if (header != null) {
                // Finish the current row, then reserve an empty row for the title.
                while (rows.size() % 9 != 0)
                    rows.add(ItemStack.f_41583_);
                this.extraTriggersHeaders.put(rows.size() / 9, header);
                for (int i = 0; i < 9; i++)
                    rows.add(ItemStack.f_41583_);
            }
            rows.add(stack);
        }

        // The menu list is replaced only when at least one title was placed. Otherwise the
        // original order is kept as it was.
        if (!this.extraTriggersHeaders.isEmpty()) {
            menu.f_98639_.clear();
            menu.f_98639_.addAll(rows);
            // The list length has changed, so m_98642_ is rerun with the current f_98508_ value.
            menu.m_98642_(this.f_98508_);
        }
    }

    @Inject(method = "renderLabels", at = @At("TAIL"))
    private void extraTriggersDrawHeaders(GuiGraphics graphics, int mouseX, int mouseY, CallbackInfo callback) {
        if (this.extraTriggersHeaders.isEmpty())
            return;
        CreativeModeInventoryScreen.ItemPickerMenu menu = (CreativeModeInventoryScreen.ItemPickerMenu) (Object) ((CreativeModeInventoryScreen) (Object) this).m_6262_();
        // Rows rounded up, minus five visible rows. Example: 50 stacks give (50+8)/9 = 6 rows, so
        // 1 hidden row.
        int hiddenRows = Math.max(0, (menu.f_98639_.size() + 8) / 9 - 5);
        // The first visible row is f_98508_ times the hidden rows, rounded to nearest: with 1
        // hidden row, a value of 0.6 gives top row 1.
        int top = (int) (this.f_98508_ * (float) hiddenRows + 0.5);
        Font font = Minecraft.m_91087_().f_91062_;
        for (Map.Entry<Integer, String> header : this.extraTriggersHeaders.entrySet()) {
            int row = header.getKey() - top;
            // Titles scrolled above or below the five-row window, or empty, are skipped.
            if (row < 0 || row >= 5 || header.getValue().isEmpty())
                continue;
            String title = font.m_92834_(header.getValue(), 156);
            // Rows are 18 pixels apart starting at y 23, so visible row 2 draws at y 59.
            graphics.m_280056_(font, title, 10, 23 + row * 18, 0xFF404040, false);
        }
    }

}
