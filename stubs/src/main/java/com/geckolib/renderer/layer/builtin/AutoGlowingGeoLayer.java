// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.renderer.layer.builtin;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class AutoGlowingGeoLayer<T extends GeoAnimatable, O, R extends GeoRenderState> extends GeoRenderLayer<T, O, R> {
	public AutoGlowingGeoLayer(GeoRenderer<T, O, R> renderer) {
		super(renderer);
	}

	protected Identifier getTextureResource(R renderState) {
		Identifier base = this.renderer.getTextureLocation(renderState);
		String path = base.getPath();
		return Identifier.fromNamespaceAndPath(base.getNamespace(), (path.endsWith(".png") ? path.substring(0, path.length() - 4) : path) + "_glowmask.png");
	}

	protected int getBrightness(R renderState) {
		return LightTexture.FULL_BRIGHT;
	}

	protected RenderType getRenderType(R renderState) {
		Identifier texture = getTextureResource(renderState);
		return texture == null ? null : RenderTypes.eyes(texture);
	}

	@Override
	public void submitRenderTask(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector submitNodeCollector) {
		RenderType renderType = getRenderType(renderPassInfo.renderState());
		if (renderType != null)
			this.renderer.submitRenderTasks(new RenderPassInfo<>(renderPassInfo.renderer(), renderPassInfo.renderState(), renderPassInfo.poseStack(), renderPassInfo.model(),
					renderPassInfo.cameraState(), getBrightness(renderPassInfo.renderState()), renderPassInfo.packedOverlay(), renderPassInfo.renderColor(), renderPassInfo.willRender()),
					submitNodeCollector, renderType);
	}
}
