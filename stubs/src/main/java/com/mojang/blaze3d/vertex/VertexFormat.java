// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
	private final String name;
	private final int vertexSize;

	public VertexFormat(String name, int vertexSize) {
		this.name = name;
		this.vertexSize = vertexSize;
	}

	public int getVertexSize() {
		return this.vertexSize;
	}

	@Override
	public String toString() {
		return this.name;
	}

	public enum Mode {
		LINES(2, 2),
		DEBUG_LINES(2, 2),
		TRIANGLES(3, 3),
		TRIANGLE_STRIP(3, 1),
		QUADS(4, 4);

		public final int primitiveLength;
		public final int primitiveStride;

		Mode(int primitiveLength, int primitiveStride) {
			this.primitiveLength = primitiveLength;
			this.primitiveStride = primitiveStride;
		}

		public int indexCount(int vertices) {
			return this == QUADS ? vertices / 4 * 6 : vertices;
		}
	}

	public enum IndexType {
		SHORT(2),
		INT(4);

		public final int bytes;

		IndexType(int bytes) {
			this.bytes = bytes;
		}

		public static IndexType least(int indexCount) {
			return (indexCount & 0xFFFF0000) != 0 ? INT : SHORT;
		}
	}
}
