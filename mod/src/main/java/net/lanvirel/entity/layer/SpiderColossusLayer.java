/*
 * Draws the colossus's glow overlay at full brightness from one fixed texture. Unlike the layers
 * that read their glow texture from render state, it has no visibility flag to check, so every
 * pass hands the inherited submission to the renderer's geckoGlowPass along with that texture. The
 * render type still follows the entity's invisibility and glowing state.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.SpiderColossusRenderer;
import net.lanvirel.entity.SpiderColossusEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class SpiderColossusLayer
        extends
        AutoGlowingGeoLayer<SpiderColossusEntity, Void, LivingEntityRenderState> {
    /**
     * A single constant texture, shared by all colossus instances, is returned for every render
     * state.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath(
            "lanvirel",
            "textures/entities/mega_goliath_glow.png");

    public SpiderColossusLayer(
            GeoRenderer<SpiderColossusEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected Identifier getTextureResource(LivingEntityRenderState renderState) {
        // The render state is ignored, so the texture never varies between frames.
        return GLOW;
    }

    @Override
    protected int getBrightness(LivingEntityRenderState animatable) {
        // Full brightness lets the overlay stay lit in darkness.
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    protected RenderType getRenderType(
            LivingEntityRenderState renderState) {
        Identifier texture = getTextureResource(renderState);

        if (texture == null)
            return null;

        // Example: an invisible colossus still partly visible to the player is drawn translucent.
        // If it is hidden from the player but glowing, only its outline is drawn.
        if (renderState.isInvisible
                && !renderState.getOrDefaultGeckolibData(
                        DataTickets.INVISIBLE_TO_PLAYER,
                        false)) {
            return RenderTypes.entityTranslucentCullItemTarget(texture);
        } else if (renderState.appearsGlowing()
                && renderState.isInvisible) {
            return RenderTypes.outline(texture);
        } else if (renderState.isInvisible) {
            // Invisible, hidden from the player and not glowing, so the overlay is not drawn.
            return null;
        } else {
            // A visible colossus gets the cutout type, with its glowing state passed along.
            return RenderTypes.entityCutoutZOffset(texture,
                    renderState.appearsGlowing());
        }
    }

    /**
     * There is no gate here, so the callback reaches geckoGlowPass on every pass. The cast
     * requires the owner to be a SpiderColossusRenderer.
     */
    @Override
    public void submitRenderTask(
            RenderPassInfo<LivingEntityRenderState> renderPassInfo,
            SubmitNodeCollector nodeCollector) {
        ((SpiderColossusRenderer) this.getRenderer())
                .geckoGlowPass(
                        this.getTextureResource(renderPassInfo.renderState()),
                        () -> super.submitRenderTask(renderPassInfo,
                                nodeCollector));
    }
}
