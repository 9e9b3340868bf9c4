// Stand-in for the host (NeoForge), not the real class: only the members that the mod's code calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
	private final ParticleEngine particleEngine = Minecraft.getInstance().particleEngine;

	public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
		Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
		// Every pick from this set yields this one sprite, named by the type's id; in Minecraft
		// the set holds the textures listed in the particle's definition, filled on resource
		// reload.
		TextureAtlasSprite sprite = new TextureAtlasSprite(id == null ? TextureAtlas.LOCATION_PARTICLES : id, 0, 1, 0, 1);
		this.particleEngine.register(type, registration.create(new SpriteSet() {
			@Override
			public TextureAtlasSprite get(RandomSource random) {
				return sprite;
			}

			@Override
			public TextureAtlasSprite first() {
				return sprite;
			}
		}));
	}

	public <T extends ParticleOptions> void registerSpecial(ParticleType<T> type, SpecialProvider<T> provider) {
		this.particleEngine.register(type, new ParticleProvider<T>() {
			@Override
			public Particle createParticle(T options, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, RandomSource random) {
				return provider.createParticle(options, level, x, y, z, xSpeed, ySpeed, zSpeed, random);
			}
		});
	}

	@FunctionalInterface
	public interface SpriteParticleRegistration<T extends ParticleOptions> {
		ParticleProvider<T> create(SpriteSet sprites);
	}

	@FunctionalInterface
	public interface SpecialProvider<T extends ParticleOptions> {
		Particle createParticle(T options, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, RandomSource random);
	}
}
