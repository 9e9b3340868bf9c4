/*
 * Builds and caches desaturated copies of textures, on the client thread only. apply maps a
 * saturation below 1 to one of 16 steps and returns a cached or newly generated texture for that
 * source and step. create blends every pixel toward gray and registers the result under a fresh
 * id. Generated pixels count against a budget, and everything is released when the resource
 * manager changes or reloads.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class SaturatedTextures {
	private static final int STEPS = 16;
	/**
	 * Caps the total generated pixels at 64*64*1024 = 4,194,304.
	 */
	private static final int PIXEL_BUDGET = 64 * 64 * 1024;
	private static final Map<Identifier, Identifier[]> CACHE = new HashMap<>();
	private static ResourceManager manager;
	private static int pixels;
	/**
	 * Never reset, so generated ids stay unique across clears.
	 */
	private static int nextId;

	private SaturatedTextures() {
	}

	public static Identifier apply(Identifier source, double saturation) {
		if (source == null || !Double.isFinite(saturation) || saturation >= 1.0D)
			return source;
		// A negative saturation clamps to step 0, which is fully gray. For example, 0.5 gives
		// round(8.0) = 8, while 0.97 gives round(15.52) = 16, which equals STEPS, so the source is
		// returned unchanged.
		int step = (int) Math.round(Math.max(0.0D, saturation) * STEPS);
		Minecraft client = Minecraft.getInstance();
		if (step == STEPS || !client.isSameThread())
			return source;
		ResourceManager resources = client.getResourceManager();
		// When the resource manager changes, cached ids are released, and a reload listener is
		// attached that reruns clear on the client thread.
		if (manager != resources) {
			clear(client);
			manager = resources;
			if (resources instanceof ReloadableResourceManager reloadable)
				reloadable.registerReloadListener((ResourceManagerReloadListener) current -> client.execute(() -> clear(client)));
		}
		Identifier[] variants = CACHE.get(source);
		if (variants == null) {
			// At most 128 sources get a variant array; any further source is returned unmodified.
			if (CACHE.size() >= 128)
				return source;
			variants = new Identifier[STEPS];
			CACHE.put(source, variants);
		}
		if (variants[step] == null)
			variants[step] = create(client, resources, source, step);
		return variants[step];
	}

	private static Identifier create(Minecraft client, ResourceManager resources, Identifier source, int step) {
		if (pixels >= PIXEL_BUDGET)
			return source;
		if (resources.getResource(Identifier.tryParse(source + ".mcmeta")).isPresent())
			return source;
		Optional<Resource> resource = resources.getResource(source);
		if (resource.isEmpty())
			return source;
		NativeImage image = null;
		DynamicTexture texture = null;
		try (InputStream stream = resource.get().open()) {
			image = NativeImage.read(stream);
			// Computed as a long so the product cannot overflow before it is compared with the
			// remaining budget.
			long size = (long) image.getWidth() * image.getHeight();
			if (size > PIXEL_BUDGET - pixels)
				return source;
			for (int y = 0; y < image.getHeight(); y++)
				for (int x = 0; x < image.getWidth(); x++) {
					int pixel = image.getPixel(x, y);
					int low = pixel & 255;
					int green = pixel >>> 8 & 255;
					int high = pixel >>> 16 & 255;
					// The weights sum to 256, so >>> 8 divides by 256 and the +128 rounds to the
					// nearest value; alpha passes through unchanged.
					int gray = (high * 54 + green * 183 + low * 19 + 128) >>> 8;
					int result = pixel & 0xFF_00_00_00 | blend(high, gray, step) << 16 | blend(green, gray, step) << 8
							| blend(low, gray, step);
					image.setPixel(x, y, result);
				}
			Identifier id = Identifier.tryParse("lanvirel:generated/saturation/" + nextId++);
			texture = new DynamicTexture(id::toString, image);
			// Ownership moves to the texture and then to the texture manager; nulling each
			// reference stops the finally block from closing it.
			image = null;
			client.getTextureManager().register(id, texture);
			texture = null;
			pixels += (int) size;
			return id;
		} catch (IOException ignored) {
			return source;
		} finally {
			if (texture != null)
				texture.close();
			if (image != null)
				image.close();
		}
	}

	private static int blend(int channel, int gray, int step) {
		// A rounded linear mix: step 8, channel 200 and gray 100 give (1600 + 800 + 8) / 16 = 150.
		return (channel * step + gray * (STEPS - step) + STEPS / 2) / STEPS;
	}

	private static void clear(Minecraft client) {
		for (Map.Entry<Identifier, Identifier[]> entry : CACHE.entrySet())
			for (Identifier id : entry.getValue())
				if (id != null && !id.equals(entry.getKey()))
					client.getTextureManager().release(id);
		CACHE.clear();
		pixels = 0;
	}
}
