// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public final class RenderSystem {
	public static GpuTextureView outputColorTextureOverride;
	public static GpuTextureView outputDepthTextureOverride;
	private static final GpuDevice DEVICE = new GpuDevice();
	private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
	private static final Matrix4f MODEL_VIEW = new Matrix4f();
	private static final Map<VertexFormat.Mode, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(VertexFormat.Mode.class);

	private RenderSystem() {
	}

	public static GpuDevice getDevice() {
		return DEVICE;
	}

	public static DynamicUniforms getDynamicUniforms() {
		return DYNAMIC_UNIFORMS;
	}

	public static Matrix4f getModelViewMatrix() {
		return MODEL_VIEW;
	}

	public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) {
		return SEQUENTIAL.computeIfAbsent(mode, AutoStorageIndexBuffer::new);
	}

	/**
	 * Does nothing here, while Minecraft binds shared uniforms such as the projection.
	 */
	public static void bindDefaultUniforms(RenderPass pass) {
	}

	public static void enableDepthTest() {
	}

	public static void depthMask(boolean write) {
	}

	public static void enableBlend() {
	}

	public static void defaultBlendFunc() {
	}

	public static void blendFuncSeparate(GlStateManager.SourceFactor sourceColor, GlStateManager.DestFactor destColor, GlStateManager.SourceFactor sourceAlpha,
			GlStateManager.DestFactor destAlpha) {
	}

	public static void setShaderTexture(int slot, Identifier texture) {
	}

	public static final class DynamicUniforms {
		public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
			ByteBuffer data = ByteBuffer.allocate(160);
			modelView.get(0, data);
			data.position(64);
			data.putFloat(colorModulator.x()).putFloat(colorModulator.y()).putFloat(colorModulator.z()).putFloat(colorModulator.w());
			data.putFloat(modelOffset.x()).putFloat(modelOffset.y()).putFloat(modelOffset.z()).putFloat(0);
			textureMatrix.get(96, data);
			data.position(0);
			return DEVICE.createBuffer(() -> "Dynamic transforms", GpuBuffer.USAGE_UNIFORM, data).slice();
		}
	}

	public static final class AutoStorageIndexBuffer {
		private final VertexFormat.Mode mode;

		AutoStorageIndexBuffer(VertexFormat.Mode mode) {
			this.mode = mode;
		}

		/**
		 * Builds a new buffer on every call, while Minecraft reuses one and grows it.
		 */
		public GpuBuffer getBuffer(int indexCount) {
			ByteBuffer data = ByteBuffer.allocate(indexCount * 4);
			for (int i = 0; i < indexCount; i++)
				data.putInt(this.mode == VertexFormat.Mode.QUADS ? i / 6 * 4 + new int[] {0, 1, 2, 2, 3, 0}[i % 6] : i);
			return DEVICE.createBuffer(() -> "Sequential indices", GpuBuffer.USAGE_INDEX, data.flip());
		}

		/**
		 * Always INT here; Minecraft picks the narrowest index type that fits.
		 */
		public VertexFormat.IndexType type() {
			return VertexFormat.IndexType.INT;
		}
	}
}
