/*
 * Draws a fixed glow texture at full brightness over the SkyStalkerEntity GeckoLib model.
 * getRenderType converts the render state's invisibility and glowing flags and its
 * INVISIBLE_TO_PLAYER ticket into a render type or null. submitRenderTask passes the texture and a
 * lambda wrapping the base submission to SkyStalkerRenderer.geckoGlowPass.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SkyStalkerRenderer;
import net.lanvirel.entity.SkyStalkerEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class SkyStalkerLayer extends AutoGlowingGeoLayer<SkyStalkerEntity, Void, LivingEntityRenderState> {
    /**
     * The same path appears in three other layers in this package, and this layer returns it for
     * every state.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/horrormothglow.png");

    public SkyStalkerLayer(GeoRenderer<SkyStalkerEntity, Void, LivingEntityRenderState> renderer) {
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

        // Checked before the outline case. An invisible entity whose ticket is unset or false is
        // drawn translucent.
        if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
            return RenderTypes.entityTranslucentCullItemTarget(texture);

        // Example: invisible, ticket true, glowing. This skips the branch above and returns an
        // outline.
        if (state.appearsGlowing() && state.isInvisible)
            return RenderTypes.outline(texture);

        // Invisible, ticket true, not glowing: null, so no type is produced.
        if (state.isInvisible)
            return null;

        // Visible: a z-offset cutout, with appearsGlowing forwarded.
        return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
    }

    /**
     * Any renderer other than SkyStalkerRenderer fails the cast. The base submission happens only
     * if geckoGlowPass calls the lambda.
     */
    @Override
    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        ((SkyStalkerRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
    }
}
