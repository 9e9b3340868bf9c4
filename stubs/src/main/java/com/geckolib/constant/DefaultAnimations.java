// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.constant;

import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

public final class DefaultAnimations {
	private DefaultAnimations() {
	}

	public static void hardcodedHeadRotation(RenderPassInfo<?> renderPassInfo, BoneSnapshots snapshots, String headBoneName) {
		GeoRenderState state = renderPassInfo.renderState();
		float yaw = state.getOrDefaultGeckolibData(DataTickets.ENTITY_YAW, 0f);
		float pitch = state.getOrDefaultGeckolibData(DataTickets.ENTITY_PITCH, 0f);
		snapshots.ifPresent(headBoneName, head -> head.setRotation(head.getRotX() - pitch * (float) (Math.PI / 180), head.getRotY() - yaw * (float) (Math.PI / 180), head.getRotZ()));
	}
}
