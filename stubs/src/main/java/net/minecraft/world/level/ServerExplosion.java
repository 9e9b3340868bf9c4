// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerExplosion implements Explosion {
	private final ServerLevel level;
	private final Entity source;
	private final DamageSource damageSource;
	private final ExplosionDamageCalculator damageCalculator;
	private final Vec3 center;
	private final float radius;
	private final boolean fire;
	private final BlockInteraction blockInteraction;

	public ServerExplosion(ServerLevel level, Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator, Vec3 center, float radius, boolean fire,
			BlockInteraction blockInteraction) {
		this.level = level;
		this.source = source;
		this.damageSource = damageSource;
		// A null calculator becomes a plain one whatever the source, unlike Minecraft, which picks
		// one based on the source entity when there is one.
		this.damageCalculator = damageCalculator == null ? new ExplosionDamageCalculator() : damageCalculator;
		this.center = center;
		this.radius = radius;
		this.fire = fire;
		this.blockInteraction = blockInteraction;
	}

	@Override
	public BlockInteraction getBlockInteraction() {
		return this.blockInteraction;
	}

}
