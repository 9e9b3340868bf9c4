/*
 * Renders the soldier's emissive overlay at full brightness, with the texture and the visibility
 * flag taken from the soldier model's render-state data. submitRenderTask returns early when the
 * flag is off. When it is on, it routes the inherited submission through the soldier renderer's
 * geckoGlowPass as a deferred callback. The render type comes from getRenderType, based on
 * invisibility and glowing.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.AntArsonistSoldierRenderer;
import net.lanvirel.entity.AntArsonistSoldierEntity;
import net.lanvirel.entity.model.AntArsonistSoldierModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class AntArsonistSoldierLayer
        extends
        AutoGlowingGeoLayer<AntArsonistSoldierEntity, Void, LivingEntityRenderState> {
    public AntArsonistSoldierLayer(
            GeoRenderer<AntArsonistSoldierEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected Identifier getTextureResource(LivingEntityRenderState renderState) {
        // Because this may be null, getRenderType guards against a null texture before choosing a
        // type.
        return renderState.getGeckolibData(
                AntArsonistSoldierModel.DYNAMIC_GLOW_TEXTURE);
    }

    @Override
    protected int getBrightness(LivingEntityRenderState animatable) {
        // The overlay is lit at maximum brightness whatever the world light is.
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    protected RenderType getRenderType(
            LivingEntityRenderState renderState) {
        Identifier texture = getTextureResource(renderState);

        if (texture == null)
            return null;

        // Example: an invisible soldier with INVISIBLE_TO_PLAYER false gets the translucent type.
        // The same soldier with the flag true and glowing on gets the outline type instead.
        if (renderState.isInvisible
                && !renderState.getOrDefaultGeckolibData(
                        DataTickets.INVISIBLE_TO_PLAYER,
                        false)) {
            return RenderTypes.entityTranslucentCullItemTarget(texture);
        } else if (renderState.appearsGlowing()
                && renderState.isInvisible) {
            return RenderTypes.outline(texture);
        } else if (renderState.isInvisible) {
            // Invisible, hidden from the player and not glowing, so the overlay is skipped.
            return null;
        } else {
            return RenderTypes.entityCutoutZOffset(texture,
                    renderState.appearsGlowing());
        }
    }

    @Override
    public void submitRenderTask(
            RenderPassInfo<LivingEntityRenderState> renderPassInfo,
            SubmitNodeCollector nodeCollector) {
        // Defaulting to false means the glow only appears once the model has set the flag to true.
        // The cast requires an AntArsonistSoldierRenderer as owner.
        if (!renderPassInfo.renderState().getOrDefaultGeckolibData(
                AntArsonistSoldierModel.DYNAMIC_GLOW_VISIBLE, false))
            return;

        ((AntArsonistSoldierRenderer) this.getRenderer()).geckoGlowPass(
                this.getTextureResource(renderPassInfo.renderState()),
                () -> super.submitRenderTask(renderPassInfo, nodeCollector));
    }
}
