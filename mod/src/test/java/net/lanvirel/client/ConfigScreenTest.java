package net.lanvirel.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;

import net.lanvirel.LanvirelStart;
import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;

class ConfigScreenTest {
	static final Object START = LanvirelStart.LOADER;

	private static LanvirelModConfigEditor.Entry entry(List<LanvirelModConfigEditor.Entry> entries, String name) {
		return entries.stream().filter(e -> e.value.getPath().equals(List.of(name))).findFirst().orElseThrow();
	}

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
		Screen screen = factory.createScreen(LanvirelStart.LOADER.container, null);
		assertInstanceOf(LanvirelModConfigScreen.class, screen);
		minecraft.setScreen(screen);
		Button file = button(screen, "LanviRel Configurations.toml [common]");
		assertTrue(file.active);
		file.onPress();
		assertEquals("FileScreen", minecraft.screen.getClass().getSimpleName());
		minecraft.screen.onClose();
		assertSame(screen, minecraft.screen);
		button(screen, "Done").onPress();
		assertNull(minecraft.screen);
	}

	@Test
	void editsAreCheckedSavedIntoTheValuesAndResetToTheDefaults() throws IOException {
		List<LanvirelModConfigEditor.ConfigFile> files = LanvirelModConfigEditor.files();
		assertEquals(1, files.size());
		LanvirelModConfigEditor.ConfigFile file = files.get(0);
		assertEquals(ModConfig.Type.COMMON, file.type());
		assertEquals("Tormentor Follow Speed", file.displayLabel(List.of("tormentor_follow_speed")));
		List<LanvirelModConfigEditor.Entry> entries = LanvirelModConfigEditor.entries(file);
		assertEquals(14, entries.size());
		assertEquals(10.0, entry(entries, "tormentor_follow_speed").candidate);
		assertEquals(10000.0, entry(entries, "tormentor_max_health").candidate);
		assertEquals(false, entry(entries, "torment_mode").candidate);

		LanvirelModConfigEditor.Entry speed = entry(entries, "tormentor_follow_speed");
		speed.updateText("fast");
		assertEquals("tormentor_follow_speed: not a valid value", speed.error);
		assertEquals(10.0, speed.candidate);
		speed.updateText(" 25 ");
		assertEquals(25.0, speed.candidate);
		assertEquals("", speed.error);
		LanvirelModConfigEditor.Entry torment = entry(entries, "torment_mode");
		torment.updateValue("yes");
		assertFalse(torment.error.isEmpty());
		torment.updateValue(true);
		assertEquals("", torment.error);
		// nothing changes before save
		assertEquals(10.0, ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get());
		try {
			LanvirelModConfigEditor.save(file, entries, false);
			assertEquals(25.0, ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get());
			assertTrue(ConfigurationSettingsConfiguration.TORMENT_MODE.get());
		} finally {
			LanvirelModConfigEditor.resetFile(file, false);
		}
		assertEquals(10.0, ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get());
		assertFalse(ConfigurationSettingsConfiguration.TORMENT_MODE.get());
	}
}
