/*
 * Renders a full-bright, two-sided spinning quad that fades and shrinks over a 20-tick life. tick
 * advances roll with an accelerating angular velocity. extract draws the quad twice, the second
 * copy turned half a turn about Y. The orientation is either a facing set through
 * extraTriggersSetFacing or the SinkholeOrientationProcedure orientation plus the interpolated
 * roll. All instances share one translucent render layer whose pipeline never writes depth.
 */
package net.lanvirel.client.particle;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;

import net.lanvirel.extras.ExtraOrientedParticle;
import net.lanvirel.procedures.SinkholeOrientationProcedure;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class SinkPortalParticle extends SingleQuadParticle implements ExtraOrientedParticle.Facing {
    private final SpriteSet spriteSet;
    private float angularVelocity; // roll added per tick
    private float angularAcceleration; // increase of angularVelocity per tick

    /**
     * Returns a provider that passes the given sprite set to every particle it creates.
     */
    public static SinkPortalParticleProvider provider(SpriteSet spriteSet) {
        return new SinkPortalParticleProvider(spriteSet);
    }

    public static class SinkPortalParticleProvider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public SinkPortalParticleProvider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle createParticle(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, RandomSource random) {
            return new SinkPortalParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
        }
    }

    protected SinkPortalParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet spriteSet) {
        super(world, x, y, z, spriteSet.first());
        this.spriteSet = spriteSet;
		this.setSize(0.2f, 0.2f);
        // setSize gives a 0.2 collision box, and the drawn quad is then enlarged 20 times.
        this.quadSize *= 20;
        this.lifetime = 20;
        this.gravity = 0f;
        // No downward pull, but the particle still collides with blocks.
        this.hasPhysics = true;
        this.xd = vx * 1;
        this.yd = vy * 1;
        this.zd = vz * 1;
		// Start spinning at 20 per tick and speed up by 0.3 each tick
		this.angularVelocity = 20f;
		this.angularAcceleration = 0.3f;
	}

    @Override
    public int getLightCoords(float partialTick) {
        // Full brightness keeps the quad's look independent of block and sky light.
        return LightTexture.FULL_BRIGHT;
    }

	@Override
	public SingleQuadParticle.Layer getLayer() {
		return extraTriggersParticleBlend;
	}

    @Override
    public void extract(QuadParticleRenderState particleTypeRenderState, Camera camera, float partialTicks) {
        // Alpha is recomputed every frame from age plus partial tick, so the fade runs smoothly
        // between ticks.
        this.alpha = extraTriggersParticleOpacity((double)this.age + partialTicks, this.lifetime);
        // A facing set from outside replaces the procedure orientation, and no roll is applied in
        // that branch.
        if (extraTriggersFacing != null) {
            this.extractRotatedQuad(particleTypeRenderState, camera, extraTriggersFacing, partialTicks);
            this.extractRotatedQuad(particleTypeRenderState, camera, new Quaternionf(extraTriggersFacing).rotateY((float)Math.PI), partialTicks);
        } else {
            // Base orientation from the procedure (XYZ radians around X,Y,Z).
            Vec3 rot = SinkholeOrientationProcedure.execute();
            Quaternionf q = new Quaternionf().rotationXYZ((float) rot.x(), (float) rot.y(), (float) rot.z());
            // Apply continuous roll (spinning)
            q.rotateZ(Mth.lerp(partialTicks, this.oRoll, this.roll));
            this.extractRotatedQuad(particleTypeRenderState, camera, q, partialTicks);
            // Second back face
            Quaternionf qBack = new Quaternionf(q).mul(new Quaternionf().rotateY((float) Math.PI));
            this.extractRotatedQuad(particleTypeRenderState, camera, qBack, partialTicks);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Drive rotation using angular velocity and acceleration
        this.oRoll = this.roll;
		this.roll += this.angularVelocity;
		this.angularVelocity += this.angularAcceleration;
    }

	// Translucent particle layer without depth writes
	private static final SingleQuadParticle.Layer extraTriggersParticleBlend = extraTriggersCreateParticleBlend();
    private Quaternionf extraTriggersFacing;

	private static SingleQuadParticle.Layer extraTriggersCreateParticleBlend() {
		// Custom pipeline: copy translucent particle shaders, samplers and uniforms, no depth write
		RenderPipeline base = RenderPipelines.TRANSLUCENT_PARTICLE;
		RenderPipeline.Builder builder = RenderPipeline.builder()
				.withVertexShader(base.getVertexShader())
				.withFragmentShader(base.getFragmentShader())
				.withVertexFormat(base.getVertexFormat(), base.getVertexFormatMode())
				.withCull(base.isCull())
				.withPolygonMode(base.getPolygonMode())
				.withLocation(Identifier.fromNamespaceAndPath("lanvirel", "pipeline/extra_particle_sink_portal_alpha"))
				// Blend enabled (translucent)
				.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
				// No depth writes
				.withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false));
		// Samplers and uniforms are copied so the translucent particle shaders find the same
		// inputs.
		for (String sampler : base.getSamplers()) {
			builder.withSampler(sampler);
		}
		for (var uniform : base.getUniforms()) {
			// Uniforms without a texture format use the two-argument overload.
			if (uniform.textureFormat() == null) {
				builder.withUniform(uniform.name(), uniform.type());
			} else {
				builder.withUniform(uniform.name(), uniform.type(), uniform.textureFormat());
			}
		}
		// The layer samples the particle texture atlas through the custom pipeline.
		return new SingleQuadParticle.Layer(true, TextureAtlas.LOCATION_PARTICLES, builder.build());
	}

    @Override
    public void extraTriggersSetFacing(float yaw, float pitch, float roll) {
        // Yaw is negated, and all three angles go from degrees to radians before rotating in Y, X,
        // Z order.
        this.extraTriggersFacing = new Quaternionf().rotationYXZ(
                (float) Math.toRadians(-yaw),
                (float) Math.toRadians(pitch),
                (float) Math.toRadians(roll));
    }

	private static float extraTriggersParticleOpacity(double age, double lifetime) {
		// Progress is age over lifetime clamped to 0..1, and the divisor is at least 1, so a zero
		// lifetime cannot divide by zero. Opacity stays at 1 up to 30 percent and then falls
		// linearly to 0. For lifetime 20 and age 13, progress 0.65 gives factor 0.5 and alpha 0.5.
		double progress = Math.max(0, Math.min(1, age / Math.max(1, lifetime)));
		double start = 0.3;
		double factor;
		if (progress >= 1) {
			factor = 1;
		} else if (progress <= start) {
			factor = 0;
		} else {
			factor = (progress - start) / (1 - start);
		}
		return (float) (1 + -1 * factor);
	}

	private float extraTriggersAgeScale(float partialTicks) {
		// Same curve starting at 20 percent: at age 12 of 20, progress 0.6 gives factor 0.5, so
		// the quad is drawn at half size.
		double progress = Math.max(0, Math.min(1, ((double) this.age + partialTicks) / Math.max(1, this.lifetime)));
		double start = 0.2;
		double factor;
		if (progress >= 1) {
			factor = 1;
		} else if (progress <= start) {
			factor = 0;
		} else {
			factor = (progress - start) / (1 - start);
		}
		return (float) (1 + -1 * factor);
	}

	@Override
	public float getQuadSize(float partialTicks) {
		// The parent size is multiplied, so the shrinking applies on top of the 20-times
		// enlargement.
		return super.getQuadSize(partialTicks) * this.extraTriggersAgeScale(partialTicks);
	}
}
