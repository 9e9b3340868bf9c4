/*
 * Paints the sphere entity's fixed glow texture at full brightness, selects the render type from
 * invisibility, the INVISIBLE_TO_PLAYER ticket and glowing, and hands the layer's submission to
 * the sphere renderer's glow pass as a callback.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.TormentorSphereRenderer;
import net.lanvirel.entity.TormentorSphereEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class TormentorSphereLayer extends AutoGlowingGeoLayer<TormentorSphereEntity, Void, LivingEntityRenderState> {
    /**
     * Returned by getTextureResource for every render state, so the layer never varies its
     * texture.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/torment_neutron_sphere.png");

    public TormentorSphereLayer(GeoRenderer<TormentorSphereEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected Identifier getTextureResource(LivingEntityRenderState renderState) {
        return GLOW;
    }

    @Override
    protected int getBrightness(LivingEntityRenderState state) {
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    protected RenderType getRenderType(LivingEntityRenderState state) {
        Identifier texture = getTextureResource(state);
        if (texture == null)
            return null;
        // Example: an invisible sphere with INVISIBLE_TO_PLAYER false gets the translucent type
        // even when glowing, because this test precedes the outline test.
        if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
            return RenderTypes.entityTranslucentCullItemTarget(texture);
        if (state.appearsGlowing() && state.isInvisible)
            return RenderTypes.outline(texture);
        // Invisible to the player and not glowing gives null, so nothing is drawn by this layer.
        if (state.isInvisible)
            return null;
        return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
    }

    /**
     * Only works when attached to a TormentorSphereRenderer, since the cast otherwise throws
     * ClassCastException; super.submitRenderTask runs only if geckoGlowPass invokes the callback.
     */
    @Override
    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        ((TormentorSphereRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()),
                () -> super.submitRenderTask(pass, tasks));
    }
}
