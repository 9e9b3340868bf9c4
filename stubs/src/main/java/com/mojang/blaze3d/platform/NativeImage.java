// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
	private final int width;
	private final int height;
	private final int[] pixels;

	public NativeImage(int width, int height, boolean clear) {
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	public static NativeImage read(InputStream stream) throws IOException {
		BufferedImage source = ImageIO.read(stream);
		if (source == null)
			throw new IOException("Not an image");
		NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), false);
		for (int y = 0; y < image.height; y++)
			for (int x = 0; x < image.width; x++)
				image.setPixel(x, y, source.getRGB(x, y));
		return image;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public int getPixel(int x, int y) {
		return this.pixels[x + y * this.width];
	}

	public void setPixel(int x, int y, int color) {
		this.pixels[x + y * this.width] = color;
	}

	/**
	 * Does nothing here, while Minecraft's frees the image's native memory.
	 */
	@Override
	public void close() {
	}
}
