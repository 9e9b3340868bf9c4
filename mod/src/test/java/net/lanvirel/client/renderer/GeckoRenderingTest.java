package net.lanvirel.client.renderer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import net.lanvirel.LanvirelStart;
import net.lanvirel.client.model.ModelSpiderMothEntity;
import net.lanvirel.entity.SpiderLurkerEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.junit.jupiter.api.Test;

class GeckoRenderingTest {
	static final Object START = LanvirelStart.LOADER;

	private static Map<EntityType<?>, EntityRendererProvider<?>> renderers() {
		return LanvirelStart.LOADER.event(EntityRenderersEvent.RegisterRenderers.class).getRenderers();
	}

	@Test
	void aSyncedAnimationReachesTheLurkerOnceAndItsRendererScalesIt() {
		Minecraft client = Minecraft.getInstance();
		client.level = new ClientLevel(Level.OVERWORLD);
		client.player = new LocalPlayer(client.level);
		SpiderLurkerEntity lurker = LanvirelModEntities.SPIDER_LURKER.get().create(client.level, EntitySpawnReason.LOAD);
		client.level.addFreshEntity(lurker);
		try {
			// the client's tick takes the synced animation, once
			lurker.getEntityData().set(SpiderLurkerEntity.ANIMATION, "animation.spidersea.attack");
			client.tick();
			assertEquals("animation.spidersea.attack", lurker.animationprocedure);
			assertEquals("undefined", lurker.getSyncedAnimation());
			// the frame after the tick runs the controllers: the procedure controller plays the synced animation
			assertTrue(lurker.getAnimatableInstanceCache().getManagerForId(lurker.getId()).getAnimationControllers().values().stream()
					.anyMatch(c -> c.getCurrentRawAnimation() != null && c.getCurrentRawAnimation().getAnimationStages().get(0).animationName().equals("animation.spidersea.attack")));
			// nothing pending: the playing animation is kept
			client.tick();
			assertEquals("animation.spidersea.attack", lurker.animationprocedure);
		} finally {
			LanvirelStart.disconnect();
		}

		SpiderLurkerRenderer renderer = (SpiderLurkerRenderer) renderers().get(LanvirelModEntities.SPIDER_LURKER.get()).create(new EntityRendererProvider.Context());
		assertEquals(3.0F, renderer.createRenderState(lurker, null).getGeckolibData(SpiderLurkerRenderer.VISUAL_SCALE));
		lurker.geckoSetPreviewScale(0.5F);
		assertEquals(1.5F, renderer.createRenderState(lurker, null).getGeckolibData(SpiderLurkerRenderer.VISUAL_SCALE));
	}

	@Test
	void everyModEntityTypeHasARendererThatBuildsAndTheModelLayersAreRegistered() {
		EntityRendererProvider.Context context = new EntityRendererProvider.Context();
		for (var holder : LanvirelModEntities.REGISTRY.getEntries()) {
			EntityRendererProvider<?> provider = renderers().get(holder.get());
			assertNotNull(provider, holder.getId().toString());
			assertNotNull(provider.create(context), holder.getId().toString());
		}
		assertTrue(LanvirelStart.LOADER.event(EntityRenderersEvent.RegisterLayerDefinitions.class).getLayers().containsKey(ModelSpiderMothEntity.LAYER_LOCATION));
	}
}
