/*
 * Carries a client button press (a button index plus a block position) to the server and runs the
 * matching power procedure. The codec writes buttonID, x, y, z as four ints and reads them back in
 * that same order. handleData queues the work on the server thread, and handleButtonAction then
 * dispatches on buttonID. Indices outside 0 to 5 have no effect.
 */
package net.lanvirel.network;

import net.lanvirel.procedures.GazePowerProcedure;
import net.lanvirel.procedures.ImmortalPowerProcedure;
import net.lanvirel.procedures.RiftPowerProcedure;
import net.lanvirel.procedures.ShieldPowerProcedure;
import net.lanvirel.procedures.SlamPowerProcedure;
import net.lanvirel.procedures.SwarmPowerProcedure;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.SectionPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public record InherentPowersButtonMessage(int buttonID, int x, int y, int z) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<InherentPowersButtonMessage> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lanvirel", "inherent_powers_buttons"));
	/**
	 * The writer's field order must match the reader's constructor argument order below, or the
	 * fields would be swapped on arrival.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, InherentPowersButtonMessage> STREAM_CODEC = StreamCodec.of((RegistryFriendlyByteBuf buffer, InherentPowersButtonMessage message) -> {
		buffer.writeInt(message.buttonID);
		buffer.writeInt(message.x);
		buffer.writeInt(message.y);
		buffer.writeInt(message.z);
	}, (RegistryFriendlyByteBuf buffer) -> new InherentPowersButtonMessage(buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt()));

	@Override
	public CustomPacketPayload.Type<InherentPowersButtonMessage> type() {
		return TYPE;
	}

	public static void handleData(final InherentPowersButtonMessage message, final ServerPlayNetworking.Context context) {
		// Only the server-side work happens inside execute, so the procedures touch the player and
		// the world from the server thread.
		context.server().execute(() -> handleButtonAction(context.player(), message.buttonID, message.x, message.y, message.z));
	}

	public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z) {
		// The chunk check converts block coordinates to chunk coordinates by a shift, so x=35
		// gives chunk 2 and x=-1 gives chunk -1. Only x and z matter here; y plays no part in the
		// check.
		Level world = entity.level();
		// Ignore presses targeting positions in unloaded chunks.
		if (!world.getChunkSource().hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z)))
			return;
		// Each id is tested separately, but the ids are distinct, so at most one procedure runs
		// per press.
		if (buttonID == 0) {
			ImmortalPowerProcedure.execute(entity);
		}
		if (buttonID == 1) {
			SlamPowerProcedure.execute(entity);
		}
		if (buttonID == 2) {
			// This is the only power that receives the world and the pressed coordinates; the
			// others act on the player alone.
			SwarmPowerProcedure.execute(world, x, y, z, entity);
		}
		if (buttonID == 3) {
			RiftPowerProcedure.execute(entity);
		}
		if (buttonID == 4) {
			GazePowerProcedure.execute(entity);
		}
		if (buttonID == 5) {
			ShieldPowerProcedure.execute(entity);
		}
	}
}
