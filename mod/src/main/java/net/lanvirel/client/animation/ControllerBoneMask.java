/*
 * Decides which model bones an animation controller may drive, from a list of names and a flag
 * that also admits descendants of a named bone. allows walks up the parent chain and caches each
 * answer per bone.
 */
package net.lanvirel.client.animation;

import com.geckolib.cache.model.GeoBone;
import com.google.common.collect.MapMaker;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class ControllerBoneMask {

	private final Set<String> names;
	private final boolean children;
	private final boolean restricted;
	// Weak-key cache so the bone tree is not walked again for bones already resolved.
	private final Map<GeoBone, Boolean> allowed = new MapMaker().weakKeys().makeMap();

	public ControllerBoneMask(String rawNames, boolean includeChildren) {
		LinkedHashSet<String> parsed = new LinkedHashSet<>();
		// Names are split on commas, semicolons and line breaks, for example "head, arm;leg" gives
		// head, arm and leg. A non-blank string over 4096 characters still sets restricted, so
		// every non-null bone is then rejected.
		if (rawNames != null && rawNames.length() <= 4096) {
			for (String name : rawNames.split("[,;\\r\\n]+")) {
				name = name.trim();
				if (!name.isEmpty() && name.length() <= 256 && parsed.size() < 128)
					parsed.add(name);
			}
		}
		this.names = Set.copyOf(parsed);
		this.children = includeChildren;
		this.restricted = rawNames != null && !rawNames.trim().isEmpty();
	}

	public boolean restricted() {
		return restricted;
	}

	public boolean allows(GeoBone bone) {
		if (!restricted())
			return true;
		if (bone == null)
			return false;
		Boolean cached = this.allowed.get(bone);
		if (cached != null)
			return cached;
		boolean result = false;
		int depth = 0;
		// With children off only the bone itself is checked. With it on, a name admits that bone
		// and every descendant up to 256 levels deep.
		for (GeoBone current = bone; current != null && depth < 256; current = current.parent(), depth++) {
			if (names.contains(current.name())) {
				result = true;
				break;
			}
			if (!children) {
				break;
			}
		}
		// Past 2048 entries, answers are still returned but are no longer cached.
		if (this.allowed.size() < 2_048)
			this.allowed.put(bone, result);
		return result;
	}
}
