/*
 * Pickaxe whose stats come from one shared tool material plus an explicit main-hand attribute
 * list, with five translated description lines added to its tooltip. The material and attributes
 * are fixed when the class loads and the item is built.
 */
package net.lanvirel.item;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Pickaxe on a fixed tool material: netherite-level drops, mining speed 36, attack bonus 8,
 * enchantability 1, no repair items.
 */
public class AbyssalPickaxeItem extends Item {
	/**
	 * Blocks in INCORRECT_FOR_NETHERITE_TOOL drop nothing when mined with it; other blocks drop as
	 * they would for a netherite pickaxe. Repair items come from the item tag
	 * lanvirel:abyssal_pickaxe_repair_items, whose contents are data.
	 */
	private static final ToolMaterial ABYSSAL_PICKAXE_MATERIAL = new ToolMaterial(BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 0, 36f, 8f, 1,
			TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("lanvirel", "abyssal_pickaxe_repair_items")));

	/**
	 * pickaxe() already sets attribute modifiers, but the later attributes() call replaces that
	 * whole component. This is why damage and speed are listed again beside the reach bonus, and
	 * dropping them would lose them. For a player, the base damage of 1 plus 9 gives 10, and an
	 * attack speed of 4 minus 3 gives 1. Reach goes from 4.5 to 5.5.
	 */
	public AbyssalPickaxeItem(Item.Properties properties) {
		// The material has 0 uses, which means the tool never wears out, hence UNBREAKABLE. The
		// main hand gets attack damage 1 + 8, attack speed -3 and block reach +1.
		super(properties.pickaxe(ABYSSAL_PICKAXE_MATERIAL, 1, -3f).component(DataComponents.UNBREAKABLE, Unit.INSTANCE).rarity(Rarity.RARE)
				.fireResistant().attributes(ItemAttributeModifiers.builder()
						.add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, 9, AttributeModifier.Operation.ADD_VALUE),
								EquipmentSlotGroup.MAINHAND)
						.add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, -3, AttributeModifier.Operation.ADD_VALUE),
								EquipmentSlotGroup.MAINHAND)
						.add(Attributes.BLOCK_INTERACTION_RANGE, new AttributeModifier(
								Identifier.fromNamespaceAndPath("lanvirel", "abyssal_pickaxe_attribute_0"), 1,
								AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
						.build()));
	}

	/**
	 * Called each time the tooltip is built, so it must add lines without keeping any state
	 * between calls.
	 */
	@Override
	public void appendHoverText(ItemStack itemstack, Item.TooltipContext context, TooltipDisplay tooltipDisplay,
			Consumer<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(itemstack, context, tooltipDisplay, tooltip, flag);
		// These lines follow the base tooltip lines, always in this order: description_0 to
		// description_4.
		tooltip.accept(Component.translatable("item.lanvirel.abyssal_pickaxe.description_0"));
		tooltip.accept(Component.translatable("item.lanvirel.abyssal_pickaxe.description_1"));
		tooltip.accept(Component.translatable("item.lanvirel.abyssal_pickaxe.description_2"));
		tooltip.accept(Component.translatable("item.lanvirel.abyssal_pickaxe.description_3"));
		// Each key needs an entry in the language files; a missing one shows as the raw key text.
		tooltip.accept(Component.translatable("item.lanvirel.abyssal_pickaxe.description_4"));
	}
}
