/*
 * Helpers that load the mod once, build servers and players, tie the single client to one server
 * player, and drive that client's input followed by a server tick. connect must run before any
 * input helper or disconnect, since they all act through the client's player and connection. Each
 * input helper then ticks the server once so the server handles the input.
 */
package net.lanvirel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/** Starts the mod once per test run, the way the example does, and hands out fresh stand-in servers. */
public final class LanvirelStart {
	/**
	 * Runs once when the class initializes, which any first call into this class triggers, so
	 * every helper sees the mod already loaded with the client dist.
	 */
	public static final ModLoader LOADER = ModLoader.load(LanvirelMod.class, Dist.CLIENT);

	private LanvirelStart() {
	}

	/** A new server with its levels; the mod is loaded first. */
	public static MinecraftServer server() {
		// Each call builds a separate server; only the loaded mod is shared between them.
		return new MinecraftServer();
	}

	/** A new player that joins the server in the level: the server's player list places it. */
	public static ServerPlayer player(MinecraftServer server, ServerLevel level) {
		ServerPlayer player = new ServerPlayer(server, level);
		server.getPlayerList().placeNewPlayer(player);
		return player;
	}

	/** What the server takes in (a client's input, the mod's own server work), run on its thread in its next tick. */
	public static void onNextTick(MinecraftServer server, Runnable work) {
		server.execute(work);
		server.tick();
	}

	/** The player's command source, with an operator's permissions. */
	public static CommandSourceStack sourceOf(ServerPlayer player) {
		// Output goes to CommandSource.NULL and the rotation is zero, not the player's look; the
		// level cast needs the player's level to be a ServerLevel.
		return new CommandSourceStack(CommandSource.NULL, player.position(), Vec2.ZERO, (ServerLevel) player.level(), LevelBasedPermissionSet.OWNER, "player",
				Component.literal("player"), player.level().getServer(), player);
	}

	/**
	 * The client plays as this player: its player has the player's UUID, in a client level of the player's dimension,
	 * so it gets what the server sends the player, and what it sends comes from the player. {@link #disconnect} ends it.
	 */
	public static LocalPlayer connect(ServerPlayer player) {
		Minecraft client = Minecraft.getInstance();
		// The client level is made from the dimension at call time and does not follow the player
		// later.
		client.level = new ClientLevel(player.level().dimension());
		client.player = new LocalPlayer(client.level);
		// Copying the UUID is what lets the server match the client's packets to this player.
		client.player.setUUID(player.getUUID());
		return client.player;
	}

	/** A new player that joins the server in the level with the client here: the client connects, then the player list places it. */
	public static ServerPlayer join(MinecraftServer server, ServerLevel level) {
		ServerPlayer player = new ServerPlayer(server, level);
		// The client connects before the player list places the player, so the client exists when
		// joining begins; player() skips this step.
		connect(player);
		server.getPlayerList().placeNewPlayer(player);
		return player;
	}

	/** The player logs out and in again with the client here: the client, its login handled, leaves and the server takes it in, then a new player of its UUID joins. */
	public static ServerPlayer rejoin(MinecraftServer server, ServerPlayer previous) {
		Minecraft.getInstance().tick();
		disconnect();
		server.tick();
		// The new player always starts in the overworld, whatever dimension the previous one was
		// in, and only the UUID is copied over.
		ServerPlayer player = new ServerPlayer(server, server.overworld());
		player.setUUID(previous.getUUID());
		connect(player);
		server.getPlayerList().placeNewPlayer(player);
		return player;
	}

	/** The user's use key with the item in that hand, handed to the server in its next tick. */
	public static void use(MinecraftServer server, InteractionHand hand) {
		Minecraft client = Minecraft.getInstance();
		client.gameMode.useItem(client.player, hand);
		server.tick();
	}

	/** The use key let go, handed to the server in its next tick. */
	public static void release(MinecraftServer server) {
		Minecraft client = Minecraft.getInstance();
		client.gameMode.releaseUsingItem(client.player);
		server.tick();
	}

	/** The user's attack key on an entity the client sees (its copy, or a part of it), handled by the server in its next tick. */
	public static void attack(MinecraftServer server, Entity target) {
		Minecraft client = Minecraft.getInstance();
		client.gameMode.attack(client.player, target);
		server.tick();
	}

	/** The user's click of the attack key on nothing (a swing): the client's ticks see it pressed and let go, then the server's tick. */
	public static void clickAttack(MinecraftServer server) {
		Minecraft client = Minecraft.getInstance();
		client.options.keyAttack.setDown(true);
		client.tick();
		client.options.keyAttack.setDown(false);
		client.tick();
		server.tick();
	}

	/** The user's use key on the top of the block with the main hand, handed to the server in its next tick. */
	public static void useOn(MinecraftServer server, BlockPos pos) {
		Minecraft client = Minecraft.getInstance();
		// The hit targets the block centre on its UP face, and the false flag marks the hit as not
		// inside the block.
		client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
		server.tick();
	}

	/** The user leaves the world: the client disconnects, and the server removes the player it joined as in its next tick. */
	public static void disconnect() {
		Minecraft.getInstance().getConnection().disconnect();
	}
}
