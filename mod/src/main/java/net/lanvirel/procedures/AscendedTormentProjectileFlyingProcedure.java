/*
 * Steers an Ascended Torment projectile on every call. It keeps the projectile weightless, queues
 * a priming task that records its motion under the fixvector keys, and in reverse-mirror mode
 * points those keys at entity instead. Once primed, the motion is forced to length 2.5. While any
 * living entity is inside the cube around (x, y, z), the projectile damages, slows and weighs down
 * the entities a hitbox search finds around itself, sparing entity and its tamed animals. A queued
 * task later removes the projectile, and a slow projectile adopts entity's motion.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModMobEffects;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class AscendedTormentProjectileFlyingProcedure {
	/**
	 * immediatesourceentity is the body that is steered, checked for nearby targets and finally
	 * removed here. entity is the one excluded from damage below.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity immediatesourceentity) {
		// entity serves as the aim point in reverse-mirror mode, the damage credit and the motion
		// fallback, so both entities must be present.
		if (entity == null || immediatesourceentity == null)
			return;
		// Gravity is switched off again on every call.
		immediatesourceentity.setNoGravity(true);
		immediatesourceentity.getPersistentData().putBoolean("directiondone", true);
		// The current motion is rescaled to length 2.5, so (3, 0, 4) becomes (1.5, 0, 2). A zero
		// motion stays zero.
		Vec3 vector_reuse = immediatesourceentity.getDeltaMovement().normalize().scale(2.5);
		// A new delayed task is queued on every call. The first one to run primes the projectile.
		// Each later task rewrites the fixvector values with the motion at its own time.
		LanvirelMod.queueServerWork(5, () -> {
			// Priming happens only inside this delayed task, so calls within the first 5 after the
			// first call still take the unprimed path below.
			immediatesourceentity.getPersistentData().putBoolean("vortexprimed", true);
			immediatesourceentity.getPersistentData().putDouble("fixvectorx", immediatesourceentity.getDeltaMovement().x());
			immediatesourceentity.getPersistentData().putDouble("fixvectory", immediatesourceentity.getDeltaMovement().y());
			immediatesourceentity.getPersistentData().putDouble("fixvectorz", immediatesourceentity.getDeltaMovement().z());
		});
		// Reverse-mirror steering applies only while the flag is set and entity's UUID string
		// differs from the stored uuid_compare_source.
		if (immediatesourceentity.getPersistentData().getBooleanOr("reverse_mirror_attack", false)
				&& !entity.getStringUUID().equals(immediatesourceentity.getPersistentData().getStringOr("uuid_compare_source", ""))) {
			// This is the straight-line distance. The non-zero check keeps the divisions below
			// defined when both are at the same point.
			double source_distance = Math.sqrt(immediatesourceentity.distanceToSqr(entity));
			if (source_distance != 0) {
				// This is the unit direction toward entity scaled to length 2. An entity 10 blocks
				// away along x gives (2, 0, 0).
				immediatesourceentity.getPersistentData().putDouble("fixvectorx", (entity.getX() - immediatesourceentity.getX()) / source_distance * (2.0));
				immediatesourceentity.getPersistentData().putDouble("fixvectory", (entity.getY() - immediatesourceentity.getY()) / source_distance * (2.0));
				immediatesourceentity.getPersistentData().putDouble("fixvectorz", (entity.getZ() - immediatesourceentity.getZ()) / source_distance * (2.0));
			}
		}
		// Until primed, the projectile keeps its launch motion. Afterwards its speed is forced to
		// 2.5 on every call.
		if (immediatesourceentity.getPersistentData().getBooleanOr("vortexprimed", false)) {
			// vector_reuse was captured before the reverse-mirror writes. Those writes touch only
			// persistent data, so the current direction is kept and only its length is reset.
			immediatesourceentity.setDeltaMovement(vector_reuse);
			// A zero-size box is moved to (x, y, z) and grown by 2, which gives a 4-block cube
			// around that point.
			if (!world.getEntitiesOfClass(LivingEntity.class, new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(x, y, z)).inflate(2), e -> true).isEmpty()) {
				// The sound needs a Level; other LevelAccessor types skip it but still run the hit
				// loop.
				if (world instanceof Level _level) {
					// The server plays the sound for players nearby. A client call plays it only
					// locally.
					if (!_level.isClientSide()) {
						_level.playSound(null, BlockPos.containing(x, y, z), BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.explode")), SoundSource.NEUTRAL, (float) 0.3, (float) 0.3);
					} else {
						_level.playLocalSound(x, y, z, BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("entity.generic.explode")), SoundSource.NEUTRAL, (float) 0.3, (float) 0.3, false);
					}
				}
				// The search is centred on the projectile's own position and uses the helper's 4.0
				// and 24.0 arguments. The trigger test above used (x, y, z) instead.
				for (ExtraProceduresSupport.HitboxMatch<Entity> hitboxMatch : ExtraProceduresSupport.hitboxMatchesInCube(world, Entity.class, immediatesourceentity.getX(),
						immediatesourceentity.getY(), immediatesourceentity.getZ(), 4.0, 24.0)) {
					Entity entityiterator = hitboxMatch.parent();
					// damageTarget is called for every match before the exclusion test below and
					// does not depend on it.
					hitboxMatch.damageTarget();
					// entity and animals it has tamed are skipped.
					if (entityiterator instanceof LivingEntity _entity && entityiterator != entity && !(entityiterator instanceof TamableAnimal _tamIsTamed && entity instanceof LivingEntity _owner
							&& _tamIsTamed.isOwnedBy(_owner))) {
						// SUPERGRAVITY is added for 40 ticks at amplifier 0, without ambient or
						// particles, and only on the server.
						if (!_entity.level().isClientSide())
							_entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.SUPERGRAVITY, 40, 0, false, false));
						if (world instanceof ServerLevel _level) {
							// The smoke appears at (x, y, z), not at the target, so each hit
							// target adds another 10 particles at the same point.
							_level.sendParticles(LanvirelModParticleTypes.HEAVY_RED_SMOKE.get(), x, y, z, 10, 0.3, 0.3, 0.3, 0.5);
							if (entityiterator instanceof TORMENTOREntity) {
								// A TORMENTOR takes GENERIC damage while other targets take
								// PLAYER_ATTACK damage. Both are credited to entity.
								entityiterator.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.GENERIC), entity), 80);
								// Hitting a TORMENTOR uses up the projectile. Other targets let it
								// fly on.
								immediatesourceentity.discard();
							} else {
								// Damage is the target's max health divided by 50, with a floor
								// of 60. 4000 gives 80, and anything up to 3000 gives 60.
								entityiterator.hurtServer(_level, new DamageSource(world.holderOrThrow(DamageTypes.PLAYER_ATTACK), entity), (float) Math.max(60, _entity.getMaxHealth() / 50.0));
							}
						}
						// Air with factors (0.25, 0.05, 0.25) slows the target's next movement.
						entityiterator.makeStuckInBlock(Blocks.AIR.defaultBlockState(), new Vec3(0.25, 0.05, 0.25));
					}
				}
			}
		}
		// This is also queued on every call. The earliest one removes the projectile 60 after its
		// first call, whatever it has hit.
		LanvirelMod.queueServerWork(60, () -> {
			// Removal runs only if the projectile's level is the server one when the task fires.
			if (!immediatesourceentity.level().isClientSide())
				immediatesourceentity.discard();
		});
		// This uses the sum of absolute components, not the length. (0.3, 0.2, 0.2) sums to 0.7,
		// so it is replaced by entity's motion times 1.4.
		if ((Math.abs(immediatesourceentity.getDeltaMovement().x()) + Math.abs(immediatesourceentity.getDeltaMovement().y())
				+ Math.abs(immediatesourceentity.getDeltaMovement().z())) < 0.8) {
			// A primed projectile was just set to length 2.5, and its component sum is then at
			// least 2.5. So it reaches this fallback only when its captured motion was zero.
			immediatesourceentity.setDeltaMovement(entity.getDeltaMovement().scale(1.4));
		}
	}
}
