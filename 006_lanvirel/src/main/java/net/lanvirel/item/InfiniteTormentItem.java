/*
 * Defines an EPIC item that, when used, holds a bow-style use action for 128000 ticks and runs an
 * animation procedure when that use is released. In the main hand it layers two entity-reach
 * ADDITION modifiers, 250 and 999, over the base modifiers. getAttributeModifiers builds on
 * extraTriggersOriginalAttributes, which in turn builds on Item's own map. Hits and ticks forward
 * to lanvirel procedures, the glint and block-state checks answer true unconditionally, and the
 * tooltip adds eight localized lines.
 */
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

public class InfiniteTormentItem extends Item {
	public InfiniteTormentItem() {
		super(new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));
	}

    /**
     * Gives the held-use pose of a bow while m_7203_ keeps the item in use.
     */
    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    /**
     * Use duration in ticks: 128000 is 6400 seconds at 20 ticks per second. A use begun in m_7203_
     * lasts that long unless released earlier, which runs m_5551_.
     */
    @Override
    public int m_8105_(ItemStack stack) {
        return 128000;
    }
	/**
	 * Identifies the 250-reach modifier. It differs from the UUID used in getAttributeModifiers,
	 * so both modifiers are kept and their amounts add up.
	 */
	private static final java.util.UUID UUID_0 = java.util.UUID.fromString("623c50eb-44ad-3756-887a-2a9e51df427c");
    /**
     * The super call reaches Item's getAttributeModifiers, not this class's override, so
     * getAttributeModifiers calling this method does not recurse. The main hand gets the base map
     * plus 250 entity reach; other slots get the base map.
     */
    public Multimap<Attribute, AttributeModifier> extraTriggersOriginalAttributes(EquipmentSlot equipmentSlot, ItemStack stack) {
        if (equipmentSlot == EquipmentSlot.MAINHAND) {
            ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
            builder.putAll(super.getAttributeModifiers(equipmentSlot, stack));
            builder.put(ForgeMod.ENTITY_REACH.get(),
                    new AttributeModifier(UUID_0, "Item modifier", 250, AttributeModifier.Operation.ADDITION));
            return builder.build();
        }
        return super.getAttributeModifiers(equipmentSlot, stack);
    }

    /**
     * Client-only glint check that answers true for every stack.
     */
    @OnlyIn(Dist.CLIENT)
    public boolean m_5812_(ItemStack itemstack) {
        return true;
    }

    /**
     * Answers true for any block state, with no tier check.
     */
    public boolean m_8096_(BlockState blockstate) {
        return true;
    }

    @Override
    public void m_7373_(ItemStack itemstack, Level level, List<Component> list, TooltipFlag flag) {
        super.m_7373_(itemstack, level, list, flag);
        list.add(Component.m_237115_("item.lanvirel.infinite_torment.description_0"));
        list.add(Component.m_237115_("item.lanvirel.infinite_torment.description_1"));
        list.add(Component.m_237115_("item.lanvirel.infinite_torment.description_2"));
        list.add(Component.m_237115_("item.lanvirel.infinite_torment.description_3"));
        list.add(Component.m_237115_("item.lanvirel.infinite_torment.description_4"));
        list.add(Component.m_237115_("item.lanvirel.infinite_torment.description_5"));
        list.add(Component.m_237115_("item.lanvirel.infinite_torment.description_6"));
        list.add(Component.m_237115_("item.lanvirel.infinite_torment.description_7"));
    }

    /**
     * super's result is captured first, then m_6672_ puts the hand into the using state; the
     * captured result is returned unchanged.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
        InteractionResultHolder<ItemStack> result = super.m_7203_(world, entity, hand);
        entity.m_6672_(hand);
        return result;
    }

    /**
     * After super's hit handling, the procedure gets the target's level, the target and the
     * attacker.
     */
    public boolean m_7579_(ItemStack itemstack, LivingEntity entity, LivingEntity sourceentity) {
        boolean retval = super.m_7579_(itemstack, entity, sourceentity);
        InfiniteTormentLivingEntityIsHitWithItemProcedure.execute(entity.m_9236_(), entity, sourceentity);
        return retval;
    }

    @Override
    public void m_6883_(ItemStack itemstack, Level world, Entity entity, int slot, boolean selected) {
        super.m_6883_(itemstack, world, entity, slot, selected);
        // Per tick, the in-hand procedure runs first and only when this slot is selected. The
        // inventory procedure then runs for any slot, so a held item triggers both each tick.
        if (selected) {
            InfiniteTormentItemInHandTickProcedure.execute(world, entity.m_20185_(), entity.m_20186_(),
                    entity.m_20189_(), entity);
        }
        InfiniteTormentItemInInventoryTickProcedure.execute(entity);
    }

    /**
     * Ignores the remaining-time argument and skips super, so releasing at any point runs the same
     * procedure.
     */
    public void m_5551_(ItemStack itemstack, Level world, LivingEntity entity, int time) {
        RequiredForAnimProcedure.execute();
    }

    /**
     * Worked case for the main hand: the map from extraTriggersOriginalAttributes already holds
     * +250 entity reach, and +999 is appended, so entity reach rises by 1249 over its base. For
     * other slots that map, which is Item's, is returned as is.
     */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> original = extraTriggersOriginalAttributes(slot, stack);
        if (slot != EquipmentSlot.MAINHAND) return original;
        ImmutableMultimap.Builder<Attribute, AttributeModifier> result = ImmutableMultimap.builder();
        result.putAll(original);
        result.put(ForgeMod.ENTITY_REACH.get(),
                new AttributeModifier(UUID.fromString("8dbb1897-e7c3-4e68-a664-76cf867f872d"), "Held item reach", 999, AttributeModifier.Operation.ADDITION));
        return result.build();
    }
}
