/*
 * Draws procedural star fields and an opaque box around the camera for a custom sky. layer checks
 * its parameters, fetches or bakes star geometry for a cache key, then draws it in four vertex
 * buffers, each with its own pulsing alpha, under a view matrix spun by time. ceiling draws a
 * lazily built cube of side 2 × RADIUS in one colour. Baked fields live in an access-ordered map
 * capped at MAX_FIELDS; when a new key arrives at the cap, the least recently used entry's buffers
 * are closed first. Every draw runs inside a DrawState, which turns off culling and depth writes
 * and restores GL state and shader colour on close.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public final class ProceduralSky {
	private static final int MAX_FIELDS = 8;
	private static final int GROUPS = 4;
	private static final float RADIUS = 24f;
	/**
	 * With access order on, get moves a key to the end, so the iterator's first entry is the least
	 * recently used. Each value holds GROUPS slots, and a slot stays null when its group got no
	 * stars.
	 */
	private static final LinkedHashMap<Key, VertexBuffer[]> FIELDS = new LinkedHashMap<>(8, 0.75f, true);
	/**
	 * Built on the first ceiling call and reused by every later one.
	 */
	private static VertexBuffer enclosure;

	private ProceduralSky() {
	}

	public static void ceiling(Matrix4f view, Matrix4f projection, int color) {
		if (enclosure == null) {
			BufferBuilder builder = new BufferBuilder(1024);
			builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
			// Bit 0 of a corner index picks x, bit 1 picks y and bit 2 picks z, so corner 5
			// (binary 101) is (+R, -R, +R). The six quads close the cube.
			int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
			for (int[] face : faces)
				for (int i : face)
					point(builder, (i & 1) == 0 ? -RADIUS : RADIUS, (i & 2) == 0 ? -RADIUS : RADIUS, (i & 4) == 0 ? -RADIUS : RADIUS, 255);
			enclosure = upload(builder);
		}
		ShaderInstance shader = GameRenderer.m_172811_();
		// The box is built before this check, so a null shader only skips the draw.
		if (shader == null)
			return;
		try (DrawState ignored = new DrawState()) {
			RenderSystem.disableBlend();
			tint(color, 1f);
			enclosure.m_85921_();
			enclosure.m_253207_(view, projection, shader);
		}
	}

	public static void layer(Matrix4f view, Matrix4f projection, double ticks, double seed, double density,
			double scale, int color, double spin, double twinkle, String distribution, String blend, boolean ceiling) {
		// Rejects non-finite inputs, densities below 1 and colours whose top byte is zero, before
		// any cache work is done.
		if (!Double.isFinite(ticks) || !Double.isFinite(density) || density < 1 || (color >>> 24) == 0
				|| !Double.isFinite(scale) || !Double.isFinite(spin) || !Double.isFinite(twinkle))
			return;
		// The star count is the truncated density capped at 12000. For example, a density of 3.7
		// gives 3.
		int count = (int) Math.min(12000, density);
		// Clamped to [0.02, 4.0] and rounded to hundredths, so close scales share one cache entry.
		// For example, 0.123 becomes 12.3, which rounds to 12 and gives 0.12.
		float size = Math.round(Math.max(0.02, Math.min(4.0, scale)) * 100f) / 100f;
		ShaderInstance shader = GameRenderer.m_172811_();
		if (shader == null)
			return;
		// Only inputs that change geometry form the key. Colour, spin, twinkle and blend apply at
		// draw time, so changing them never rebakes.
		Key key = new Key((long) seed, count, size, distribution, ceiling);
		VertexBuffer[] buffers = FIELDS.get(key);
		if (buffers == null) {
			// Eviction runs before baking, so the map never holds more than MAX_FIELDS entries.
			if (FIELDS.size() >= MAX_FIELDS) {
				Iterator<Map.Entry<Key, VertexBuffer[]>> old = FIELDS.entrySet().iterator();
				for (VertexBuffer buffer : old.next().getValue())
					if (buffer != null)
						buffer.close();
				old.remove();
			}
			buffers = bake(key);
			FIELDS.put(key, buffers);
		}
		// spin is degrees per 20 ticks, reduced modulo 360. For example, ticks 100 with spin 3
		// gives a 15° turn.
		Matrix4f model = new Matrix4f(view).rotate(Axis.f_252436_.m_252977_((float) ((ticks * spin / 20.0) % 360.0)));
		double twinkleStrength = Math.max(0, Math.min(1, twinkle));
		try (DrawState ignored = new DrawState()) {
			RenderSystem.enableBlend();
			// Any blend name other than ADD or DARKEN uses the default blend function.
			switch (blend) {
				case "ADD" -> RenderSystem.blendFuncSeparate(770, 1, 0, 1);
				case "DARKEN" -> RenderSystem.blendFuncSeparate(0, 771, 0, 1);
				default -> RenderSystem.defaultBlendFunc();
			}
			for (int i = 0; i < GROUPS; i++) {
				VertexBuffer buffer = buffers[i];
				if (buffer == null)
					continue;
				// Each group pulses at its own rate (0.08 + 0.012·i radians per tick) and phase
				// (1.618·i), so the groups fade out of step. pulse stays in [0, 1]. With twinkle
				// 0.5, alpha swings between 0.5 and 1.
				double pulse = 0.5 + 0.5 * Math.sin(ticks * (0.08 + i * 0.012) + i * 1.618);
				float alpha = (float) (1 - twinkleStrength * pulse);
				tint(color, alpha);
				buffer.m_85921_();
				buffer.m_253207_(model, projection, shader);
			}
		}
	}

	/**
	 * Star i goes to group i mod GROUPS. One seeded Random feeds every group in order, so the same
	 * key always bakes the same field.
	 */
	private static VertexBuffer[] bake(Key key) {
		Random random = new Random(key.seed());
		VertexBuffer[] buffers = new VertexBuffer[GROUPS];
		BufferBuilder builder = new BufferBuilder(1 << 14);
		for (int group = 0; group < GROUPS; group++) {
			builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
			int stars = 0;
			for (int i = group; i < key.count(); i += GROUPS) {
				double longitude = random.nextDouble() * Math.PI * 2;
				// A uniform height in [-1, 1] with a uniform longitude spreads stars evenly over
				// the sphere.
				double elevation = random.nextDouble() * 2 - 1;
				// BAND squashes the height to ±0.18 and adds a ±0.40 wave over longitude, keeping
				// stars within ±0.58.
				if ("BAND".equals(key.distribution()))
					elevation = 0.18 * elevation * Math.abs(elevation) + 0.40 * Math.sin(longitude * 2);
				else if ("CLOUDS".equals(key.distribution())) {
					// The chance of keeping a star ranges from 0.19 to 0.87. A rejected star still
					// uses up its index, so CLOUDS draws fewer than count stars.
					double cover = 0.53 + 0.34 * Math.sin(longitude * 4 + elevation * 8);
					if (random.nextDouble() > cover)
						continue;
				}
				// On a ceiling, opacity is 0 at height 0.16 and below and reaches 1 near 0.49. For
				// example, height 0.3 gives 0.42.
				double opacity = key.ceiling() ? Math.max(0, Math.min(1, (elevation - 0.16) * 3)) : 1;
				if (opacity <= 0)
					continue;
				double horizontal = Math.sqrt(1 - elevation * elevation);
				float x = (float) (RADIUS * horizontal * Math.cos(longitude));
				float z = (float) (RADIUS * horizontal * Math.sin(longitude));
				float y = (float) (RADIUS * elevation);
				// The angular size in degrees becomes an arc length on the sphere, scaled by a
				// random factor from 0.25 to 1.
				float radius = (float) (RADIUS * Math.toRadians(key.size()) * (0.25 + random.nextDouble() * 0.75));
				// a points along the horizontal circle and c up the meridian. Both are
				// perpendicular to the star's radial direction, so the four triangles form a
				// diamond lying on the sphere.
				float ax = (float) (-Math.sin(longitude) * radius);
				float az = (float) (Math.cos(longitude) * radius);
				float cx = (float) (-elevation * Math.cos(longitude) * radius);
				float cz = (float) (-elevation * Math.sin(longitude) * radius);
				float cy = (float) (horizontal * radius);
				// The base alpha runs from 55 to 255, multiplied by the ceiling fade.
				int alpha = (int) (opacity * (55 + random.nextInt(201)));
				triangle(builder, x, y, z, alpha, ax, 0, az, cx, cy, cz);
				triangle(builder, x, y, z, alpha, cx, cy, cz, -ax, 0, -az);
				triangle(builder, x, y, z, alpha, -ax, 0, -az, -cx, -cy, -cz);
				triangle(builder, x, y, z, alpha, -cx, -cy, -cz, ax, 0, az);
				stars++;
			}
			// An empty group calls m_231168_ instead of uploading and leaves its slot null, which
			// layer skips.
			if (stars == 0)
				builder.m_231168_();
			else
				buffers[group] = upload(builder);
		}
		return buffers;
	}

	/**
	 * The centre vertex carries the star's alpha and both outer vertices carry 0, so each star
	 * fades toward its tips.
	 */
	private static void triangle(BufferBuilder builder, float x, float y, float z, int alpha,
			float ax, float ay, float az, float bx, float by, float bz) {
		point(builder, x, y, z, alpha);
		point(builder, x + ax, y + ay, z + az, 0);
		point(builder, x + bx, y + by, z + bz, 0);
	}

	private static void point(BufferBuilder builder, float x, float y, float z, int alpha) {
		builder.m_5483_(x, y, z).m_6122_(255, 255, 255, alpha).m_5752_();
	}

	/**
	 * m_85931_ runs in finally, so it is reached even when the upload throws.
	 */
	private static VertexBuffer upload(BufferBuilder builder) {
		VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
		buffer.m_85921_();
		try {
			buffer.m_231221_(builder.m_231175_());
		} finally {
			VertexBuffer.m_85931_();
		}
		return buffer;
	}

	/**
	 * color is ARGB. The unsigned shift keeps the top byte positive, so 0x80FFFFFF with alpha 0.5
	 * gives 128/255 × 0.5 ≈ 0.25.
	 */
	private static void tint(int color, float alpha) {
		RenderSystem.setShaderColor(((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f,
				(color & 255) / 255f, ((color >>> 24) / 255f) * alpha);
	}

	private record Key(long seed, int count, float size, String distribution, boolean ceiling) {
	}

	/**
	 * Field initialisers run before the constructor body, so the saved state is what was current
	 * before culling and depth writes were switched off.
	 */
	private static final class DrawState implements AutoCloseable {
		private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
		private final boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		private final int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
		private final int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
		private final int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
		private final int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
		private final float[] color = RenderSystem.getShaderColor().clone();

		DrawState() {
			RenderSystem.disableCull();
			RenderSystem.depthMask(false);
		}

		@Override
		public void close() {
			VertexBuffer.m_85931_();
			RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
			RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
			if (blend)
				RenderSystem.enableBlend();
			else
				RenderSystem.disableBlend();
			if (cull)
				RenderSystem.enableCull();
			else
				RenderSystem.disableCull();
			RenderSystem.depthMask(depthWrite);
		}
	}
}
