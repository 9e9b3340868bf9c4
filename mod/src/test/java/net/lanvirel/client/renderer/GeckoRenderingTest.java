/*
 * Covers the GeckoLib side of the spider lurker and the renderer registry. An animation set on the
 * server travels with the entity to its client copy, is taken once into animationprocedure, and is
 * played by a controller on the following frame. SpiderLurkerRenderer puts a visual scale into its
 * render state. Every registered mod entity type has a renderer provider that builds. Renderers
 * and model layers are read from events captured by LanvirelStart.LOADER.
 */
package net.lanvirel.client.renderer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import net.lanvirel.LanvirelStart;
import net.lanvirel.client.model.ModelSpiderMothEntity;
import net.lanvirel.entity.SpiderLurkerEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.junit.jupiter.api.Test;

class GeckoRenderingTest {
	static final Object START = LanvirelStart.LOADER;

	/**
	 * Returns the renderer map collected by the captured RegisterRenderers event, keyed by entity
	 * type.
	 */
	private static Map<EntityType<?>, EntityRendererProvider<?>> renderers() {
		return LanvirelStart.LOADER.event(EntityRenderersEvent.RegisterRenderers.class).getRenderers();
	}

	/**
	 * True when any controller in the lurker's animation manager has a current raw animation whose
	 * first stage has the given name. The null check skips controllers with nothing playing.
	 */
	private static boolean plays(SpiderLurkerEntity lurker, String animation) {
		return lurker.getAnimatableInstanceCache().getManagerForId(lurker.getId()).getAnimationControllers().values().stream()
				.anyMatch(c -> c.getCurrentRawAnimation() != null && c.getCurrentRawAnimation().getAnimationStages().get(0).animationName().equals(animation));
	}

	@Test
	void aSyncedAnimationReachesTheLurkerOnceAndItsRendererScalesIt() {
		Minecraft client = Minecraft.getInstance();
		MinecraftServer server = LanvirelStart.server();
		LanvirelStart.join(server, server.overworld());
		SpiderLurkerEntity lurker = LanvirelModEntities.SPIDER_LURKER.get().spawn(server.overworld(), new BlockPos(4, 0, 0), EntitySpawnReason.COMMAND);
		try {
			// spawned near the player with an animation set: the client gets its copy with the synced animation, and its tick
			// takes it, once
			LanvirelStart.onNextTick(server, () -> lurker.setAnimation("animation.spidersea.attack"));
			client.tick();
			SpiderLurkerEntity copy = (SpiderLurkerEntity) client.level.getEntity(lurker.getId());
			assertEquals("animation.spidersea.attack", copy.animationprocedure);
			// Once the client has taken the pending animation, getSyncedAnimation reads
			// "undefined", which keeps the animation from being started a second time.
			assertEquals("undefined", copy.getSyncedAnimation());
			// the frame after the tick runs the controllers: the procedure controller plays the synced animation
			assertTrue(plays(copy, "animation.spidersea.attack"));
			// nothing pending: the playing animation is kept
			server.tick();
			// A further server tick and client tick with nothing pending must leave
			// animationprocedure as it was.
			client.tick();
			assertEquals("animation.spidersea.attack", copy.animationprocedure);
		} finally {
			LanvirelStart.disconnect();
		}

		// The renderer is built after the disconnect, from a fresh Context, and reads the
		// server-side lurker directly.
		SpiderLurkerRenderer renderer = (SpiderLurkerRenderer) renderers().get(LanvirelModEntities.SPIDER_LURKER.get()).create(new EntityRendererProvider.Context());
		// The base visual scale is 3.0; a preview scale of 0.5 multiplies it to 1.5.
		assertEquals(3.0F, renderer.createRenderState(lurker, null).getGeckolibData(SpiderLurkerRenderer.VISUAL_SCALE));
		lurker.geckoSetPreviewScale(0.5F);
		assertEquals(1.5F, renderer.createRenderState(lurker, null).getGeckolibData(SpiderLurkerRenderer.VISUAL_SCALE));
	}

	@Test
	void everyModEntityTypeHasARendererThatBuildsAndTheModelLayersAreRegistered() {
		EntityRendererProvider.Context context = new EntityRendererProvider.Context();
		for (var holder : LanvirelModEntities.REGISTRY.getEntries()) {
			EntityRendererProvider<?> provider = renderers().get(holder.get());
			// The failure message names the entity id that lacks a provider or whose renderer
			// fails to build.
			assertNotNull(provider, holder.getId().toString());
			assertNotNull(provider.create(context), holder.getId().toString());
		}
		assertTrue(LanvirelStart.LOADER.event(EntityRenderersEvent.RegisterLayerDefinitions.class).getLayers().containsKey(ModelSpiderMothEntity.LAYER_LOCATION));
	}
}
