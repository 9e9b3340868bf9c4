/*
 * Hooks command registration so the lanvirel command tree is added to each dispatcher Fabric
 * supplies, with the build context and environment passed through unchanged.
 */
package net.lanvirel.init;

import net.lanvirel.command.LanvirelCommandCommand;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public class LanvirelModCommands {

	public static void load() {
		CommandRegistrationCallback.EVENT.register((dispatcher, commandBuildContext, environment) -> LanvirelCommandCommand.register(dispatcher, commandBuildContext, environment));
	}

}
