/*
 * Overlays one full-bright glow texture on the ScorpioidBloodlusterEntity GeckoLib model.
 * getRenderType picks a type from the state's invisibility, INVISIBLE_TO_PLAYER ticket and glowing
 * flag, and for visible entities uses the eyes type rather than a cutout. submitRenderTask gives
 * the ScorpioidBloodlusterRenderer the texture and a lambda for the base submission.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.ScorpioidBloodlusterRenderer;
import net.lanvirel.entity.ScorpioidBloodlusterEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class ScorpioidBloodlusterLayer extends AutoGlowingGeoLayer<ScorpioidBloodlusterEntity, Void, LivingEntityRenderState> {
    /**
     * This texture is returned for every render state.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/scorpioidglow.png");

    public ScorpioidBloodlusterLayer(GeoRenderer<ScorpioidBloodlusterEntity, Void, LivingEntityRenderState> renderer) {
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

        // Because false is the default, an invisible entity without a true ticket is translucent,
        // and this is checked before the glow check.
        if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
            return RenderTypes.entityTranslucentCullItemTarget(texture);

        // This is reached only if the entity is visible or the ticket is true. Invisible and
        // glowing gives an outline.
        if (state.appearsGlowing() && state.isInvisible)
            return RenderTypes.outline(texture);

        // Invisible, ticket true, not glowing: null, so no type is produced.
        if (state.isInvisible)
            return null;

        // Unlike a cutout, the eyes type takes only the texture, so appearsGlowing does not affect
        // the visible case here.
        return RenderTypes.eyes(texture);
    }

    /**
     * The cast needs a ScorpioidBloodlusterRenderer owner. The inherited submission runs only when
     * geckoGlowPass invokes the lambda.
     */
    @Override
    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        ((ScorpioidBloodlusterRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
    }
}
