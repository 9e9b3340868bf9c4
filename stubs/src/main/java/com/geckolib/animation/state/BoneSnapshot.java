// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.animation.state;

import com.geckolib.cache.model.GeoBone;

public class BoneSnapshot {
	private final GeoBone bone;
	private float rotX;
	private float rotY;
	private float rotZ;
	private boolean hidden;
	private boolean childrenHidden;

	public BoneSnapshot(GeoBone bone) {
		this.bone = bone;
		this.rotX = bone.baseRotX();
		this.rotY = bone.baseRotY();
		this.rotZ = bone.baseRotZ();
	}

	public GeoBone getBone() {
		return this.bone;
	}

	public float getRotX() {
		return this.rotX;
	}

	public float getRotY() {
		return this.rotY;
	}

	public float getRotZ() {
		return this.rotZ;
	}

	public BoneSnapshot setRotation(float x, float y, float z) {
		this.rotX = x;
		this.rotY = y;
		this.rotZ = z;
		return this;
	}

	public BoneSnapshot skipRender(boolean skip) {
		this.hidden = skip;
		return this;
	}

	public BoneSnapshot skipChildrenRender(boolean skip) {
		this.childrenHidden = skip;
		return this;
	}

	public boolean isHidden() {
		return this.hidden;
	}

	public boolean areChildrenHidden() {
		return this.childrenHidden;
	}
}
