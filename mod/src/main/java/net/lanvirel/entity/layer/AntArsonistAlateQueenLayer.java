/*
 * Draws a full-bright glow overlay on the alate queen model, using a texture and a visibility flag
 * that the model stores in the render state. The pass is skipped unless that flag is set.
 * Otherwise the inherited glow submission is wrapped in a callback and handed, with the same
 * texture, to the renderer's geckoGlowPass. The render type chosen each frame follows the entity's
 * invisibility and glowing state.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.AntArsonistAlateQueenRenderer;
import net.lanvirel.entity.AntArsonistAlateQueenEntity;
import net.lanvirel.entity.model.AntArsonistAlateQueenModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class AntArsonistAlateQueenLayer
        extends
        AutoGlowingGeoLayer<AntArsonistAlateQueenEntity, Void, LivingEntityRenderState> {
    public AntArsonistAlateQueenLayer(
            GeoRenderer<AntArsonistAlateQueenEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected Identifier getTextureResource(LivingEntityRenderState renderState) {
        // The texture is read from render state on every call, so it can change between frames. A
        // null result makes getRenderType return null.
        return renderState.getGeckolibData(
                AntArsonistAlateQueenModel.DYNAMIC_GLOW_TEXTURE);
    }

    @Override
    protected int getBrightness(LivingEntityRenderState animatable) {
        // Full brightness makes the overlay ignore world lighting, so it stays lit in darkness.
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    protected RenderType getRenderType(
            LivingEntityRenderState renderState) {
        Identifier texture = getTextureResource(renderState);

        if (texture == null)
            return null;

        // Branch order matters here. An invisible entity that the player can still partly see gets
        // the translucent type even when it is glowing, so the outline branch is reached only when
        // INVISIBLE_TO_PLAYER is true.
        if (renderState.isInvisible
                && !renderState.getOrDefaultGeckolibData(
                        DataTickets.INVISIBLE_TO_PLAYER,
                        false)) {
            return RenderTypes.entityTranslucentCullItemTarget(texture);
        } else if (renderState.appearsGlowing()
                && renderState.isInvisible) {
            return RenderTypes.outline(texture);
        } else if (renderState.isInvisible) {
            // The entity is invisible, not glowing and hidden from the player, so no overlay type
            // is returned.
            return null;
        } else {
            // A visible entity takes the cutout type, and its glowing state is passed along to
            // that type.
            return RenderTypes.entityCutoutZOffset(texture,
                    renderState.appearsGlowing());
        }
    }

    @Override
    public void submitRenderTask(
            RenderPassInfo<LivingEntityRenderState> renderPassInfo,
            SubmitNodeCollector nodeCollector) {
        // The flag defaults to false, so an absent entry hides the overlay. The cast assumes this
        // layer was attached to an AntArsonistAlateQueenRenderer.
        if (!renderPassInfo.renderState().getOrDefaultGeckolibData(
                AntArsonistAlateQueenModel.DYNAMIC_GLOW_VISIBLE,
                false))
            return;

        ((AntArsonistAlateQueenRenderer) this.getRenderer())
                .geckoGlowPass(
                        this.getTextureResource(renderPassInfo.renderState()),
                        () -> super.submitRenderTask(renderPassInfo,
                                nodeCollector));
    }
}
