/*
 * Renders the scorpioid summon's glow texture at full brightness as a separate layer, picking a
 * render type from the entity's invisibility and glowing flags and passing the actual submission
 * through the scorpioid renderer's glow pass.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.TormentorScorpioidSummonRenderer;
import net.lanvirel.entity.TormentorScorpioidSummonEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class TormentorScorpioidSummonLayer
        extends AutoGlowingGeoLayer<TormentorScorpioidSummonEntity, Void, LivingEntityRenderState> {
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/tormentscorpioidglow.png");

    public TormentorScorpioidSummonLayer(GeoRenderer<TormentorScorpioidSummonEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected Identifier getTextureResource(LivingEntityRenderState renderState) {
        return GLOW;
    }

    @Override
    protected int getBrightness(LivingEntityRenderState state) {
        // Full brightness keeps the glow at the same intensity regardless of world light.
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    protected RenderType getRenderType(LivingEntityRenderState state) {
        Identifier texture = getTextureResource(state);
        if (texture == null)
            return null;
        // Checked first, so invisible entities with INVISIBLE_TO_PLAYER false or unset become
        // translucent; every later invisible case therefore has that flag set.
        if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
            return RenderTypes.entityTranslucentCullItemTarget(texture);
        if (state.appearsGlowing() && state.isInvisible)
            return RenderTypes.outline(texture);
        if (state.isInvisible)
            return null;
        // Visible case: a z-offset cutout, with appearsGlowing passed as its outline flag.
        return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
    }

    /**
     * Casting getRenderer() requires this layer to be added to a TormentorScorpioidSummonRenderer;
     * geckoGlowPass receives the glow texture and a callback that performs the inherited
     * submission.
     */
    @Override
    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        ((TormentorScorpioidSummonRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()),
                () -> super.submitRenderTask(pass, tasks));
    }
}
