// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.core.particles;

public class ParticleTypes {
	/**
	 * None of these is registered in the particle type registry in this stub, unlike Minecraft,
	 * where each one is.
	 */
	public static final SimpleParticleType EXPLOSION = new SimpleParticleType(true);
	public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType(true);
	public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType(false);
	public static final SimpleParticleType POOF = new SimpleParticleType(false);
	public static final SimpleParticleType FLAME = new SimpleParticleType(false);
	public static final SimpleParticleType END_ROD = new SimpleParticleType(false);
	public static final SimpleParticleType WHITE_ASH = new SimpleParticleType(false);
	public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType(false);
	public static final SimpleParticleType BUBBLE_POP = new SimpleParticleType(false);
	public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType(false);
	public static final SimpleParticleType SWEEP_ATTACK = new SimpleParticleType(true);
}
