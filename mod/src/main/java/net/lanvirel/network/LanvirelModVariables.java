/*
 * Keeps the mod's shared variables on the server and mirrors them to each client. Player variables
 * are a serializable attachment on every player; world variables are one saved-data object per
 * level; map variables are one object kept in the overworld's data storage. Code changes fields
 * and calls markSyncDirty, the post-tick handlers send a full snapshot, and the client handlers
 * replace their copies. Login, respawn and dimension changes also push snapshots, so a client
 * never keeps values from a former player entity or from another level.
 */
package net.lanvirel.network;

import net.lanvirel.LanvirelMod;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.ValueIOSerializable;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Player variables live on each player as a data attachment; map variables (one set for the
 * server, kept with the overworld) and world variables (one set per level) live in the levels'
 * saved data. Changes reach the clients only after markSyncDirty().
 */
@EventBusSubscriber
public class LanvirelModVariables {
	/**
	 * Entries registered here exist only once this register is attached to the mod event bus.
	 */
	public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "lanvirel");
	/**
	 * Saved with the player and copied to the new player entity on respawn, so unlocked powers
	 * survive death.
	 */
	public static final DeferredHolder<AttachmentType<?>, AttachmentType<PlayerVariables>> PLAYER_VARIABLES = ATTACHMENT_TYPES.register("player_variables", () -> AttachmentType.serializable(() -> new PlayerVariables()).copyOnDeath().build());

	@SubscribeEvent
	public static void init(FMLCommonSetupEvent event) {
		// Each payload is registered with its type, its wire codec and its handler; both handlers
		// ignore anything that does not flow from server to client.
		LanvirelMod.addNetworkMessage(SavedDataSyncMessage.TYPE, SavedDataSyncMessage.STREAM_CODEC, SavedDataSyncMessage::handleData);
		LanvirelMod.addNetworkMessage(PlayerVariablesSyncMessage.TYPE, PlayerVariablesSyncMessage.STREAM_CODEC, PlayerVariablesSyncMessage::handleData);
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Player variables are only marked here, so they go out at the end of this player's
			// next tick, while both saved sets below are sent at once.
			player.getData(PLAYER_VARIABLES).markSyncDirty();
			// Type 0 carries map variables and type 1 world variables; save fills a fresh tag, so
			// each message is a snapshot of the current values.
			PacketDistributor.sendToPlayer(player, new SavedDataSyncMessage(0, MapVariables.get(player.level()).save(new CompoundTag())));
			PacketDistributor.sendToPlayer(player, new SavedDataSyncMessage(1, WorldVariables.get(player.level()).save(new CompoundTag())));
		}
	}

	@SubscribeEvent
	public static void onPlayerRespawned(PlayerEvent.PlayerRespawnEvent event) {
		// The attachment was copied over on death, and marking it sends those copied values to the
		// client for the new player entity.
		if (event.getEntity() instanceof ServerPlayer player)
			player.getData(PLAYER_VARIABLES).markSyncDirty();
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			player.getData(PLAYER_VARIABLES).markSyncDirty();
			// World variables differ per level, so the new level's set replaces the client's
			// single copy; map variables are server-wide and are not resent.
			PacketDistributor.sendToPlayer(player, new SavedDataSyncMessage(1, WorldVariables.get(player.level()).save(new CompoundTag())));
		}
	}

	/**
	 * Dirty player variables are sent to their own player once per tick, after the tick's
	 * procedures have run.
	 */
	@SubscribeEvent
	public static void onPlayerTickUpdateSyncPlayerVariables(PlayerTickEvent.Post event) {
		// A player is sent at most one packet per tick; for example, three markSyncDirty calls in
		// one tick give one packet carrying the final values.
		if (event.getEntity() instanceof ServerPlayer player && player.getData(PLAYER_VARIABLES)._syncDirty) {
			// The flag is cleared before sending, so only a later markSyncDirty schedules another
			// send.
			player.getData(PLAYER_VARIABLES)._syncDirty = false;
			PacketDistributor.sendToPlayer(player, new PlayerVariablesSyncMessage(player.getData(PLAYER_VARIABLES)));
		}
	}

	/**
	 * Map variables go to every player, world variables to the players in that level.
	 */
	@SubscribeEvent
	public static void onWorldTick(LevelTickEvent.Post event) {
		// Client levels hold no saved data, so their ticks are skipped.
		if (event.getLevel() instanceof ServerLevel level) {
			WorldVariables worldVariables = WorldVariables.get(level);
			if (worldVariables._syncDirty) {
				worldVariables._syncDirty = false;
				// Only players in this level receive it, because each client holds just the set
				// for the level it is in.
				PacketDistributor.sendToPlayersInDimension(level, new SavedDataSyncMessage(1, worldVariables.save(new CompoundTag())));
			}
			// Every level returns the same overworld-stored object, so the first level to tick
			// after a change sends it and clears the flag, and the other levels then find it
			// clean.
			MapVariables mapVariables = MapVariables.get(level);
			if (mapVariables._syncDirty) {
				mapVariables._syncDirty = false;
				// Map variables cover the whole server, so every online player receives them.
				PacketDistributor.sendToAllPlayers(new SavedDataSyncMessage(0, mapVariables.save(new CompoundTag())));
			}
		}
	}

	/**
	 * One instance per server level, created on the first get and then loaded from and saved to
	 * that level's data storage.
	 */
	public static class WorldVariables extends SavedData {
		/**
		 * Stored under the id lanvirel_worldvars: new data starts from the no-argument
		 * constructor, stored data goes through a compound tag using read and save, and the null
		 * last argument means no data fixer runs on load.
		 */
		public static final SavedDataType<WorldVariables> TYPE = new SavedDataType<>("lanvirel_worldvars", WorldVariables::new, CompoundTag.CODEC.xmap(tag -> {
			WorldVariables data = new WorldVariables();
			data.read(tag);
			return data;
		}, data -> data.save(new CompoundTag())), null);
		/**
		 * The copy returned on the client; type 1 messages update it in place through read, so
		 * references to it stay current.
		 */
		static WorldVariables clientSide = new WorldVariables();
		public boolean checkedprojecte = false;
		/**
		 * Network-only flag, never saved; package-private so the tick handler above can read and
		 * clear it.
		 */
		boolean _syncDirty = false;

		public void read(CompoundTag nbt) {
			// A missing key reads as false, so a tag without it still loads.
			checkedprojecte = nbt.getBooleanOr("checkedprojecte", false);
		}

		/**
		 * Writes into the given tag and returns it, so callers can pass new CompoundTag() inline.
		 */
		public CompoundTag save(CompoundTag nbt) {
			nbt.putBoolean("checkedprojecte", checkedprojecte);
			return nbt;
		}

		/**
		 * Marks the data to be saved with the level and sent to the clients at the end of the
		 * level's tick.
		 */
		public void markSyncDirty() {
			// setDirty makes the level's storage write this data at its next save; a field changed
			// without this call is neither saved nor sent unless something else marks the data.
			this.setDirty();
			this._syncDirty = true;
		}

		// On the client this is the copy last synced for the level the player is in.
		public static WorldVariables get(LevelAccessor world) {
			// ServerLevelAccessor also covers world-generation regions; getLevel gives the owning
			// ServerLevel, whose storage loads or creates the data.
			if (world instanceof ServerLevelAccessor serverLevelAcc)
				return serverLevelAcc.getLevel().getDataStorage().computeIfAbsent(TYPE);
			return clientSide;
		}
	}

	/**
	 * The same storage and sync scheme as WorldVariables, but with one object for the whole
	 * server.
	 */
	public static class MapVariables extends SavedData {
		/**
		 * Stored under the id lanvirel_mapvars, read and written through a compound tag with no
		 * data fixer.
		 */
		public static final SavedDataType<MapVariables> TYPE = new SavedDataType<>("lanvirel_mapvars", MapVariables::new, CompoundTag.CODEC.xmap(tag -> {
			MapVariables data = new MapVariables();
			data.read(tag);
			return data;
		}, data -> data.save(new CompoundTag())), null);
		/**
		 * The single client copy; type 0 messages update it in place through read.
		 */
		static MapVariables clientSide = new MapVariables();
		public boolean chunk_removal_complete = false;
		public boolean alternatecheck = false;
		public boolean reload_render = false;
		public boolean full_tormentor_has_previously_spawned = false;
		/**
		 * Numbers are stored as doubles and strings default to empty; a new server starts with
		 * every field at zero, false or empty.
		 */
		public double tormentor_x = 0;
		public double tormentor_y = 0;
		public double tormentor_z = 0;
		public double tormentor_health = 0;
		public double tormentor_rotation = 0;
		public double tormentor_tier = 0;
		public double last_forceload_x = 0;
		public double last_forceload_z = 0;
		public double force_unload_repeats = 0;
		public double tormentor_entity_loaded = 0;
		public double tormentor_target_online = 0;
		public double tormentor_target_x = 0;
		public double tormentor_target_y = 0;
		public double tormentor_target_z = 0;
		public double tormentor_distance_as_uuid = 0;
		public double attackcycle = 0;
		public double clonesize = 0;
		public String tormentor_target_dimension = "";
		public String tormentor_target_follow = "";
		public String t1_patrons_list = "";
		public String t2_patrons_list = "";
		public String t3_patrons_list = "";
		boolean _syncDirty = false;

		/**
		 * Missing keys fall back to false, 0 or an empty string, so a tag lacking some keys still
		 * loads; a key renamed here no longer finds its stored value.
		 */
		public void read(CompoundTag nbt) {
			chunk_removal_complete = nbt.getBooleanOr("chunk_removal_complete", false);
			alternatecheck = nbt.getBooleanOr("alternatecheck", false);
			reload_render = nbt.getBooleanOr("reload_render", false);
			full_tormentor_has_previously_spawned = nbt.getBooleanOr("full_tormentor_has_previously_spawned", false);
			tormentor_x = nbt.getDoubleOr("tormentor_x", 0);
			tormentor_y = nbt.getDoubleOr("tormentor_y", 0);
			tormentor_z = nbt.getDoubleOr("tormentor_z", 0);
			tormentor_health = nbt.getDoubleOr("tormentor_health", 0);
			tormentor_rotation = nbt.getDoubleOr("tormentor_rotation", 0);
			tormentor_tier = nbt.getDoubleOr("tormentor_tier", 0);
			last_forceload_x = nbt.getDoubleOr("last_forceload_x", 0);
			last_forceload_z = nbt.getDoubleOr("last_forceload_z", 0);
			force_unload_repeats = nbt.getDoubleOr("force_unload_repeats", 0);
			tormentor_entity_loaded = nbt.getDoubleOr("tormentor_entity_loaded", 0);
			tormentor_target_online = nbt.getDoubleOr("tormentor_target_online", 0);
			tormentor_target_x = nbt.getDoubleOr("tormentor_target_x", 0);
			tormentor_target_y = nbt.getDoubleOr("tormentor_target_y", 0);
			tormentor_target_z = nbt.getDoubleOr("tormentor_target_z", 0);
			tormentor_distance_as_uuid = nbt.getDoubleOr("tormentor_distance_as_uuid", 0);
			attackcycle = nbt.getDoubleOr("attackcycle", 0);
			clonesize = nbt.getDoubleOr("clonesize", 0);
			tormentor_target_dimension = nbt.getStringOr("tormentor_target_dimension", "");
			tormentor_target_follow = nbt.getStringOr("tormentor_target_follow", "");
			t1_patrons_list = nbt.getStringOr("t1_patrons_list", "");
			t2_patrons_list = nbt.getStringOr("t2_patrons_list", "");
			t3_patrons_list = nbt.getStringOr("t3_patrons_list", "");
		}

		/**
		 * Every field goes into the tag, and the same tag is the sync payload, so marking one
		 * field sends all of them.
		 */
		public CompoundTag save(CompoundTag nbt) {
			nbt.putBoolean("chunk_removal_complete", chunk_removal_complete);
			nbt.putBoolean("alternatecheck", alternatecheck);
			nbt.putBoolean("reload_render", reload_render);
			nbt.putBoolean("full_tormentor_has_previously_spawned", full_tormentor_has_previously_spawned);
			nbt.putDouble("tormentor_x", tormentor_x);
			nbt.putDouble("tormentor_y", tormentor_y);
			nbt.putDouble("tormentor_z", tormentor_z);
			nbt.putDouble("tormentor_health", tormentor_health);
			nbt.putDouble("tormentor_rotation", tormentor_rotation);
			nbt.putDouble("tormentor_tier", tormentor_tier);
			nbt.putDouble("last_forceload_x", last_forceload_x);
			nbt.putDouble("last_forceload_z", last_forceload_z);
			nbt.putDouble("force_unload_repeats", force_unload_repeats);
			nbt.putDouble("tormentor_entity_loaded", tormentor_entity_loaded);
			nbt.putDouble("tormentor_target_online", tormentor_target_online);
			nbt.putDouble("tormentor_target_x", tormentor_target_x);
			nbt.putDouble("tormentor_target_y", tormentor_target_y);
			nbt.putDouble("tormentor_target_z", tormentor_target_z);
			nbt.putDouble("tormentor_distance_as_uuid", tormentor_distance_as_uuid);
			nbt.putDouble("attackcycle", attackcycle);
			nbt.putDouble("clonesize", clonesize);
			nbt.putString("tormentor_target_dimension", tormentor_target_dimension);
			nbt.putString("tormentor_target_follow", tormentor_target_follow);
			nbt.putString("t1_patrons_list", t1_patrons_list);
			nbt.putString("t2_patrons_list", t2_patrons_list);
			nbt.putString("t3_patrons_list", t3_patrons_list);
			return nbt;
		}

		/**
		 * Marks the data to be saved with the level and sent to the clients at the end of the
		 * level's tick.
		 */
		public void markSyncDirty() {
			this.setDirty();
			this._syncDirty = true;
		}

		// One set for the whole server, stored with the overworld, whichever level asks.
		public static MapVariables get(LevelAccessor world) {
			if (world instanceof ServerLevelAccessor serverLevelAcc)
				return serverLevelAcc.getLevel().getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
			// On the client every level shares this one copy.
			return clientSide;
		}
	}

	/**
	 * Server to client: the whole map (type 0) or world (type 1) variable set, as saved.
	 */
	public record SavedDataSyncMessage(int dataType, CompoundTag data) implements CustomPacketPayload {
		/**
		 * Payload id lanvirel:saved_data_sync, the id under which both sides match this packet to
		 * its codec.
		 */
		public static final Type<SavedDataSyncMessage> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lanvirel", "saved_data_sync"));
		/**
		 * The wire format is the int type followed by the NBT tag; the decoder reads them in the
		 * same order, so the two lambdas must change together.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, SavedDataSyncMessage> STREAM_CODEC = StreamCodec.of((buffer, message) -> {
			buffer.writeInt(message.dataType);
			buffer.writeNbt(message.data);
		}, buffer -> new SavedDataSyncMessage(buffer.readInt(), buffer.readNbt()));

		@Override
		public Type<SavedDataSyncMessage> type() {
			return TYPE;
		}

		public static void handleData(SavedDataSyncMessage message, IPayloadContext context) {
			// Only client-bound packets are applied, and a null tag, which readNbt can return, is
			// dropped.
			if (context.flow() == PacketFlow.CLIENTBOUND && message.data != null) {
				// enqueueWork moves the update onto the main game thread, where game code reads
				// these copies.
				context.enqueueWork(() -> {
					// Any type other than 0 is treated as world variables; for example, a type 2
					// message would overwrite the world copy.
					if (message.dataType == 0)
						MapVariables.clientSide.read(message.data);
					else
						WorldVariables.clientSide.read(message.data);
				});
			}
		}
	}

	/**
	 * Per-player set held as a data attachment; serialize, deserialize, write and read each list
	 * every field, so adding a field means updating all four.
	 */
	public static class PlayerVariables implements ValueIOSerializable {
		public boolean ShowOverlay5 = false;
		public boolean blood_power_unlocked = false;
		public boolean gaze_power_unlocked = false;
		public boolean holdingspace = false;
		public boolean player_overlay = false;
		public boolean power_press = false;
		public boolean power_unset = false;
		public boolean rift_power_unlocked = false;
		public boolean shield_power_unlocked = false;
		public boolean show_tormentor_overlay = false;
		public boolean slam_power_unlocked = false;
		public boolean tormentor_long_range_anim = false;
		public boolean hide_torment_vignette = false;
		public boolean just_right_clicked = false;
		public double blood_power_cooldown = 0;
		public double fov_smoothen = 0;
		public double gaze_power_cooldown = 0;
		public double moth_summon_active = 0;
		public double overlay_red = 0;
		public double recently_attacked_tormentor = 0;
		public double rift_power_cooldown = 0;
		public double shader2 = 0;
		public double shadertime = 0;
		public double smshealth = 0;
		public double time_in_portal = 0;
		public double tmshealth = 0;
		public double tormentor_overlay_anim = 0;
		public double tormentor_respite = 0;
		public double tormentor_summon_active = 0;
		public double tormentorjustdiednearby = 0;
		public double track_warp_cooldown = 0;
		public double torment_intensity = 0;
		public double inherent_power_cooldown = 0;
		public double overlay_green = 0;
		public double saturationclock = 0;
		public String player_dimension = "";
		public String ShowOverlay2 = "";
		/**
		 * Not written by serialize, so a freshly loaded player starts unmarked until something
		 * calls markSyncDirty.
		 */
		boolean _syncDirty = false;

		/**
		 * Writes every field under its name for saving with the player; deserialize reads the same
		 * names back.
		 */
		@Override
		public void serialize(ValueOutput output) {
			output.putBoolean("ShowOverlay5", ShowOverlay5);
			output.putBoolean("blood_power_unlocked", blood_power_unlocked);
			output.putBoolean("gaze_power_unlocked", gaze_power_unlocked);
			output.putBoolean("holdingspace", holdingspace);
			output.putBoolean("player_overlay", player_overlay);
			output.putBoolean("power_press", power_press);
			output.putBoolean("power_unset", power_unset);
			output.putBoolean("rift_power_unlocked", rift_power_unlocked);
			output.putBoolean("shield_power_unlocked", shield_power_unlocked);
			output.putBoolean("show_tormentor_overlay", show_tormentor_overlay);
			output.putBoolean("slam_power_unlocked", slam_power_unlocked);
			output.putBoolean("tormentor_long_range_anim", tormentor_long_range_anim);
			output.putBoolean("hide_torment_vignette", hide_torment_vignette);
			output.putBoolean("just_right_clicked", just_right_clicked);
			output.putDouble("blood_power_cooldown", blood_power_cooldown);
			output.putDouble("fov_smoothen", fov_smoothen);
			output.putDouble("gaze_power_cooldown", gaze_power_cooldown);
			output.putDouble("moth_summon_active", moth_summon_active);
			output.putDouble("overlay_red", overlay_red);
			output.putDouble("recently_attacked_tormentor", recently_attacked_tormentor);
			output.putDouble("rift_power_cooldown", rift_power_cooldown);
			output.putDouble("shader2", shader2);
			output.putDouble("shadertime", shadertime);
			output.putDouble("smshealth", smshealth);
			output.putDouble("time_in_portal", time_in_portal);
			output.putDouble("tmshealth", tmshealth);
			output.putDouble("tormentor_overlay_anim", tormentor_overlay_anim);
			output.putDouble("tormentor_respite", tormentor_respite);
			output.putDouble("tormentor_summon_active", tormentor_summon_active);
			output.putDouble("tormentorjustdiednearby", tormentorjustdiednearby);
			output.putDouble("track_warp_cooldown", track_warp_cooldown);
			output.putDouble("torment_intensity", torment_intensity);
			output.putDouble("inherent_power_cooldown", inherent_power_cooldown);
			output.putDouble("overlay_green", overlay_green);
			output.putDouble("saturationclock", saturationclock);
			output.putString("player_dimension", player_dimension);
			output.putString("ShowOverlay2", ShowOverlay2);
		}

		/**
		 * Absent names fall back to false, 0 or an empty string, so a player with no saved data
		 * starts with every field at its default.
		 */
		@Override
		public void deserialize(ValueInput input) {
			ShowOverlay5 = input.getBooleanOr("ShowOverlay5", false);
			blood_power_unlocked = input.getBooleanOr("blood_power_unlocked", false);
			gaze_power_unlocked = input.getBooleanOr("gaze_power_unlocked", false);
			holdingspace = input.getBooleanOr("holdingspace", false);
			player_overlay = input.getBooleanOr("player_overlay", false);
			power_press = input.getBooleanOr("power_press", false);
			power_unset = input.getBooleanOr("power_unset", false);
			rift_power_unlocked = input.getBooleanOr("rift_power_unlocked", false);
			shield_power_unlocked = input.getBooleanOr("shield_power_unlocked", false);
			show_tormentor_overlay = input.getBooleanOr("show_tormentor_overlay", false);
			slam_power_unlocked = input.getBooleanOr("slam_power_unlocked", false);
			tormentor_long_range_anim = input.getBooleanOr("tormentor_long_range_anim", false);
			hide_torment_vignette = input.getBooleanOr("hide_torment_vignette", false);
			just_right_clicked = input.getBooleanOr("just_right_clicked", false);
			blood_power_cooldown = input.getDoubleOr("blood_power_cooldown", 0);
			fov_smoothen = input.getDoubleOr("fov_smoothen", 0);
			gaze_power_cooldown = input.getDoubleOr("gaze_power_cooldown", 0);
			moth_summon_active = input.getDoubleOr("moth_summon_active", 0);
			overlay_red = input.getDoubleOr("overlay_red", 0);
			recently_attacked_tormentor = input.getDoubleOr("recently_attacked_tormentor", 0);
			rift_power_cooldown = input.getDoubleOr("rift_power_cooldown", 0);
			shader2 = input.getDoubleOr("shader2", 0);
			shadertime = input.getDoubleOr("shadertime", 0);
			smshealth = input.getDoubleOr("smshealth", 0);
			time_in_portal = input.getDoubleOr("time_in_portal", 0);
			tmshealth = input.getDoubleOr("tmshealth", 0);
			tormentor_overlay_anim = input.getDoubleOr("tormentor_overlay_anim", 0);
			tormentor_respite = input.getDoubleOr("tormentor_respite", 0);
			tormentor_summon_active = input.getDoubleOr("tormentor_summon_active", 0);
			tormentorjustdiednearby = input.getDoubleOr("tormentorjustdiednearby", 0);
			track_warp_cooldown = input.getDoubleOr("track_warp_cooldown", 0);
			torment_intensity = input.getDoubleOr("torment_intensity", 0);
			inherent_power_cooldown = input.getDoubleOr("inherent_power_cooldown", 0);
			overlay_green = input.getDoubleOr("overlay_green", 0);
			saturationclock = input.getDoubleOr("saturationclock", 0);
			player_dimension = input.getStringOr("player_dimension", "");
			ShowOverlay2 = input.getStringOr("ShowOverlay2", "");
		}

		/**
		 * Binary sync format with fixed order and no names or count: read must take the fields in
		 * exactly this order, and reordering only one side corrupts every later value.
		 */
		void write(FriendlyByteBuf buffer) {
			buffer.writeBoolean(ShowOverlay5);
			buffer.writeBoolean(blood_power_unlocked);
			buffer.writeBoolean(gaze_power_unlocked);
			buffer.writeBoolean(holdingspace);
			buffer.writeBoolean(player_overlay);
			buffer.writeBoolean(power_press);
			buffer.writeBoolean(power_unset);
			buffer.writeBoolean(rift_power_unlocked);
			buffer.writeBoolean(shield_power_unlocked);
			buffer.writeBoolean(show_tormentor_overlay);
			buffer.writeBoolean(slam_power_unlocked);
			buffer.writeBoolean(tormentor_long_range_anim);
			buffer.writeBoolean(hide_torment_vignette);
			buffer.writeBoolean(just_right_clicked);
			buffer.writeDouble(blood_power_cooldown);
			buffer.writeDouble(fov_smoothen);
			buffer.writeDouble(gaze_power_cooldown);
			buffer.writeDouble(moth_summon_active);
			buffer.writeDouble(overlay_red);
			buffer.writeDouble(recently_attacked_tormentor);
			buffer.writeDouble(rift_power_cooldown);
			buffer.writeDouble(shader2);
			buffer.writeDouble(shadertime);
			buffer.writeDouble(smshealth);
			buffer.writeDouble(time_in_portal);
			buffer.writeDouble(tmshealth);
			buffer.writeDouble(tormentor_overlay_anim);
			buffer.writeDouble(tormentor_respite);
			buffer.writeDouble(tormentor_summon_active);
			buffer.writeDouble(tormentorjustdiednearby);
			buffer.writeDouble(track_warp_cooldown);
			buffer.writeDouble(torment_intensity);
			buffer.writeDouble(inherent_power_cooldown);
			buffer.writeDouble(overlay_green);
			buffer.writeDouble(saturationclock);
			// writeUtf without a limit allows at most 32767 characters and throws on a longer
			// string; readUtf uses the same limit.
			buffer.writeUtf(player_dimension);
			buffer.writeUtf(ShowOverlay2);
		}

		/**
		 * Fills a new object made by the codec, so any field not read here keeps its initial
		 * value.
		 */
		void read(FriendlyByteBuf buffer) {
			ShowOverlay5 = buffer.readBoolean();
			blood_power_unlocked = buffer.readBoolean();
			gaze_power_unlocked = buffer.readBoolean();
			holdingspace = buffer.readBoolean();
			player_overlay = buffer.readBoolean();
			power_press = buffer.readBoolean();
			power_unset = buffer.readBoolean();
			rift_power_unlocked = buffer.readBoolean();
			shield_power_unlocked = buffer.readBoolean();
			show_tormentor_overlay = buffer.readBoolean();
			slam_power_unlocked = buffer.readBoolean();
			tormentor_long_range_anim = buffer.readBoolean();
			hide_torment_vignette = buffer.readBoolean();
			just_right_clicked = buffer.readBoolean();
			blood_power_cooldown = buffer.readDouble();
			fov_smoothen = buffer.readDouble();
			gaze_power_cooldown = buffer.readDouble();
			moth_summon_active = buffer.readDouble();
			overlay_red = buffer.readDouble();
			recently_attacked_tormentor = buffer.readDouble();
			rift_power_cooldown = buffer.readDouble();
			shader2 = buffer.readDouble();
			shadertime = buffer.readDouble();
			smshealth = buffer.readDouble();
			time_in_portal = buffer.readDouble();
			tmshealth = buffer.readDouble();
			tormentor_overlay_anim = buffer.readDouble();
			tormentor_respite = buffer.readDouble();
			tormentor_summon_active = buffer.readDouble();
			tormentorjustdiednearby = buffer.readDouble();
			track_warp_cooldown = buffer.readDouble();
			torment_intensity = buffer.readDouble();
			inherent_power_cooldown = buffer.readDouble();
			overlay_green = buffer.readDouble();
			saturationclock = buffer.readDouble();
			player_dimension = buffer.readUtf();
			ShowOverlay2 = buffer.readUtf();
		}

		/**
		 * Setting a field alone changes only this side's copy; this sends the whole set to the
		 * player at the end of their next server tick.
		 */
		public void markSyncDirty() {
			// Unlike the saved-data sets no setDirty is needed, because the attachment is written
			// whenever the player is saved.
			_syncDirty = true;
		}
	}

	/**
	 * Server to client: the player's own variables, replacing the client's copy.
	 */
	public record PlayerVariablesSyncMessage(PlayerVariables data) implements CustomPacketPayload {
		/**
		 * Payload id lanvirel:player_variables_sync, the id under which both sides match this
		 * packet to its codec.
		 */
		public static final Type<PlayerVariablesSyncMessage> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lanvirel", "player_variables_sync"));
		/**
		 * Encodes with write and decodes into a new PlayerVariables with read, so the client
		 * always receives a fresh object.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, PlayerVariablesSyncMessage> STREAM_CODEC = StreamCodec.of((buffer, message) -> message.data.write(buffer), buffer -> {
			PlayerVariables data = new PlayerVariables();
			data.read(buffer);
			return new PlayerVariablesSyncMessage(data);
		});

		@Override
		public Type<PlayerVariablesSyncMessage> type() {
			return TYPE;
		}

		public static void handleData(PlayerVariablesSyncMessage message, IPayloadContext context) {
			// Only client-bound packets are handled; on the main thread the received object
			// replaces the client player's attachment outright instead of merging into it.
			if (context.flow() == PacketFlow.CLIENTBOUND)
				context.enqueueWork(() -> context.player().setData(PLAYER_VARIABLES, message.data));
		}
	}
}
