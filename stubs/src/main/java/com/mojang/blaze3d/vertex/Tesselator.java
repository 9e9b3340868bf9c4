// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.vertex;

public class Tesselator {
	private static final Tesselator INSTANCE = new Tesselator();
	private final ByteBufferBuilder buffer = new ByteBufferBuilder(786432);
	private BufferBuilder builder = new BufferBuilder(this.buffer, VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);

	/**
	 * Always returns a ready instance here; the real one throws until initialized.
	 */
	public static Tesselator getInstance() {
		return INSTANCE;
	}

	public MeshData end() {
		return this.builder.build();
	}

	public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
		this.builder = new BufferBuilder(this.buffer, mode, format);
		return this.builder;
	}
}
