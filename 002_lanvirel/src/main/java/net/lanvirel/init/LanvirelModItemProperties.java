/*
 * Registers, on the client, the numeric properties that item model definitions can select on by
 * id. Each call binds one id to the map codec of a property type nested in an item class. A
 * range-dispatch item model that names that id can then be decoded into that property, which
 * supplies the number the model ranges over. clientLoad keeps no state of its own and only fills
 * the shared vanilla mapper, so it has to run once before item models are loaded.
 */
package net.lanvirel.init;

import net.lanvirel.item.AbyssAscendantItem;
import net.lanvirel.item.BlackWidowBowItem;
import net.lanvirel.item.BloodthirstySwarmItem;
import net.lanvirel.item.CelestialBarrierItem;
import net.lanvirel.item.ChronoCannonItem;
import net.lanvirel.item.CoreOfEternalSufferingItem;
import net.lanvirel.item.CrawlingCompassItem;
import net.lanvirel.item.CrusherClawItem;
import net.lanvirel.item.GenesisRifleItem;
import net.lanvirel.item.HedonicGemItem;
import net.lanvirel.item.InfiniteTormentItem;
import net.lanvirel.item.OblivionRayItem;
import net.lanvirel.item.PrimordialGazeItem;
import net.lanvirel.item.SeismicPulseItem;
import net.lanvirel.item.SpatialRiftItem;
import net.lanvirel.item.SpearOfParalysisItem;
import net.lanvirel.item.SpiderMothSummonerItem;
import net.lanvirel.item.TemporospatialTransmitterItem;
import net.lanvirel.item.TormentorSummonerItem;
import net.lanvirel.item.VisionarySpearItem;
import net.lanvirel.item.VitalityViewfinderItem;
import net.lanvirel.item.VortexVanguardItem;
import net.lanvirel.item.WarpConnectorItem;
import net.lanvirel.item.WarpWayfinderItem;
import net.lanvirel.item.WarpWayfinderPlaceholderItem;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperties;
import net.minecraft.resources.Identifier;

/**
 * Marked client-only with Fabric's environment annotation, because the renderer property types it
 * touches exist only on the physical client.
 */
@Environment(EnvType.CLIENT)
public class LanvirelModItemProperties {
	/**
	 * Takes no input and returns nothing. A second call would put the same ids into the shared
	 * mapper again, so it belongs in a one-time client initializer.
	 */
	public static void clientLoad() {
		// Ids are "lanvirel:<item>/<property>". Three properties of one item each need their own
		// path.
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:abyss_ascendant/poweredup"), AbyssAscendantItem.PoweredupProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:abyss_ascendant/fullpower"), AbyssAscendantItem.FullpowerProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:abyss_ascendant/anim"), AbyssAscendantItem.AnimProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:core_of_eternal_suffering/flashcore"), CoreOfEternalSufferingItem.FlashcoreProperty.MAP_CODEC);
		// The item segment is what keeps equal property names apart: spider_moth_summoner/empty
		// and tormentor_summoner/empty are distinct ids bound to distinct codecs.
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:spider_moth_summoner/empty"), SpiderMothSummonerItem.EmptyProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:vitality_viewfinder/lensmode"), VitalityViewfinderItem.LensmodeProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:crusher_claw/timeused"), CrusherClawItem.TimeusedProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:crawling_compass/compass1"), CrawlingCompassItem.Compass1Property.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:hedonic_gem/randomfifty"), HedonicGemItem.RandomfiftyProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:black_widow_bow/timeusing"), BlackWidowBowItem.TimeusingProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:tormentor_summoner/empty"), TormentorSummonerItem.EmptyProperty.MAP_CODEC);
		// The name usetime appears under three items (vortex_vanguard, spear_of_paralysis,
		// visionary_spear), and each id decodes its own item's property type rather than a shared
		// one.
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:vortex_vanguard/usetime"), VortexVanguardItem.UsetimeProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:temporospatial_transmitter/flatmode"), TemporospatialTransmitterItem.FlatmodeProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:spear_of_paralysis/usetime"), SpearOfParalysisItem.UsetimeProperty.MAP_CODEC);
		// Paths mix spellings (mining_mode, using_time versus usetime, timeused), and model files
		// must use exactly the spelling given here, because lookup is by the parsed id.
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:oblivion_ray/mining_mode"), OblivionRayItem.MiningModeProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:warp_connector/warpfound"), WarpConnectorItem.WarpfoundProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:visionary_spear/usetime"), VisionarySpearItem.UsetimeProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:celestial_barrier/active"), CelestialBarrierItem.ActiveProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:chrono_cannon/chrono"), ChronoCannonItem.ChronoProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:genesis_rifle/using_time"), GenesisRifleItem.UsingTimeProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:infinite_torment/random"), InfiniteTormentItem.RandomProperty.MAP_CODEC);
		// The wayfinder and its placeholder each bind their own WarpCooldownProperty codec, so
		// their two models read the cooldown through separate types.
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:warp_wayfinder/warp_cooldown"), WarpWayfinderItem.WarpCooldownProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:warp_wayfinder_placeholder/warp_cooldown"), WarpWayfinderPlaceholderItem.WarpCooldownProperty.MAP_CODEC);
		// The last four entries all use the name active and are told apart only by the item
		// segment. The id string in each model file must match these paths exactly.
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:seismic_pulse/active"), SeismicPulseItem.ActiveProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:primordial_gaze/active"), PrimordialGazeItem.ActiveProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:spatial_rift/active"), SpatialRiftItem.ActiveProperty.MAP_CODEC);
		RangeSelectItemModelProperties.ID_MAPPER.put(Identifier.parse("lanvirel:bloodthirsty_swarm/active"), BloodthirstySwarmItem.ActiveProperty.MAP_CODEC);
	}
}
