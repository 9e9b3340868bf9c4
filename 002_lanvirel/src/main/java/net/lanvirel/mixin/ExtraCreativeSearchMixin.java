/*
 * Lets registered callbacks add items to the creative search tab. Once the search tab has built
 * its contents, both display collections are copied into lists. Each EXTRA_CREATIVE_SEARCH
 * callback then receives them through a Fabric tab output, and the lists are written back.
 */
package net.lanvirel.mixin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import net.lanvirel.extras.ExtraProceduresSupport;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreativeModeTab.class)
abstract class ExtraCreativeSearchMixin {

	@Shadow
	private Collection<ItemStack> displayItems;
	@Shadow
	private Set<ItemStack> displayItemsSearchTab;

	@Inject(method = "buildContents", at = @At("RETURN"))
	private void extraTriggersPopulateSearch(CreativeModeTab.ItemDisplayParameters parameters, CallbackInfo callback) {
		// Only the search tab is touched, and with no callbacks registered the vanilla contents
		// stay exactly as built.
		if ((Object) this != CreativeModeTabs.searchTab() || ExtraProceduresSupport.EXTRA_CREATIVE_SEARCH.isEmpty())
			return;
		ArrayList<ItemStack> display = new ArrayList<>(displayItems);
		ArrayList<ItemStack> search = new ArrayList<>(displayItemsSearchTab);
		FabricCreativeModeTabOutput output = new FabricCreativeModeTabOutput(parameters, display, search);
		ExtraProceduresSupport.EXTRA_CREATIVE_SEARCH.forEach(export -> export.accept(output));
		// Clearing and refilling in place keeps the collection objects the tab already holds, now
		// including whatever the callbacks appended.
		displayItems.clear();
		displayItems.addAll(display);
		displayItemsSearchTab.clear();
		displayItemsSearchTab.addAll(search);
	}
}
