// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class Minecraft {
	private static Minecraft instance;
	public final Options options = new Options();
	public final GameRenderer gameRenderer = new GameRenderer();
	public final LevelRenderer levelRenderer = new LevelRenderer();
	public final Font font = new Font();
	public final ParticleEngine particleEngine = new ParticleEngine();
	public final DebugScreenEntries debugEntries = new DebugScreenEntries();
	// the user's use, attack and drop keys go through it to the client's player and to the server
	public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);
	public ClientLevel level;
	public LocalPlayer player;
	public Screen screen;
	private final Thread thread = Thread.currentThread();
	private final Window window = new Window(0L);
	private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
	private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
	private final TextureManager textureManager = new TextureManager();
	private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
	private final ShaderManager shaderManager = new ShaderManager();
	private final RenderTarget mainRenderTarget = new RenderTarget("Main", true);
	private final ClientPacketListener connection = new ClientPacketListener();
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	// the keys seen down at the client's last tick, so that a press counts once
	private final Set<KeyMapping> keysDown = new HashSet<>();

	public static synchronized Minecraft getInstance() {
		if (instance == null)
			instance = new Minecraft();
		return instance;
	}

	public boolean isSameThread() {
		return Thread.currentThread() == this.thread;
	}

	// as in the host: a single-player game is paused while a screen that pauses it is open
	public boolean isPaused() {
		return hasSingleplayerServer() && this.screen != null && this.screen.isPauseScreen();
	}

	public boolean isWindowActive() {
		// Always true here; Minecraft reports whether its window has focus.
		return true;
	}

	public void execute(Runnable task) {
		if (isSameThread())
			task.run();
		else
			synchronized (this.tasks) {
				this.tasks.add(task);
			}
	}

	// the client's loop step: its tick, then a frame, as the host's game loop draws one after its ticks
	public void tick() {
		NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
		synchronized (this.tasks) {
			while (!this.tasks.isEmpty())
				this.tasks.poll().run();
		}
		if (this.screen == null && this.player != null)
			this.handleKeybinds();
		boolean paused = isPaused();
		if (this.level != null && !paused)
			this.level.tickEntities();
		if (!paused)
			this.particleEngine.tick();
		NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
		NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(this.deltaTracker));
		this.gameRenderer.render(this.deltaTracker, true);
	}

	// the game's keys that the client handles in its tick: the drop key, held, asks the server to drop one of the
	// selected stack each tick (the host drops at the key's repeat); not for a spectator. The attack key, pressed: nothing
	// is picked under the crosshair here (an entity or a block is attacked through the game mode), so it misses, and the
	// player swings its main hand, on the client and on the server. The swap-hands key, pressed, asks the server to swap
	// the player's main and off hand stacks; not for a spectator
	private void handleKeybinds() {
		if (this.options.keyDrop.isDown() && !this.player.isSpectator())
			this.gameMode.toServer(served -> served.drop(false));
		if (this.pressed(this.options.keyAttack)) {
			this.player.swing(InteractionHand.MAIN_HAND);
			this.gameMode.toServer(served -> served.swing(InteractionHand.MAIN_HAND));
		}
		if (this.pressed(this.options.keySwapOffhand) && !this.player.isSpectator())
			this.gameMode.toServer(served -> served.connection.handleSwapHands());
	}

	// a key down now that was not down at the last tick
	private boolean pressed(KeyMapping key) {
		if (key.isDown())
			return this.keysDown.add(key);
		this.keysDown.remove(key);
		return false;
	}

	public void setScreen(Screen screen) {
		// The old screen is not told it is removed, a null screen stays null, and init gets half
		// the window's size; Minecraft calls removed on the old screen, opens the title screen
		// when the screen is cleared with no level loaded, and passes the GUI-scaled size.
		this.screen = screen;
		if (screen != null)
			screen.init(this, this.window.getWidth() / 2, this.window.getHeight() / 2);
	}

	public boolean hasSingleplayerServer() {
		return ServerLifecycleHooks.getCurrentServer() != null;
	}

	public Window getWindow() {
		return this.window;
	}

	public DeltaTracker getDeltaTracker() {
		return this.deltaTracker;
	}

	public EntityRenderDispatcher getEntityRenderDispatcher() {
		return this.entityRenderDispatcher;
	}

	public TextureManager getTextureManager() {
		return this.textureManager;
	}

	public ResourceManager getResourceManager() {
		return this.resourceManager;
	}

	public ShaderManager getShaderManager() {
		return this.shaderManager;
	}

	public RenderTarget getMainRenderTarget() {
		return this.mainRenderTarget;
	}

	public ClientPacketListener getConnection() {
		return this.connection;
	}
}
