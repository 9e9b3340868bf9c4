/*
 * Draws TeleportGhostEntity through MobRenderer using a SlimeModel baked from the vanilla slime
 * layer. createRenderState supplies a plain LivingEntityRenderState, so no entity-specific state
 * is extracted, and getTextureLocation ignores the state it receives.
 */
package net.lanvirel.client.renderer;

import net.lanvirel.entity.TeleportGhostEntity;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.slime.SlimeModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

/**
 * Renders with the vanilla slime model and the entity's own texture, with no shadow, like the other
 * utility entities of the mod.
 */
public class TeleportGhostRenderer extends MobRenderer<TeleportGhostEntity, LivingEntityRenderState, SlimeModel> {
	/**
	 * Parsed once per renderer instance and returned for every entity, so all ghosts share one
	 * look.
	 */
	private final Identifier entityTexture = Identifier.parse("lanvirel:textures/entities/teleport_ghost.png");

	public TeleportGhostRenderer(EntityRendererProvider.Context context) {
		// The final argument is the shadow radius.
		super(context, new SlimeModel(context.bakeLayer(ModelLayers.SLIME)), 0f);
	}

	@Override
	public LivingEntityRenderState createRenderState() {
		return new LivingEntityRenderState();
	}

	@Override
	public Identifier getTextureLocation(LivingEntityRenderState state) {
		return entityTexture;
	}
}
