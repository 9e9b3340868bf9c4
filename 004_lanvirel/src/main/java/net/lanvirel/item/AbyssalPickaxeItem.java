package net.lanvirel.item;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.lanvirel.procedures.AbyssalBladeHasItemGlowingEffectProcedure;
import net.lanvirel.procedures.AbyssalPickaxeItemIsCraftedsmeltedProcedure;
import net.lanvirel.procedures.AbyssalPickaxeLivingEntityIsHitWithToolProcedure;
import net.lanvirel.procedures.AbyssalPickaxeRightclickedProcedure;
import net.lanvirel.procedures.AbyssalPickaxeToolInHandTickProcedure;
import net.lanvirel.procedures.BlockBrokenProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Pickaxe on a fixed tool material: netherite-level drops, mining speed 36, attack bonus 8,
 * enchantability 1, no repair items. Every override calls super first, so the lanvirel procedures
 * only add effects after the base behaviour.
 */
public class AbyssalPickaxeItem extends Item {
	private static final ToolMaterial ABYSSAL_PICKAXE_MATERIAL = new ToolMaterial(BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 0, 36f, 8f, 1,
			TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("lanvirel", "abyssal_pickaxe_repair_items")));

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

	@Override
	public boolean mineBlock(ItemStack itemstack, Level world, BlockState blockstate, BlockPos pos, LivingEntity entity) {
		boolean retval = super.mineBlock(itemstack, world, blockstate, pos, entity);
		BlockBrokenProcedure.execute(world, pos.getX(), pos.getY(), pos.getZ(), entity, itemstack);
		return retval;
	}

	@Override
	public void hurtEnemy(ItemStack itemstack, LivingEntity entity, LivingEntity sourceentity) {
		super.hurtEnemy(itemstack, entity, sourceentity);
		AbyssalPickaxeLivingEntityIsHitWithToolProcedure.execute(entity);
	}

	@Override
	public InteractionResult use(Level world, Player entity, InteractionHand hand) {
		InteractionResult ar = super.use(world, entity, hand);
		AbyssalPickaxeRightclickedProcedure.execute(world, entity.getX(), entity.getY(), entity.getZ(), entity, entity.getItemInHand(hand));
		return ar;
	}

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
		tooltip.accept(Component.translatable("item.lanvirel.abyssal_pickaxe.description_4"));
	}

	@Override
	public void onCraftedBy(ItemStack itemstack, Player entity) {
		super.onCraftedBy(itemstack, entity);
		AbyssalPickaxeItemIsCraftedsmeltedProcedure.execute(entity.level(), itemstack);
	}

	@Override
	public void inventoryTick(ItemStack itemstack, ServerLevel world, Entity entity, @Nullable EquipmentSlot equipmentSlot) {
		super.inventoryTick(itemstack, world, entity, equipmentSlot);
		// The tick procedure runs only while this stack is in the main hand.
		if (equipmentSlot == EquipmentSlot.MAINHAND) {
			AbyssalPickaxeToolInHandTickProcedure.execute(world, entity.getX(), entity.getY(), entity.getZ(), entity, itemstack);
		}
	}

	@OnlyIn(Dist.CLIENT)
	@Override
	public boolean isFoil(ItemStack itemstack) {
		// Uses the client's own player, not the stack's holder. Every copy drawn in the same frame
		// gets the same answer from that player's position.
		Entity entity = Minecraft.getInstance().player;
		return AbyssalBladeHasItemGlowingEffectProcedure.execute(entity.level(), entity.getX(), entity.getY(), entity.getZ());
	}
}
