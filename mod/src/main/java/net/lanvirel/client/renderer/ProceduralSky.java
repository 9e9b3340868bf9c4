/*
 * Draws a procedural sky on the main color target: an opaque cube enclosing the camera, and
 * starfields made of soft four-triangle sprites. layer turns the field parameters into a Key and
 * reuses the meshes baked for it, or bakes new ones. It keeps at most eight fields in
 * least-recently-used order and closes the GPU buffers of any field it evicts. It then rotates the
 * view by the drift and draws four star groups that shimmer out of step. Every draw opens its own
 * render pass with no depth-stencil state and culling off, writing to the output override texture
 * when one is set.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ProceduralSky {
	/**
	 * MAX_FIELDS caps the field cache. Each star goes into one of GROUPS groups by its index.
	 * RADIUS is the half-size of the cube and the radius of the sphere the stars sit on.
	 */
	private static final int MAX_FIELDS = 8;
	private static final int GROUPS = 4;
	private static final float RADIUS = 24.0F;

	private record Mesh(GpuBuffer buffer, VertexFormat.Mode mode, int indexCount) {
	}

	/**
	 * Access order, so get moves a key to the end and the first entry is always the least recently
	 * used.
	 */
	private static final LinkedHashMap<Key, Mesh[]> FIELDS = new LinkedHashMap<>(MAX_FIELDS, 0.75F, true);
	/**
	 * Built on the first ceiling call and kept from then on.
	 */
	private static Mesh enclosure;
	private static final RenderPipeline OPAQUE = pipeline("enclosure", null);
	private static final RenderPipeline MIX = pipeline("mix", BlendFunction.TRANSLUCENT);
	/**
	 * ADD adds source times its alpha to the destination color and leaves the destination alpha as
	 * it is.
	 */
	private static final RenderPipeline ADD = pipeline("add",
			new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE, SourceFactor.ZERO, DestFactor.ONE));
	/**
	 * DARKEN ignores the source color and scales the destination color by one minus the source
	 * alpha, again keeping the destination alpha.
	 */
	private static final RenderPipeline DARKEN = pipeline("darken",
			new BlendFunction(SourceFactor.ZERO, DestFactor.ONE_MINUS_SRC_ALPHA, SourceFactor.ZERO, DestFactor.ONE));

	/**
	 * count and size arrive already clamped, and size is rounded, so close parameter values share
	 * one baked field.
	 */
	private record Key(long seed, int count, float size, String distribution, boolean ceiling) {
	}

	private ProceduralSky() {
	}

	/**
	 * Forces the alpha to 255 so the backdrop is fully opaque whatever color is passed.
	 */
	public static void ceiling(Matrix4fc view, int color) {
		if (view == null) {
			return;
		}
		if (enclosure == null) {
			try (ByteBufferBuilder memory = new ByteBufferBuilder(1024)) {
				BufferBuilder builder = new BufferBuilder(memory, VertexFormat.Mode.TRIANGLES,
						DefaultVertexFormat.POSITION_COLOR);
				// Bit 0 of a corner index picks x, bit 1 picks y and bit 2 picks z, with a set bit
				// meaning +RADIUS; corner 5 (binary 101) is (24, -24, 24). Each quad is split into
				// the triangles 0,1,2 and 0,2,3.
				int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
				for (int[] face : faces) {
					for (int corner : new int[]{0, 1, 2, 0, 2, 3}) {
						int index = face[corner];
						point(builder, (index & 1) == 0 ? -RADIUS : RADIUS, (index & 2) == 0 ? -RADIUS : RADIUS,
								(index & 4) == 0 ? -RADIUS : RADIUS, 255);
					}
				}
				enclosure = upload(builder, VertexFormat.Mode.TRIANGLES);
			}
		}
		draw(view, enclosure, OPAQUE, color | 0xFF000000, 1.0F);
	}

	public static void layer(Matrix4fc view, double ticks, double seed, double count, double size, int color,
			double drift, double shimmer, String distribution, String blend, boolean ceiling) {
		if (view == null || !Double.isFinite(ticks) || !Double.isFinite(count) || count < 1
				|| (color >>> 24) == 0 || !Double.isFinite(size) || !Double.isFinite(drift)
				|| !Double.isFinite(shimmer)) {
			return;
		}
		// Count is capped at 12000 and truncated. Size is clamped to 0.02..4 degrees and rounded
		// to hundredths, so 0.237 becomes 0.24.
		int stars = (int) Math.min(12000, count);
		float starSize = Math.round(Math.max(0.02, Math.min(4.0, size)) * 100.0) / 100.0F;
		Key key = new Key((long) seed, stars, starSize, distribution, ceiling);
		Mesh[] meshes = FIELDS.get(key);
		if (meshes == null) {
			// Before baking, the least recently used field is evicted and its non-null buffers are
			// closed.
			if (FIELDS.size() >= MAX_FIELDS) {
				var oldest = FIELDS.entrySet().iterator();
				for (Mesh mesh : oldest.next().getValue()) {
					if (mesh != null) {
						mesh.buffer().close();
					}
				}
				oldest.remove();
			}
			meshes = bake(key);
			FIELDS.put(key, meshes);
		}
		// The spin is drift degrees per 20 ticks: 400 ticks at drift 9 gives 180 degrees. The
		// modulo keeps the angle under 360 in magnitude.
		Matrix4f transform = new Matrix4f(view)
				.rotate(Axis.YP.rotationDegrees((float) ((ticks * drift / 20.0) % 360.0)));
		double amount = Math.max(0.0, Math.min(1.0, shimmer));
		RenderPipeline pipeline;
		switch (blend) {
			case "ADD":
				pipeline = ADD;
				break;
			case "DARKEN":
				pipeline = DARKEN;
				break;
			// Any blend name other than ADD or DARKEN falls back to translucent mixing.
			default:
				pipeline = MIX;
				break;
		}
		for (int i = 0; i < GROUPS; i++) {
			Mesh mesh = meshes[i];
			if (mesh != null) {
				// The groups run at 0.08, 0.092, 0.104 and 0.116 radians per tick, each shifted in
				// phase by i times 1.618. The alpha factor is 1 - shimmer * pulse, so shimmer 0.5
				// at peak pulse halves the opacity.
				double pulse = 0.5 + 0.5 * Math.sin(ticks * (0.08 + i * 0.012) + i * 1.618);
				draw(transform, mesh, pipeline, color, (float) (1.0 - amount * pulse));
			}
		}
	}

	/**
	 * The Random is seeded from the key, so one key always gives the same stars. Star i goes to
	 * group i mod 4, and the draws are consumed group by group. Each group is built and uploaded
	 * before the next builder writes into the shared memory. A group with no stars can come back
	 * null, and layer skips it.
	 */
	private static Mesh[] bake(Key key) {
		Random random = new Random(key.seed());
		Mesh[] meshes = new Mesh[GROUPS];
		try (ByteBufferBuilder memory = new ByteBufferBuilder(16384)) {
			for (int group = 0; group < GROUPS; group++) {
				BufferBuilder builder = new BufferBuilder(memory, VertexFormat.Mode.TRIANGLES,
						DefaultVertexFormat.POSITION_COLOR);
				for (int i = group; i < key.count(); i += GROUPS) {
					double azimuth = random.nextDouble() * Math.PI * 2.0;
					// A uniform y in -1..1 spreads points evenly over the sphere. BAND replaces y
					// with a sine wave in azimuth plus a narrow spread, which keeps |y| at or
					// below 0.58. CLOUDS rejects a share of stars that depends on azimuth and y,
					// and a rejected star has still used its draws.
					double y = random.nextDouble() * 2.0 - 1.0;
					if ("BAND".equals(key.distribution())) {
						y = 0.4 * Math.sin(azimuth * 2.0) + 0.18 * y * Math.abs(y);
					} else if ("CLOUDS".equals(key.distribution())
							&& random.nextDouble() > 0.53 + 0.34 * Math.sin(4.0 * azimuth + y * 8.0)) {
						continue;
					}
					// With a ceiling, stars at y 0.16 or lower are dropped and the rest fade in up
					// to about y 0.49; y 0.3 gives 0.42.
					double horizon = key.ceiling() ? Math.max(0.0, Math.min(1.0, (y - 0.16) * 3.0)) : 1.0;
					if (horizon <= 0.0) {
						continue;
					}
					double horizontal = Math.sqrt(1.0 - y * y);
					float x = (float) (RADIUS * horizontal * Math.cos(azimuth));
					float z = (float) (RADIUS * horizontal * Math.sin(azimuth));
					float centerY = (float) (RADIUS * y);
					// The sprite's angular size in degrees is turned into a length at RADIUS and
					// scaled by a random factor of 0.25 to 1. r runs along the azimuth and u runs
					// up the sphere, both tangent to it.
					float size = (float) (RADIUS * Math.toRadians(key.size()) * (0.25 + random.nextDouble() * 0.75));
					float rx = (float) (-Math.sin(azimuth) * size);
					float rz = (float) (Math.cos(azimuth) * size);
					float ux = (float) (-y * Math.cos(azimuth) * size);
					float uz = (float) (-y * Math.sin(azimuth) * size);
					float uy = (float) (horizontal * size);
					// Base opacity is 55 to 255, scaled by the horizon fade.
					int opacity = (int) (horizon * (55 + random.nextInt(201)));
					triangle(builder, x, centerY, z, opacity, rx, 0.0F, rz, ux, uy, uz);
					triangle(builder, x, centerY, z, opacity, ux, uy, uz, -rx, 0.0F, -rz);
					triangle(builder, x, centerY, z, opacity, -rx, 0.0F, -rz, -ux, -uy, -uz);
					triangle(builder, x, centerY, z, opacity, -ux, -uy, -uz, rx, 0.0F, rz);
				}
				meshes[group] = upload(builder, VertexFormat.Mode.TRIANGLES);
			}
		}
		return meshes;
	}

	/**
	 * Only the center vertex carries alpha; the two outer vertices have alpha 0, so the four
	 * triangles make a diamond that fades toward its tips.
	 */
	private static void triangle(BufferBuilder builder, float x, float y, float z, int alpha, float ax, float ay,
			float az, float bx, float by, float bz) {
		point(builder, x, y, z, alpha);
		point(builder, x + ax, y + ay, z + az, 0);
		point(builder, x + bx, y + by, z + bz, 0);
	}

	private static void point(BufferBuilder builder, float x, float y, float z, int alpha) {
		builder.addVertex(x, y, z).setColor(255, 255, 255, alpha);
	}

	private static RenderPipeline pipeline(String name, BlendFunction blend) {
		return RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
				.withLocation(Identifier.fromNamespaceAndPath("lanvirel", "pipeline/procedural_sky_" + name))
				.withCull(false)
				.withDepthStencilState(Optional.empty())
				.withColorTargetState(
						blend == null ? ColorTargetState.DEFAULT : new ColorTargetState(blend))
				.withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES)
				.build();
	}

	/**
	 * The RGB of the tint comes from color, and its alpha is the color's alpha times the shimmer
	 * factor. A shared sequential index buffer sized for the mesh's index count is used in place
	 * of stored indices.
	 */
	private static void draw(Matrix4fc view, Mesh mesh, RenderPipeline pipeline, int color, float alpha) {
		RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
		Matrix4f transform = new Matrix4f(view);
		Vector4f tint = new Vector4f(((color >> 16) & 255) / 255.0F, ((color >> 8) & 255) / 255.0F,
				(color & 255) / 255.0F, (color >>> 24) / 255.0F * alpha);
		GpuBufferSlice uniforms = RenderSystem.getDynamicUniforms().writeTransform(
				transform, tint, new Vector3f(), new Matrix4f());
		RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(mesh.mode());
		GpuBuffer indexBuffer = indices.getBuffer(mesh.indexCount());
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
				() -> "GeckoRenderer procedural sky",
				RenderSystem.outputColorTextureOverride != null ? RenderSystem.outputColorTextureOverride : target.getColorTextureView(),
				OptionalInt.empty(), null, OptionalDouble.empty())) {
			pass.setPipeline(pipeline);
			RenderSystem.bindDefaultUniforms(pass);
			pass.setUniform("DynamicTransforms", uniforms);
			pass.setVertexBuffer(0, mesh.buffer());
			pass.setIndexBuffer(indexBuffer, indices.type());
			pass.drawIndexed(0, 0, mesh.indexCount(), 1);
		}
	}

	private static Mesh upload(BufferBuilder builder, VertexFormat.Mode mode) {
		// The MeshData is closed when the block ends, after its vertex data has been copied into a
		// new GPU buffer.
		try (MeshData data = builder.build()) {
			return data == null ? null : new Mesh(
					RenderSystem.getDevice().createBuffer(() -> "Procedural sky field", 32,
							data.vertexBuffer()),
					mode, data.drawState().indexCount());
		}
	}
}
