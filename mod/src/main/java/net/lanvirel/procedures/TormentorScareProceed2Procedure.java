/*
 * Chooses which looping preview animation to build from the world-wide tormentor_tier stored in
 * the map variables. Each tier band maps to its own model and "splay" animation, and all bands
 * share the same overlay name and the 7500 argument. The returned entity only exists on the
 * client; on the server every branch yields null, so callers must handle a null result.
 */
package net.lanvirel.procedures;

import net.lanvirel.client.renderer.GeckoRendererSources;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TormentorScareProceed2Procedure {

    /**
     * The tier is read again for each comparison, and the branches test rising upper bounds in
     * order, so tier 3 fails the checks for below 2 and below 3 and stops at below 4, selecting
     * tormentor_t_3.
     */
    public static Entity execute(LevelAccessor world){
        Entity tormentor_tier_1_anim = null;
        // Any tier under 2, including zero or negative values, lands here on the base test model.
        if (LanvirelModVariables.MapVariables.get(world).tormentor_tier < 2) {
            // isClientSide guards the renderer call, because GeckoRendererSources sits in a client
            // package.
            return world.isClientSide() ? GeckoRendererSources.previewLoop("lanvirel:tormentor_test", "animation.tormentor.splay", "tormentor_overlay", 7500) : null;
        } else if (LanvirelModVariables.MapVariables.get(world).tormentor_tier < 3) {
            return world.isClientSide() ? GeckoRendererSources.previewLoop("lanvirel:tormentor_t_2", "animation.tormentor_t2.splay", "tormentor_overlay", 7500) : null;
        } else if (LanvirelModVariables.MapVariables.get(world).tormentor_tier < 4) {
            return world.isClientSide() ? GeckoRendererSources.previewLoop("lanvirel:tormentor_t_3", "animation.tormentor_t3.splay", "tormentor_overlay", 7500) : null;
        } else if (LanvirelModVariables.MapVariables.get(world).tormentor_tier < 5) {
            return world.isClientSide() ? GeckoRendererSources.previewLoop("lanvirel:tormentor_t_4", "animation.tormentor_t4.splay", "tormentor_overlay", 7500) : null;
        } else if (LanvirelModVariables.MapVariables.get(world).tormentor_tier < 6) {
            return world.isClientSide() ? GeckoRendererSources.previewLoop("lanvirel:tormentor_t_5", "animation.tormentor_t5.splay", "tormentor_overlay", 7500) : null;
        } else{
            // Tiers of 6 and above use the plain "lanvirel:tormentor" model with the base splay
            // animation.
            return world.isClientSide() ? GeckoRendererSources.previewLoop("lanvirel:tormentor", "animation.tormentor.splay", "tormentor_overlay", 7500) : null;
        }
    }
}
