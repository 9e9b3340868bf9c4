/*
 * Draws the moth summon's glow as a fixed texture at full brightness, choosing its render type
 * from invisibility and glowing state, and routes its submission through the moth renderer's glow
 * pass.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.TormentorMothSummonRenderer;
import net.lanvirel.entity.TormentorMothSummonEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class TormentorMothSummonLayer
        extends AutoGlowingGeoLayer<TormentorMothSummonEntity, Void, LivingEntityRenderState> {
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/tormentmothglow.png");

    public TormentorMothSummonLayer(GeoRenderer<TormentorMothSummonEntity, Void, LivingEntityRenderState> renderer) {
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
        // Order matters: an invisible entity whose INVISIBLE_TO_PLAYER flag is false or absent is
        // drawn translucent, so the outline and null branches below apply only when that flag is
        // true.
        if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
            return RenderTypes.entityTranslucentCullItemTarget(texture);
        if (state.appearsGlowing() && state.isInvisible)
            return RenderTypes.outline(texture);
        // Example: an entity that is invisible, flagged invisible to the player and not glowing
        // returns null, so this layer draws nothing.
        if (state.isInvisible)
            return null;
        return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
    }

    /**
     * The owning renderer must be a TormentorMothSummonRenderer or the cast throws
     * ClassCastException; the superclass submission runs inside the callback given to
     * geckoGlowPass along with the glow texture.
     */
    @Override
    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        ((TormentorMothSummonRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()),
                () -> super.submitRenderTask(pass, tasks));
    }
}
