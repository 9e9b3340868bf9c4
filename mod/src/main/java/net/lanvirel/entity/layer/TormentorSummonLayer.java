/*
 * Draws the summon's glow overlay at full brightness, with the texture and visibility flag
 * supplied by the summon model through render state. It also supports a tinted, possibly
 * see-through glow. For each enabled pass, the render color in render state is temporarily
 * replaced by the renderer's GLOW_TINT while geckoGlowPass runs the inherited submission, then put
 * back. When that tint's alpha is below opaque, getRenderType switches to a translucent type.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.TormentorSummonRenderer;
import net.lanvirel.entity.TormentorSummonEntity;
import net.lanvirel.entity.model.TormentorSummonModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class TormentorSummonLayer
        extends
        AutoGlowingGeoLayer<TormentorSummonEntity, Void, LivingEntityRenderState> {
    public TormentorSummonLayer(
            GeoRenderer<TormentorSummonEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected Identifier getTextureResource(LivingEntityRenderState renderState) {
        // The texture is read per frame, and a null texture makes getRenderType return null.
        return renderState.getGeckolibData(
                TormentorSummonModel.DYNAMIC_GLOW_TEXTURE);
    }

    @Override
    protected int getBrightness(LivingEntityRenderState animatable) {
        // The overlay ignores world light and is drawn at maximum brightness.
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    protected RenderType getRenderType(
            LivingEntityRenderState renderState) {
        Identifier texture = getTextureResource(renderState);

        if (texture == null)
            return null;

        // The invisibility branches take precedence, so the tint's alpha only matters for a
        // visible summon.
        if (renderState.isInvisible
                && !renderState.getOrDefaultGeckolibData(
                        DataTickets.INVISIBLE_TO_PLAYER,
                        false)) {
            return RenderTypes.entityTranslucentCullItemTarget(texture);
        } else if (renderState.appearsGlowing()
                && renderState.isInvisible) {
            return RenderTypes.outline(texture);
        } else if (renderState.isInvisible) {
            return null;
        } else {
            // Use the translucent type when the glow tint's alpha is below 255
            int argb = renderState.getOrDefaultGeckolibData(
                    TormentorSummonRenderer.GLOW_TINT,
                    0xFFFFFFFF);
            // The unsigned shift isolates alpha as 0 to 255. For example, 0x80FF0000 gives 128 and
            // goes translucent, while the default 0xFFFFFFFF gives 255 and falls through to
            // cutout.
            if ((argb >>> 24) < 0xFF)
                return RenderTypes.entityTranslucent(texture);
            return RenderTypes.entityCutoutZOffset(texture, renderState.appearsGlowing());
        }
    }

    @Override
    public void submitRenderTask(
            RenderPassInfo<LivingEntityRenderState> renderPassInfo,
            SubmitNodeCollector nodeCollector) {
        // A missing flag counts as false, and in that case the render color is never touched.
        if (!renderPassInfo.renderState().getOrDefaultGeckolibData(
                TormentorSummonModel.DYNAMIC_GLOW_VISIBLE,
                false))
            return;

        // Swap the render color for the glow tint during the glow pass, then restore it
        var ticket = DataTickets.RENDER_COLOR;
        // If no render color was set, white is saved, so the restore writes white rather than
        // leaving the entry absent.
        int saved = renderPassInfo.renderState().getOrDefaultGeckolibData(ticket, 0xFFFFFFFF);
        // The tint is written into RENDER_COLOR, so the inherited submission run inside the pass
        // draws with it.
        renderPassInfo.renderState().addGeckolibData(ticket,
                renderPassInfo.renderState().getOrDefaultGeckolibData(TormentorSummonRenderer.GLOW_TINT, 0xFFFFFFFF));
        try {
            ((TormentorSummonRenderer) this.getRenderer())
                    .geckoGlowPass(
                            this.getTextureResource(renderPassInfo.renderState()),
                            () -> super.submitRenderTask(renderPassInfo, nodeCollector));
        } finally {
            // Because this runs in finally, the original color is restored even if the glow pass
            // throws, and later layers see the color they expect.
            renderPassInfo.renderState().addGeckolibData(ticket, saved);
        }
    }
}
