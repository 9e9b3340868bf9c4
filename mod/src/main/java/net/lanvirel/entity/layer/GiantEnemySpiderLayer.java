/*
 * Adds a full-bright emissive texture pass to the GiantEnemySpiderEntity GeckoLib model.
 * getRenderType picks a translucent, outline, cutout or null type from the render state's flags.
 * submitRenderTask hands the texture and the base-class submission, wrapped in a lambda, to the
 * GiantEnemySpiderRenderer.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.GiantEnemySpiderRenderer;
import net.lanvirel.entity.GiantEnemySpiderEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class GiantEnemySpiderLayer extends AutoGlowingGeoLayer<GiantEnemySpiderEntity, Void, LivingEntityRenderState> {
    /**
     * This is the only texture this layer returns. It is read again in getRenderType and
     * submitRenderTask through getTextureResource.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/spiderlarvaeglow.png");

    public GiantEnemySpiderLayer(GeoRenderer<GiantEnemySpiderEntity, Void, LivingEntityRenderState> renderer) {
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

        // This comes first, so an invisible entity without a true INVISIBLE_TO_PLAYER ticket is
        // translucent even if it is glowing.
        if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
            return RenderTypes.entityTranslucentCullItemTarget(texture);

        // Example: invisible, ticket true, glowing. This skips the translucent branch and returns
        // an outline.
        if (state.appearsGlowing() && state.isInvisible)
            return RenderTypes.outline(texture);

        // Invisible and ticket true, but not glowing: no render type is returned.
        if (state.isInvisible)
            return null;

        // A visible spider gets a z-offset cutout, with the glowing flag passed in.
        return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
    }

    /**
     * The owner must be a GiantEnemySpiderRenderer for the cast to succeed. The base submission
     * only happens inside the lambda, if geckoGlowPass runs it.
     */
    @Override
    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        ((GiantEnemySpiderRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
    }
}
