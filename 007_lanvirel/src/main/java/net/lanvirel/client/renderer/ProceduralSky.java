/*
 * Draws two sky effects: an opaque cube around the camera in one colour, and star layers made of
 * small soft-edged diamonds that seeded randomness places on a sphere of radius 24. Star geometry
 * is built once for each distinct seed, count, rounded size, distribution and ceiling flag, and is
 * split into four interleaved groups. These fields live in an access-ordered map of at most eight
 * entries, and when the map is full the least-recently-used entry has its buffers closed. Every
 * draw runs inside DrawState, which puts back the culling, depth-write, blend and shader-colour
 * state afterwards. Rotation and twinkle are applied at draw time through the model matrix and
 * tint, so the baked buffers are never rebuilt for them.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Random;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/** Procedural star fields baked into vertex buffers, cached per parameter set with least-recently-used eviction. */
public final class ProceduralSky {
	private static final int MAX_FIELDS = 8, GROUPS = 4;
	private static final float RADIUS = 24f;
	/**
	 * With access order on, get moves a hit to the end, so the first iterator entry is always the
	 * field drawn least recently. Each value holds four buffer slots, and a slot is null where its
	 * group baked no stars.
	 */
	private static final LinkedHashMap<Key, VertexBuffer[]> FIELDS = new LinkedHashMap<>(MAX_FIELDS, 0.75f, true);
	private static VertexBuffer enclosure;
	private ProceduralSky() {}

	/**
	 * seed is the truncated double and size is the clamped angle rounded to hundredths, so sizes
	 * 1.231 and 1.234 share one entry.
	 */
	private record Key(long seed, int count, float size, String distribution, boolean ceiling) {}

	/** Saves the GL state touched while drawing and restores it on close. */
	private static final class DrawState implements AutoCloseable {
		/**
		 * Field initialisers run before the constructor body, so these values are captured before
		 * culling and depth writes are turned off below.
		 */
		private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE), blend = GL11.glIsEnabled(GL11.GL_BLEND), depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		private final int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB), srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
		/**
		 * The array is cloned so that later colour changes cannot alter the saved values.
		 */
		private final float[] color = RenderSystem.m_157197_().clone();

		DrawState() {
			// This is the same call close uses when culling was off, so faces are drawn even when
			// seen from inside the cube or sphere.
			RenderSystem.m_69464_();
			RenderSystem.m_69458_(false);
		}

		@Override
		public void close() {
			VertexBuffer.m_85931_();
			RenderSystem.m_157429_(color[0], color[1], color[2], color[3]);
			RenderSystem.m_69411_(srcRgb, dstRgb, srcAlpha, dstAlpha);
			if (blend) RenderSystem.m_69478_();
			else RenderSystem.m_69461_();
			if (cull) RenderSystem.m_69481_();
			else RenderSystem.m_69464_();
			RenderSystem.m_69458_(depthWrite);
		}
	}

	/** Paints an opaque cube around the camera in the given colour. */
	public static void ceiling(Matrix4f view, Matrix4f proj, int argb) {
		if (enclosure == null) {
			BufferBuilder builder = new BufferBuilder(1024);
			builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
			// The bits of a corner index pick the sign on each axis (bit 0 for x, bit 1 for y, bit
			// 2 for z), so index 5 is (+24, -24, +24), and each quad of four indices is one cube
			// face.
			for (int[] f : new int[][] {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}})
				for (int i : f) point(builder, (i & 1) == 0 ? -RADIUS : RADIUS, (i & 2) == 0 ? -RADIUS : RADIUS, (i & 4) == 0 ? -RADIUS : RADIUS, 255);
			enclosure = upload(builder);
		}
		ShaderInstance shader = GameRenderer.m_172811_();
		if (shader == null) return;
		try (DrawState draw = new DrawState()) {
			// With blending off the cube is opaque, whatever the alpha byte of argb is.
			RenderSystem.m_69461_();
			tint(argb, 1f);
			enclosure.m_85921_();
			enclosure.m_253207_(view, proj, shader);
		}
	}

	/** count = number of stars (at most 12000); size = angular size in degrees; alpha supplies transmittance, seed the field. */
	public static void layer(Matrix4f view, Matrix4f proj, double gameTime, double seed, double count, double size, int argb, double speed, double twinkle, String distribution, String blend, boolean ceiling) {
		// Returns early for non-finite inputs, counts below 1 and a zero alpha byte; seed is not
		// checked.
		if (!Double.isFinite(gameTime) || !Double.isFinite(count) || count < 1 || ((argb >>> 24) == 0) || !Double.isFinite(size) || !Double.isFinite(speed) || !Double.isFinite(twinkle)) return;
		int n = (int) Math.min(12000, count);
		// The size is clamped to 0.02–4 degrees and then rounded to hundredths, so 10 becomes 4.0
		// and 0.004 becomes 0.02.
		float angular = Math.round(Math.max(0.02, Math.min(4.0, size)) * 100) / 100f;
		ShaderInstance shader = GameRenderer.m_172811_();
		if (shader == null) return;
		Key key = new Key((long) seed, n, angular, distribution, ceiling);
		VertexBuffer[] layers = FIELDS.get(key);
		if (layers == null) {
			// Evicting before the put keeps the map at eight entries, and the evicted field's
			// buffers are closed before its entry is removed.
			if (FIELDS.size() >= MAX_FIELDS) {
				var oldest = FIELDS.entrySet().iterator();
				for (VertexBuffer layer : oldest.next().getValue()) if (layer != null) layer.close();
				oldest.remove();
			}
			layers = bake(key);
			FIELDS.put(key, layers);
		}
		// The angle is gameTime*speed/20 wrapped at 360; for example, gameTime 2400 at speed 3
		// gives 360, which wraps to 0.
		Matrix4f model = new Matrix4f(view).rotate(Axis.f_252436_.m_252977_((float) ((gameTime * speed / 20.0) % 360.0)));
		double variation = Math.max(0.0, Math.min(1.0, twinkle));
		try (DrawState draw = new DrawState()) {
			RenderSystem.m_69478_();
			switch (blend) {
				// For alpha, both ADD and DARKEN use ZERO, ONE, which keeps the destination alpha.
				// ADD adds the star colour onto the destination, DARKEN scales the destination by
				// one minus the star alpha, and any other string takes the default call.
				case "ADD" -> RenderSystem.m_69411_(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE);
				case "DARKEN" -> RenderSystem.m_69411_(GL11.GL_ZERO, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ZERO, GL11.GL_ONE);
				default -> RenderSystem.m_69453_();
			}
			for (int group = 0; group < GROUPS; group++) {
				VertexBuffer layer = layers[group];
				if (layer == null) continue;
				// Each group pulses at its own rate and phase; group 2, for example, uses 0.104
				// per unit of gameTime with offset 3.236. A pulse from 0 to 1 makes transmittance
				// 1 - twinkle*pulse, so a twinkle of 1 can fade a group out completely.
				double pulse = 0.5 + 0.5 * Math.sin(gameTime * (0.08 + group * 0.012) + group * 1.618);
				tint(argb, (float) (1.0 - variation * pulse));
				layer.m_85921_();
				layer.m_253207_(model, proj, shader);
			}
		}
	}

	private static VertexBuffer[] bake(Key key) {
		// One Random feeds all groups in order, so the same key always rebuilds the same field.
		// Stars dropped by CLOUDS or by the horizon mask still use up their draws.
		Random random = new Random(key.seed());
		VertexBuffer[] layers = new VertexBuffer[GROUPS];
		BufferBuilder builder = new BufferBuilder(16384);
		for (int group = 0; group < GROUPS; group++) {
			builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
			int baked = 0;
			// Each group takes every fourth star index, so a count of 10 gives the groups 3, 3, 2
			// and 2 candidates.
			for (int i = group; i < key.count(); i += GROUPS) {
				double yaw = random.nextDouble() * Math.PI * 2;
				// A uniform height in [-1, 1] spreads points evenly over the sphere, and BAND
				// folds it into a wave that stays within ±0.58.
				double sine = random.nextDouble() * 2 - 1;
				if ("BAND".equals(key.distribution())) sine = 0.4 * Math.sin(yaw * 2) + 0.18 * sine * Math.abs(sine);
				else if ("CLOUDS".equals(key.distribution()) && random.nextDouble() > 0.53 + 0.34 * Math.sin(yaw * 4 + sine * 8)) continue;
				// With ceiling on, stars at height 0.16 or below are dropped and the rest fade in
				// until about 0.49; for example, height 0.3 gives a mask of 0.42.
				double horizonMask = key.ceiling() ? Math.max(0, Math.min(1, (sine - 0.16) * 3)) : 1;
				if (horizonMask <= 0) continue;
				double radial = Math.sqrt(1 - sine * sine);
				float x = (float) (RADIUS * radial * Math.cos(yaw)), y = (float) (RADIUS * sine), z = (float) (RADIUS * radial * Math.sin(yaw));
				// The radius is the arc length of the angular size on the sphere, scaled by 0.25
				// to 1, so size 1 gives at most about 0.42.
				float radius = (float) (RADIUS * Math.toRadians(key.size()) * (0.25 + random.nextDouble() * 0.75));
				// r and uy are perpendicular tangents of length radius. The four triangles fan
				// around the centre and carry alpha only at the centre, so each star fades to 0 at
				// its tips.
				float rx = (float) (-Math.sin(yaw) * radius), rz = (float) (Math.cos(yaw) * radius);
				float uyx = (float) (-sine * Math.cos(yaw) * radius), uyz = (float) (-sine * Math.sin(yaw) * radius), uyy = (float) (radial * radius);
				int alpha = (int) (horizonMask * (55 + random.nextInt(201)));
				triangle(builder, x, y, z, alpha, rx, 0, rz, uyx, uyy, uyz);
				triangle(builder, x, y, z, alpha, uyx, uyy, uyz, -rx, 0, -rz);
				triangle(builder, x, y, z, alpha, -rx, 0, -rz, -uyx, -uyy, -uyz);
				triangle(builder, x, y, z, alpha, -uyx, -uyy, -uyz, rx, 0, rz);
				baked++;
			}
			// An empty group is not uploaded, and its slot stays null, which layer skips.
			if (baked == 0) builder.m_231168_();
			else layers[group] = upload(builder);
		}
		return layers;
	}

	private static void triangle(BufferBuilder builder, float cx, float cy, float cz, int alpha, float ax, float ay, float az, float bx, float by, float bz) {
		point(builder, cx, cy, cz, alpha);
		point(builder, cx + ax, cy + ay, cz + az, 0);
		point(builder, cx + bx, cy + by, cz + bz, 0);
	}

	private static void point(BufferBuilder builder, float x, float y, float z, int alpha) {
		builder.m_5483_(x, y, z).m_6122_(0xFF, 0xFF, 0xFF, alpha).m_5752_();
	}

	private static VertexBuffer upload(BufferBuilder builder) {
		VertexBuffer vbo = new VertexBuffer();
		vbo.m_85921_();
		// Unbinding in finally means no buffer is left bound even if the upload throws.
		try { vbo.m_231221_(builder.m_231175_()); }
		finally { VertexBuffer.m_85931_(); }
		return vbo;
	}

	private static void tint(int argb, float transmittance) {
		// The alpha is the alpha byte times transmittance, so 0x80FFFFFF at transmittance 0.5
		// gives about 0.25.
		RenderSystem.m_157429_(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f, ((argb >>> 24) / 255f) * transmittance);
	}
}
