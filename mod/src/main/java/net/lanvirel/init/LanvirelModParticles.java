/*
 * Attaches a client particle provider to each mod particle type, so a spawned particle of that
 * type becomes a drawn particle. The client fires the event after the registries are filled, so
 * each holder's get() already returns a bound type here. Each provider method receives the type's
 * sprite set, loaded from its particle JSON, and builds the factory the client calls for every
 * spawn.
 */
package net.lanvirel.init;

import net.lanvirel.client.particle.DeathSmokeParticle;
import net.lanvirel.client.particle.FireOpalShardsParticle;
import net.lanvirel.client.particle.GeodePowerParticle;
import net.lanvirel.client.particle.GhostTeleportParticle;
import net.lanvirel.client.particle.GlowSenseItemParticle;
import net.lanvirel.client.particle.GlowSenseNeutralParticle;
import net.lanvirel.client.particle.HeavyGoldSmokeParticle;
import net.lanvirel.client.particle.HeavyGreenSmokeParticle;
import net.lanvirel.client.particle.HeavyPurpleSmokeParticle;
import net.lanvirel.client.particle.HeavyRedSmokeParticle;
import net.lanvirel.client.particle.HeavySmokeParticle;
import net.lanvirel.client.particle.HugeFireParticle;
import net.lanvirel.client.particle.SinkPortalParticle;
import net.lanvirel.client.particle.SolidCoreMediumParticle;
import net.lanvirel.client.particle.SolidCoreParticle;
import net.lanvirel.client.particle.SolidCoreSmallParticle;
import net.lanvirel.client.particle.SolidRedSmokeParticle;
import net.lanvirel.client.particle.SolidSmokeParticle;
import net.lanvirel.client.particle.SpatialRiftPortalParticle;
import net.lanvirel.client.particle.TormentSpirallingParticle;
import net.lanvirel.client.particle.TormentSpirallingSmallParticle;
import net.lanvirel.client.particle.TormentorSmokeParticle;
import net.lanvirel.client.particle.UrticateHairParticle;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Registered only on the client side, because particle providers do not exist on a dedicated
 * server. A type with no provider here spawns nothing on the client.
 */
@EventBusSubscriber(Dist.CLIENT)
public class LanvirelModParticles {
	/**
	 * Runs once while client resources load. Each line pairs a type with a method reference that
	 * takes a SpriteSet and returns the provider.
	 */
	@SubscribeEvent
	public static void registerParticles(RegisterParticleProvidersEvent event) {
		// registerSpriteSet makes the game load the sprite list from the JSON named after the
		// type's id. The provider gets that set, and the set can be filled again on a resource
		// reload.
		event.registerSpriteSet(LanvirelModParticleTypes.FIRE_OPAL_SHARDS.get(), FireOpalShardsParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.GEODE_POWER.get(), GeodePowerParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.HEAVY_GOLD_SMOKE.get(), HeavyGoldSmokeParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.HEAVY_RED_SMOKE.get(), HeavyRedSmokeParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.SINK_PORTAL.get(), SinkPortalParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.SOLID_CORE.get(), SolidCoreParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.SOLID_CORE_SMALL.get(), SolidCoreSmallParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.TORMENTOR_SMOKE.get(), TormentorSmokeParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.URTICATE_HAIR.get(), UrticateHairParticle::provider);
		// Order has no effect: each call is keyed by the type object, so entries can be added or
		// moved freely.
		event.registerSpriteSet(LanvirelModParticleTypes.GHOST_TELEPORT.get(), GhostTeleportParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.GLOW_SENSE_ITEM.get(), GlowSenseItemParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.GLOW_SENSE_NEUTRAL.get(), GlowSenseNeutralParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.HEAVY_GREEN_SMOKE.get(), HeavyGreenSmokeParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.HEAVY_PURPLE_SMOKE.get(), HeavyPurpleSmokeParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.SOLID_CORE_MEDIUM.get(), SolidCoreMediumParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.SOLID_RED_SMOKE.get(), SolidRedSmokeParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.SOLID_SMOKE.get(), SolidSmokeParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.SPATIAL_RIFT_PORTAL.get(), SpatialRiftPortalParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.TORMENT_SPIRALLING.get(), TormentSpirallingParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.TORMENT_SPIRALLING_SMALL.get(), TormentSpirallingSmallParticle::provider);
		// A provider method must match the type's options; all of these are SimpleParticleType, so
		// each provider accepts that type.
		event.registerSpriteSet(LanvirelModParticleTypes.DEATH_SMOKE.get(), DeathSmokeParticle::provider);
		event.registerSpriteSet(LanvirelModParticleTypes.HEAVY_SMOKE.get(), HeavySmokeParticle::provider);
		// A new particle type from LanvirelModParticleTypes needs its own line here before the
		// client can draw it.
		event.registerSpriteSet(LanvirelModParticleTypes.HUGE_FIRE.get(), HugeFireParticle::provider);
	}
}
