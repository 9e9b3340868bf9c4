// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

@FunctionalInterface
public interface MultiBufferSource {
	VertexConsumer getBuffer(RenderType renderType);

	static MultiBufferSource.BufferSource immediate(ByteBufferBuilder buffer) {
		return new MultiBufferSource.BufferSource(buffer);
	}

	// vertices of one render type at a time go into the shared buffer; endBatch hands them on (here, drops them)
	class BufferSource implements MultiBufferSource {
		private final ByteBufferBuilder buffer;
		private RenderType current;
		private BufferBuilder builder;

		protected BufferSource(ByteBufferBuilder buffer) {
			this.buffer = buffer;
		}

		@Override
		public VertexConsumer getBuffer(RenderType renderType) {
			if (this.builder == null || this.current != renderType) {
				this.endBatch();
				this.current = renderType;
				this.builder = new BufferBuilder(this.buffer, renderType.pipeline().getVertexFormatMode(), renderType.pipeline().getVertexFormat());
			}
			return this.builder;
		}

		public void endBatch() {
			if (this.builder != null)
				this.builder.begin(this.current.pipeline().getVertexFormatMode(), this.current.pipeline().getVertexFormat());
			this.builder = null;
			this.current = null;
		}
	}
}
