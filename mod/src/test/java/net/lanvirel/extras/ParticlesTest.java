/*
 * Checks the mod's particles on the client. The first test confirms the heavy red smoke is
 * registered and spawned by a flying player's client tick. The second confirms that
 * ExtraOrientedParticle.wrap wraps only mod particle types with finite angles and survives its
 * stream codec. On arrival, the wrapper yields exactly one inner particle turned by those angles.
 * The facing helper reads a particle's extraTriggersFacing field by reflection, which is how both
 * tests see its orientation, and disconnect drops the client connection after each test.
 */
package net.lanvirel.extras;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;

import io.netty.buffer.Unpooled;
import net.lanvirel.LanvirelStart;
import net.lanvirel.client.particle.HeavyRedSmokeParticle;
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ParticlesTest {
	static final Object START = LanvirelStart.LOADER;
	/**
	 * One client instance serves both tests, so its particle list keeps earlier particles and each
	 * test counts from a size taken just before its own step.
	 */
	private final Minecraft minecraft = Minecraft.getInstance();

	@AfterEach
	void disconnect() {
		LanvirelStart.disconnect();
	}

	/**
	 * getDeclaredField searches only the particle's own runtime class, not its superclasses; a
	 * missing field throws NoSuchFieldException and fails the test.
	 */
	private static Object facing(Particle particle) throws ReflectiveOperationException {
		Field facing = particle.getClass().getDeclaredField("extraTriggersFacing");
		facing.setAccessible(true);
		return facing.get(particle);
	}

	@Test
	void aFlyingPlayersClientTickSpawnsTheRedSmokeThroughItsProvider() throws ReflectiveOperationException {
		// assertSame proves the holder's object is the very instance registered under that id, not
		// an equal copy.
		assertSame(LanvirelModParticleTypes.HEAVY_RED_SMOKE.get(), BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse("lanvirel:heavy_red_smoke")));
		MinecraftServer server = LanvirelStart.server();
		LanvirelStart.join(server, server.overworld());
		// This first client tick runs before the flight flags are set, so the smoke can only come
		// from the second tick.
		minecraft.tick();
		minecraft.player.setPos(0, 100, 0);
		// The two persistent-data entries are what mark this player as flying for the mod's client
		// tick.
		minecraft.player.getPersistentData().putDouble("allow_floatingsequence", 40);
		minecraft.player.getPersistentData().putBoolean("abflymode", true);
		List<Particle> particles = minecraft.particleEngine.getParticles();
		// particles is the engine's live list, so the index before is where the first particle
		// added by the next tick will sit.
		int before = particles.size();
		minecraft.tick();
		// not wrapped, the smoke keeps the default facing
		assertNull(facing(assertInstanceOf(HeavyRedSmokeParticle.class, particles.get(before))));
	}

	@Test
	void onlyLanvirelTypesWithFiniteAnglesAreWrappedAndTheWrapperTurnsTheParticleItCarries() throws ReflectiveOperationException {
		assertSame(ExtraOrientedParticle.TYPE, BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse("lanvirel:extra_oriented_particle")));
		// A vanilla type comes back unwrapped even with finite angles.
		assertSame(ParticleTypes.EXPLOSION, ExtraOrientedParticle.wrap(ParticleTypes.EXPLOSION, 10, 0, 0));
		// A NaN angle leaves even a mod type unwrapped.
		assertSame(LanvirelModParticleTypes.SOLID_CORE.get(), ExtraOrientedParticle.wrap(LanvirelModParticleTypes.SOLID_CORE.get(), Double.NaN, 0, 0));
		// Angles are brought into range: 370 - 360 gives 10, -370 + 360 gives -10, and 30 is kept,
		// which is what the equality on the next line expects.
		ParticleOptions options = ExtraOrientedParticle.wrap(LanvirelModParticleTypes.SOLID_CORE.get(), 370, 30, -370);
		assertEquals(new ExtraOrientedParticle(LanvirelModParticleTypes.SOLID_CORE.get(), 10, 30, -10), options);
		// The buffer carries registry access built from the root registry, so the codec can write
		// and read the inner particle type's registry id.
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
		ExtraOrientedParticle.TYPE.streamCodec().encode(buffer, (ExtraOrientedParticle) options);
		ExtraOrientedParticle received = ExtraOrientedParticle.TYPE.streamCodec().decode(buffer);
		// The decoded wrapper must equal the sent one, angles and inner type alike.
		assertEquals(options, received);
		// arrived at the client level, the wrapper's provider makes the inner particle facing the angles, and no second one
		minecraft.level = new ClientLevel(Level.OVERWORLD);
		List<Particle> particles = minecraft.particleEngine.getParticles();
		int before = particles.size();
		minecraft.level.addParticle(received, 1, 2, 3, 0, 0, 0);
		// Exactly one new particle means the wrapper adds its inner particle and nothing of its
		// own.
		assertEquals(before + 1, particles.size());
		// Quaternionf.equals compares components exactly, so the expected rotation is built the
		// same way: rotationYXZ over the degrees converted to radians and cast to float.
		Quaternionf expected = new Quaternionf().rotationYXZ((float) Math.toRadians(-10), (float) Math.toRadians(30), (float) Math.toRadians(-10));
		assertEquals(expected, facing(assertInstanceOf(SolidCoreParticle.class, particles.get(before))));
	}
}
