/*
 * Runs as a Fabric entry point: `onInitialize` registers the rider seat message, then loads item
 * animations, then initialises the bonus hitbox, in that order.
 */
package net.lanvirel.init;

import net.lanvirel.entity.UltimateBonusHitbox;
import net.lanvirel.network.RiderSeatMessage;
import net.fabricmc.api.ModInitializer;

public final class UltimateFabricInit implements ModInitializer {
    @Override
    public void onInitialize() {
        RiderSeatMessage.register();
        ItemAnimationFactory.load();
        UltimateBonusHitbox.init();
    }
}
