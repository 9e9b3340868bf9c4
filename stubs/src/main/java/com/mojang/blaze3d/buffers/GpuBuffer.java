// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.buffers;

public class GpuBuffer implements AutoCloseable {
	public static final int USAGE_VERTEX = 32;
	public static final int USAGE_INDEX = 64;
	public static final int USAGE_UNIFORM = 128;

	private final long size;

	public GpuBuffer(long size) {
		this.size = size;
	}

	public long size() {
		return this.size;
	}

	public GpuBufferSlice slice() {
		return new GpuBufferSlice(this, 0, size());
	}

	/**
	 * close does nothing here, while Minecraft's buffer frees its GPU storage.
	 */
	@Override
	public void close() {
	}
}
