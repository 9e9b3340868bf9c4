// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
	private final int maxCapacity;
	private ByteBuffer buffer;

	public ByteBufferBuilder(int capacity) {
		this(capacity, Integer.MAX_VALUE);
	}

	public ByteBufferBuilder(int capacity, int maxCapacity) {
		this.maxCapacity = maxCapacity;
		this.buffer = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
	}

	ByteBuffer reserve(int bytes) {
		if (this.buffer.remaining() < bytes) {
			int capacity = Math.max(this.buffer.capacity() * 2, this.buffer.position() + bytes);
			if (capacity > this.maxCapacity)
				throw new IllegalStateException("Buffer size exceeds " + this.maxCapacity);
			ByteBuffer grown = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
			grown.put(this.buffer.flip());
			this.buffer = grown;
		}
		return this.buffer;
	}

	ByteBuffer take() {
		ByteBuffer result = ByteBuffer.allocate(this.buffer.position()).order(ByteOrder.nativeOrder());
		result.put(this.buffer.flip()).flip();
		this.buffer.clear();
		return result;
	}

	/**
	 * Closing only clears the heap buffer here, which stays usable; the real builder frees its
	 * native memory.
	 */
	@Override
	public void close() {
		this.buffer.clear();
	}
}
