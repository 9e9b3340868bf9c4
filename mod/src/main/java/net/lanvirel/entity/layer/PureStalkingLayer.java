/*
 * Draws a constant full-bright glow texture over the PureStalkingEntity GeckoLib model.
 * getRenderType derives the render type from the state's invisibility and glowing flags and the
 * INVISIBLE_TO_PLAYER ticket. submitRenderTask passes the texture and a lambda for the base
 * submission to the PureStalkingRenderer's geckoGlowPass.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.PureStalkingRenderer;
import net.lanvirel.entity.PureStalkingEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class PureStalkingLayer extends AutoGlowingGeoLayer<PureStalkingEntity, Void, LivingEntityRenderState> {
    /**
     * Every state maps to this path. It is shared with several other layers here.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/horrormothglow.png");

    public PureStalkingLayer(GeoRenderer<PureStalkingEntity, Void, LivingEntityRenderState> renderer) {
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

        // With false as the fallback, an invisible entity whose ticket is missing or false takes
        // the translucent type.
        if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
            return RenderTypes.entityTranslucentCullItemTarget(texture);

        // Only visible entities, or those whose ticket is true, reach this. Invisible plus glowing
        // returns an outline.
        if (state.appearsGlowing() && state.isInvisible)
            return RenderTypes.outline(texture);

        // Invisible, ticket true, not glowing: null, so this pass produces no type.
        if (state.isInvisible)
            return null;

        // In the visible case, a z-offset cutout is used with appearsGlowing forwarded.
        return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
    }

    /**
     * A non-PureStalkingRenderer owner throws at the cast. super.submitRenderTask runs only when
     * geckoGlowPass invokes the lambda.
     */
    @Override
    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        ((PureStalkingRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
    }
}
