/*
 * Renders a constant glow texture on the DwellerSleepSpawnerEntity GeckoLib model with full-bright
 * light. getRenderType turns the state's invisibility flag, INVISIBLE_TO_PLAYER ticket and glowing
 * flag into a render type. submitRenderTask forwards the texture and a callback for the base
 * submission to the DwellerSleepSpawnerRenderer.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.DwellerSleepSpawnerRenderer;
import net.lanvirel.entity.DwellerSleepSpawnerEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class DwellerSleepSpawnerLayer extends AutoGlowingGeoLayer<DwellerSleepSpawnerEntity, Void, LivingEntityRenderState> {
    /**
     * The same path is used by several other layers in this package. Every state returns it.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/horrormothglow.png");

    public DwellerSleepSpawnerLayer(GeoRenderer<DwellerSleepSpawnerEntity, Void, LivingEntityRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected Identifier getTextureResource(LivingEntityRenderState renderState) {
        return GLOW;
    }

    // Full-bright packed light
    @Override
    protected int getBrightness(LivingEntityRenderState state) {
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    protected RenderType getRenderType(LivingEntityRenderState state) {
        Identifier texture = getTextureResource(state);

        if (texture == null)
            return null;

        // The order matters. An invisible entity whose ticket is false or unset becomes
        // translucent before the outline check can apply.
        if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
            return RenderTypes.entityTranslucentCullItemTarget(texture);

        // Example: isInvisible true, ticket true, appearsGlowing true. The first check fails, this
        // one passes, and the result is an outline.
        if (state.appearsGlowing() && state.isInvisible)
            return RenderTypes.outline(texture);

        // With the same flags but appearsGlowing false, null is returned and no type is produced.
        if (state.isInvisible)
            return null;

        // Visible: z-offset cutout, with appearsGlowing as its flag.
        return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
    }

    /**
     * The cast ties this layer to DwellerSleepSpawnerRenderer. super.submitRenderTask runs only if
     * geckoGlowPass invokes the callback it receives.
     */
    @Override
    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        ((DwellerSleepSpawnerRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
    }
}
