/*
 * Chooses which looping preview animation to build from the world-wide tormentor_tier stored in
 * the map variables, playing each tier's "fold" animation. Each tier band maps to its own model,
 * with a shared overlay name and the 7500 argument. Only the client gets an entity; on the server
 * every branch returns null.
 */
package net.lanvirel.procedures;

import net.lanvirel.client.renderer.GeckoRendererSources;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class TormentorScareProceed3Procedure {

    /**
     * The branches test rising upper bounds in order, so the first bound the tier is below wins;
     * tier 5 passes only the below-6 check and picks tormentor_t_5.
     */
    public static Entity execute(LevelAccessor world){
        Entity tormentor_tier_1_anim = null;
        if (LanvirelModVariables.MapVariables.get(world).tormentor_tier < 2) {
            // Tiers under 2, including zero or negative values, use the test model with the base
            // fold animation.
            return world.isClientSide() ? GeckoRendererSources.previewLoop("lanvirel:tormentor_test", "animation.tormentor.fold", "tormentor_overlay", 7500) : null;
        } else if (LanvirelModVariables.MapVariables.get(world).tormentor_tier < 3) {
            return world.isClientSide() ? GeckoRendererSources.previewLoop("lanvirel:tormentor_t_2", "animation.tormentor_t2.fold", "tormentor_overlay", 7500) : null;
        } else if (LanvirelModVariables.MapVariables.get(world).tormentor_tier < 4) {
            return world.isClientSide() ? GeckoRendererSources.previewLoop("lanvirel:tormentor_t_3", "animation.tormentor_t3.fold", "tormentor_overlay", 7500) : null;
        } else if (LanvirelModVariables.MapVariables.get(world).tormentor_tier < 5) {
            return world.isClientSide() ? GeckoRendererSources.previewLoop("lanvirel:tormentor_t_4", "animation.tormentor_t4.fold", "tormentor_overlay", 7500) : null;
        } else if (LanvirelModVariables.MapVariables.get(world).tormentor_tier < 6) {
            return world.isClientSide() ? GeckoRendererSources.previewLoop("lanvirel:tormentor_t_5", "animation.tormentor_t5.fold", "tormentor_overlay", 7500) : null;
        } else{
            // Tiers of 6 and above reuse the same test model and animation as the lowest band, not
            // a model of their own.
            return world.isClientSide() ? GeckoRendererSources.previewLoop("lanvirel:tormentor_test", "animation.tormentor.fold", "tormentor_overlay", 7500) : null;
        }
    }
}
