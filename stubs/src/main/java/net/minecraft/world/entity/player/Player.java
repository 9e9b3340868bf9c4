// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
// Keeps the game mode, the inventory (its selected hotbar slot is the main hand), item cooldowns, abilities, the last client
// input and the messages sent to the player (chat and action bar).
package net.minecraft.world.entity.player;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Player extends LivingEntity {
	private final Inventory inventory = new Inventory(this);
	private final Abilities abilities = new Abilities();
	private final ItemCooldowns cooldowns = new ItemCooldowns();
	private Input lastClientInput = Input.EMPTY;
	private GameType gameType = GameType.SURVIVAL;
	private int containerCounter;
	public final InventoryMenu inventoryMenu;
	public AbstractContainerMenu containerMenu;
	/** The messages sent to this player, in order: chat lines and action-bar texts. */
	public final List<Message> messages = new ArrayList<>();

	public record Message(Component text, boolean actionBar) {
	}

	protected Player(Level level) {
		super(EntityType.PLAYER, level);
		this.inventoryMenu = new InventoryMenu(this.inventory, !level.isClientSide(), this);
		this.containerMenu = this.inventoryMenu;
	}

	public static AttributeSupplier.Builder createAttributes() {
		return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_SPEED).add(Attributes.ENTITY_INTERACTION_RANGE);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Only generic kill passes here; Minecraft lets every damage type tagged to bypass
		// invulnerability through.
		if (this.abilities.invulnerable && !source.is(DamageTypes.GENERIC_KILL))
			return false;
		return super.hurtServer(level, source, amount);
	}

	// the player's save holds its inventory: each stack that is not empty, by slot, and the selected slot
	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		ValueOutput.ValueOutputList items = output.childrenList("Inventory");
		for (int slot = 0; slot < this.inventory.getContainerSize(); slot++) {
			if (!this.inventory.getItem(slot).isEmpty()) {
				ValueOutput item = items.addChild();
				item.putInt("Slot", slot);
				item.store("item", ItemStack.OPTIONAL_CODEC, this.inventory.getItem(slot));
			}
		}
		output.putInt("SelectedItemSlot", this.inventory.getSelectedSlot());
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		for (ValueInput item : input.childrenListOrEmpty("Inventory")) {
			int slot = item.getIntOr("Slot", -1);
			if (slot >= 0 && slot < this.inventory.getContainerSize())
				item.read("item", ItemStack.OPTIONAL_CODEC).ifPresent(stack -> this.inventory.setItem(slot, stack));
		}
		this.inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", this.inventory.getSelectedSlot()));
	}

	public Inventory getInventory() {
		return this.inventory;
	}

	public Abilities getAbilities() {
		return this.abilities;
	}

	public ItemCooldowns getCooldowns() {
		return this.cooldowns;
	}

	@Nullable
	public GameType gameMode() {
		return this.gameType;
	}

	public boolean setGameMode(GameType gameType) {
		if (this.gameType == gameType)
			return false;
		this.gameType = gameType;
		// Minecraft's mode change also sets the flying and building abilities, which stay as they
		// are here.
		this.abilities.instabuild = gameType == GameType.CREATIVE;
		this.abilities.invulnerable = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
		return true;
	}

	public boolean isCreative() {
		return this.gameType == GameType.CREATIVE;
	}

	@Override
	public boolean isSpectator() {
		return this.gameType == GameType.SPECTATOR;
	}

	public Input getLastClientInput() {
		return this.lastClientInput;
	}

	public void setLastClientInput(Input input) {
		this.lastClientInput = input;
	}

	@Override
	public ItemStack getItemBySlot(EquipmentSlot slot) {
		return slot == EquipmentSlot.MAINHAND ? this.inventory.getSelectedItem() : super.getItemBySlot(slot);
	}

	@Override
	public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
		if (slot == EquipmentSlot.MAINHAND)
			this.inventory.setSelectedItem(stack);
		else
			super.setItemSlot(slot, stack);
	}

	public void displayClientMessage(Component message, boolean actionBar) {
		this.messages.add(new Message(message, actionBar));
	}

	@Override
	public void sendSystemMessage(Component message) {
		this.displayClientMessage(message, false);
	}

	/** Opens the provider's menu as the player's container menu; the extra data is for a client, which runs in the same process here. */
	public OptionalInt openMenu(@Nullable MenuProvider provider) {
		if (provider == null)
			return OptionalInt.empty();
		// The current menu is not closed first, unlike in Minecraft.
		this.containerCounter = this.containerCounter % 100 + 1;
		AbstractContainerMenu menu = provider.createMenu(this.containerCounter, this.inventory, this);
		if (menu == null)
			return OptionalInt.empty();
		this.containerMenu = menu;
		return OptionalInt.of(this.containerCounter);
	}

	public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
		return this.openMenu(provider);
	}

	public void closeContainer() {
		// Only the reference switches; Minecraft also runs the closing menu's removed step, which
		// gives back a carried stack.
		this.containerMenu = this.inventoryMenu;
	}

	// a client's player drops nothing itself: the server's player drops the stack
	@Nullable
	public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
		return null;
	}

	// the attack a client asks for: the attack damage hits the target and, if it lands, the held item's hit runs
	public void attack(Entity target) {
		if (!target.isAttackable() || !(this.level() instanceof ServerLevel level))
			return;
		ItemStack weapon = this.getMainHandItem();
		// A flat hit, with no cooldown scaling, critical hit, sweep, knockback or enchantment
		// bonus as Minecraft has.
		if (target.hurtServer(level, new DamageSource(level.holderOrThrow(DamageTypes.PLAYER_ATTACK), this), (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE))) {
			this.setLastHurtMob(target);
			if (target instanceof LivingEntity living && !weapon.isEmpty())
				weapon.getItem().hurtEnemy(weapon, living, this);
		}
	}

	@Override
	public void aiStep() {
		this.inventory.tick();
		super.aiStep();
		if (this.isAlive() && !this.isSpectator()) {
			for (Entity entity : this.level().getEntities(this, this.getBoundingBox().inflate(1.0, 0.5, 1.0), e -> !e.isRemoved()))
				entity.playerTouch(this);
		}
	}

	@Override
	public void tick() {
		NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
		super.tick();
		this.cooldowns.tick();
		NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
	}
}
