/*
 * Adds a glow layer for the drone that ignores world light. Its texture and on/off flag come from
 * data the drone model writes into the render state. When the flag is on, the inherited glow
 * submission is passed as a callback to the drone renderer's geckoGlowPass, together with the
 * texture. getRenderType picks translucent, outline, none or cutout from the entity's invisibility
 * and glowing state.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.AntArsonistDroneRenderer;
import net.lanvirel.entity.AntArsonistDroneEntity;
import net.lanvirel.entity.model.AntArsonistDroneModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class AntArsonistDroneLayer
        extends
        AutoGlowingGeoLayer<AntArsonistDroneEntity, Void, LivingEntityRenderState> {
    public AntArsonistDroneLayer(
            GeoRenderer<AntArsonistDroneEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected Identifier getTextureResource(LivingEntityRenderState renderState) {
        // The texture is looked up fresh each frame, and a null texture yields a null render type
        // below.
        return renderState.getGeckolibData(
                AntArsonistDroneModel.DYNAMIC_GLOW_TEXTURE);
    }

    @Override
    protected int getBrightness(LivingEntityRenderState animatable) {
        // FULL_BRIGHT keeps the glow at maximum light regardless of surroundings.
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    protected RenderType getRenderType(
            LivingEntityRenderState renderState) {
        Identifier texture = getTextureResource(renderState);
        if (texture == null)
            return null;
        // This check runs first, so an invisible drone that stays faintly visible to the player is
        // drawn translucent even if it also glows.
        if (renderState.isInvisible
                && !renderState.getOrDefaultGeckolibData(
                        DataTickets.INVISIBLE_TO_PLAYER,
                        false)) {
            return RenderTypes.entityTranslucentCullItemTarget(texture);
        } else if (renderState.appearsGlowing()
                && renderState.isInvisible) {
            return RenderTypes.outline(texture);
        } else if (renderState.isInvisible) {
            // Fully hidden and not glowing: nothing is drawn.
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
        // A missing visibility flag counts as false and skips the pass. Otherwise the renderer is
        // cast to AntArsonistDroneRenderer, which only succeeds if this layer belongs to one.
        if (!renderPassInfo.renderState().getOrDefaultGeckolibData(
                AntArsonistDroneModel.DYNAMIC_GLOW_VISIBLE, false))
            return;
        ((AntArsonistDroneRenderer) this.getRenderer()).geckoGlowPass(
                this.getTextureResource(renderPassInfo.renderState()),
                () -> super.submitRenderTask(renderPassInfo, nodeCollector));
    }
}
