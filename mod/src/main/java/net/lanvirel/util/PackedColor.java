/*
 * Static helpers that recolor packed ARGB ints and keep the alpha byte unchanged. The
 * five-argument adjust first runs the hue step, which falls back to the saturation helper when the
 * hue multiplier is 1 or not finite, and then rescales brightness.
 */
package net.lanvirel.util;

public final class PackedColor {
	private PackedColor() {}

	public static int adjust(int argb, double saturation, double hueMultiplier, double brightness, double maximum) {
		int shifted = adjust(argb, saturation, hueMultiplier);
		int r = shifted >>> 16 & 0xFF;
		int g = shifted >>> 8 & 0xFF;
		int b = shifted & 0xFF;
		int maxChannel = Math.max(r, Math.max(g, b));
		if (maxChannel == 0)
			return shifted;
		// A non-finite maximum means 255, and any other value is clamped to [0, 255] and floored.
		// A non-finite brightness means 1, and a negative one means 0.
		double maxValue = java.lang.Double.isFinite(maximum) ? Math.floor(Math.max(0, Math.min(255, maximum))) : 255;
		double c = java.lang.Double.isFinite(brightness) ? Math.max(0, brightness) : 1;
		// Brightness is capped so the largest channel cannot exceed maxValue. E.g. (200,100,50)
		// with brightness 2 and maximum 255 gives min(2, 1.275) = 1.275, which yields
		// (255,128,64).
		double scale = Math.min(c, maxValue / maxChannel);
		if (scale == 1)
			return shifted;
		return shifted & 0xFF000000 | (int) Math.round(r * scale) << 16 | (int) Math.round(g * scale) << 8 | (int) Math.round(b * scale);
	}

	public static int adjust(int argb, double saturation, double hueMultiplier) {
		if (!java.lang.Double.isFinite(hueMultiplier) || hueMultiplier == 1)
			return saturation(argb, saturation);
		double r = argb >>> 16 & 0xFF;
		double g = argb >>> 8 & 0xFF;
		double b = argb & 0xFF;
		double channelMax = Math.max(r, Math.max(g, b));
		double chroma = channelMax - Math.min(r, Math.min(g, b));
		// Grays are returned as they are, without the saturation step.
		if (chroma == 0)
			return argb;
		// hue expressed as a sector position in [0, 6)
		double hue;
		if (r == channelMax)
			hue = (g - b) / chroma;
		else if (g == channelMax)
			hue = (b - r) / chroma + 2;
		else
			hue = (r - g) / chroma + 4;
		if (hue < 0)
			hue += 6;
		// Multiplies the sector position by hueMultiplier, modulo 6, so pure red (0) never moves.
		// E.g. yellow at 1 with multiplier 3 becomes 3, which is cyan.
		if (hue != 0)
			hue = hue * (hueMultiplier % (6 / hue)) % 6;
		if (hue < 0)
			hue += 6;
		// Chroma is capped at channelMax so base stays non-negative and the largest channel keeps
		// its value.
		if (java.lang.Double.isFinite(saturation))
			chroma = Math.min(channelMax, Math.max(0, chroma * saturation));
		double middle = chroma * (1 - Math.abs(hue % 2 - 1));
		double base = channelMax - chroma;
		double rNew;
		double gNew;
		double bNew;
		switch ((int) hue % 6) {
			case 0:
				rNew = chroma;
				gNew = middle;
				bNew = 0;
				break;
			case 1:
				rNew = middle;
				gNew = chroma;
				bNew = 0;
				break;
			case 2:
				rNew = 0;
				gNew = chroma;
				bNew = middle;
				break;
			case 3:
				rNew = 0;
				gNew = middle;
				bNew = chroma;
				break;
			case 4:
				rNew = middle;
				gNew = 0;
				bNew = chroma;
				break;
			default:
				rNew = chroma;
				gNew = 0;
				bNew = middle;
				break;
		}
		return argb & 0xFF000000 | (int) Math.round(rNew + base) << 16 | (int) Math.round(gNew + base) << 8 | (int) Math.round(bNew + base);
	}

	public static int saturation(int argb, double multiplier) {
		if (!java.lang.Double.isFinite(multiplier) || multiplier == 1)
			return argb;
		int r = argb >>> 16 & 0xFF;
		int g = argb >>> 8 & 0xFF;
		int b = argb & 0xFF;
		int maxChannel = Math.max(r, Math.max(g, b));
		int minChannel = Math.min(r, Math.min(g, b));
		if (maxChannel == minChannel)
			return argb;
		// The cap max/(max-min) stops the smallest channel at 0. E.g. (200,100,50) with multiplier
		// 2 is capped at 1.333 and yields (200,67,0).
		double adjustedFactor = Math.max(0, Math.min(multiplier, (double) maxChannel / (maxChannel - minChannel)));
		int rAdjusted = (int) Math.round((double) maxChannel - (double) (maxChannel - r) * adjustedFactor);
		int gAdjusted = (int) Math.round((double) maxChannel - (double) (maxChannel - g) * adjustedFactor);
		int bAdjusted = (int) Math.round((double) maxChannel - (double) (maxChannel - b) * adjustedFactor);
		return argb & 0xFF000000 | rAdjusted << 16 | gAdjusted << 8 | bAdjusted;
	}
}
