/*
 * Defines a GeckoLib-animated two-handed weapon item with fixed combat stats and shield-style
 * blocking, plus hooks that forward crafting, holding, use and release events to procedures. Item
 * animation runs through two controllers that share the `animationprocedure` field. While that
 * field is "empty", the idle controller loops a default pose. When other code writes an animation
 * name into it, the procedure controller plays that name once and then writes "empty" back, which
 * hands control back to idle. `prevAnim` carries the previous frame's value so the procedure
 * controller can tell a new request from one already playing.
 */
package net.lanvirel.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.LoopType;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.lanvirel.item.renderer.AscendedTormentItemRenderer;
import net.lanvirel.procedures.AscendedTormentItemInHandTickProcedure;
import net.lanvirel.procedures.RequiredForAnimProcedure;
import net.lanvirel.procedures.SingularityScytheItemIsCraftedsmeltedProcedure;
import net.lanvirel.procedures.SingularityScytheOnPlayerStoppedUsingProcedure;
import net.fabricmc.fabric.api.item.v1.DefaultItemComponentEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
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
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * One instance of this class stands for the item type, so the animation fields below are shared by
 * every stack of it rather than held per stack.
 */
public class AscendedTormentItem extends Item implements GeoItem {
    /**
     * Per-instance animation state that GeckoLib reads through `getAnimatableInstanceCache`.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Name of a one-shot animation to play, or "empty" for none. Other code writes this field, and
     * `procedurePredicate` clears it when the clip ends.
     */
    public String animationprocedure = "empty";

    public AscendedTormentItem(Item.Properties properties) {
            // Adds to the main hand only: +79 attack damage, -2.4 attack speed and +4 entity
            // interaction range, all as flat additions. The stack size is capped at 1.
            super(properties.stacksTo(1).fireResistant().rarity(Rarity.EPIC)
                    .attributes(ItemAttributeModifiers.builder().add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, (double) 79, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                            .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, -2.4, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                            .add(Attributes.ENTITY_INTERACTION_RANGE, new AttributeModifier(Identifier.fromNamespaceAndPath("lanvirel", "ascended_torment_attribute_0"), 4, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND).build()));
            // Registers the item for synced animation so that animations triggered on the server
            // can reach clients.
            GeoItem.registerSyncedAnimatable(this);

            // Give the item shield-like blocking unless another source already set it
            DefaultItemComponentEvents.MODIFY.register(context -> context.modify(this, ((builder, builderContext, item) -> {
                // `builder.build()` yields a snapshot of the components collected so far, which
                // lets the check see a blocking component set by any earlier modifier.
                if (!builder.build().has(DataComponents.BLOCKS_ATTACKS)) {
                    // The arguments are: a 0.25 s delay before blocking applies, a
                    // disable-cooldown scale of 1, and full damage reduction (base 0, factor 1)
                    // within a 90-degree horizontal angle for every damage type. The item loses
                    // durability once the blocked damage reaches at least 3. Damage tagged as
                    // bypassing shields is not blocked, and the vanilla shield block and break
                    // sounds are used.
                    builder.set(DataComponents.BLOCKS_ATTACKS,
                            new BlocksAttacks(0.25F, 1.0F,
                                    List.of(new BlocksAttacks.DamageReduction(90, Optional.empty(), 0, 1)),
                                    new BlocksAttacks.ItemDamageFunction(3.0F, 1.0F, 1.0F),
                                    Optional.of(builderContext.getOrThrow(DamageTypeTags.BYPASSES_SHIELD)), Optional.of(SoundEvents.SHIELD_BLOCK), Optional.of(SoundEvents.SHIELD_BREAK)));
                }
            })));

    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
            consumer.accept(new GeoRenderProvider() {
                @Nullable
                private AscendedTormentItemRenderer renderer;

                @Override
                public GeoItemRenderer<?> getGeoItemRenderer() {
                    // Creates the renderer lazily on first request and then reuses that single
                    // instance for this provider.
                    if (this.renderer == null)
                        this.renderer = new AscendedTormentItemRenderer();

                    return this.renderer;
                }
            });
    }

    /**
     * Keeps the idle loop playing only while no procedure animation is requested. Otherwise it
     * stops, so the two controllers never drive the item at the same time.
     */
    private PlayState idlePredicate(AnimationTest<AscendedTormentItem> event) {
        if ((animationprocedure).equals("empty")) {
            event.controller()
                    .setAnimation(RawAnimation.begin().thenLoop("animation.none.sword"));
            return PlayState.CONTINUE;
        }
        return PlayState.STOP;
    }

    /**
     * Last value of `animationprocedure` that this predicate saw. A mismatch with the current
     * value means a new request has arrived.
     */
    String prevAnim = "empty";

    private PlayState procedurePredicate(AnimationTest<AscendedTormentItem> event) {
        // Enters this branch either when a new non-empty name differs from `prevAnim`, or when the
        // current one-shot clip has just finished. Example: the field changes from "empty" to
        // "swing", so the controller resets, plays "swing" and stores `prevAnim` = "swing". On
        // later frames neither condition holds, so the clip keeps running. Once it finishes, the
        // first condition fires and the reset below clears the field.
        if ((!animationprocedure.equals("empty") && hasPlayOnceAnimationFinished(event.controller())) || (!animationprocedure.equals(prevAnim) && !animationprocedure.equals("empty"))) {
            // Resetting only on a changed name restarts the controller for a new clip. It avoids
            // rewinding a clip that is already playing.
            if (!animationprocedure.equals(prevAnim))
                event.controller().reset();
            event.controller().setAnimation(RawAnimation.begin().thenPlay(animationprocedure));
            // A finished clip clears the request and resets the controller. `prevAnim` then
            // becomes "empty" below, and the idle controller resumes on the next frame.
            if (hasPlayOnceAnimationFinished(event.controller())) {
                this.animationprocedure = "empty";
                event.controller().reset();
            }
        } else if ((animationprocedure).equals("empty")) {
            prevAnim = "empty";
            return PlayState.STOP;
        }
        prevAnim = animationprocedure;
        return PlayState.CONTINUE;
    }

    /**
     * A clip counts as finished only if the controller reports it done and it does not loop or
     * hold its last frame. If there is no current point, the result is treated as finished.
     */
    private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
        if (!controller.hasAnimationFinished())
            return false;

        AnimationPoint point = controller.getCurrentAnimationPoint();

        if (point == null)
            return true;

        // `DEFAULT` on the point defers to the loop type declared by the animation itself.
        LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
        return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar data) {
        // Both controllers use a transition length of 0, so switching between idle and procedure
        // animations is immediate.
        data.add(new AnimationController<>("procedureController", 0, this::procedurePredicate));
        data.add(new AnimationController<>("idleController", 0, this::idlePredicate));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack itemstack) {
        // With the bow use pose and a 99999-tick duration, holding use effectively lasts until the
        // player releases it. At that point `releaseUsing` runs rather than `finishUsingItem`.
        return ItemUseAnimation.BOW;
    }

    @Override
    public int getUseDuration(ItemStack itemstack, LivingEntity livingEntity) {
        return 99999;
    }

    @Override
    public float getDestroySpeed(ItemStack itemstack, BlockState blockstate) {
        // Mines every block state at speed 10, whatever the block.
        return 10F;
    }

    @Override
    public boolean isFoil(ItemStack itemstack) {
        // Always draws the enchantment glint, whether or not the stack is enchanted.
        return true;
    }

    @Override
    public void appendHoverText(ItemStack itemstack, Item.TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> components, TooltipFlag flag) {
        super.appendHoverText(itemstack, context, tooltipDisplay, components, flag);
        // Six translated description lines are appended after the default tooltip, always in this
        // fixed order.
        components.accept(Component.translatable("item.lanvirel.ascended_torment.description_0"));
        components.accept(Component.translatable("item.lanvirel.ascended_torment.description_1"));
        components.accept(Component.translatable("item.lanvirel.ascended_torment.description_2"));
        components.accept(Component.translatable("item.lanvirel.ascended_torment.description_3"));
        components.accept(Component.translatable("item.lanvirel.ascended_torment.description_4"));
        components.accept(Component.translatable("item.lanvirel.ascended_torment.description_5"));
    }

    @Override
    public InteractionResult use(Level world, Player entity, InteractionHand hand) {
        InteractionResult ar = super.use(world, entity, hand);
        ItemStack itemstack = entity.getItemInHand(hand);

        return ar;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack itemstack, Level world, LivingEntity entity) {
        // Returns the same stack that was passed in, whatever the super call returns.
        ItemStack retval = itemstack;
        super.finishUsingItem(itemstack, world, entity);
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        RequiredForAnimProcedure.execute();
        return retval;
    }

    @Override
    public void onCraftedBy(ItemStack itemstack, Player entity) {
        super.onCraftedBy(itemstack, entity);
        // Runs when a player crafts this item and passes that player's level along with the stack.
        SingularityScytheItemIsCraftedsmeltedProcedure.execute(entity.level(), itemstack);
    }

    @Override
    public void inventoryTick(ItemStack itemstack, ServerLevel world, Entity entity, @Nullable EquipmentSlot slot) {
        super.inventoryTick(itemstack, world, entity, slot);
        // The per-tick procedure runs only when the stack sits in the main-hand slot. Off-hand and
        // plain inventory slots skip it.
        if (slot == EquipmentSlot.MAINHAND) {
            AscendedTormentItemInHandTickProcedure.execute(world, entity, itemstack);
        }
    }

    @Override
    public boolean releaseUsing(ItemStack itemstack, Level world, LivingEntity livingEntity, int time) {
        // The stop-using procedure runs before the default release handling, and the method
        // returns the default result unchanged.
        SingularityScytheOnPlayerStoppedUsingProcedure.execute();
        return super.releaseUsing(itemstack, world, livingEntity, time);
    }

}
