// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.cache.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public class BakedGeoModel {
	public static final BakedGeoModel MISSINGNO = new BakedGeoModel(new GeoBone[0]);
	private final GeoBone[] topLevelBones;
	private final Map<String, GeoBone> bones = new LinkedHashMap<>();

	public BakedGeoModel(GeoBone[] topLevelBones) {
		this.topLevelBones = topLevelBones;
		for (GeoBone bone : topLevelBones)
			collect(bone);
	}

	private void collect(GeoBone bone) {
		this.bones.put(bone.name(), bone);
		for (GeoBone child : bone.children())
			collect(child);
	}

	public GeoBone[] topLevelBones() {
		return this.topLevelBones;
	}

	public Supplier<Map<String, GeoBone>> boneLookup() {
		return () -> this.bones;
	}

	public Optional<GeoBone> getBone(String name) {
		return Optional.ofNullable(this.bones.get(name));
	}

	public boolean isMissingno() {
		return this == MISSINGNO;
	}
}
