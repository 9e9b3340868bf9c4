/*
 * Turns clock entries into a JSON array and back, and reads animation lengths in ticks from JSON
 * animation resources. decode checks only shape and count; TimedAnimationClock.replace drops
 * entries whose values are out of range. lengths parses a resource list once and caches an
 * immutable name-to-ticks map, and duration looks names up in it.
 */
package net.lanvirel.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TimedAnimationData {
	/**
	 * Keyed by the resource paths joined with newlines.
	 */
	private static final Map<String, Map<String, Integer>> LENGTHS = new ConcurrentHashMap<>();

	public static String encode(TimedAnimationClock clock) {
		JsonArray array = new JsonArray();
		for (TimedAnimationClock.Entry entry : clock.entries()) {
			JsonObject value = new JsonObject();
			value.addProperty("animation", entry.animation());
			value.addProperty("controller", entry.controller());
			value.addProperty("start", entry.start());
			value.addProperty("duration", entry.duration());
			value.addProperty("playback", entry.playback());
			array.add(value);
		}
		return array.toString();
	}

	/** Malformed or oversized input yields an empty list. */
	public static List<TimedAnimationClock.Entry> decode(String json) {
		// Short.MAX_VALUE caps the text at 32767 characters before parsing.
		if (json == null || json.length() > Short.MAX_VALUE)
			return List.of();
		try {
			JsonArray array = JsonParser.parseString(json).getAsJsonArray();
			// The same 32 limit as the clock's controllers.
			if (array.size() > 32)
				return List.of();
			List<TimedAnimationClock.Entry> entries = new ArrayList<>();
			for (JsonElement element : array) {
				JsonObject value = element.getAsJsonObject();
				// A missing field makes get return null and a wrong type makes the getAs call
				// throw; either exception rejects the whole array, not only that element.
				entries.add(new TimedAnimationClock.Entry(value.get("animation").getAsString(),
						value.get("controller").getAsString(), value.get("start").getAsLong(),
						value.get("duration").getAsInt(), value.get("playback").getAsLong()));
			}
			return entries;
		} catch (RuntimeException invalid) {
			return List.of();
		}
	}

	/**
	 * Reads each animation's declared length in ticks, falling back to its last
	 * keyframe. Results are cached per resource set.
	 */
	public static Map<String, Integer> lengths(Class<?> owner, String[] resources) {
		// computeIfAbsent loads each key once; a map left empty by failures is cached as well.
		return LENGTHS.computeIfAbsent(String.join("\n", resources), key -> {
			Map<String, Integer> result = new HashMap<>();
			for (String resource : resources) {
				// Resolved relative to owner; a missing resource gives null and is skipped.
				try (InputStream stream = owner.getResourceAsStream(resource)) {
					if (stream == null)
						continue;
					JsonObject root = JsonParser
							.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
					JsonObject animations = root.getAsJsonObject("animations");
					if (animations == null)
						continue;
					for (Map.Entry<String, JsonElement> animation : animations.entrySet()) {
						try {
							JsonObject data = animation.getValue().getAsJsonObject();
							// A present animation_length wins; otherwise the latest keyframe time
							// is used, and an animation without keys gives 0, which fails the
							// check below and gets no entry.
							double seconds = data.has("animation_length") ? data.get("animation_length").getAsDouble()
									: lastKeyframe(data);
							if (Double.isFinite(seconds) && seconds > 0 && seconds <= 5 * 60 * 20)
								result.putIfAbsent(animation.getKey(), Math.max(1, (int) Math.ceil(seconds * 20 - 1.0E-7)));
						} catch (RuntimeException ignored) {
							// One malformed animation must not discard valid data.
						}
					}
				} catch (IOException | RuntimeException ignored) {
					// A missing or malformed definition contributes no lengths.
				}
			}
			return Map.copyOf(result);
		});
	}

	public static int duration(Class<?> owner, String animation, String[] resources) {
		// Unknown names give 0, which TimedAnimationClock.start rejects as a duration.
		return lengths(owner, resources).getOrDefault(animation, 0);
	}

	/**
	 * Takes the largest time key across the sound, particle and timeline maps and every bone's
	 * position, rotation and scale channels; sections that are not objects add 0.
	 */
	private static double lastKeyframe(JsonElement value) {
		if (!value.isJsonObject())
			return 0;
		JsonObject animation = value.getAsJsonObject();
		double max = 0;
		for (String effectName : List.of("sound_effects", "particle_effects", "timeline"))
			max = Math.max(max, lastTimeKey(animation.get(effectName)));
		JsonElement bones = animation.get("bones");
		if (bones != null && bones.isJsonObject()) {
			for (Map.Entry<String, JsonElement> bone : bones.getAsJsonObject().entrySet()) {
				if (!bone.getValue().isJsonObject())
					continue;
				JsonObject channels = bone.getValue().getAsJsonObject();
				for (String channel : List.of("position", "rotation", "scale"))
					max = Math.max(max, lastTimeKey(channels.get(channel)));
			}
		}
		return max;
	}

	/** Largest numeric time key of a keyframe object. */
	private static double lastTimeKey(JsonElement value) {
		double max = 0;
		if (value != null && value.isJsonObject()) {
			// Keys are times in seconds; negative ones never beat the starting 0.
			for (String key : value.getAsJsonObject().keySet()) {
				try {
					double time = Double.parseDouble(key);
					if (Double.isFinite(time))
						max = Math.max(max, time);
				} catch (NumberFormatException ignored) {
					// Non-numeric keys are skipped.
				}
			}
		}
		return max;
	}
}
