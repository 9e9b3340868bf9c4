/*
 * Runs on each server level load and does two things: it records whether the projecte mod is
 * present, and it refreshes per-map state. The refresh sets reload_render and rebuilds three
 * comma-delimited, lowercased patron-tier name lists, where each lower tier's list ends with the
 * whole list of the tier above. Client levels are filtered out before execute runs, so only
 * server-side variable objects are written. Both variable holders get markSyncDirty once they
 * change.
 */
package net.lanvirel.procedures;

import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber
public class WorldLoadProcedure {

	/**
	 * Runs once for every server level that loads.
	 */
	@SubscribeEvent
	public static void onWorldLoad(LevelEvent.Load event) {
		// Load also fires for client-side levels, and this check keeps execute on the server.
		if (event.getLevel() instanceof ServerLevel)
			execute(event.getLevel());
	}

	public static boolean eventResult = true;

	public static void execute(LevelAccessor world) {
		// checkedprojecte is only ever set to true here, never cleared, so once flagged it stays
		// set unless other code changes it.
		if (ModList.get().isLoaded("projecte")) {
			LanvirelModVariables.WorldVariables.get(world).checkedprojecte = true;
			LanvirelModVariables.WorldVariables.get(world).markSyncDirty();
		}
		LanvirelModVariables.MapVariables.get(world).reload_render = true;
		// each lower tier list also contains the names of the higher tiers
		LanvirelModVariables.MapVariables.get(world).t3_patrons_list = (",patron001,dev,patron002,patron003,patron004,patron005,patron006,patron007,patron008,patron009,patron010,patron011,patron012,patron013,patron014,patron015,,").toLowerCase();
		// t3 must already be assigned because its current value is appended here. Likewise, t1
		// below reads this new t2, so t1 ends up holding all three tiers.
		LanvirelModVariables.MapVariables.get(world).t2_patrons_list = (",patron016,patron017,patron018,patron019,patron020,patron021,patron022,patron023,patron024,patron025,,patron026,patron027,patron028,patron029,patron030,patron031,patron032,patron033,patron034,patron035,patron036,patron037,patron038,patron039,patron040,patron041,patron042,patron043,patron044,patron045,patron046,patron047,patron048,patron049,patron050,patron051,patron052,patron053,patron054,patron055,patron056,patron057,patron058,patron059," + LanvirelModVariables.MapVariables.get(world).t3_patrons_list).toLowerCase();
		LanvirelModVariables.MapVariables.get(world).t1_patrons_list = (",patron026,patron027,patron028,patron029,patron030,patron031,patron032,patron033,patron034,patron035,patron036,patron037,patron038,patron039,patron040,patron041,patron042,patron043,patron044,patron045,patron046,patron047,patron048,patron049,patron050,patron051,patron052,patron053,patron054,patron055,patron060,patron061,patron062,patron063,patron064,patron065,patron066,patron067,patron068,patron069,patron070,patron071,patron072,patron073,patron074,patron075,patron076,patron077,patron078,patron079,patron080,patron081,patron082,patron083,patron084,patron085,patron086,patron087,patron088,patron089,patron090,patron091,patron092,patron093,patron094,patron095,patron096,patron097,patron098,patron099,patron100,patron101,patron102,patron103,patron104,patron105,patron106,patron107,patron108,patron109,patron110,patron111,patron112,patron113,patron114,patron115,patron116,patron117,patron118,patron119,patron120,patron121,patron122,patron123,patron124,patron125,patron126,patron127,patron128,patron129,patron130,patron131,patron132,patron133,patron134,patron135,patron136,patron137,patron138,patron139,patron140,patron141,patron142,patron143,patron144,patron145,patron146,patron147,patron148,patron149,patron150,patron151,patron152,patron153,patron154,patron155,patron156,patron157,patron158,patron159,patron160,patron161,patron162,patron163,patron164,patron154,patron165,patron166,patron167,patron168,patron169,patron170,patron163,patron171,patron172,patron173,patron174,patron175,patron176,patron177,patron178,patron179,patron180,patron181,patron182,patron183,patron184 ,patron185,patron184,patron186,patron187,patron188,patron189,patron190,patron191,patron192,patron193,patron194,patron195,patron196,patron197,patron198,patron199,patron200,patron201,patron202,patron203,," + LanvirelModVariables.MapVariables.get(world).t2_patrons_list).toLowerCase();
		// One dirty mark covers reload_render and all three lists, since they all live on the same
		// map-variables object.
		LanvirelModVariables.MapVariables.get(world).markSyncDirty();
	}
}
