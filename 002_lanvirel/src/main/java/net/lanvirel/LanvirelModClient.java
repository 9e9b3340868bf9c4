/*
 * Client-side start-up for the mod, run once by Fabric through onInitializeClient. It registers
 * the oriented-particle client, a configuration screen factory, three network receivers and a
 * per-tick hook. It then calls each init registry's clientLoad method in a fixed order and finally
 * constructs the render-test procedure objects. Incoming render-event payloads reach
 * ClientRenderEvents as tasks queued on the client, while the two variable-sync payloads go
 * straight to their own handleData methods.
 */
package net.lanvirel;

import fuzs.forgeconfigapiport.fabric.api.v5.client.ConfigScreenFactoryRegistry;

import net.lanvirel.client.renderer.ClientRenderEvents;
import net.lanvirel.client.renderer.GeckoRendererEffects;
import net.lanvirel.client.renderer.item.LegacyOverrideSelectItemModel;
import net.lanvirel.extras.client.ExtraOrientedParticleClient;
import net.lanvirel.init.LanvirelModArmorModels;
import net.lanvirel.init.LanvirelModBlocks;
import net.lanvirel.init.LanvirelModEntityRenderers;
import net.lanvirel.init.LanvirelModItemProperties;
import net.lanvirel.init.LanvirelModKeyMappings;
import net.lanvirel.init.LanvirelModMenus;
import net.lanvirel.init.LanvirelModModels;
import net.lanvirel.init.LanvirelModOverlays;
import net.lanvirel.init.LanvirelModParticles;
import net.lanvirel.init.LanvirelModScreens;
import net.lanvirel.network.LanvirelModVariables;
import net.lanvirel.network.RenderEventMessage;
import net.lanvirel.procedures.RenderTest10GUIProcedure;
import net.lanvirel.procedures.RenderTest4Procedure;
import net.lanvirel.procedures.RenderTest5Procedure;
import net.lanvirel.procedures.RenderTest6Procedure;
import net.lanvirel.procedures.RenderTest7Procedure;
import net.lanvirel.procedures.RenderTest8Procedure;
import net.lanvirel.procedures.RenderTest9SkyProcedure;
import net.lanvirel.procedures.WorldRenderTest2Procedure;
import net.lanvirel.procedures.WorldRenderTest3Procedure;
import net.lanvirel.procedures.WorldRenderTestProcedure;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

@Environment(EnvType.CLIENT)
public class LanvirelModClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		ExtraOrientedParticleClient.register();
		// The configuration screen is registered under the mod id "lanvirel" and must match the id
		// the config is registered with.
		ConfigScreenFactoryRegistry.INSTANCE.register("lanvirel", ConfigurationScreen::new);
		// The receiver only unwraps payload.data() and queues ClientRenderEvents.accept through
		// client().execute, so the event code runs as a client task rather than inside the
		// receiver callback itself.
		ClientPlayNetworking.registerGlobalReceiver(RenderEventMessage.TYPE,
				(payload, context) -> context.client().execute(() -> ClientRenderEvents.accept(payload.data())));
		// GeckoRendererEffects.tick runs once at the end of every client tick.
		ClientTickEvents.END_CLIENT_TICK.register(client -> GeckoRendererEffects.tick());
		// Each init class gets exactly one clientLoad call, in the order listed here.
		LanvirelModModels.clientLoad();
		LanvirelModBlocks.clientLoad();
		LanvirelModArmorModels.clientLoad();
		LegacyOverrideSelectItemModel.clientLoad();
		LanvirelModItemProperties.clientLoad();
		LanvirelModEntityRenderers.clientLoad();
		LanvirelModParticles.clientLoad();
		LanvirelModScreens.clientLoad();
		LanvirelModMenus.clientLoad();
		LanvirelModOverlays.clientLoad();
		LanvirelModKeyMappings.clientLoad();
		// Unlike the render-event receiver, these two sync receivers pass payload and context
		// straight to handleData without wrapping the call in execute.
		ClientPlayNetworking.registerGlobalReceiver(LanvirelModVariables.SavedDataSyncMessage.TYPE,
				(payload, context) -> LanvirelModVariables.SavedDataSyncMessage.handleData(payload, context));
		ClientPlayNetworking.registerGlobalReceiver(LanvirelModVariables.PlayerVariablesSyncMessage.TYPE,
				(payload, context) -> LanvirelModVariables.PlayerVariablesSyncMessage.handleData(payload, context));
		// These objects are built only for what their constructors do; no reference to any of them
		// is kept.
		new WorldRenderTestProcedure();
		new WorldRenderTest2Procedure();
		new WorldRenderTest3Procedure();
		new RenderTest4Procedure();
		new RenderTest5Procedure();
		new RenderTest6Procedure();
		new RenderTest7Procedure();
		new RenderTest8Procedure();
		new RenderTest10GUIProcedure();
		new RenderTest9SkyProcedure();
	}
}
