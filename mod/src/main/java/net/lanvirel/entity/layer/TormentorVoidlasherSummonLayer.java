/*
 * Gives the voidlasher summon a full-bright glow layer with one fixed texture; the render type
 * depends on invisibility and glowing, and each submission is wrapped by the voidlasher renderer's
 * glow pass.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.TormentorVoidlasherSummonRenderer;
import net.lanvirel.entity.TormentorVoidlasherSummonEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class TormentorVoidlasherSummonLayer
        extends AutoGlowingGeoLayer<TormentorVoidlasherSummonEntity, Void, LivingEntityRenderState> {
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/tormenteddraconicglow.png");

    public TormentorVoidlasherSummonLayer(GeoRenderer<TormentorVoidlasherSummonEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected Identifier getTextureResource(LivingEntityRenderState renderState) {
        return GLOW;
    }

    @Override
    protected int getBrightness(LivingEntityRenderState state) {
        // Full-bright light value, so the glow texture is not darkened by surrounding light.
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    protected RenderType getRenderType(LivingEntityRenderState state) {
        Identifier texture = getTextureResource(state);
        if (texture == null)
            return null;
        // Branch order decides the result: invisible without the INVISIBLE_TO_PLAYER ticket set
        // gives translucent, invisible with it set gives an outline when glowing or null
        // otherwise, and a visible entity falls through to the cutout.
        if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
            return RenderTypes.entityTranslucentCullItemTarget(texture);
        if (state.appearsGlowing() && state.isInvisible)
            return RenderTypes.outline(texture);
        if (state.isInvisible)
            return null;
        return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
    }

    /**
     * The renderer supplied at construction must be a TormentorVoidlasherSummonRenderer for this
     * cast to succeed; the callback passed with the glow texture performs the inherited
     * submission.
     */
    @Override
    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        ((TormentorVoidlasherSummonRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()),
                () -> super.submitRenderTask(pass, tasks));
    }
}
