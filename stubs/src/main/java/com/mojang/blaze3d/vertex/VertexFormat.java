// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
	private final String name;

	public VertexFormat(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}

	public enum Mode {
		LINES,
		TRIANGLES,
		QUADS;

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
