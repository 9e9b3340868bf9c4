// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.renderer.base;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public class BoneSnapshots {
	private final Map<String, BoneSnapshot> snapshots = new LinkedHashMap<>();

	public BoneSnapshots(BakedGeoModel model) {
		for (GeoBone bone : model.boneLookup().get().values()) {
			BoneSnapshot snapshot = new BoneSnapshot(bone);
			bone.frameSnapshot = snapshot;
			this.snapshots.put(bone.name(), snapshot);
		}
	}

	public Optional<BoneSnapshot> get(String boneName) {
		return Optional.ofNullable(this.snapshots.get(boneName));
	}

	public void ifPresent(String boneName, Consumer<BoneSnapshot> consumer) {
		BoneSnapshot snapshot = this.snapshots.get(boneName);
		if (snapshot != null)
			consumer.accept(snapshot);
	}
}
