/*
 * Registers a common config spec with the Forge config port; a synchronized flag makes any
 * repeated call to load do nothing.
 */
package net.lanvirel.init;

import fuzs.forgeconfigapiport.fabric.api.v5.ConfigRegistry;

import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.neoforged.fml.config.ModConfig;

public final class LanvirelModConfigs {

    private static boolean loaded;

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        ConfigRegistry.INSTANCE.register(
                "lanvirel",
                ModConfig.Type.COMMON,
                ConfigurationSettingsConfiguration.SPEC,
                "LanviRel Configurations.toml"
        );
        // Set only after register returns, so a registration that throws leaves load retryable.
        loaded = true;
    }
}
