/*
 * A client particle that draws a full-bright quad with no gravity and no block collision, living
 * 20 ticks and starting at its spawn velocity. The provider builds one per spawn from its sprite
 * set. Each frame the drawn size is the base quad size times the value ParticleShrinkProcedure
 * returns for the current whole-tick age. Once extraTriggersSetFacing has been called, extract
 * emits a fixed-orientation quad plus a back face; until then it draws the standard camera-facing
 * billboard.
 */
package net.lanvirel.client.particle;

import net.lanvirel.extras.ExtraOrientedParticle;
import net.lanvirel.procedures.ParticleShrinkProcedure;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;

/**
 * Double-sided portal quad sized by ParticleShrinkProcedure over a 20-tick life.
 */
public class SpatialRiftPortalParticle extends SingleQuadParticle implements ExtraOrientedParticle.Facing {
    private final SpriteSet spriteSet;

    /**
     * Wraps the sprite set in a provider, which then creates one particle per spawn request.
     */
    public static SpatialRiftPortalParticleProvider provider(SpriteSet spriteSet) {
        return new SpatialRiftPortalParticleProvider(spriteSet);
    }

    public static class SpatialRiftPortalParticleProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public SpatialRiftPortalParticleProvider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle createParticle(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, RandomSource random) {
            return new SpatialRiftPortalParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
        }
    }

    protected SpatialRiftPortalParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
        // The texture is the first sprite of the set.
        super(world, x, y, z, spriteSet.first());
        this.spriteSet = spriteSet;
		this.setSize(0.2f, 0.2f);
        // A 20-tick life means the age passed to ParticleShrinkProcedure runs through the ticks of
        // that span.
        this.lifetime = 20;
        this.gravity = 0f;
        // Unlike the sink portal, it passes through blocks without collision.
        this.hasPhysics = false;
        this.xd = vx * 1;
        this.yd = vy * 1;
        this.zd = vz * 1;
	}

    @Override
    public int getLightCoords(float partialTick) {
        return LightTexture.FULL_BRIGHT;
    }

	@Override
	public SingleQuadParticle.Layer getLayer() {
		// The stock translucent layer, not the sink portal's custom layer that turns off depth
		// writes.
		return Layer.TRANSLUCENT;
	}

    @Override
    public float getQuadSize(float scaleFactor) {
        Level world = this.level;
        // Size is looked up from whole-tick age, so it changes once per tick rather than smoothly
        // between frames.
        return super.getQuadSize(scaleFactor) * (float) ParticleShrinkProcedure.execute(this.age);
    }

    @Override
    public void tick() {
        super.tick();
    }

    /**
     * Stays null until extraTriggersSetFacing runs; extract checks it on every frame to choose
     * between the oriented pair of quads and the billboard.
     */
    private Quaternionf extraTriggersFacing;

    @Override
    public void extraTriggersSetFacing(float yaw, float pitch, float roll) {
        // Degrees are turned into radians and applied in Y, X, Z order with yaw negated, and the
        // result is kept for the rest of the particle's life.
        this.extraTriggersFacing = new Quaternionf().rotationYXZ(
                (float) Math.toRadians(-yaw),
                (float) Math.toRadians(pitch),
                (float) Math.toRadians(roll));
    }

    @Override
    public void extract(QuadParticleRenderState buffer, Camera camera, float partialTick) {
        // Without a facing set, the default camera-facing billboard is used.
        if (extraTriggersFacing != null) {
            this.extractRotatedQuad(buffer, camera, extraTriggersFacing, partialTick);
            // A back face turned half a turn about Y so the oriented quad is visible from both
            // sides.
            this.extractRotatedQuad(buffer, camera, new Quaternionf(extraTriggersFacing).rotateY((float) Math.PI), partialTick);
        } else {
            super.extract(buffer, camera, partialTick);
        }
    }
}
