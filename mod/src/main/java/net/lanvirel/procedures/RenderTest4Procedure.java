/*
 * Adjusts the client camera's field of view whenever it is computed. The subscribed handler stores
 * the incoming ComputeFov event in a static field, and every FOV change goes through setFOV, which
 * writes to that stored event. The FOV is lowered below the configured value by the player's
 * smoothing amount. It is zoomed further while the player uses the genesis rifle or the vortex
 * vanguard held in the main hand.
 */
package net.lanvirel.procedures;

import javax.annotation.Nullable;

import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(Dist.CLIENT)
public class RenderTest4Procedure {
	/**
	 * Holds the most recent ComputeFov event and is null until the first one arrives; calls to
	 * execute(Entity) write to whichever event was stored last.
	 */
	public static ViewportEvent.ComputeFov provider = null;

	public static void setFOV(double fov) {
		provider.setFOV(fov);
	}

	@SubscribeEvent
	public static void computeFOV(ViewportEvent.ComputeFov event) {
		// Stored before execute runs, because setFOV takes no event parameter and reads this
		// field.
		provider = event;
		ClientLevel level = Minecraft.getInstance().level;
		Entity entity = provider.getCamera().getEntity();
		if (level != null && entity != null) {
			entity.getPosition((float) provider.getPartialTick());
			execute(provider, entity);
		}
	}

	public static void execute(Entity entity) {
		execute(null, entity);
	}

	private static void execute(@Nullable Event event, Entity entity) {
		if (entity == null)
			return;
		boolean skyhook = false;
		if (skyhook) {
			RenderTest4Procedure.setFOV(200);
		}
		// Each later setFOV overwrites this one, so a weapon zoom replaces the smoothing value;
		// every result is floored at 1.
		if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).fov_smoothen > 0)) {
			RenderTest4Procedure.setFOV(Math.max(1, ExtraProceduresSupport.configuredFov() - ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES)).fov_smoothen)));
		}
		if ((((entity instanceof LivingEntity _livingEntity4 ? _livingEntity4.getUseItem() : ItemStack.EMPTY)).getItem() == LanvirelModItems.GENESIS_RIFLE.get()
				&& (((entity instanceof LivingEntity _livingEntity6 ? _livingEntity6.getMainHandItem() : ItemStack.EMPTY)).getItem() == LanvirelModItems.GENESIS_RIFLE.get()))) {
			// Zoom grows by 4 per tick of use and holds at 40 after 10 ticks, so configured 70
			// with 5 ticks gives 50. At a configured 50 or below, the rate halves to 2 per tick,
			// capped at 20.
			if (ExtraProceduresSupport.configuredFov() > 50) {
				if ((entity instanceof LivingEntity _livingEntity8 ? _livingEntity8.getTicksUsingItem() : 0) > 10) {
					RenderTest4Procedure.setFOV(Math.max(1, ExtraProceduresSupport.configuredFov() - 40));
				} else {
					RenderTest4Procedure.setFOV(Math.max(1, ExtraProceduresSupport.configuredFov() - ((entity instanceof LivingEntity _livingEntity10 ? _livingEntity10.getTicksUsingItem() : 0) * 4)));
				}
			} else {
				if ((entity instanceof LivingEntity _livingEntity12 ? _livingEntity12.getTicksUsingItem() : 0) > 10) {
					RenderTest4Procedure.setFOV(Math.max(1, ExtraProceduresSupport.configuredFov() - 20));
				} else {
					RenderTest4Procedure.setFOV(Math.max(1, ExtraProceduresSupport.configuredFov() - ((entity instanceof LivingEntity _livingEntity14 ? _livingEntity14.getTicksUsingItem() : 0) * 2)));
				}
			}
		}
		if ((((entity instanceof LivingEntity _livingEntity16 ? _livingEntity16.getUseItem() : ItemStack.EMPTY)).getItem() == LanvirelModItems.VORTEX_VANGUARD.get()
				&& (((entity instanceof LivingEntity _livingEntity18 ? _livingEntity18.getMainHandItem() : ItemStack.EMPTY)).getItem() == LanvirelModItems.VORTEX_VANGUARD.get()))) {
			// Same scheme with larger steps: 6 per tick capped at 60 above 50, otherwise 3 per
			// tick capped at 30. For example, configured 90 after 12 ticks gives 30.
			if (ExtraProceduresSupport.configuredFov() > 50) {
				if ((entity instanceof LivingEntity _livingEntity20 ? _livingEntity20.getTicksUsingItem() : 0) > 10) {
					RenderTest4Procedure.setFOV(Math.max(1, ExtraProceduresSupport.configuredFov() - 60));
				} else {
					RenderTest4Procedure.setFOV(Math.max(1, ExtraProceduresSupport.configuredFov() - ((entity instanceof LivingEntity _livingEntity22 ? _livingEntity22.getTicksUsingItem() : 0) * 6)));
				}
			} else {
				if ((entity instanceof LivingEntity _livingEntity24 ? _livingEntity24.getTicksUsingItem() : 0) > 10) {
					RenderTest4Procedure.setFOV(Math.max(1, ExtraProceduresSupport.configuredFov() - 30));
				} else {
					RenderTest4Procedure.setFOV(Math.max(1, ExtraProceduresSupport.configuredFov() - ((entity instanceof LivingEntity _livingEntity26 ? _livingEntity26.getTicksUsingItem() : 0) * 3)));
				}
			}
		}
	}
}
