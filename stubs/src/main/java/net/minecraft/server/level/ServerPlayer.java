// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
	public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
	public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
	private int containerCounter;
	private final PlayerAdvancements advancements = new PlayerAdvancements();
	private RespawnConfig respawnConfig;
	private boolean disconnected;
	// what the client's player was last sent of the inventory: its slots and selected slot
	private LocalPlayer remotePlayer;
	private final NonNullList<ItemStack> remoteSlots = NonNullList.withSize(Inventory.SLOT_OFFHAND + 1, ItemStack.EMPTY);
	private int remoteSelected;

	public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
	}

	public ServerPlayer(MinecraftServer server, ServerLevel level) {
		super(level);
	}

	// the menu opens on the server side, closing the one open before, and the player's client is told to open it too:
	// the menu's type, its container id, its title and the extra data that the opener writes (none without a writer)
	public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
		if (this.containerMenu != this.inventoryMenu)
			this.closeContainer();
		this.containerCounter = this.containerCounter % 100 + 1;
		AbstractContainerMenu menu = provider.createMenu(this.containerCounter, this.getInventory(), this);
		if (menu == null)
			return OptionalInt.empty();
		this.containerMenu = menu;
		int id = this.containerCounter;
		MenuType<?> type = menu.getType();
		RegistryFriendlyByteBuf data = extraDataWriter == null ? null : new RegistryFriendlyByteBuf(Unpooled.buffer(), this.level().registryAccess());
		if (data != null)
			extraDataWriter.accept(data);
		Component title = provider.getDisplayName();
		// No slot contents are synced here, where the host's initMenu sends them to the client.
		ServerEntity.send(this, client -> client.handleOpenScreen(id, type, title, data));
		return OptionalInt.of(id);
	}

	public OptionalInt openMenu(MenuProvider provider) {
		return this.openMenu(provider, null);
	}

	// the server closes the open menu and tells the player's client to close it too
	@Override
	public void closeContainer() {
		ServerEntity.send(this, ClientPacketListener::handleContainerClose);
		this.doCloseContainer();
	}

	// the open menu is told it is closed, and the player is back on its inventory menu
	public void doCloseContainer() {
		this.containerMenu.removed(this);
		super.closeContainer();
	}

	// a menu that is no longer valid (its item left the hand, its block is gone) closes before the player ticks
	@Override
	public void tick() {
		if (!this.containerMenu.stillValid(this))
			this.closeContainer();
		super.tick();
		this.sendInventoryToClient();
	}

	// the inventory slots and the selected slot that changed since they were last sent go, copied, to the client whose
	// player is this player, handled on the client's thread, as the host's inventory menu sends its changes each tick
	// (all of them to a client that has just come)
	private void sendInventoryToClient() {
		Minecraft client = Minecraft.getInstance();
		LocalPlayer target = client.player;
		if (target == null || !target.getUUID().equals(this.getUUID()))
			return;
		if (target != this.remotePlayer) {
			this.remotePlayer = target;
			this.remoteSlots.replaceAll(stack -> ItemStack.EMPTY);
			this.remoteSelected = 0;
		}
		Inventory inventory = this.getInventory();
		for (int slot = 0; slot < this.remoteSlots.size(); slot++) {
			if (!ItemStack.matches(inventory.getItem(slot), this.remoteSlots.get(slot))) {
				this.remoteSlots.set(slot, inventory.getItem(slot).copy());
				int changed = slot;
				ItemStack copy = inventory.getItem(slot).copy();
				client.execute(() -> target.getInventory().setItem(changed, copy));
			}
		}
		if (inventory.getSelectedSlot() != this.remoteSelected) {
			int selected = this.remoteSelected = inventory.getSelectedSlot();
			client.execute(() -> target.getInventory().setSelectedSlot(selected));
		}
	}

	// a changed game mode is sent to the player's client, as the host's game event does
	@Override
	public boolean setGameMode(GameType gameType) {
		if (!super.setGameMode(gameType))
			return false;
		this.sendGameModeToClient();
		return true;
	}

	// a player who dies: its client is told and shows the death screen, as the host's combat kill packet does
	@Override
	public void die(DamageSource source) {
		boolean dying = !this.isRemoved() && !this.dead;
		super.die(source);
		if (dying)
			ServerEntity.send(this, ClientPacketListener::handlePlayerCombatKill);
	}

	// to the player's client, as the host's login and game event packets carry it
	public void sendGameModeToClient() {
		GameType gameType = this.gameMode();
		ServerEntity.send(this, client -> client.handleGameMode(gameType));
	}

	// a teleported player's client is told of its place; one that reaches another dimension is told to the listeners
	@Override
	public ServerPlayer teleport(TeleportTransition transition) {
		Level from = this.level();
		Entity teleported = super.teleport(transition);
		if (teleported != null)
			sendPositionToClient();
		if (teleported != null && this.level() != from)
			NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
		return (ServerPlayer) teleported;
	}

	@Override
	public void teleportTo(double x, double y, double z) {
		super.teleportTo(x, y, z);
		sendPositionToClient();
	}

	// the player's client is told of its place, as the host's position packet tells it
	public void sendPositionToClient() {
		Vec3 position = this.position();
		float yRot = this.getYRot(), xRot = this.getXRot();
		ServerEntity.send(this, client -> client.handleMovePlayer(position, yRot, xRot));
	}

	// the player's save also holds its level, its game mode and its respawn point if it has one (the player list reads the
	// level, to place the player in it)
	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.putString("Dimension", this.level().dimension().identifier().toString());
		output.putInt("playerGameType", this.gameMode().ordinal());
		if (this.respawnConfig != null) {
			LevelData.RespawnData data = this.respawnConfig.respawnData();
			ValueOutput respawn = output.child("respawn");
			respawn.putString("dimension", data.dimension().identifier().toString());
			respawn.putInt("x", data.pos().getX());
			respawn.putInt("y", data.pos().getY());
			respawn.putInt("z", data.pos().getZ());
			respawn.putFloat("yaw", data.yaw());
			respawn.putFloat("pitch", data.pitch());
			respawn.putBoolean("forced", this.respawnConfig.forced());
		}
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		super.setGameMode(GameType.values()[input.getIntOr("playerGameType", this.gameMode().ordinal())]);
		input.child("respawn").ifPresent(respawn -> this.respawnConfig = new RespawnConfig(new LevelData.RespawnData(
				ResourceKey.create(Registries.DIMENSION, Identifier.parse(respawn.getStringOr("dimension", ""))),
				new BlockPos(respawn.getIntOr("x", 0), respawn.getIntOr("y", 0), respawn.getIntOr("z", 0)), respawn.getFloatOr("yaw", 0),
				respawn.getFloatOr("pitch", 0)), respawn.getBooleanOr("forced", false)));
	}

	// a respawned player takes over the dead one's game mode and its attachments that are copied on death
	public void restoreFrom(ServerPlayer that, boolean keepEverything) {
		// Only the game mode and attachments carry over; the host also copies the inventory,
		// experience and score when everything is kept or keepInventory is on.
		this.setGameMode(that.gameMode());
		that.attachments.forEach((type, value) -> {
			if (keepEverything || type.copyOnDeath())
				this.attachments.put(type, value);
		});
	}

	// the drop key of the player's client: one of the selected stack, or all of it, is dropped, unless the item refuses
	// (NeoForge's onDroppedByPlayer)
	public boolean drop(boolean fullStack) {
		Inventory inventory = this.getInventory();
		ItemStack selected = inventory.getSelectedItem();
		if (selected.isEmpty() || !selected.getItem().onDroppedByPlayer(selected, this))
			return false;
		// Returns true even when the toss event cancels the drop, where the host returns whether
		// an item entity came of it.
		this.drop(inventory.removeItem(inventory.getSelectedSlot(), fullStack ? selected.getCount() : 1), false);
		return true;
	}

	// the stack is thrown from the player's eyes into its level, unless NeoForge's toss event cancels it
	@Override
	public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
		if (stack.isEmpty())
			return null;
		// No throw motion, pickup delay or thrower is set here, unlike the host, which throws the
		// item forward with a 40-tick pickup delay.
		ItemEntity entity = new ItemEntity(this.level(), this.getX(), this.getEyeY() - 0.3, this.getZ(), stack);
		if (NeoForge.EVENT_BUS.post(new ItemTossEvent(entity, this)).isCanceled())
			return null;
		this.level().addFreshEntity(entity);
		return entity;
	}

	// a player taken out of the world (on leaving the game) closes its open menu
	@Override
	public void remove(RemovalReason reason) {
		super.remove(reason);
		if (this.containerMenu != this.inventoryMenu)
			this.closeContainer();
	}

	public PlayerAdvancements getAdvancements() {
		return this.advancements;
	}

	public RespawnConfig getRespawnConfig() {
		return this.respawnConfig;
	}

	public void setRespawnPosition(RespawnConfig config, boolean sendMessage) {
		// sendMessage is ignored; the host tells the player that the respawn point was set.
		this.respawnConfig = config;
	}

	public boolean hasDisconnected() {
		return this.disconnected;
	}

	public void setDisconnected() {
		this.disconnected = true;
	}

	public void sendSystemMessage(Component message) {
		this.sendSystemMessage(message, false);
	}

	public void sendSystemMessage(Component message, boolean overlay) {
		this.displayClientMessage(message, overlay);
	}
}
