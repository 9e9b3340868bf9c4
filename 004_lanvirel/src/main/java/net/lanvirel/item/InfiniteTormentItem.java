package net.lanvirel.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;

import net.lanvirel.procedures.InfiniteTormentItemInHandTickProcedure;
import net.lanvirel.procedures.InfiniteTormentItemInInventoryTickProcedure;
import net.lanvirel.procedures.InfiniteTormentLivingEntityIsHitWithItemProcedure;
import net.lanvirel.procedures.RequiredForAnimProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.ForgeMod;

/**
 * Item whose main-hand attribute map carries two separate entity-reach additions, and which runs
 * procedures on hit, on every tick and on release.
 */
public class InfiniteTormentItem extends Item {
	public InfiniteTormentItem() {
		super(new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));
	}

	@Override
	public UseAnim m_6164_(ItemStack itemstack) {
		return UseAnim.BOW;
	}

	@Override
	public int m_8105_(ItemStack itemstack) {
		return 128000;
	}

// Base modifiers plus the item's own reach bonus when held in the main hand
public Multimap<Attribute, AttributeModifier> extraTriggersOriginalAttributes(EquipmentSlot slot, ItemStack stack) {
    if (slot == EquipmentSlot.MAINHAND) {
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        // Calls super.getAttributeModifiers, never this class's override: the override calls back
        // into this method, so calling it here would recurse without end.
        builder.putAll(super.getAttributeModifiers(slot, stack));
        // Adds 250 under REACH_MODIFIER_UUID. With the 999 added in getAttributeModifiers, both
        // ADDITION, the main-hand reach bonus totals 250 + 999 = 1249.
        builder.put(
            (Attribute) ForgeMod.ENTITY_REACH.get(),
            new AttributeModifier(REACH_MODIFIER_UUID, "Item modifier", 250.0, AttributeModifier.Operation.ADDITION)
        );
        return builder.build();
    }
    return super.getAttributeModifiers(slot, stack);
}




	/**
	 * Fixed UUID, so every call yields the same modifier identity. It differs from the UUID of the
	 * 999 modifier, so the two stay separate entries.
	 */
	private final static UUID REACH_MODIFIER_UUID = UUID.fromString("623c50eb-44ad-3756-887a-2a9e51df427c");

	/**
	 * Present only in the client distribution, so server-side code must not call it. Returns true
	 * for every stack.
	 */
	@OnlyIn(Dist.CLIENT)
	public boolean m_5812_(ItemStack itemstack) {
		return true;
	}

	@Override
	public boolean m_8096_(BlockState state) {
		return true;
	}

	@Override
	public void m_7373_(ItemStack itemstack, Level world, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, world, list, flag);
		list.add(Component.m_237115_("item.lanvirel.infinite_torment.description_0"));
		list.add(Component.m_237115_("item.lanvirel.infinite_torment.description_1"));
		list.add(Component.m_237115_("item.lanvirel.infinite_torment.description_2"));
		list.add(Component.m_237115_("item.lanvirel.infinite_torment.description_3"));
		list.add(Component.m_237115_("item.lanvirel.infinite_torment.description_4"));
		list.add(Component.m_237115_("item.lanvirel.infinite_torment.description_5"));
		list.add(Component.m_237115_("item.lanvirel.infinite_torment.description_6"));
		list.add(Component.m_237115_("item.lanvirel.infinite_torment.description_7"));
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		InteractionResultHolder<ItemStack> retval = super.m_7203_(world, entity, hand);
		entity.m_6672_(hand);
		return retval;
	}

	@Override
	public boolean m_7579_(ItemStack itemstack, LivingEntity entity, LivingEntity sourceentity) {
		boolean retval = super.m_7579_(itemstack, entity, sourceentity);
		// Runs on every hit, whatever super returned, and super's result is still what is
		// returned. The level comes from the hit entity, not the attacker.
		InfiniteTormentLivingEntityIsHitWithItemProcedure.execute(entity.f_19853_, entity, sourceentity);
		return retval;
	}

	@Override
	public void m_6883_(ItemStack itemstack, Level world, Entity entity, int slot, boolean selected) {
		super.m_6883_(itemstack, world, entity, slot, selected);
		// The in-hand procedure runs only for the selected slot. The inventory procedure below
		// runs on every call, after it.
		if (selected) {
			InfiniteTormentItemInHandTickProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
		}
		InfiniteTormentItemInInventoryTickProcedure.execute(entity);
	}

	@Override
	public void m_5551_(ItemStack itemstack, Level world, LivingEntity entity, int duration) {
		// Stack, level, entity and duration are all ignored.
		RequiredForAnimProcedure.execute();
	}


	@Override
	public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot equipmentSlot, ItemStack stack) {
		// Main hand starts from the map that already holds the 250 addition. Other slots get that
		// map back as is.
		Multimap<Attribute, AttributeModifier> initial = extraTriggersOriginalAttributes(equipmentSlot, stack);
		if (equipmentSlot != EquipmentSlot.MAINHAND) {
			return initial;
		}
		ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
		builder.putAll(initial);
		builder.put(ForgeMod.ENTITY_REACH.get(),
				new AttributeModifier(UUID.fromString("8dbb1897-e7c3-4e68-a664-76cf867f872d"), "Held item reach", 999, AttributeModifier.Operation.ADDITION));
		return builder.build();
	}
}
