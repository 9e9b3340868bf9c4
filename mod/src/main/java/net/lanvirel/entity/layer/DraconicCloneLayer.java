/*
 * Draws a fixed emissive texture over the DraconicCloneEntity GeckoLib model at full brightness.
 * getRenderType chooses the render type from the state's invisibility and glowing flags.
 * submitRenderTask passes the texture and the base submission, as a callback, to the owning
 * DraconicCloneRenderer.
 */
package net.lanvirel.entity.layer;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import net.lanvirel.client.renderer.DraconicCloneRenderer;
import net.lanvirel.entity.DraconicCloneEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class DraconicCloneLayer extends AutoGlowingGeoLayer<DraconicCloneEntity, Void, LivingEntityRenderState> {
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("lanvirel", "textures/entities/draconicglow.png");

    public DraconicCloneLayer(GeoRenderer<DraconicCloneEntity, Void, LivingEntityRenderState> renderer) {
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

        // Checked first. Because false is the default, an invisible entity with no
        // INVISIBLE_TO_PLAYER ticket set is drawn translucent.
        if (state.isInvisible && !state.getOrDefaultGeckolibData(DataTickets.INVISIBLE_TO_PLAYER, false))
            return RenderTypes.entityTranslucentCullItemTarget(texture);

        // This is reached only when the entity is visible or the ticket is true. For example,
        // invisible, ticket true and glowing gives an outline-only type.
        if (state.appearsGlowing() && state.isInvisible)
            return RenderTypes.outline(texture);

        // Invisible, ticket true and not glowing returns null, so no type is produced for this
        // pass.
        if (state.isInvisible)
            return null;

        // Visible entities get a z-offset cutout type, with appearsGlowing passed through as the
        // flag.
        return RenderTypes.entityCutoutZOffset(texture, state.appearsGlowing());
    }

    /**
     * The cast throws if this layer is attached to anything but a DraconicCloneRenderer. The base
     * submission runs only if geckoGlowPass invokes the lambda.
     */
    @Override
    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> pass, SubmitNodeCollector tasks) {
        ((DraconicCloneRenderer) getRenderer()).geckoGlowPass(getTextureResource(pass.renderState()), () -> super.submitRenderTask(pass, tasks));
    }
}
