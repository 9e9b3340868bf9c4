// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.util;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

public final class RenderUtil {
	private RenderUtil() {
	}

	/**
	 * Here only the pivot point and the rotation are applied to the matrix. GeckoLib's version
	 * also applies the bone's position offset and scale.
	 */
	public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
		bone.translateToPivotPoint(poseStack);
		float x = bone.frameSnapshot != null ? bone.frameSnapshot.getRotX() : bone.baseRotX();
		float y = bone.frameSnapshot != null ? bone.frameSnapshot.getRotY() : bone.baseRotY();
		float z = bone.frameSnapshot != null ? bone.frameSnapshot.getRotZ() : bone.baseRotZ();
		poseStack.mulPose(Axis.ZP.rotation(z));
		poseStack.mulPose(Axis.YP.rotation(y));
		poseStack.mulPose(Axis.XP.rotation(x));
		poseStack.translate(-bone.pivotX() / 16f, -bone.pivotY() / 16f, -bone.pivotZ() / 16f);
	}

	public static void prepMatrixForBoneAndUpdateListeners(PoseStack poseStack, GeoBone bone, RenderPassInfo<?> renderPassInfo) {
		prepMatrixForBone(poseStack, bone);
	}

	public static void transformToBone(PoseStack poseStack, GeoBone bone) {
		prepMatrixForBone(poseStack, bone);
	}
}
