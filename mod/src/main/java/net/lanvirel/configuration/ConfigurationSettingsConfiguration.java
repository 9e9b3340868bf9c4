/*
 * Defines the mod's common configuration spec in a static block: each define call adds a key with
 * its default to the shared builder, and build at the end turns them into SPEC. The static fields
 * are the handles other code reads through get(); fourteen keys in all, twelve switches and two
 * numbers.
 */
package net.lanvirel.configuration;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Common config, registered by LanvirelMod as "LanviRel Configurations.toml". The numbers are
 * doubles because callers use them in floating point sums such as (100 - followSpeed) / 100.
 */
public class ConfigurationSettingsConfiguration {
	/**
	 * Public, but SPEC holds only what was defined on it before build ran.
	 */
	public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
	public static final ModConfigSpec SPEC;
	/**
	 * Typed handles; no value is cached in this class, each get() reads the loaded config.
	 */
	public static final ModConfigSpec.ConfigValue<Boolean> ALL_ENTITY_INCLUSION;
	public static final ModConfigSpec.ConfigValue<Boolean> DWELLERS_INCLUSION;
	public static final ModConfigSpec.ConfigValue<Boolean> SPAWN_DWELLERS_NATURALLY;
	public static final ModConfigSpec.ConfigValue<Boolean> TORMENT_MODE;
	public static final ModConfigSpec.ConfigValue<Boolean> DISABLE_TORMENTOR;
	public static final ModConfigSpec.ConfigValue<Boolean> DWELLER_HEALTH;
	public static final ModConfigSpec.ConfigValue<Double> TORMENTOR_MAX_HEALTH;
	public static final ModConfigSpec.ConfigValue<Double> TORMENTOR_FOLLOW_SPEED;
	public static final ModConfigSpec.ConfigValue<Boolean> TORMENTOR_PARTICLES;
	public static final ModConfigSpec.ConfigValue<Boolean> TORMENTOR_SHADERS;
	public static final ModConfigSpec.ConfigValue<Boolean> SPECIAL_TORMENTOR_RENDERING;
	public static final ModConfigSpec.ConfigValue<Boolean> SHOW_BOSS_POPUP_SCARES;
	public static final ModConfigSpec.ConfigValue<Boolean> SPACETIME_FLIGHT_VIEW_TILT;
	public static final ModConfigSpec.ConfigValue<Boolean> LANVIREL_GRIEFING;
	static {
		// Boolean switches with their defaults; the key strings are the names in the config file.
		ALL_ENTITY_INCLUSION = BUILDER.define("all_entity_inclusion", true);
		DWELLERS_INCLUSION = BUILDER.define("dwellers_inclusion", true);
		SPAWN_DWELLERS_NATURALLY = BUILDER.define("spawn_dwellers_naturally", true);
		TORMENT_MODE = BUILDER.define("torment_mode", false);
		DISABLE_TORMENTOR = BUILDER.define("disable_tormentor", false);
		// The double casts on the next two defaults make define return ConfigValue<Double>,
		// matching the field types; an int literal would infer Integer and not fit these fields.
		DWELLER_HEALTH = BUILDER.define("dweller_health", false);
		// The tormentor's full health, the value it is given when forced to spawn.
		TORMENTOR_MAX_HEALTH = BUILDER.define("tormentor_max_health", (double) 10000);
		// Percent of the gap to the target that the tormentor closes on each relocation.
		TORMENTOR_FOLLOW_SPEED = BUILDER.define("tormentor_follow_speed", (double) 10);
		TORMENTOR_PARTICLES = BUILDER.define("tormentor_particles", true);
		TORMENTOR_SHADERS = BUILDER.define("tormentor_shaders", true);
		SPECIAL_TORMENTOR_RENDERING = BUILDER.define("special_tormentor_rendering", false);
		SHOW_BOSS_POPUP_SCARES = BUILDER.define("show_boss_popup_scares", true);
		SPACETIME_FLIGHT_VIEW_TILT = BUILDER.define("spacetime_flight_view_tilt", true);
		LANVIREL_GRIEFING = BUILDER.define("lanvirel_griefing", true);
		// Must run after every define, since keys added to the builder later are not part of SPEC.
		SPEC = BUILDER.build();
	}
}
