/*
 * Checks that the mod metadata names a mixin config and that this config matches the compiled
 * mixin classes. The test pulls the config file name out of the toml with a regex and parses that
 * JSON with Gson. It then merges the common and client lists into one set. Each listed name must
 * resolve to a class file that holds the Mixin annotation descriptor, and common mixins must not
 * reference client packages. Every top-level class in the mixin directory that carries the
 * descriptor must also appear in the set.
 */
package net.lanvirel.mixin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class MixinConfigTest {
	/**
	 * Type descriptor of the Mixin annotation as it is stored in a class file, so annotated
	 * classes are found by searching raw bytes instead of loading them.
	 */
	private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";

	/**
	 * A missing resource fails the test through assertNotNull rather than returning anything.
	 */
	private static String resource(String name) throws IOException {
		try (InputStream in = MixinConfigTest.class.getClassLoader().getResourceAsStream(name)) {
			assertNotNull(in, name + " is not on the class path");
			// ISO_8859_1 maps each byte to exactly one char, so any class file decodes without
			// replacement characters and an ASCII descriptor can be matched with contains.
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * Each array element is read with getAsString, so a list entry that is not a JSON string fails
	 * the test.
	 */
	private static List<String> names(JsonObject config, String list) {
		List<String> names = new ArrayList<>();
		for (JsonElement e : config.getAsJsonArray(list))
			names.add(e.getAsString());
		return names;
	}

	@Test
	void theModsTomlNamesTheMixinConfigAndItListsEveryMixinOfTheBuildOnce() throws IOException, URISyntaxException {
		// Captures the quoted value of the first config key under a [[mixins]] table, e.g.
		// [[mixins]] then config = "x.json" yields x.json; find only looks for the first match.
		Matcher config = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(resource("META-INF/neoforge.mods.toml"));
		assertTrue(config.find());
		JsonObject mixins = JsonParser.parseReader(new InputStreamReader(MixinConfigTest.class.getClassLoader().getResourceAsStream(config.group(1)), StandardCharsets.UTF_8))
				.getAsJsonObject();
		assertEquals("net.lanvirel.mixin", mixins.get("package").getAsString());
		List<String> common = names(mixins, "mixins");
		List<String> client = names(mixins, "client");
		Set<String> listed = new HashSet<>(common);
		listed.addAll(client);
		// The set collapses duplicates within or across both lists, e.g. 3 common and 2 client
		// names with one shared give 5 against a set of 4.
		assertEquals(common.size() + client.size(), listed.size(), "a mixin is listed twice");
		for (String name : listed) {
			// Names are relative to the package asserted above, so a name maps to
			// net/lanvirel/mixin/<name>.class.
			String bytes = resource("net/lanvirel/mixin/" + name + ".class");
			assertTrue(bytes.contains(MIXIN), name + " carries no @Mixin");
		}
		// mixins applied on both sides may not touch client classes, which a dedicated server lacks
		for (String name : common)
			assertFalse(resource("net/lanvirel/mixin/" + name + ".class").contains("net/minecraft/client/"), name + " needs the client");

		// The mixin directory is located through one known class; turning its URL into a Path
		// works only when the classes sit on the file system.
		Path dir = Path.of(MixinConfigTest.class.getClassLoader().getResource("net/lanvirel/mixin/ProceduralSkyPassMixin.class").toURI()).getParent();
		try (Stream<Path> files = Files.list(dir)) {
			for (Path file : files.toList()) {
				String name = file.getFileName().toString().replace(".class", "");
				// Names containing $ are nested classes and are skipped, so only top-level classes
				// carrying the descriptor must be listed.
				if (!name.contains("$") && new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(MIXIN))
					assertTrue(listed.contains(name), name + " is not in the mixin config");
			}
		}
	}
}
