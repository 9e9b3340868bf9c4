/*
 * Adds a full-bright glow overlay to the DraconicFlyStalkEntity GeckoLib model, always using one
 * texture. getRenderType maps the render state's invisibility and glowing flags to a render type,
 * or to none. submitRenderTask gives the DraconicFlyStalkRenderer that texture plus a lambda that
 * performs the inherited submission.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.DraconicFlyStalkRenderer;
import net.lanvirel.entity.DraconicFlyStalkEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class DraconicFlyStalkLayer extends AutoGlowingGeoLayer<DraconicFlyStalkEntity, Void, LivingEntityRenderState> {
    /**
     * getRenderType and submitRenderTask both read this through getTextureResource, so changing
     * that method changes both.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/draconicglow.png");

    public DraconicFlyStalkLayer(GeoRenderer<DraconicFlyStalkEntity, Void, LivingEntityRenderState> renderer) {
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

        // With the default of false, a missing INVISIBLE_TO_PLAYER ticket on an invisible entity
        // selects the translucent type.
        if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
            return RenderTypes.entityTranslucentCullItemTarget(texture);

        // This is reached only if the entity is visible or the ticket is true. Invisible and
        // glowing here yields an outline type.
        if (state.appearsGlowing() && state.isInvisible)
            return RenderTypes.outline(texture);

        // Invisible, marked invisible to the player and not glowing: returning null leaves the
        // pass with no type.
        if (state.isInvisible)
            return null;

        // The normal visible case is a z-offset cutout, with the glowing flag forwarded.
        return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
    }

    /**
     * This requires a DraconicFlyStalkRenderer owner, or the cast fails. The inherited submission
     * happens only when geckoGlowPass calls the supplied lambda.
     */
    @Override
    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        ((DraconicFlyStalkRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
    }
}
