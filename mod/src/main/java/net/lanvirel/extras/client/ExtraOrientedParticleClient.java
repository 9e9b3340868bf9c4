/*
 * Spawns an oriented particle on the client by creating the particle it wraps through the particle
 * engine. If that new particle implements Facing, it receives the requested yaw, pitch and roll.
 */
package net.lanvirel.extras.client;

import net.lanvirel.extras.ExtraOrientedParticle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Subscribes on the client side only, for the "lanvirel" mod's events.
 */
@EventBusSubscriber(modid = "lanvirel", value = Dist.CLIENT)
public final class ExtraOrientedParticleClient {
    private ExtraOrientedParticleClient() {
    }

    @SubscribeEvent
    public static void register(RegisterParticleProvidersEvent event) {
        // A special provider receives the whole ExtraOrientedParticle options, so create can read
        // the wrapped particle and its angles.
        event.registerSpecial(ExtraOrientedParticle.TYPE, ExtraOrientedParticleClient::create);
    }

    private static Particle create(ExtraOrientedParticle options, ClientLevel level, double x,
                                   double y, double z, double dx, double dy, double dz, RandomSource random) {
        // Only a wrapped SimpleParticleType is spawned; any other particle options produce
        // nothing.
        if (options.particle() instanceof SimpleParticleType type) {
            Particle particle = Minecraft.getInstance().particleEngine
                    .createParticle(type, x, y, z, dx, dy, dz);
            // Orientation is applied only when the engine returns a particle that implements
            // Facing. A null or other particle is left as it is.
            if (particle instanceof ExtraOrientedParticle.Facing facing)
                facing.extraTriggersSetFacing(options.yaw(), options.pitch(), options.roll());
        }
        // The inner particle was already spawned by the particle engine, so no second instance
        // is returned.
        return null;
    }
}
