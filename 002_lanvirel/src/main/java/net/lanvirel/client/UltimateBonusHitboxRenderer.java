/*
 * Client renderer for the bonus hitbox entity; it only supplies a plain EntityRenderState and sets
 * the shadow radius to zero, so no shadow is drawn under it.
 */
package net.lanvirel.client;

import net.lanvirel.entity.UltimateBonusHitbox;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public final class UltimateBonusHitboxRenderer extends EntityRenderer<UltimateBonusHitbox, EntityRenderState> {
	public UltimateBonusHitboxRenderer(EntityRendererProvider.Context context) {
		super(context);
		shadowRadius = 0.0F;
	}

	@Override
	public EntityRenderState createRenderState() {
		return new EntityRenderState();
	}
}
