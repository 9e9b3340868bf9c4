// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.capabilities.ItemCapability;

public final class ItemStack {
	public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
	/**
	 * A stack as it is saved: its item's id, its count and the components set on it whose type is saved, its enchantments
	 * among them (each by its id, with its level) (an empty stack is an empty map).
	 */
	public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
			T map = ops.emptyMap();
			if (stack.isEmpty())
				return DataResult.success(map);
			T components = ops.emptyMap();
			for (DataComponentType<?> type : DataComponentType.saved())
				if (stack.patch.get(type) != null)
					components = ops.set(components, type.toString(), encode(ops, type, stack.patch.get(type)));
			// Writes the enchantments as a list of id and level entries, where the game saves them
			// as a map from each id to its level; the count and components are also always
			// written, where the game leaves out a count of one and an empty patch.
			if (!stack.enchantments.isEmpty())
				components = ops.set(components, "minecraft:enchantments", ops.createList(stack.enchantments.entrySet().stream().filter(e -> e.getKey() instanceof ResourceKey)
						.map(e -> ops.set(ops.set(ops.emptyMap(), "id", ops.createString(((ResourceKey<?>) e.getKey()).identifier().toString())), "level", ops.createNumeric(e.getValue())))));
			map = ops.set(map, "id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.item).toString()));
			map = ops.set(map, "count", ops.createNumeric(stack.count));
			return DataResult.success(ops.set(map, "components", components));
		}

		@Override
		public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
			return ops.get(input, "id").flatMap(id -> {
				if (id == null)
					return DataResult.success(EMPTY);
				ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(ops.getStringValue(id).getOrThrow())),
						ops.get(input, "count").flatMap(ops::getNumberValue).getOrThrow().intValue());
				T components = ops.get(input, "components").getOrThrow();
				for (DataComponentType<?> type : DataComponentType.saved()) {
					T value = components != null ? ops.get(components, type.toString()).getOrThrow() : null;
					if (value != null)
						stack.patch.put(type, type.codec().parse(ops, value).getOrThrow());
				}
				T enchantments = components != null ? ops.get(components, "minecraft:enchantments").getOrThrow() : null;
				if (enchantments != null)
					ops.getStream(enchantments).getOrThrow().forEach(e -> stack.enchant(ResourceKey.create(Registries.ENCHANTMENT, Identifier.parse(ops.get(e, "id").flatMap(ops::getStringValue).getOrThrow())),
							ops.get(e, "level").flatMap(ops::getNumberValue).getOrThrow().intValue()));
				return DataResult.success(stack);
			});
		}
	};
	private final Item item;
	private int count;
	// components set on this stack over the item's defaults; a null value removes a default
	private final Map<DataComponentType<?>, Object> patch = new HashMap<>();
	private final Map<Object, Integer> enchantments = new LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	private static <T, C> T encode(DynamicOps<T> ops, DataComponentType<C> type, Object value) {
		return type.codec().encodeStart(ops, (C) value).getOrThrow();
	}

	public ItemStack(ItemLike item) {
		this(item, 1);
	}

	public ItemStack(ItemLike item, int count) {
		this.item = item == null ? null : item.asItem();
		this.count = count;
	}

	public Item getItem() {
		return this.isEmpty() ? Items.AIR : this.item;
	}

	public boolean isEmpty() {
		return this == EMPTY || this.item == null || this.item == Items.AIR || this.count <= 0;
	}

	public boolean is(Item item) {
		return this.getItem() == item;
	}

	public int getCount() {
		return this.isEmpty() ? 0 : this.count;
	}

	public void setCount(int count) {
		if (this != EMPTY)
			this.count = count;
	}

	public void grow(int n) {
		this.setCount(this.count + n);
	}

	public void shrink(int n) {
		this.grow(-n);
	}

	public ItemStack split(int n) {
		int taken = Math.min(n, this.getCount());
		ItemStack part = this.copyWithCount(taken);
		this.shrink(taken);
		return part;
	}

	public ItemStack copy() {
		return this.copyWithCount(this.getCount());
	}

	public ItemStack copyWithCount(int count) {
		if (this.isEmpty())
			return EMPTY;
		ItemStack c = new ItemStack(this.item, count);
		this.patch.forEach((k, v) -> c.patch.put(k, v instanceof CustomData d ? CustomData.of(d.copyTag()) : v));
		c.enchantments.putAll(this.enchantments);
		return c;
	}

	public int getMaxStackSize() {
		return this.getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
	}

	public boolean isStackable() {
		// Any damageable stack is unstackable here, where the game still lets an undamaged one
		// stack.
		return this.getMaxStackSize() > 1 && !this.isDamageableItem();
	}

	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<? extends T> type) {
		if (this.isEmpty())
			return null;
		if (this.patch.containsKey(type))
			return (T) this.patch.get(type);
		return this.item.components().get(type);
	}

	public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
		T v = this.get(type);
		return v != null ? v : fallback;
	}

	public boolean has(DataComponentType<?> type) {
		return this.get(type) != null;
	}

	@SuppressWarnings("unchecked")
	public <T> T set(DataComponentType<T> type, T value) {
		if (this == EMPTY)
			return null;
		T old = this.get(type);
		this.patch.put(type, value);
		return old;
	}

	public int getDamageValue() {
		return Mth.clamp(this.getOrDefault(DataComponents.DAMAGE, 0), 0, this.getMaxDamage());
	}

	public void setDamageValue(int damage) {
		this.set(DataComponents.DAMAGE, Mth.clamp(damage, 0, this.getMaxDamage()));
	}

	public int getMaxDamage() {
		return this.getOrDefault(DataComponents.MAX_DAMAGE, 0);
	}

	public boolean isDamageableItem() {
		// Leaves out the unbreakable component, which in the game makes a stack not damageable.
		return this.has(DataComponents.MAX_DAMAGE) && this.has(DataComponents.DAMAGE);
	}

	public void enchant(Holder<Enchantment> enchantment, int level) {
		this.enchantments.put(enchantment.unwrapKey().map(k -> (Object) k).orElse(enchantment), level);
	}

	// the loading of a saved stack, by the enchantment's id; the host's callers pass the holder
	private void enchant(ResourceKey<Enchantment> enchantment, int level) {
		this.enchantments.put(enchantment, level);
	}

	public <T, C> T getCapability(ItemCapability<T, C> capability, C context) {
		return capability.getCapability(this, context);
	}

	public boolean isEnchanted() {
		return !this.enchantments.isEmpty();
	}

	public boolean hasFoil() {
		return !this.isEmpty() && this.getItem().isFoil(this);
	}

	public Component getHoverName() {
		Component name = this.get(DataComponents.CUSTOM_NAME);
		return name != null ? name : this.getItem().getName(this);
	}

	public static boolean isSameItem(ItemStack a, ItemStack b) {
		return a.getItem() == b.getItem();
	}

	public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
		if (!isSameItem(a, b))
			return false;
		if (a.isEmpty() && b.isEmpty())
			return true;
		for (DataComponentType<?> t : a.patch.keySet())
			if (!Objects.equals(a.get(t), b.get(t)))
				return false;
		for (DataComponentType<?> t : b.patch.keySet())
			if (!Objects.equals(a.get(t), b.get(t)))
				return false;
		return a.enchantments.equals(b.enchantments);
	}

	public static boolean matches(ItemStack a, ItemStack b) {
		return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
	}

	@Override
	public String toString() {
		return this.getCount() + " " + this.getItem();
	}
}
