/*
 * Adds no drawing logic of its own; the constructor passes the renderer context unchanged to
 * ThrownItemRenderer, which does all the work for GenesisShotEntity.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.GenesisShotEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;

/**
 * Draws the projectile as its item, like the other thrown-item projectiles of the mod.
 */
public class GenesisShotRenderer extends ThrownItemRenderer<GenesisShotEntity> {
	public GenesisShotRenderer(EntityRendererProvider.Context context) {
		super(context);
	}
}
