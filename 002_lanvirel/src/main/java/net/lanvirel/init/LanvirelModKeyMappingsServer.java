/*
 * Sets up the server side of two client-to-server messages. For each one, the payload type is
 * first registered with its stream codec for the serverbound play phase, and then a global
 * receiver passes every decoded payload and its context to that message's handleData.
 */
package net.lanvirel.init;

import net.lanvirel.network.PowerBindMessage;
import net.lanvirel.network.SpacePressMessage;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public class LanvirelModKeyMappingsServer { 
	public static void serverLoad() {  
		PayloadTypeRegistry.serverboundPlay().register(SpacePressMessage.TYPE, SpacePressMessage.STREAM_CODEC);
		ServerPlayNetworking.registerGlobalReceiver(SpacePressMessage.TYPE, (payload, context) -> SpacePressMessage.handleData(payload, context));  
		PayloadTypeRegistry.serverboundPlay().register(PowerBindMessage.TYPE, PowerBindMessage.STREAM_CODEC);
		ServerPlayNetworking.registerGlobalReceiver(PowerBindMessage.TYPE, (payload, context) -> PowerBindMessage.handleData(payload, context));
	}
}
