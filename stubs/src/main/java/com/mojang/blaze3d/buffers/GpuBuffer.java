// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
	public static final int USAGE_VERTEX = 32;
	public static final int USAGE_INDEX = 64;
	public static final int USAGE_UNIFORM = 128;
	private final String label;
	private final int usage;
	private final ByteBuffer data;
	private boolean closed;

	public GpuBuffer(String label, int usage, ByteBuffer data) {
		this.label = label;
		this.usage = usage;
		this.data = ByteBuffer.allocate(data.remaining()).put(data.duplicate()).flip();
	}

	public String label() {
		return this.label;
	}

	public int usage() {
		return this.usage;
	}

	public long size() {
		return this.data.capacity();
	}

	public ByteBuffer data() {
		return this.data.asReadOnlyBuffer();
	}

	public GpuBufferSlice slice() {
		return new GpuBufferSlice(this, 0, size());
	}

	@Override
	public void close() {
		this.closed = true;
	}
}
