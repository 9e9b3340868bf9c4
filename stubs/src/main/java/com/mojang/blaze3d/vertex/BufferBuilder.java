// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.vertex;

/**
 * Every setter writes its bytes whatever the format holds, and nothing checks that a vertex got
 * all its elements; the real builder skips elements the format lacks and throws when a vertex is
 * left incomplete.
 */
public class BufferBuilder implements VertexConsumer {
	private final ByteBufferBuilder buffer;
	private VertexFormat.Mode mode;
	private VertexFormat format;
	private int vertices;

	public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
		this.buffer = buffer;
		this.mode = mode;
		this.format = format;
	}

	public void begin(VertexFormat.Mode mode, VertexFormat format) {
		this.mode = mode;
		this.format = format;
		this.vertices = 0;
		this.buffer.take();
	}

	@Override
	public VertexConsumer addVertex(float x, float y, float z) {
		this.vertices++;
		this.buffer.reserve(12).putFloat(x).putFloat(y).putFloat(z);
		return this;
	}

	@Override
	public VertexConsumer setColor(int red, int green, int blue, int alpha) {
		this.buffer.reserve(4).put((byte) red).put((byte) green).put((byte) blue).put((byte) alpha);
		return this;
	}

	@Override
	public VertexConsumer setColor(int color) {
		return setColor(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24);
	}

	@Override
	public VertexConsumer setUv(float u, float v) {
		this.buffer.reserve(8).putFloat(u).putFloat(v);
		return this;
	}

	@Override
	public VertexConsumer setUv1(int u, int v) {
		this.buffer.reserve(4).putShort((short) u).putShort((short) v);
		return this;
	}

	@Override
	public VertexConsumer setUv2(int u, int v) {
		this.buffer.reserve(4).putShort((short) u).putShort((short) v);
		return this;
	}

	@Override
	public VertexConsumer setNormal(float x, float y, float z) {
		this.buffer.reserve(4).put((byte) (x * 127)).put((byte) (y * 127)).put((byte) (z * 127)).put((byte) 0);
		return this;
	}

	public MeshData build() {
		if (this.vertices == 0) {
			this.buffer.take();
			return null;
		}
		int count = this.vertices;
		this.vertices = 0;
		return new MeshData(this.buffer.take(), new MeshData.DrawState(this.format, count, this.mode.indexCount(count), this.mode, VertexFormat.IndexType.least(count)));
	}

	public MeshData buildOrThrow() {
		MeshData data = build();
		if (data == null)
			throw new IllegalStateException("BufferBuilder was empty");
		return data;
	}
}
