// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.renderer.layer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;

import java.util.function.BiConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;

public abstract class GeoRenderLayer<T extends GeoAnimatable, O, R extends GeoRenderState> {
	protected final GeoRenderer<T, O, R> renderer;

	public GeoRenderLayer(GeoRenderer<T, O, R> renderer) {
		this.renderer = renderer;
	}

	public GeoRenderer<T, O, R> getRenderer() {
		return this.renderer;
	}

	public void addPerBoneRender(RenderPassInfo<R> renderPassInfo, BiConsumer<GeoBone, PerBoneRender<R>> consumer) {
	}

	public void submitRenderTask(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector submitNodeCollector) {
	}
}
