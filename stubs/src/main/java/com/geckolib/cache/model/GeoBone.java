// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.cache.model;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class GeoBone {
	public BoneSnapshot frameSnapshot;
	private final String name;
	private final float pivotX;
	private final float pivotY;
	private final float pivotZ;
	private final float baseRotX;
	private final float baseRotY;
	private final float baseRotZ;
	private final GeoBone[] children;
	private GeoBone parent;

	public GeoBone(String name, float pivotX, float pivotY, float pivotZ, float baseRotX, float baseRotY, float baseRotZ, GeoBone[] children) {
		this.name = name;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		this.pivotZ = pivotZ;
		this.baseRotX = baseRotX;
		this.baseRotY = baseRotY;
		this.baseRotZ = baseRotZ;
		this.children = children;
		for (GeoBone child : children)
			child.parent = this;
	}

	public String name() {
		return this.name;
	}

	public float pivotX() {
		return this.pivotX;
	}

	public float pivotY() {
		return this.pivotY;
	}

	public float pivotZ() {
		return this.pivotZ;
	}

	public float baseRotX() {
		return this.baseRotX;
	}

	public float baseRotY() {
		return this.baseRotY;
	}

	public float baseRotZ() {
		return this.baseRotZ;
	}

	public GeoBone parent() {
		return this.parent;
	}

	public GeoBone[] children() {
		return this.children;
	}

	public void translateToPivotPoint(PoseStack poseStack) {
		poseStack.translate(this.pivotX / 16f, this.pivotY / 16f, this.pivotZ / 16f);
	}

	/**
	 * Draws nothing in this stub; the library's bone render submits its geometry.
	 */
	public void render(RenderPassInfo<?> renderPassInfo, PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int renderColor) {
	}
}
