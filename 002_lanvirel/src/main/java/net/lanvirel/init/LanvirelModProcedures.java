/*
 * Starts up every event procedure in one place: the single static method `load()` constructs one
 * instance of each listed procedure class, in the order written, and keeps none of them. Any
 * lasting effect, such as subscribing to game events, must therefore happen inside each
 * procedure's constructor. The class holds no state of its own. Calling `load()` more than once
 * would construct each procedure again, so it belongs in a one-time startup path.
 */
package net.lanvirel.init;

import net.lanvirel.procedures.AnimationTransferProcedure;
import net.lanvirel.procedures.AnyItemUsedProcedure;
import net.lanvirel.procedures.BloodWormEntityVisualScaleProcedure;
import net.lanvirel.procedures.BloodWormOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.BreakBlockProcedure;
import net.lanvirel.procedures.ClimbingProcedure;
import net.lanvirel.procedures.CriticalHitProcedure;
import net.lanvirel.procedures.DamageAfterProcedure;
import net.lanvirel.procedures.DamageReductionProcedure;
import net.lanvirel.procedures.DiesWithoutSourceProcedure;
import net.lanvirel.procedures.DimensionTickProcedure;
import net.lanvirel.procedures.DwellerLifestealProcedure;
import net.lanvirel.procedures.DwellerTargetProcedure;
import net.lanvirel.procedures.EntitiesTickProcedure;
import net.lanvirel.procedures.EntityDespawnsProcedure;
import net.lanvirel.procedures.EntityDiesProcedure;
import net.lanvirel.procedures.EntityHurtWithoutSourceProcedure;
import net.lanvirel.procedures.EntityJoinsWorldProcedure;
import net.lanvirel.procedures.EntityJumpsProcedure;
import net.lanvirel.procedures.EntitySpawnProcedure;
import net.lanvirel.procedures.EntitySpawnReasonProcedure;
import net.lanvirel.procedures.EntitySpawnsProcedure;
import net.lanvirel.procedures.EntityTamesProcedure;
import net.lanvirel.procedures.GameModeDetectorProcedure;
import net.lanvirel.procedures.GlobalBlockBrokenProcedure;
import net.lanvirel.procedures.GlobalBlockPlacedProcedure;
import net.lanvirel.procedures.HitBlockProcedure;
import net.lanvirel.procedures.Lifesteal2Procedure;
import net.lanvirel.procedures.MaggotOnInitialEntitySpawnProcedure;
import net.lanvirel.procedures.NoDropDimensionProcedure;
import net.lanvirel.procedures.PlayerChatTormentorProcedure;
import net.lanvirel.procedures.PlayerJoinsProcedure;
import net.lanvirel.procedures.PlayerRespawnsProcedure;
import net.lanvirel.procedures.PlayerSleepsProcedure;
import net.lanvirel.procedures.PlayerTriesToSleepProcedure;
import net.lanvirel.procedures.RightClickBlockProcedure;
import net.lanvirel.procedures.RightClickEntityProcedure;
import net.lanvirel.procedures.RushScareSolidBoundingBoxConditionProcedure;
import net.lanvirel.procedures.ScorpioidBloodlusterEntityVisualScaleProcedure;
import net.lanvirel.procedures.SpiderMothDwellerBoundingBoxScaleProcedure;
import net.lanvirel.procedures.SpiderMothDwellerEntityVisualScaleProcedure;
import net.lanvirel.procedures.SpiderShieldProcedure;
import net.lanvirel.procedures.SummonAltarProcedure;
import net.lanvirel.procedures.WorldLoadProcedure;
import net.lanvirel.procedures.WorldTickProcedure;

/**
 * Serves only as a holder for the static startup method and is never instantiated by the shown
 * code.
 */
public class LanvirelModProcedures {
	/**
	 * Each line below is a bare `new` whose result is discarded. Adding a procedure means
	 * importing it and adding one more line here. Removing a line means that procedure's
	 * constructor never runs.
	 */
	public static void load() {
		// Construction order follows the listing, so any procedure that depends on another having
		// been constructed first must stay below it.
		new GameModeDetectorProcedure();
		new DwellerLifestealProcedure();
		new SummonAltarProcedure();
		new SpiderShieldProcedure();
		new SpiderMothDwellerEntityVisualScaleProcedure();
		new DwellerTargetProcedure();
		new MaggotOnInitialEntitySpawnProcedure();
		new BloodWormOnInitialEntitySpawnProcedure();
		new BloodWormEntityVisualScaleProcedure();
		new AnimationTransferProcedure();
		new EntityDiesProcedure();
		new RushScareSolidBoundingBoxConditionProcedure();
		new SpiderMothDwellerBoundingBoxScaleProcedure();
		new RightClickBlockProcedure();
		new RightClickEntityProcedure();
		new EntitySpawnProcedure();
		new ClimbingProcedure();
		new HitBlockProcedure();
		new ScorpioidBloodlusterEntityVisualScaleProcedure();
		new EntitiesTickProcedure();
		new EntityJumpsProcedure();
		new EntityJoinsWorldProcedure();
		new DimensionTickProcedure();
		new CriticalHitProcedure();
		new WorldLoadProcedure();
		new NoDropDimensionProcedure();
		new AnyItemUsedProcedure();
		new EntitySpawnsProcedure();
		new WorldTickProcedure();
		new EntityHurtWithoutSourceProcedure();
		new DiesWithoutSourceProcedure();
		new PlayerTriesToSleepProcedure();
		new PlayerSleepsProcedure();
		new PlayerChatTormentorProcedure();
		new PlayerRespawnsProcedure();
		new BreakBlockProcedure();
		new GlobalBlockPlacedProcedure();
		new GlobalBlockBrokenProcedure();
		new EntitySpawnReasonProcedure();
		new Lifesteal2Procedure();
		new PlayerJoinsProcedure();
		new DamageReductionProcedure();
		new DamageAfterProcedure();
		new EntityDespawnsProcedure();
		new EntityTamesProcedure();
	}
}
