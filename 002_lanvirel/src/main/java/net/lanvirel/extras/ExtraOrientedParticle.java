/*
 * Particle options that pair another particle type with yaw, pitch and roll, so a lanvirel
 * particle can be spawned with a fixed orientation. wrap builds them from a plain particle. TYPE
 * provides a map codec keyed by particle name and a stream codec that sends the inner type's
 * numeric registry id followed by the three floats. register adds TYPE to the particle registry
 * under lanvirel:extra_oriented_particle.
 */
package net.lanvirel.extras;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record ExtraOrientedParticle(ParticleType<?> particle, float yaw, float pitch, float roll)
        implements ParticleOptions {
    private static final Identifier ID = Identifier.fromNamespaceAndPath("lanvirel", "extra_oriented_particle");
    private static final MapCodec<ExtraOrientedParticle> OPTIONS_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BuiltInRegistries.PARTICLE_TYPE.byNameCodec().fieldOf("particle").forGetter(ExtraOrientedParticle::particle),
            Codec.FLOAT.fieldOf("yaw").forGetter(ExtraOrientedParticle::yaw),
            Codec.FLOAT.fieldOf("pitch").forGetter(ExtraOrientedParticle::pitch),
            Codec.FLOAT.fieldOf("roll").forGetter(ExtraOrientedParticle::roll)
    ).apply(instance, ExtraOrientedParticle::new));

    public static final ParticleType<ExtraOrientedParticle> TYPE = new ParticleType<>(false) {
        @Override
        public MapCodec<ExtraOrientedParticle> codec() {
            return OPTIONS_CODEC;
        }

        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, ExtraOrientedParticle> streamCodec() {
            return StreamCodec.of(ExtraOrientedParticle::write, ExtraOrientedParticle::read);
        }
    };

    @Override
    public ParticleType<?> getType() {
        return TYPE;
    }

    public static ParticleOptions wrap(ParticleOptions base, double yaw, double pitch, double roll) {
        // Only a simple particle in the lanvirel namespace with finite angles is wrapped. Anything
        // else comes back unchanged.
        if (!(base instanceof SimpleParticleType simple)
                || !Double.isFinite(yaw) || !Double.isFinite(pitch) || !Double.isFinite(roll)) {
            return base;
        }
        // A null key means the particle type is not registered, so it is returned unwrapped.
        Identifier key = BuiltInRegistries.PARTICLE_TYPE.getKey(simple);
        // The remainder keeps its sign, so 725 becomes 5 and -450 becomes -90.
        return key == null || !key.getNamespace().equals("lanvirel") ? base : new ExtraOrientedParticle(simple,
                (float) (yaw % 360.0D), (float) (pitch % 360.0D), (float) (roll % 360.0D));
    }

    private static ExtraOrientedParticle read(FriendlyByteBuf buffer) {
        // The read order must match write: varint id, then yaw, pitch, roll. The numeric id only
        // resolves when both sides share the same registry ids.
        return new ExtraOrientedParticle(BuiltInRegistries.PARTICLE_TYPE.byId(buffer.readVarInt()), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat());
    }

    private static void write(FriendlyByteBuf buffer, ExtraOrientedParticle options) {
        buffer.writeVarInt(BuiltInRegistries.PARTICLE_TYPE.getId(options.particle));
        buffer.writeFloat(options.yaw);
        buffer.writeFloat(options.pitch);
        buffer.writeFloat(options.roll);
    }

    public interface Facing {
        /**
         * Receives the three angles carried by these options.
         */
        void extraTriggersSetFacing(float yaw, float pitch, float roll);
    }

    public static void register() {
        Registry.register(BuiltInRegistries.PARTICLE_TYPE, ID, TYPE);
    }
}
