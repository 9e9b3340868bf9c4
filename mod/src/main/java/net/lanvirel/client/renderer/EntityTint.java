package net.lanvirel.client.renderer;

public final class EntityTint {

	/**
	 * -1 is white at full alpha, which multiply treats as identity.
	 */
	public static int draw = -1;

	private EntityTint() {
	}

	/**
	 * Packs a colour value (0xRRGGBB, or 0xAARRGGBB where the top byte blends the colour toward white)
	 * with an opacity in the range [0, 1] into an ARGB int.
	 *
	 * @param colour  the colour value
	 * @param opacity the opacity, used as the output alpha
	 * @return the packed ARGB colour
	 */
	public static int pack(double colour, double opacity) {
		long tintNum = (long)colour;
		int rgb = (int)tintNum & 0xffffff;
		// Values from 0 to 0xFFFFFF count as fully opaque colour; anything else takes the top byte
		// as the blend amount.
		int tintAlpha = (tintNum >= 0 && tintNum <= 0x00FFFFFF) ? 255 : ((int)tintNum >>> 24) & 0xFF;

		int outAlpha =
				Double.isFinite(opacity)
						? (int)Math.round(Math.max(0, Math.min(1, opacity)) * 255)
						: 255;

		// The blend moves each channel toward 255, and alpha 0 gives pure white.
		if (tintAlpha < 255)
			rgb = tintAlpha == 0 ? 0xffffff :
					tintChannel(rgb >>> 16, tintAlpha) << 16 | tintChannel(rgb >>> 8 & 255, tintAlpha) << 8
							| tintChannel(rgb & 255, tintAlpha);

		return outAlpha << 24 | rgb;
	}

	private static int tintChannel(int channel, int alpha) {
		// This rounds to nearest: channel 0 at alpha 128 gives 255 - (32640 + 127) / 255 = 127.
		return 255 - ((255 - channel) * alpha + 127) / 255;
	}

	public static int multiply(int rgba, int rgba2) {
		// -1 is treated as identity, so multiplying by white returns the other colour unchanged.
		if (rgba == -1)
			return rgba2;
		if (rgba2 == -1)
			return rgba;
		// Each channel is scaled by the other over 255 with integer truncation; 128 times 128
		// gives 64.
		return ((rgba >>> 24) * (rgba2 >>> 24) / 255) << 24 | ((rgba >>> 16 & 255) * (rgba2 >>> 16 & 255) / 255) << 16
				| ((rgba >>> 8 & 255) * (rgba2 >>> 8 & 255) / 255) << 8 | (rgba & 255) * (rgba2 & 255) / 255;
	}
}
