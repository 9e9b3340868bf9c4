/*
 * Declares the mod's particle types in a NeoForge deferred register under the lanvirel namespace.
 * Loading the class creates every holder, but no SimpleParticleType is built until REGISTRY has
 * been attached to the mod event bus and the particle-type registry event fires. Other code
 * reaches a type through its holder, such as CHARCOAL.get(), and that call fails while the holder
 * is still unbound.
 */
package net.lanvirel.init;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All members are static, so the first use of the class creates all 28 holders at once; their
 * factory lambdas run only later, when the register fires, and each runs once.
 */
public class LanvirelModParticleTypes {
	/**
	 * Every type here is a simple particle with no options; the client draws each with the provider
	 * that LanvirelModParticles registers for it. Charcoal, charred blood, entropy glow, purple
	 * glints and white glow smoke have no particle class and so no provider: they draw nothing.
	 */
	public static final DeferredRegister<ParticleType<?>> REGISTRY = DeferredRegister.create(Registries.PARTICLE_TYPE, "lanvirel");
	/**
	 * The false argument is the override-limiter flag. With it off, these particles follow the
	 * client's particle setting and distance culling instead of always spawning. Every type in
	 * this register passes the same false.
	 */
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CHARCOAL = REGISTRY.register("charcoal", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CHARRED_BLOOD = REGISTRY.register("charred_blood", () -> new SimpleParticleType(false));
	/**
	 * Each name becomes the id lanvirel:<name>, and the client looks up the particle description
	 * by that id. A second register call with a name already in REGISTRY is rejected, so a new
	 * entry needs a fresh lowercase name.
	 */
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DEATH_SMOKE = REGISTRY.register("death_smoke", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ENTROPY_GLOW = REGISTRY.register("entropy_glow", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FIRE_OPAL_SHARDS = REGISTRY.register("fire_opal_shards", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GEODE_POWER = REGISTRY.register("geode_power", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HEAVY_GOLD_SMOKE = REGISTRY.register("heavy_gold_smoke", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HEAVY_RED_SMOKE = REGISTRY.register("heavy_red_smoke", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HEAVY_SMOKE = REGISTRY.register("heavy_smoke", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PURPLE_GLINTS = REGISTRY.register("purple_glints", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SINK_PORTAL = REGISTRY.register("sink_portal", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOLID_CORE = REGISTRY.register("solid_core", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOLID_CORE_SMALL = REGISTRY.register("solid_core_small", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TORMENTOR_SMOKE = REGISTRY.register("tormentor_smoke", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> URTICATE_HAIR = REGISTRY.register("urticate_hair", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WHITE_GLOW_SMOKE = REGISTRY.register("white_glow_smoke", () -> new SimpleParticleType(false));
	/**
	 * Adding a type takes only another register line here, since the holder is bound with the
	 * rest. The client still needs its own provider for the new type before anything is drawn.
	 */
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GHOST_TELEPORT = REGISTRY.register("ghost_teleport", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GLOW_SENSE_ITEM = REGISTRY.register("glow_sense_item", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GLOW_SENSE_NEUTRAL = REGISTRY.register("glow_sense_neutral", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HEAVY_GREEN_SMOKE = REGISTRY.register("heavy_green_smoke", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HEAVY_PURPLE_SMOKE = REGISTRY.register("heavy_purple_smoke", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOLID_CORE_MEDIUM = REGISTRY.register("solid_core_medium", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOLID_RED_SMOKE = REGISTRY.register("solid_red_smoke", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOLID_SMOKE = REGISTRY.register("solid_smoke", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SPATIAL_RIFT_PORTAL = REGISTRY.register("spatial_rift_portal", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TORMENT_SPIRALLING = REGISTRY.register("torment_spiralling", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TORMENT_SPIRALLING_SMALL = REGISTRY.register("torment_spiralling_small", () -> new SimpleParticleType(false));
	public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HUGE_FIRE = REGISTRY.register("huge_fire", () -> new SimpleParticleType(false));
}
