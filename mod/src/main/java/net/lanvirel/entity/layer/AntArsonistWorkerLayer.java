/*
 * Provides the worker's glow overlay, lit at full brightness with a texture the worker model
 * supplies through render state. The model's visibility flag gates each pass. An enabled pass
 * hands the inherited submission to the worker renderer's geckoGlowPass as a callback, along with
 * the texture. The render type varies with invisibility and glowing.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.AntArsonistWorkerRenderer;
import net.lanvirel.entity.AntArsonistWorkerEntity;
import net.lanvirel.entity.model.AntArsonistWorkerModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class AntArsonistWorkerLayer extends AutoGlowingGeoLayer<AntArsonistWorkerEntity, Void, LivingEntityRenderState> {
    public AntArsonistWorkerLayer(GeoRenderer<AntArsonistWorkerEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);

    }

    @Override
    protected Identifier getTextureResource(LivingEntityRenderState renderState) {
        // The texture comes per frame from render state, and a null texture leads to no render
        // type.
        return renderState.getGeckolibData(AntArsonistWorkerModel.DYNAMIC_GLOW_TEXTURE);
    }

    @Override
    protected int getBrightness(LivingEntityRenderState animatable) {
        // The overlay uses maximum light regardless of the entity's surroundings.
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    protected RenderType getRenderType(LivingEntityRenderState renderState) {
        Identifier texture = getTextureResource(renderState);

        if (texture == null)
            return null;

        // Checked before the outline case, so a partly visible invisible worker is always drawn
        // translucent, even while glowing.
        if (renderState.isInvisible && !renderState.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false)) {
            return RenderTypes.entityTranslucentCullItemTarget(texture);
        } else if (renderState.appearsGlowing() && renderState.isInvisible) {
            return RenderTypes.outline(texture);
        } else if (renderState.isInvisible) {
            // Hidden from the player and not glowing, so the overlay is left out.
            return null;
        } else {
            // A visible worker gets the cutout type, with its glowing state passed along to it.
            return RenderTypes.entityCutoutZOffset(texture, renderState.appearsGlowing());
        }
    }

    @Override
    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> renderPassInfo, SubmitNodeCollector nodeCollector) {
        // An absent flag reads as false and skips the overlay. The cast expects the owning
        // renderer to be an AntArsonistWorkerRenderer.
        if (!renderPassInfo.renderState().getOrDefaultGeckolibData(AntArsonistWorkerModel.DYNAMIC_GLOW_VISIBLE, false))
            return;

        ((AntArsonistWorkerRenderer) this.getRenderer()).geckoGlowPass(
                this.getTextureResource(renderPassInfo.renderState()),
                () -> super.submitRenderTask(renderPassInfo, nodeCollector)
        );
    }
}
