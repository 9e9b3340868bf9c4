/*
 * Overlays one fixed glow texture, lit full-bright, on the EntropyConduitEntity GeckoLib model.
 * getRenderType resolves that texture into a render type using invisibility, the
 * INVISIBLE_TO_PLAYER ticket and the glowing flag. submitRenderTask delegates to
 * EntropyConduitRenderer.geckoGlowPass, which receives the texture and the base submission as a
 * lambda.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.EntropyConduitRenderer;
import net.lanvirel.entity.EntropyConduitEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class EntropyConduitLayer extends AutoGlowingGeoLayer<EntropyConduitEntity, Void, LivingEntityRenderState> {
    /**
     * Returned for every state, so the glow never varies between frames or entities.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/diabolos_glow.png");

    public EntropyConduitLayer(GeoRenderer<EntropyConduitEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected Identifier getTextureResource(LivingEntityRenderState renderState) {
        return GLOW;
    }

    // Full-bright packed light
    @Override
    protected int getBrightness(LivingEntityRenderState state) {
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    protected RenderType getRenderType(LivingEntityRenderState state) {
        Identifier texture = getTextureResource(state);

        if (texture == null)
            return null;

        // An unset ticket counts as false, so an invisible entity with no data attached is drawn
        // translucent.
        if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
            return RenderTypes.entityTranslucentCullItemTarget(texture);

        // This runs only when the entity is not invisible or the ticket is true. An invisible
        // entity that is glowing gets an outline.
        if (state.appearsGlowing() && state.isInvisible)
            return RenderTypes.outline(texture);

        // Invisible, ticket true and not glowing: null, and nothing is drawn by this type.
        if (state.isInvisible)
            return null;

        // Visible entities use a z-offset cutout, with glowing forwarded.
        return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
    }

    /**
     * This fails with a cast error on any other renderer. The inherited submission depends on
     * geckoGlowPass calling the lambda.
     */
    @Override
    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        ((EntropyConduitRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
    }
}
