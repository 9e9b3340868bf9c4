/*
 * Defines a single-stack, fire-resistant melee item with main-hand attribute bonuses, a
 * shield-style blocking component and a held model animated by two GeckoLib controllers. The
 * public animationprocedure field drives the animation: while it holds "empty" the idle controller
 * loops a pose, and when other code sets a name the procedure controller plays it once and writes
 * "empty" back. Holding, using, releasing and crafting the item each hand off to separate
 * procedure classes. The constructor stores the instance in a static field that the nested event
 * subscriber reads later.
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

import javax.annotation.Nullable;

import net.lanvirel.item.renderer.AscendedTormentItemRenderer;
import net.lanvirel.procedures.AscendedTormentItemInHandTickProcedure;
import net.lanvirel.procedures.RequiredForAnimProcedure;
import net.lanvirel.procedures.SingularityScytheItemIsCraftedsmeltedProcedure;
import net.lanvirel.procedures.SingularityScytheOnPlayerStoppedUsingProcedure;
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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;

public class AscendedTormentItem extends Item implements GeoItem {
	@SuppressWarnings("deprecation")
	public AscendedTormentItem(Item.Properties properties) {
		// All three modifiers apply only in the main hand. Adding -2.4 to the player's base attack
		// speed of 4 gives 1.6 swings per second, while damage and reach rise by 79 and 4.
		super(properties.stacksTo(1).fireResistant().rarity(Rarity.EPIC).attributes(ItemAttributeModifiers.builder()
				.add(Attributes.ATTACK_DAMAGE,
						new AttributeModifier(BASE_ATTACK_DAMAGE_ID, 79, AttributeModifier.Operation.ADD_VALUE),
						EquipmentSlotGroup.MAINHAND)
				.add(Attributes.ATTACK_SPEED,
						new AttributeModifier(BASE_ATTACK_SPEED_ID, -2.4, AttributeModifier.Operation.ADD_VALUE),
						EquipmentSlotGroup.MAINHAND)
				.add(Attributes.ENTITY_INTERACTION_RANGE, new AttributeModifier(
						Identifier.fromNamespaceAndPath("lanvirel", "ascended_torment_attribute_0"), 4,
						AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
				.build()));
		GeoItem.registerSyncedAnimatable(this);
		// Until an instance is constructed, ShieldComponents.modify adds nothing. If several
		// instances are built, the last one wins.
		shieldBlockingItem = this;
	}

	@Override
	public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
		// Returning false stops the hand from replaying the re-equip motion whenever the held
		// stack changes.
		return false;
	}

	@Override
	public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
		// The provider builds its renderer on the first request and returns that same object on
		// every later call.
		consumer.accept(new GeoRenderProvider() {
			private AscendedTormentItemRenderer renderer;

			@Override
			public GeoItemRenderer<?> getGeoItemRenderer() {
				if (this.renderer == null)
					this.renderer = new AscendedTormentItemRenderer();
				return this.renderer;
			}
		});
	}

	private PlayState idlePredicate(AnimationTest<AscendedTormentItem> event) {
		// Loops the idle pose only while no procedure animation is pending. Otherwise it returns
		// STOP and leaves the model to procedureController.
		if ((animationprocedure).equals("empty")) {
			event.controller().setAnimation(RawAnimation.begin().thenLoop("animation.none.sword"));
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * These fields sit on the item object rather than on a stack, so all stacks of this item share
	 * one animation state. prevAnim holds the previous tick's name so that a new request can be
	 * detected.
	 */
	String prevAnim = "empty";
	public String animationprocedure = "empty";

	private PlayState procedurePredicate(AnimationTest<AscendedTormentItem> event) {
		// Example: other code sets "slash" while prevAnim is "empty". The controller is reset,
		// "slash" is set to play once and prevAnim becomes "slash". Later ticks skip both branches
		// and let it run. When it finishes, the field goes back to "empty" and the controller is
		// reset, and the next tick returns STOP so idleController resumes.
		if ((!(animationprocedure).equals("empty") && hasPlayOnceAnimationFinished(event.controller()))
				|| (!(animationprocedure).equals(prevAnim) && !(animationprocedure).equals("empty"))) {
			// Resetting only on a name change lets a repeated request with the same name continue
			// instead of restarting.
			if (!(animationprocedure).equals(prevAnim))
				event.controller().reset();
			event.controller().setAnimation(RawAnimation.begin().thenPlay(animationprocedure));
			if (hasPlayOnceAnimationFinished(event.controller())) {
				animationprocedure = "empty";
				event.controller().reset();
			}
		} else if ((animationprocedure).equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		prevAnim = animationprocedure;
		return PlayState.CONTINUE;
	}

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		// A DEFAULT loop type on the point defers to the animation's own type. LOOP and
		// HOLD_ON_LAST_FRAME never count as finished, so such a name stays in animationprocedure
		// until it is replaced. A finished controller with no current point counts as done.
		if (!controller.hasAnimationFinished())
			return false;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (point == null)
			return true;
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// A transition length of 0 makes hand-offs between the idle and procedure animations snap
		// without blending.
		data.add(new AnimationController("procedureController", 0, this::procedurePredicate));
		data.add(new AnimationController("idleController", 0, this::idlePredicate));
	}

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public ItemUseAnimation getUseAnimation(ItemStack itemstack) {
		// With a use duration of 99999 ticks, a use practically always ends by release through
		// releaseUsing. finishUsingItem runs only if the item is held that long.
		return ItemUseAnimation.BOW;
	}

	@Override
	public int getUseDuration(ItemStack itemstack, LivingEntity livingEntity) {
		return 99999;
	}

	@Override
	public float getDestroySpeed(ItemStack itemstack, BlockState state) {
		return 10;
	}

	@Override
	public boolean isFoil(ItemStack stack) {
		return true;
	}

	@Override
	public void appendHoverText(ItemStack itemstack, Item.TooltipContext context, TooltipDisplay tooltipDisplay,
			Consumer<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(itemstack, context, tooltipDisplay, tooltip, flag);
		tooltip.accept(Component.translatable("item.lanvirel.ascended_torment.description_0"));
		tooltip.accept(Component.translatable("item.lanvirel.ascended_torment.description_1"));
		tooltip.accept(Component.translatable("item.lanvirel.ascended_torment.description_2"));
		tooltip.accept(Component.translatable("item.lanvirel.ascended_torment.description_3"));
		tooltip.accept(Component.translatable("item.lanvirel.ascended_torment.description_4"));
		tooltip.accept(Component.translatable("item.lanvirel.ascended_torment.description_5"));
	}

	@Override
	public InteractionResult use(Level world, Player entity, InteractionHand hand) {
		InteractionResult ar = super.use(world, entity, hand);
		ItemStack itemstack = entity.getItemInHand(hand);

		return ar;
	}

	@Override
	public ItemStack finishUsingItem(ItemStack itemstack, Level world, LivingEntity entity) {
		// Returns the incoming stack rather than the one super.finishUsingItem returns.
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
		SingularityScytheItemIsCraftedsmeltedProcedure.execute(entity.level(), itemstack);
	}

	@Override
	public void inventoryTick(ItemStack itemstack, ServerLevel world, Entity entity,
			@Nullable EquipmentSlot equipmentSlot) {
		super.inventoryTick(itemstack, world, entity, equipmentSlot);
		// equipmentSlot is null for slots outside the equipment, and that fails this test, so the
		// tick procedure runs only while the item is in the main hand.
		if (equipmentSlot == EquipmentSlot.MAINHAND)
			AscendedTormentItemInHandTickProcedure.execute(world, entity, itemstack);
	}

	@Override
	public boolean releaseUsing(ItemStack itemstack, Level world, LivingEntity entity, int time) {
		// The procedure runs before the default release handling, whose result is returned
		// unchanged.
		SingularityScytheOnPlayerStoppedUsingProcedure.execute();
		return super.releaseUsing(itemstack, world, entity, time);
	}

	@EventBusSubscriber(modid = "lanvirel")
	public static final class ShieldComponents {
		@SubscribeEvent
		public static void modify(ModifyDefaultComponentsEvent event) {
			Item item = shieldBlockingItem;
			if (item == null)
				return;
			event.modify(item, (components, registryContext, modifiedItem) -> {
				// An existing BLOCKS_ATTACKS component is kept rather than overwritten.
				if (components.build().has(DataComponents.BLOCKS_ATTACKS))
					return;
				// Blocking starts 0.25 seconds into use. The single reduction covers any damage
				// type within 90 degrees, with base 0 and factor 1, so a 10-damage hit has 0 + 1 ×
				// 10 = 10 blocked. Damage in the BYPASSES_SHIELD tag is not blocked, and
				// getOrThrow throws if the tag is absent.
				components.set(DataComponents.BLOCKS_ATTACKS,
						new BlocksAttacks(.25F, 1, List.of(new BlocksAttacks.DamageReduction(90f, Optional.empty(), 0, 1)),
								new BlocksAttacks.ItemDamageFunction(3f, 1, 1), Optional.of(registryContext.getOrThrow(DamageTypeTags.BYPASSES_SHIELD)),
								Optional.of(SoundEvents.SHIELD_BLOCK), Optional.of(SoundEvents.SHIELD_BREAK)));
			});
		}
	}

	private static Item shieldBlockingItem;
}
