/*
 * Adjusts the client camera's yaw, pitch and roll each time Forge computes camera angles, based on
 * what the camera's entity is riding, wearing and using. computeCameraAngles publishes the event
 * in the shared provider field for the length of one call, and setAngles writes into whichever
 * event is published there. The roll has three sources, checked in order: riding a
 * SpiderObstructerEntity in first person, a speed-based roll from certain boots, and a pitch nudge
 * while using the GENESIS_RIFLE.
 */
package net.lanvirel.procedures;

import javax.annotation.Nullable;

import net.lanvirel.client.renderer.CameraAngleSupport;
import net.lanvirel.client.renderer.RenderCacheSupport;
import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.lanvirel.entity.SpiderObstructerEntity;
import net.lanvirel.init.LanvirelModItems;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public class RenderTest5Procedure {
	/**
	 * Set only while computeCameraAngles runs; outside that window it holds whatever was saved on
	 * entry, normally null.
	 */
	public static ViewportEvent.ComputeCameraAngles provider = null;

	public static void setAngles(float yaw, float pitch, float roll) {
		// Calls made outside a camera-angle event are silently dropped, including calls through
		// the public execute overload.
		if (provider == null)
			return;
		provider.setYaw(yaw);
		provider.setPitch(pitch);
		provider.setRoll(roll);
	}

	@SubscribeEvent
	public static void computeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
		// The old provider is saved and put back in the finally block, so a nested event restores
		// the outer one instead of leaving the field pointing at a finished event.
		ViewportEvent.ComputeCameraAngles previousProvider = provider;
		provider = event;
		// Opens a CameraAngleSupport context from the event's current yaw and pitch, so the boots
		// branch can read them back; it is restored even if execute throws.
		CameraAngleSupport.Context previousAngles = CameraAngleSupport.begin(event::getYaw, event::getPitch);
		try {
			ClientLevel level = Minecraft.m_91087_().f_91073_;
			Entity entity = provider.getCamera().m_90592_();
			if (level != null && entity != null) {
				entity.m_20318_((float) provider.getPartialTick());
				execute(provider, level, entity);
			}
		} finally {
			CameraAngleSupport.restore(previousAngles);
			provider = previousProvider;
		}
	}

	public static void execute(LevelAccessor world, Entity entity) {
		// Passes no event; any angle change still goes to the published provider, if there is one.
		execute(null, world, entity);
	}

	private static void execute(@Nullable Event event, LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		double i = 0;
		double j = 0;
		double k = 0;
		double l = 0;
		double roll = 0;
		roll = 0;
		// The 45 degree roll set here also blocks the boots branch below, because that branch
		// requires roll to still be 0.
		if (entity.m_20159_() && entity.m_20202_() instanceof SpiderObstructerEntity && Minecraft.m_91087_().f_91066_.m_92176_() == CameraType.FIRST_PERSON) {
			roll = 45;
			setAngles(entity.m_146908_(), (float) (entity.m_146909_() + 9.5), (float) roll);
		}
		if (ConfigurationSettingsConfiguration.SPACETIME_FLIGHT_VIEW_TILT.get()) {
			if (((entity instanceof LivingEntity _living ? _living.m_6844_(EquipmentSlot.FEET) : ItemStack.f_41583_).m_41720_() == LanvirelModItems.SPACETIME_BOOTS.get()
					|| (entity instanceof LivingEntity _living ? _living.m_6844_(EquipmentSlot.FEET) : ItemStack.f_41583_).m_41720_() == LanvirelModItems.IMMORTAL_BOOTS.get()) && (roll == 0
							&& (!entity.m_20096_() && (getEntityGameType(entity) == GameType.SURVIVAL || getEntityGameType(entity) == GameType.ADVENTURE)))) {
				// Projects two components of the m_20184_ vector onto the m_146908_ angle in
				// degrees, scales by 15, clamps to plus or minus 11.25 and negates. For example, a
				// projection of 0.5 gives 7.5 and a roll of -7.5.
				roll = 0 - Math.min(Math.max((entity.m_20184_().m_7096_() * Math.cos(Math.toRadians(entity.m_146908_()))
						+ entity.m_20184_().m_7094_() * Math.sin(Math.toRadians(entity.m_146908_()))) * 15, -11.25), 11.25);
				// Dead zone of 5 degrees, shifted down so the tilt starts from zero: -7.5 becomes
				// -2.5, and the largest result is 11.25 - 5 = 6.25.
				if (Math.abs(roll) < 5) {
					roll = 0;
				} else {
					roll = Math.signum(roll) * (Math.abs(roll) - 5);
				}
				// The cache is written only on the client, and only when RenderCacheSupport.claim
				// grants this entity the roll_caches key.
				if (world.m_5776_() && RenderCacheSupport.claim(entity, "roll_caches") && world.m_5776_()) {
					RenderCacheSupport.set(entity, "roll_cache", roll);
				}
				// Yaw and pitch pass through from the context. Off the client the first argument
				// of Mth.m_14139_ is 0 and both value arguments are roll. On the client the first
				// argument is Minecraft.m_91296_() clamped to 0..1, and the first value is the
				// cached roll, falling back to roll.
				setAngles(CameraAngleSupport.yaw(), CameraAngleSupport.pitch(), (float) Mth.m_14139_(Mth.m_14008_(world.m_5776_() ? Mth.m_14036_(Minecraft.m_91087_().m_91296_(), 0f, 1f) : 0, 0, 1), world.m_5776_() ? RenderCacheSupport.get(entity, "roll_cache", roll, true) : roll, roll));
			}
			// This runs after the branches above and overwrites their angles, carrying over
			// whichever roll they produced: 45, the boots value or 0.
			if ((entity instanceof LivingEntity _living ? _living.m_21211_() : ItemStack.f_41583_).m_41720_() == LanvirelModItems.GENESIS_RIFLE.get() && Minecraft.m_91087_().f_91066_.m_92176_() == CameraType.FIRST_PERSON) {
				setAngles(entity.m_146908_(), (float) (entity.m_146909_() + 0.5), (float) roll);
			}
		}
	}

	/**
	 * Returns null for non-players, and for a client player with no PlayerInfo entry; null matches
	 * neither SURVIVAL nor ADVENTURE, so the boots tilt is skipped.
	 */
	private static GameType getEntityGameType(Entity entity) {
		if (entity instanceof ServerPlayer player)
			return player.f_8941_.m_9290_();
		else if (entity instanceof Player player && player.m_9236_().m_5776_()) {
			PlayerInfo playerInfo = Minecraft.m_91087_().m_91403_().m_104949_(player.m_36316_().getId());
			if (playerInfo != null)
				return playerInfo.m_105325_();
		}
		return null;
	}
}
