// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

public abstract class DefaultedGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
	private final Identifier modelPath;
	private final Identifier texturePath;
	private final Identifier animationsPath;

	protected DefaultedGeoModel(Identifier assetSubpath) {
		this.modelPath = Identifier.fromNamespaceAndPath(assetSubpath.getNamespace(), subtype() + "/" + assetSubpath.getPath());
		this.texturePath = Identifier.fromNamespaceAndPath(assetSubpath.getNamespace(), "textures/" + subtype() + "/" + assetSubpath.getPath() + ".png");
		this.animationsPath = this.modelPath;
	}

	protected abstract String subtype();

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		return this.modelPath;
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		return this.texturePath;
	}

	@Override
	public Identifier getAnimationResource(T animatable) {
		return this.animationsPath;
	}
}
