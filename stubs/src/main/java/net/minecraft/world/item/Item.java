// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.FuelValues;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
	public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
	public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
	public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");
	private final ResourceKey<Item> id;
	private DataComponentMap components;

	public Item(Properties properties) {
		this.id = properties.id;
		this.components = properties.components.build();
	}

	public ResourceKey<Item> getId() {
		return this.id;
	}

	public DataComponentMap components() {
		return this.components;
	}

	// the default components as changed by ModifyDefaultComponentsEvent
	public void modifyDefaultComponentsFrom(DataComponentMap components) {
		this.components = components;
	}

	@Override
	public Item asItem() {
		return this;
	}

	public String getDescriptionId() {
		return this.id == null ? "item.unregistered" : "item." + this.id.identifier().getNamespace() + "." + this.id.identifier().getPath().replace('/', '.');
	}

	public Component getName(ItemStack stack) {
		return Component.translatable(this.getDescriptionId());
	}

	/**
	 * Only a consumable starts being used here; the game's item also puts on an equippable item
	 * from the hand.
	 */
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// an item with a consumable component starts being eaten or drunk
		if (!player.getItemInHand(hand).has(DataComponents.CONSUMABLE))
			return InteractionResult.PASS;
		player.startUsingItem(hand);
		return InteractionResult.CONSUME;
	}

	public InteractionResult useOn(UseOnContext context) {
		return InteractionResult.PASS;
	}

	public boolean onEntitySwing(ItemStack stack, LivingEntity entity, InteractionHand hand) {
		return false;
	}

	public boolean onDroppedByPlayer(ItemStack stack, Player player) {
		return true;
	}

	public boolean makesPiglinsNeutral(ItemStack stack, LivingEntity wearer) {
		return false;
	}

	/**
	 * Always false here, even for a pickaxe, where the game asks the stack's tool component.
	 */
	public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
		return false;
	}

	public int getBurnTime(ItemStack stack, RecipeType<?> recipeType, FuelValues fuelValues) {
		return 0;
	}

	public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
	}

	public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
	}

	public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
		return false;
	}

	/**
	 * Only shrinks the stack, even for a creative player; the food, effects and sounds the game
	 * gives on consuming are not applied here.
	 */
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
		// a consumable is used up: one is taken from the stack
		if (stack.has(DataComponents.CONSUMABLE))
			stack.shrink(1);
		return stack;
	}

	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		Consumable consumable = stack.get(DataComponents.CONSUMABLE);
		return consumable != null ? consumable.consumeTicks() : 0;
	}

	public ItemUseAnimation getUseAnimation(ItemStack stack) {
		Consumable consumable = stack.get(DataComponents.CONSUMABLE);
		return consumable != null ? consumable.animation() : ItemUseAnimation.NONE;
	}

	public void onCraftedBy(ItemStack stack, Player player) {
	}

	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
	}

	public boolean isFoil(ItemStack stack) {
		return stack.isEnchanted();
	}

	/**
	 * Always 1 here, where the game takes the speed from the stack's tool component.
	 */
	public float getDestroySpeed(ItemStack stack, BlockState state) {
		return 1.0F;
	}

	public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
		return slotChanged || !ItemStack.isSameItemSameComponents(oldStack, newStack);
	}

	@Override
	public String toString() {
		return this.id == null ? "unregistered_item" : this.id.identifier().toString();
	}

	public interface TooltipContext {
	}

	public static class Properties {
		private final DataComponentMap.Builder components = DataComponentMap.builder().set(DataComponents.MAX_STACK_SIZE, 64).set(DataComponents.RARITY, Rarity.COMMON);
		private ResourceKey<Item> id;

		public <T> Properties component(DataComponentType<T> type, T value) {
			this.components.set(type, value);
			return this;
		}

		public Properties stacksTo(int size) {
			return this.component(DataComponents.MAX_STACK_SIZE, size);
		}

		public Properties durability(int max) {
			return this.component(DataComponents.MAX_DAMAGE, max).component(DataComponents.MAX_STACK_SIZE, 1).component(DataComponents.DAMAGE, 0);
		}

		public Properties food(FoodProperties food) {
			return this.component(DataComponents.FOOD, food);
		}

		public Properties food(FoodProperties food, Consumable consumable) {
			return this.food(food).component(DataComponents.CONSUMABLE, consumable);
		}

		public Properties equippable(EquipmentSlot slot) {
			return this.component(DataComponents.EQUIPPABLE, new Equippable(slot)).stacksTo(1);
		}

		/**
		 * Sets only the durability: attackDamage, attackSpeed and the material's mining rules are
		 * ignored, where the game also adds tool and attack attribute components.
		 */
		public Properties pickaxe(ToolMaterial material, float attackDamage, float attackSpeed) {
			return this.durability(material.durability());
		}

		public Properties rarity(Rarity rarity) {
			return this.component(DataComponents.RARITY, rarity);
		}

		public Properties fireResistant() {
			return this.component(DataComponents.FIRE_RESISTANT, true);
		}

		public Properties attributes(ItemAttributeModifiers modifiers) {
			return this.component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
		}

		public Properties spawnEgg(EntityType<?> type) {
			return this.component(DataComponents.ENTITY_DATA, type);
		}

		public Properties setId(ResourceKey<Item> id) {
			this.id = id;
			return this;
		}
	}
}
