// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
	private NativeImage pixels;

	public DynamicTexture(Supplier<String> label, NativeImage pixels) {
		this.pixels = pixels;
		this.textureView = new GpuTextureView(label.get());
	}

	@Override
	public void close() {
		if (this.pixels != null)
			this.pixels.close();
		this.pixels = null;
		super.close();
	}
}
