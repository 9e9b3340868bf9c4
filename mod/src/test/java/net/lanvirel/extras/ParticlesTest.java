package net.lanvirel.extras;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import io.netty.buffer.Unpooled;
import net.lanvirel.LanvirelStart;
import net.lanvirel.client.particle.SolidCoreParticle;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

class ParticlesTest {
	static final Object START = LanvirelStart.LOADER;

	@Test
	void anOrientedSolidCoreSpawnsThroughItsProviderFacingTheWrappedAngles() throws ReflectiveOperationException {
		assertSame(ExtraOrientedParticle.TYPE, BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse("lanvirel:extra_oriented_particle")));
		assertSame(LanvirelModParticleTypes.SOLID_CORE.get(), BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse("lanvirel:solid_core")));
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel previousLevel = minecraft.level;
		if (previousLevel == null)
			minecraft.level = new ClientLevel(Level.OVERWORLD);
		try {
			ParticleOptions options = ExtraOrientedParticle.wrap(LanvirelModParticleTypes.SOLID_CORE.get(), 370, 30, -370);
			assertEquals(new ExtraOrientedParticle(LanvirelModParticleTypes.SOLID_CORE.get(), 10, 30, -10), options);
			int before = minecraft.particleEngine.getParticles().size();
			// the wrapper's provider spawns the inner particle itself and hands back none
			assertNull(minecraft.particleEngine.createParticle(options, 1, 2, 3, 0, 0, 0));
			Particle spawned = minecraft.particleEngine.getParticles().get(before);
			assertInstanceOf(SolidCoreParticle.class, spawned);
			Field facing = SolidCoreParticle.class.getDeclaredField("extraTriggersFacing");
			facing.setAccessible(true);
			Quaternionf expected = new Quaternionf().rotationYXZ((float) Math.toRadians(-10), (float) Math.toRadians(30), (float) Math.toRadians(-10));
			assertEquals(expected, facing.get(spawned));
			// without the wrapper the same provider gives a particle with the default facing
			assertNull(facing.get(minecraft.particleEngine.createParticle(LanvirelModParticleTypes.SOLID_CORE.get(), 1, 2, 3, 0, 0, 0)));
		} finally {
			minecraft.level = previousLevel;
		}
	}

	@Test
	void onlyLanvirelTypesWithFiniteAnglesAreWrappedAndTheWrapperCrossesTheWire() {
		assertSame(ParticleTypes.EXPLOSION, ExtraOrientedParticle.wrap(ParticleTypes.EXPLOSION, 10, 0, 0));
		assertSame(LanvirelModParticleTypes.SOLID_CORE.get(), ExtraOrientedParticle.wrap(LanvirelModParticleTypes.SOLID_CORE.get(), Double.NaN, 0, 0));
		ExtraOrientedParticle options = new ExtraOrientedParticle(LanvirelModParticleTypes.SINK_PORTAL.get(), 45, -20, 5);
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
		ExtraOrientedParticle.TYPE.streamCodec().encode(buffer, options);
		assertEquals(options, ExtraOrientedParticle.TYPE.streamCodec().decode(buffer));
	}
}
