/*
 * Applies a fixed emissive texture at full-bright light to the RushScareEntity GeckoLib model.
 * getRenderType chooses among translucent, outline, cutout or null based on the render state.
 * submitRenderTask routes the base submission through RushScareRenderer.geckoGlowPass as a lambda,
 * together with the texture.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.RushScareRenderer;
import net.lanvirel.entity.RushScareEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class RushScareLayer extends AutoGlowingGeoLayer<RushScareEntity, Void, LivingEntityRenderState> {
    /**
     * This texture is returned for every state. getRenderType and submitRenderTask both obtain it
     * via getTextureResource.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/horrormothglow.png");

    public RushScareLayer(GeoRenderer<RushScareEntity, Void, LivingEntityRenderState> renderer) {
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

        // First match wins. An invisible entity with the ticket false or absent is translucent,
        // whether or not it glows.
        if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
            return RenderTypes.entityTranslucentCullItemTarget(texture);

        // Example: invisible, ticket true, glowing. The translucent branch is skipped, so this
        // outline type is returned.
        if (state.appearsGlowing() && state.isInvisible)
            return RenderTypes.outline(texture);

        // Invisible with ticket true and no glow yields null for this pass.
        if (state.isInvisible)
            return null;

        // A visible entity gets a z-offset cutout, with the glowing flag passed in.
        return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
    }

    /**
     * The layer must sit on a RushScareRenderer, or the cast fails. The base submission runs only
     * if the lambda is called.
     */
    @Override
    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        ((RushScareRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
    }
}
