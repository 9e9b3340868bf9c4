/*
 * Draws a procedural sky through three ProceduralSky calls in a fixed order: the ceiling first,
 * then two layers. Game time plus the partial tick drives the layers, and the dimension's name
 * hash seeds them, so each dimension gets its own sky.
 */
package net.lanvirel.procedures;

import net.lanvirel.client.renderer.ProceduralSky;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4fc;

public class RenderTest9SkyProcedure {
	/**
	 * Draws the sky of a dimension without a vanilla skybox: a black ceiling, then a slowly
	 * turning star field and a band of fainter stars above it, seeded by the dimension so each
	 * dimension keeps its own sky.
	 */
	public static void renderProceduralSky(ClientLevel level, Entity entity, long gameTime, float partialTick, Matrix4fc view) {
		// Without a level or a viewing entity, nothing is drawn.
		if (level == null || entity == null)
			return;
		double ticks = gameTime + partialTick;
		// The int hash widens to a long, and the second layer uses seed + 1 so that it does not
		// repeat the first.
		long seed = level.dimension().toString().hashCode();
		ProceduralSky.ceiling(view, 0x000000);
		ProceduralSky.layer(view, ticks, seed, 1500, 0.15, 0xFFFFFFFF, 0.2, 0.4, "SPHERE", "ADD", true);
		ProceduralSky.layer(view, ticks, seed + 1, 3000, 0.08, 0x99B0A0FF, 0.1, 0.7, "BAND", "ADD", true);
	}
}
