/*
 * Checks the mod's config screen and its editor. The loader's IConfigScreenFactory builds a
 * LanvirelModConfigScreen, whose file button opens a file screen. LanvirelModConfigEditor lists
 * the entries of the one common file, checks edits without touching the live values, and applies
 * them only on save, both to the config values and to the file on disk. A reset from the file
 * screen asks first, then backs up the old file beside it and restores the defaults. The last test
 * shows that an open config screen pauses a single-player game.
 */
package net.lanvirel.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lanvirel.LanvirelStart;
import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.lanvirel.procedures.TormentorScareProceed2Procedure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;

class ConfigScreenTest {
	/**
	 * Referencing LanvirelStart.LOADER makes LanvirelStart initialize before any of these tests
	 * run.
	 */
	static final Object START = LanvirelStart.LOADER;

	/**
	 * Picks the entry whose path is exactly the one-element list holding name, so a nested key
	 * with the same last segment never matches. orElseThrow fails the test when no entry has that
	 * path.
	 */
	private static LanvirelModConfigEditor.Entry entry(List<LanvirelModConfigEditor.Entry> entries, String name) {
		return entries.stream().filter(e -> e.value.getPath().equals(List.of(name))).findFirst().orElseThrow();
	}

	/**
	 * Scans only the screen's direct children for a Button whose text equals label. fail always
	 * throws, so its generic return only lets the call stand as the method's result.
	 */
	private static Button button(Screen screen, String label) {
		for (AbstractWidget widget : screen.children())
			if (widget instanceof Button button && button.getMessage().getString().equals(label))
				return button;
		return fail("no button " + label);
	}

	@Test
	void theModListOpensTheConfigScreenWhichListsTheConfigFile() {
		IConfigScreenFactory factory = LanvirelStart.LOADER.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
		Minecraft minecraft = Minecraft.getInstance();
		// The parent screen passed in is null, so the later Done press leaves minecraft.screen
		// null.
		Screen screen = factory.createScreen(LanvirelStart.LOADER.container, null);
		assertInstanceOf(LanvirelModConfigScreen.class, screen);
		minecraft.setScreen(screen);
		Button file = button(screen, "LanviRel Configurations.toml [common]");
		assertTrue(file.active);
		file.onPress();
		// The file screen is matched by its simple class name, because the test holds no reference
		// to its type.
		assertEquals("FileScreen", minecraft.screen.getClass().getSimpleName());
		// Closing the file screen must hand back the same config screen instance, not a new one.
		minecraft.screen.onClose();
		assertSame(screen, minecraft.screen);
		button(screen, "Done").onPress();
		assertNull(minecraft.screen);
	}

	@Test
	void editsAreCheckedSavedIntoTheValuesAndTheFileAndResetToTheDefaultsWithABackup() throws IOException {
		List<LanvirelModConfigEditor.ConfigFile> files = LanvirelModConfigEditor.files();
		assertEquals(1, files.size());
		LanvirelModConfigEditor.ConfigFile file = files.get(0);
		assertEquals(ModConfig.Type.COMMON, file.type());
		assertEquals("Tormentor Follow Speed", file.displayLabel(List.of("tormentor_follow_speed")));
		List<LanvirelModConfigEditor.Entry> entries = LanvirelModConfigEditor.entries(file);
		// The one common file has 14 entries. The three candidates read next are defaults, which
		// the reset at the end must restore.
		assertEquals(14, entries.size());
		assertEquals(10.0, entry(entries, "tormentor_follow_speed").candidate);
		assertEquals(10000.0, entry(entries, "tormentor_max_health").candidate);
		assertEquals(false, entry(entries, "torment_mode").candidate);

		LanvirelModConfigEditor.Entry speed = entry(entries, "tormentor_follow_speed");
		// Text that can't be parsed sets error, prefixed with the key name, and leaves candidate
		// at its last good value of 10.0. Surrounding spaces are trimmed, so " 25 " is taken as
		// 25.0 and error is cleared to empty.
		speed.updateText("fast");
		assertEquals("tormentor_follow_speed: not a valid value", speed.error);
		assertEquals(10.0, speed.candidate);
		speed.updateText(" 25 ");
		assertEquals(25.0, speed.candidate);
		assertEquals("", speed.error);
		LanvirelModConfigEditor.Entry torment = entry(entries, "torment_mode");
		// updateValue rejects a value of the wrong type: a String for a boolean entry sets an
		// error, while Boolean true clears it.
		torment.updateValue("yes");
		assertFalse(torment.error.isEmpty());
		torment.updateValue(true);
		assertEquals("", torment.error);
		// nothing changes before save
		assertEquals(10.0, ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get());
		// Saving with false as the last argument puts the candidates into the live values and
		// writes the file. The file is then read back as text to find the new line.
		LanvirelModConfigEditor.save(file, entries, false);
		assertEquals(25.0, ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get());
		assertTrue(ConfigurationSettingsConfiguration.TORMENT_MODE.get());
		Path path = file.config().getFullPath();
		assertTrue(Files.readString(path).contains("tormentor_follow_speed = 25.0"));

		// the user resets the file from its screen: an unsaved edit on the first row, then "Reset defaults"
		Minecraft minecraft = Minecraft.getInstance();
		minecraft.setScreen(LanvirelStart.LOADER.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(LanvirelStart.LOADER.container, null));
		try {
			button(minecraft.screen, "LanviRel Configurations.toml [common]").onPress();
			Screen fileScreen = minecraft.screen;
			// The first child is taken to be the first row's toggle, which shows "true" by
			// default. One press flips it to an unsaved "false".
			Button allEntities = (Button) fileScreen.children().get(0);
			allEntities.onPress();
			assertEquals("false", allEntities.getMessage().getString());
			// Reset defaults goes through a ConfirmScreen. Pressing No must return to this very
			// file screen, with its unsaved edit and the saved 25.0 both untouched.
			button(fileScreen, "Reset defaults").onPress();
			assertInstanceOf(ConfirmScreen.class, minecraft.screen);
			// declined: the same file screen, its edit kept, nothing reset
			button(minecraft.screen, "No").onPress();
			assertSame(fileScreen, minecraft.screen);
			assertEquals("false", ((Button) fileScreen.children().get(0)).getMessage().getString());
			assertEquals(25.0, ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get());
			// confirmed: the file is reset and a fresh file screen shows the defaults
			button(fileScreen, "Reset defaults").onPress();
			// Yes replaces the file screen with a new instance, whose first row shows the default
			// "true" again, so the unsaved edit is dropped.
			button(minecraft.screen, "Yes").onPress();
			assertNotSame(fileScreen, minecraft.screen);
			assertEquals("FileScreen", minecraft.screen.getClass().getSimpleName());
			assertEquals("true", ((Button) minecraft.screen.children().get(0)).getMessage().getString());
		} finally {
			// Clearing the screen in finally stops a failed assertion from leaving a screen open
			// for later tests.
			minecraft.setScreen(null);
		}
		assertEquals(10.0, ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get());
		assertFalse(ConfigurationSettingsConfiguration.TORMENT_MODE.get());
		// the file as it was is backed up beside it, and holds the defaults
		assertTrue(Files.readString(path.resolveSibling(path.getFileName() + ".bak")).contains("tormentor_follow_speed = 25.0"));
		assertTrue(Files.readString(path).contains("tormentor_follow_speed = 10.0"));
	}

	@Test
	void aSinglePlayerGamePausesWhileTheConfigScreenIsOpenSoTheScarePreviewStandsStill() {
		MinecraftServer server = LanvirelStart.server();
		LanvirelStart.join(server, server.overworld());
		Minecraft minecraft = Minecraft.getInstance();
		try {
			// The preview entity ages by one tickCount for each client tick that isn't paused, so
			// a count that stands still proves the pause.
			Entity preview = TormentorScareProceed2Procedure.execute(minecraft.level);
			minecraft.tick();
			int ticks = preview.tickCount;
			minecraft.setScreen(LanvirelStart.LOADER.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(LanvirelStart.LOADER.container, null));
			assertTrue(minecraft.isPaused());
			minecraft.tick();
			assertEquals(ticks, preview.tickCount);
			button(minecraft.screen, "Done").onPress();
			minecraft.tick();
			// Done closes the screen and unpauses the game, so the next tick ages the preview by
			// exactly one.
			assertEquals(ticks + 1, preview.tickCount);
		} finally {
			minecraft.setScreen(null);
			LanvirelStart.disconnect();
		}
	}
}
