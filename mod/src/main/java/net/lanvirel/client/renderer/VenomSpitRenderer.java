/*
 * Adds no drawing logic of its own; the constructor passes the renderer context unchanged to
 * ThrownItemRenderer, which does all the work for VenomSpitEntity.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.VenomSpitEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;

/**
 * Draws the projectile as its item, like the other thrown-item projectiles of the mod.
 */
public class VenomSpitRenderer extends ThrownItemRenderer<VenomSpitEntity> {
	public VenomSpitRenderer(EntityRendererProvider.Context context) {
		super(context);
	}
}
