/*
 * Client-side camera hook that changes yaw, pitch and roll each frame from the viewed entity's
 * state. computeCameraAngles puts the current event into the static provider for one call and
 * opens a CameraAngleSupport context. execute then picks a roll and writes angles through
 * setAngles, which only reaches the event while provider is set. Three cases are checked in order:
 * riding a SpiderObstructerEntity in first person, a velocity tilt while airborne in either boot
 * item, and a pitch offset while using GENESIS_RIFLE in first person. A later case overwrites the
 * angles of an earlier one.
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Registered on the client only, because it reads Minecraft, the camera and client options.
 */
@EventBusSubscriber(Dist.CLIENT)
public class RenderTest5Procedure {
	/**
	 * Holds the event only while computeCameraAngles runs; afterwards it is set back to its
	 * previous value.
	 */
	public static ViewportEvent.ComputeCameraAngles provider = null;

	/**
	 * Outside a camera-angle event there is no provider, so calls from the plain execute overload
	 * change nothing.
	 */
	public static void setAngles(float yaw, float pitch, float roll) {
		if (provider == null)
			return;
		// Each setter writes straight to the event, so the last setAngles call in a frame decides
		// the angles.
		provider.setYaw(yaw);
		provider.setPitch(pitch);
		provider.setRoll(roll);
	}

	@SubscribeEvent
	public static void computeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
		// The previous provider and angles are kept and restored in finally, so a nested or
		// throwing call leaves the outer event's state as it was.
		ViewportEvent.ComputeCameraAngles previousProvider = provider;
		provider = event;
		// begin receives getters for the event's live yaw and pitch, which the tilt branch reads
		// back through CameraAngleSupport.yaw and pitch.
		CameraAngleSupport.Context previousAngles = CameraAngleSupport.begin(event::getYaw, event::getPitch);
		try {
			ClientLevel level = Minecraft.getInstance().level;
			// The camera's entity is the one being viewed, which can be another entity than the
			// local player, for example in spectator view.
			Entity entity = provider.getCamera().getEntity();
			if (level != null && entity != null) {
				// The partial tick is narrowed to float before it is passed to the entity.
				entity.getPosition((float) provider.getPartialTick());
				// execute does not read its event argument; the angles reach the event only
				// through the static provider.
				execute(provider, level, entity);
			}
		} finally {
			CameraAngleSupport.restore(previousAngles);
			provider = previousProvider;
		}
	}

	/**
	 * Called without an event, the angle writes are dropped, but the boots branch can still update
	 * the roll cache.
	 */
	public static void execute(LevelAccessor world, Entity entity) {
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
		// The 45-degree roll in this branch also blocks the flight tilt below, which requires roll
		// to still be 0.
		if (entity.isPassenger() && entity.getVehicle() instanceof SpiderObstructerEntity && Minecraft.getInstance().options.getCameraType() == CameraType.FIRST_PERSON) {
			roll = 45;
			// Yaw and pitch come from the entity's own rotation in place of the event's, with 9.5
			// added to pitch.
			setAngles(entity.getYRot(), (float) (entity.getXRot() + 9.5), (float) roll);
		}
		// A null game type from getEntityGameType matches neither SURVIVAL nor ADVENTURE, so this
		// tilt only applies to players whose mode is known.
		if (ConfigurationSettingsConfiguration.SPACETIME_FLIGHT_VIEW_TILT.get()) {
			// Either boot item in the feet slot qualifies, and a non-living entity reads an empty
			// stack that matches neither. At yaw 0 the tilt axis is x alone, since cos is 1 and
			// sin is 0; at yaw 90 it is z alone.
			if (((entity instanceof LivingEntity _living ? _living.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.SPACETIME_BOOTS.get()
					|| (entity instanceof LivingEntity _living ? _living.getItemBySlot(EquipmentSlot.FEET) : ItemStack.EMPTY).getItem() == LanvirelModItems.IMMORTAL_BOOTS.get()) && (roll == 0
							&& (!entity.onGround() && (getEntityGameType(entity) == GameType.SURVIVAL || getEntityGameType(entity) == GameType.ADVENTURE)))) {
				// Velocity along the yaw-based axis, times 15 and clamped to ±11.25, then negated.
				// Example: 0.5 gives 7.5, so roll is -7.5.
				roll = 0 - Math.min(Math.max((entity.getDeltaMovement().x() * Math.cos(Math.toRadians(entity.getYRot()))
						+ entity.getDeltaMovement().z() * Math.sin(Math.toRadians(entity.getYRot()))) * 15, -11.25), 11.25);
				// Dead zone: magnitudes under 5 become 0 and larger ones lose 5, so -7.5 becomes
				// -2.5 and the largest tilt is ±6.25.
				if (Math.abs(roll) < 5) {
					roll = 0;
				} else {
					roll = Math.signum(roll) * (Math.abs(roll) - 5);
				}
				// roll_cache is written only on the client, and only when RenderCacheSupport.claim
				// returns true for roll_caches.
				if (world.isClientSide() && RenderCacheSupport.claim(entity, "roll_caches") && world.isClientSide()) {
					RenderCacheSupport.set(entity, "roll_cache", roll);
				}
				// The blend factor is clamped to 0..1 on the client and is 0 otherwise, where the
				// cached value is not read.
				setAngles(CameraAngleSupport.yaw(), CameraAngleSupport.pitch(), (float) Mth.lerp(Mth.clamp(world.isClientSide() ? Mth.clamp(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false), 0f, 1f) : 0, 0, 1), world.isClientSide() ? RenderCacheSupport.get(entity, "roll_cache", roll, true) : roll, roll));
			}
			// This check does not look at roll or the boots, but it is nested in the config check,
			// so it only runs when SPACETIME_FLIGHT_VIEW_TILT is on. The roll it passes is
			// whatever an earlier case left: 45 while riding, the tilt in boots, or 0.
			if ((entity instanceof LivingEntity _living ? _living.getUseItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.GENESIS_RIFLE.get() && Minecraft.getInstance().options.getCameraType() == CameraType.FIRST_PERSON) {
				// Yaw is the entity's own and pitch gains 0.5, which replaces any yaw and pitch an
				// earlier case set from CameraAngleSupport.
				setAngles(entity.getYRot(), (float) (entity.getXRot() + 0.5), (float) roll);
			}
		}
	}

	/**
	 * Returns null for non-players and for client players that have no PlayerInfo entry.
	 */
	private static GameType getEntityGameType(Entity entity) {
		return entity instanceof Player _player ? _player.gameMode() : null;
	}
}
