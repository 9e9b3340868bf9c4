package net.lanvirel.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;

/** Render-only particle helper. Claims are rate-limited per source and emitter, and particles are
 * only spawned on the client thread into the active client level with finite coordinates. */
public final class RenderParticleSupport {

    private RenderParticleSupport() {
    }

    private static final RenderParticleGate GATE = new RenderParticleGate();

    /**
     * Unlike RenderCacheSupport.claim, the caller picks oncePerTick, and the gate here is a
     * separate instance.
     */
    public static boolean claim(Entity source, String emitter, boolean oncePerTick) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.m_91104_() || !mc.m_18695_()) return false;
        // A given source entity must be on the active client level and not removed.
        if (source != null && (source.m_9236_() != level || source.m_213877_())) return false;
        return GATE.claim(level, source, emitter, level.m_46467_(), oncePerTick);
    }

    public static void spawn(ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Unlike claim, this does not check m_91104_(), so spawning still goes ahead when claim
        // would refuse.
        if (level == null || !mc.m_18695_()) return;
        // A null particle, or any NaN or infinite position or velocity, makes the call return
        // silently before m_7106_ is reached.
        if (particle == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Double.isFinite(vx) || !Double.isFinite(vy) || !Double.isFinite(vz)) return;
        level.m_7106_(particle, x, y, z, vx, vy, vz);
    }
}
