/*
 * Exercises the procedural sky injection and the star-field cache behind it. SkyPass subclasses
 * the mixin, sets its private target bundle by reflection and calls the private injected handler
 * on a fresh frame graph. The first test then checks whether a pass was added and which cache keys
 * exist after the graph runs. The static FIELDS map of ProceduralSky is read and cleared
 * reflectively, so each test starts with an empty cache. Both tests share that static state.
 */
package net.lanvirel.mixin;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.resource.ResourceHandle;

import net.lanvirel.LanvirelStart;
import net.lanvirel.client.renderer.ProceduralSky;
import net.lanvirel.init.LanvirelModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FogType;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class ProceduralSkyTest {
	/**
	 * Reading a static field of LanvirelStart forces that class to initialize when this test class
	 * loads, before any test runs.
	 */
	static final Object START = LanvirelStart.LOADER;

	/** The level renderer as the mixin makes it: its two shadowed fields and the injected handler. */
	static final class SkyPass extends ProceduralSkyPassMixin {
		final LevelTargetBundle bundle = new LevelTargetBundle();

		/**
		 * targets is private to the mixin and needs reflection, while levelRenderState is assigned
		 * directly. bundle.main wraps the client's main render target so the handler has a main
		 * target it can replace.
		 */
		SkyPass() throws ReflectiveOperationException {
			Field targets = ProceduralSkyPassMixin.class.getDeclaredField("targets");
			targets.setAccessible(true);
			targets.set(this, bundle);
			bundle.main = new ResourceHandle<>(Minecraft.getInstance().getMainRenderTarget());
			levelRenderState = new LevelRenderState();
		}

		/**
		 * A new FrameGraphBuilder on each call means passes() reflects only this call. The
		 * GpuBufferSlice and CallbackInfo arguments are passed as null.
		 */
		FrameGraphBuilder addSkyPass(CameraRenderState camera) throws ReflectiveOperationException {
			FrameGraphBuilder graph = new FrameGraphBuilder();
			Method handler = ProceduralSkyPassMixin.class.getDeclaredMethod("geckoRenderer$proceduralSky", FrameGraphBuilder.class, CameraRenderState.class, GpuBufferSlice.class,
					org.joml.Matrix4fc.class, CallbackInfo.class);
			handler.setAccessible(true);
			handler.invoke(this, graph, camera, null, new Matrix4f(), null);
			return graph;
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<Object, Object> fields() throws ReflectiveOperationException {
		Field fields = ProceduralSky.class.getDeclaredField("FIELDS");
		fields.setAccessible(true);
		return (Map<Object, Object>) fields.get(null);
	}

	private static List<String> keys() throws ReflectiveOperationException {
		// Keys come out in the map's own iteration order, which the second test reads as
		// oldest-first.
		return fields().keySet().stream().map(Object::toString).toList();
	}

	@Test
	void aSkyboxLessDimensionGetsTheProceduralSkyPassWhichBakesTwoStarFields() throws ReflectiveOperationException {
		Minecraft minecraft = Minecraft.getInstance();
		// The camera entity is saved so the finally block can restore it for other tests.
		net.minecraft.world.entity.Entity previousCamera = minecraft.gameRenderer.getMainCamera().entity();
		ClientLevel level = new ClientLevel(Level.END);
		minecraft.level = level;
		// The camera is given a mod entity created in the End level, so the handler runs with a
		// camera entity in that level.
		minecraft.gameRenderer.getMainCamera().setEntity(LanvirelModEntities.SPIDER_LURKER.get().create(level, EntitySpawnReason.LOAD));
		try {
			fields().clear();
			SkyPass renderer = new SkyPass();
			CameraRenderState camera = new CameraRenderState();
			// the overworld keeps its own sky
			assertTrue(renderer.addSkyPass(camera).passes().isEmpty());
			// With the skybox set to NONE, lava fog alone still keeps the pass from being added.
			renderer.levelRenderState.skyRenderState.skybox = DimensionType.Skybox.NONE;
			camera.fogType = FogType.LAVA;
			assertTrue(renderer.addSkyPass(camera).passes().isEmpty());
			camera.fogType = FogType.NONE;
			ResourceHandle<?> before = renderer.bundle.main;
			FrameGraphBuilder graph = renderer.addSkyPass(camera);
			assertEquals(1, graph.passes().size());
			assertEquals("gecko procedural sky", graph.passes().get(0).name());
			// Adding the pass replaces bundle.main with a new handle, so later passes read the
			// sky's output.
			assertNotSame(before, renderer.bundle.main);
			// Star fields are baked when the graph executes, not when the pass is added, so the
			// cache is still empty here.
			assertTrue(keys().isEmpty());
			graph.execute();
			// The seed is the hashCode of the dimension key's string widened to long. The second
			// field uses seed + 1 with twice the count and a BAND distribution.
			long seed = level.dimension().toString().hashCode();
			assertEquals(List.of("Key[seed=" + seed + ", count=1500, size=0.15, distribution=SPHERE, ceiling=true]",
					"Key[seed=" + (seed + 1) + ", count=3000, size=0.08, distribution=BAND, ceiling=true]"), keys());
		} finally {
			LanvirelStart.disconnect();
			minecraft.gameRenderer.getMainCamera().setEntity(previousCamera);
		}
	}

	@Test
	void starFieldsAreCachedByRoundedKeyAndTheLeastRecentlyUsedOfNineIsDropped() throws ReflectiveOperationException {
		fields().clear();
		Matrix4f view = new Matrix4f();
		// Neither call creates an entry: the first passes 0.5 in the count position and the second
		// has a zero alpha byte in its colour.
		ProceduralSky.layer(view, 0, 1, 0.5, 0.1, 0xFFFFFFFF, 0, 0, "SPHERE", "ADD", false);
		ProceduralSky.layer(view, 0, 1, 100, 0.1, 0x00FFFFFF, 0, 0, "SPHERE", "ADD", false);
		assertTrue(keys().isEmpty());
		ProceduralSky.layer(view, 0, 3.7, 100, 0.123, 0xFFFFFFFF, 0, 0, "CLOUDS", "MIX", false);
		// 3.7 and 3.2 both give seed 3, and 0.123 and 0.119 both round to size 0.12. The two calls
		// therefore share one key even though the first argument, blend mode and other values
		// differ, because the key holds only seed, count, size, distribution and ceiling.
		ProceduralSky.layer(view, 5, 3.2, 100, 0.119, 0xFFFFFFFF, 0.3, 1, "CLOUDS", "DARKEN", false);
		assertEquals(List.of("Key[seed=3, count=100, size=0.12, distribution=CLOUDS, ceiling=false]"), keys());
		// Seeds 10 to 16 add seven entries, for eight with the seed 3 field.
		for (int seed = 10; seed < 17; seed++)
			ProceduralSky.layer(view, 0, seed, 20000, 9, 0xFFFFFFFF, 0, 0, "SPHERE", "ADD", true);
		// using the first field again makes seed 10 the least recently used when a ninth comes
		ProceduralSky.layer(view, 0, 3, 100, 0.12, 0xFFFFFFFF, 0, 0, "CLOUDS", "ADD", false);
		// This ninth key drops the least recently used seed 10, leaving eight entries with seed 11
		// the oldest.
		ProceduralSky.layer(view, 0, 17, 20000, 9, 0xFFFFFFFF, 0, 0, "SPHERE", "ADD", true);
		assertEquals(8, keys().size());
		assertEquals("Key[seed=11, count=12000, size=4.0, distribution=SPHERE, ceiling=true]", keys().get(0));
		assertTrue(keys().contains("Key[seed=3, count=100, size=0.12, distribution=CLOUDS, ceiling=false]"));
	}
}
