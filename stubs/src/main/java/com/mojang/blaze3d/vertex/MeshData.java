// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
	private final ByteBuffer vertexBuffer;
	private final DrawState drawState;

	public MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
		this.vertexBuffer = vertexBuffer;
		this.drawState = drawState;
	}

	public ByteBuffer vertexBuffer() {
		return this.vertexBuffer;
	}

	public ByteBuffer indexBuffer() {
		return null;
	}

	public DrawState drawState() {
		return this.drawState;
	}

	/**
	 * Closing frees nothing here, unlike the real mesh, which releases its buffers.
	 */
	@Override
	public void close() {
	}

	public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode, VertexFormat.IndexType indexType) {
	}
}
