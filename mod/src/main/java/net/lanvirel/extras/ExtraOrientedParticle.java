/*
 * Defines a particle option that wraps a lanvirel simple particle type together with yaw, pitch
 * and roll angles, registered as lanvirel:extra_oriented_particle. wrap() turns a plain option
 * into this one. The map codec stores the particle by registry name plus three floats, and the
 * stream codec sends its numeric registry id followed by the same floats. Facing declares a setter
 * through which the three angles can be passed on.
 */
package net.lanvirel.extras;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "lanvirel")
public record ExtraOrientedParticle(ParticleType<?> particle, float yaw, float pitch, float roll) implements ParticleOptions {
	public interface Facing {
		void extraTriggersSetFacing(float yaw, float pitch, float roll);
	}

	private static final Identifier ID = Identifier.fromNamespaceAndPath("lanvirel", "extra_oriented_particle");
	/**
	 * The persistent form: the particle by registry name, plus yaw, pitch and roll as float
	 * fields.
	 */
	private static final MapCodec<ExtraOrientedParticle> OPTIONS_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			BuiltInRegistries.PARTICLE_TYPE.byNameCodec().fieldOf("particle").forGetter(ExtraOrientedParticle::particle),
			Codec.FLOAT.fieldOf("yaw").forGetter(ExtraOrientedParticle::yaw),
			Codec.FLOAT.fieldOf("pitch").forGetter(ExtraOrientedParticle::pitch),
			Codec.FLOAT.fieldOf("roll").forGetter(ExtraOrientedParticle::roll)).apply(instance, ExtraOrientedParticle::new));

	/**
	 * Only lanvirel SimpleParticleTypes with finite angles are wrapped; any other input is returned
	 * unchanged. The % operator keeps the sign, so -370 becomes -10.
	 */
	public static ParticleOptions wrap(ParticleOptions particle, double yaw, double pitch, double roll) {
		if (particle instanceof SimpleParticleType type && Double.isFinite(yaw) && Double.isFinite(pitch) && Double.isFinite(roll)) {
			Identifier key = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
			if (key != null && key.getNamespace().equals("lanvirel"))
				return new ExtraOrientedParticle(type, (float) (yaw % 360), (float) (pitch % 360), (float) (roll % 360));
		}
		return particle;
	}

	@Override
	public ParticleType<?> getType() {
		// Every instance reports the shared TYPE rather than the wrapped particle's type, so this
		// record's own codecs handle it.
		return TYPE;
	}

	private static ExtraOrientedParticle read(FriendlyByteBuf buffer) {
		// Must read in the same order write() uses: the var-int registry id, then yaw, pitch and
		// roll.
		return new ExtraOrientedParticle(BuiltInRegistries.PARTICLE_TYPE.byId(buffer.readVarInt()), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
	}

	private static void write(FriendlyByteBuf buffer, ExtraOrientedParticle options) {
		buffer.writeVarInt(BuiltInRegistries.PARTICLE_TYPE.getId(options.particle()));
		buffer.writeFloat(options.yaw());
		buffer.writeFloat(options.pitch());
		buffer.writeFloat(options.roll());
	}

	public static final ParticleType<ExtraOrientedParticle> TYPE = new ParticleType<>(false) {
		@Override
		public MapCodec<ExtraOrientedParticle> codec() {
			return OPTIONS_CODEC;
		}

		@Override
		public StreamCodec<? super RegistryFriendlyByteBuf, ExtraOrientedParticle> streamCodec() {
			// Network sync sends the compact numeric id instead of the name, so both sides need
			// matching particle registry ids.
			return StreamCodec.of((buffer, options) -> write(buffer, options), buffer -> read(buffer));
		}
	};

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		// Registers the single TYPE instance during the particle-type registration event.
		event.register(Registries.PARTICLE_TYPE, ID, () -> TYPE);
	}
}
