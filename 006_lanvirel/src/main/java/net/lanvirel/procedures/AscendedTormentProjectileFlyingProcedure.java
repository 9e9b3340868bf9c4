/*
 * Steers and detonates an AscendedTormentProjectileEntity, with entity as the shooter and
 * immediatesourceentity as the projectile. Each call turns off gravity, captures the current
 * motion passed through m_82541_ and m_82490_(2.5), and queues a 5-tick task that sets
 * vortexprimed and stores the motion under the fixvector keys. Once primed, each call resets the
 * motion to the captured vector. If any LivingEntity is near x, y, z, it also plays a sound and
 * hits every hitbox match around the projectile. Every call also queues a removal, and it boosts a
 * slow projectile from the shooter's motion.
 */
package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModMobEffects;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraftforge.registries.ForgeRegistries;

public class AscendedTormentProjectileFlyingProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity immediatesourceentity) {
		if (entity == null || immediatesourceentity == null)
			return;
		boolean entity_found = false;
		double Radius = 0;
		double loop = 0;
		double particleSpeed = 0;
		double particleAmount = 0;
		double raytrace_distance = 0;
		double source_distance = 0;
		Vec3 vector_reuse = Vec3.f_82478_;
		immediatesourceentity.m_20242_(true);
		if (!immediatesourceentity.getPersistentData().m_128471_("directiondone"))
			immediatesourceentity.getPersistentData().m_128379_("directiondone", true);
		vector_reuse = new Vec3(immediatesourceentity.m_20184_().m_7096_(), immediatesourceentity.m_20184_().m_7098_(), immediatesourceentity.m_20184_().m_7094_()).m_82541_()
				.m_82490_(2.5);
		// A new task is queued on every call, so the fixvector keys keep being rewritten with
		// later motion for as long as the handler runs.
		LanvirelMod.queueServerWork(5, () -> {
			immediatesourceentity.getPersistentData().m_128379_("vortexprimed", true);
			immediatesourceentity.getPersistentData().m_128347_("fixvectorx", immediatesourceentity.m_20184_().m_7096_());
			immediatesourceentity.getPersistentData().m_128347_("fixvectory", immediatesourceentity.m_20184_().m_7098_());
			immediatesourceentity.getPersistentData().m_128347_("fixvectorz", immediatesourceentity.m_20184_().m_7094_());
		});
		// This applies only when reverse_mirror_attack is set and the shooter's m_20149_ string
		// differs from uuid_compare_source. The stored vector then points from the projectile to
		// the shooter with length 2: an offset of (3, 0, 4) has distance 5 and stores (1.2, 0,
		// 1.6).
		if (immediatesourceentity.getPersistentData().m_128471_("reverse_mirror_attack")
				&& !(entity.m_20149_()).equals((immediatesourceentity.getPersistentData().m_128461_("uuid_compare_source")))) {
			source_distance = Math.sqrt((immediatesourceentity.m_20185_() - (entity).m_20185_()) * (immediatesourceentity.m_20185_() - (entity).m_20185_())
					+ (immediatesourceentity.m_20186_() - (entity).m_20186_()) * (immediatesourceentity.m_20186_() - (entity).m_20186_())
					+ (immediatesourceentity.m_20189_() - (entity).m_20189_()) * (immediatesourceentity.m_20189_() - (entity).m_20189_()));
			// A distance of 0 would divide by zero, so in that case the previously stored values
			// are kept.
			if (source_distance != 0) {
				immediatesourceentity.getPersistentData().m_128347_("fixvectorx", (entity.m_20185_() - immediatesourceentity.m_20185_()) / source_distance * (2.0));
				immediatesourceentity.getPersistentData().m_128347_("fixvectory", (entity.m_20186_() - immediatesourceentity.m_20186_()) / source_distance * (2.0));
				immediatesourceentity.getPersistentData().m_128347_("fixvectorz", (entity.m_20189_() - immediatesourceentity.m_20189_()) / source_distance * (2.0));
			}
		}
		// vortexprimed stays false until the first queued task runs, so the earlier calls only
		// capture motion.
		if (immediatesourceentity.getPersistentData().m_128471_("vortexprimed")) {
			// The fixvector keys are not read in this method, so motion is driven only by the
			// vector taken from this call's own velocity.
			immediatesourceentity.m_20256_(new Vec3(vector_reuse.m_7096_(), vector_reuse.m_7098_(), vector_reuse.m_7094_()));
			// The trigger box is centred on the x, y, z parameters and grown by 2, making a
			// 4-block cube. The hits below are centred on the projectile's own coordinates
			// instead.
			if (!world.m_6443_(LivingEntity.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(x, y, z)).m_82400_(2), e -> true).isEmpty()) {
				// The server branch calls m_5594_ with a null player and the client branch calls
				// m_7785_. Both pass 0.3 for the last two floats.
				if (world instanceof Level _level) {
					if (!_level.m_5776_()) {
						_level.m_5594_(null, BlockPos.m_274561_(x, y, z),
								(SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.explode")), SoundSource.NEUTRAL, (float) 0.3, (float) 0.3);
					} else {
						_level.m_7785_(x, y, z, (SoundEvent) ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.explode")), SoundSource.NEUTRAL, (float) 0.3,
								(float) 0.3, false);
					}
				}
				for (ExtraProceduresSupport.HitboxMatch<Entity> hitboxMatch : ExtraProceduresSupport.hitboxMatchesInCube(world, Entity.class, immediatesourceentity.m_20185_(),
						immediatesourceentity.m_20186_(), immediatesourceentity.m_20189_(), 4.0, 24.0)) {
					Entity entityiterator = hitboxMatch.parent();
					// damageTarget runs for every match before the filter, so the shooter and its
					// own tamed animals receive it as well. The filter only guards the effect,
					// particles, damage and m_7601_ below.
					hitboxMatch.damageTarget();
					if (entityiterator instanceof LivingEntity && entityiterator != entity && !(entityiterator instanceof TamableAnimal _tamIsTamed && entity instanceof LivingEntity _owner
							&& _tamIsTamed.m_21830_(_owner))) {
						if (entityiterator instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
							_entity.m_7292_(new MobEffectInstance(LanvirelModMobEffects.SUPERGRAVITY.get(), 40, 0, false, false));
						// Particles go to the x, y, z parameters rather than to each target, so
						// every affected target adds 10 particles at that one spot.
						if (world instanceof ServerLevel _level)
							_level.m_8767_(LanvirelModParticleTypes.HEAVY_RED_SMOKE.get(), x, y, z, 10, 0.3, 0.3, 0.3, 0.5);
						if (entityiterator instanceof TORMENTOREntity) {
							// TORMENTOREntity takes a flat 80 with a different damage type from
							// the other branch, and the projectile is then discarded.
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_), entity), 80);
							if (!immediatesourceentity.m_9236_().m_5776_())
								immediatesourceentity.m_146870_();
						} else {
							// Other targets take the larger of 60 and m_21233_ / 50. A value of
							// 100 gives 2, so 60 applies; only above 3000 does the scaled value
							// win, for example 5000 gives 100.
							entityiterator.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268464_), entity),
									(float) Math.max(60, (entityiterator instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1) / 50.0));
						}
						entityiterator.m_7601_(Blocks.f_50016_.m_49966_(), new Vec3(0.25, 0.05, 0.25));
					}
				}
			}
		}
		// A removal is queued on every call, so the projectile ends when the earliest of these
		// tasks runs.
		LanvirelMod.queueServerWork(60, () -> {
			if (!immediatesourceentity.m_9236_().m_5776_())
				immediatesourceentity.m_146870_();
		});
		// Speed here is measured as |x| + |y| + |z|, not as vector length. For example, (0.3, 0.2,
		// 0.2) sums to 0.7, which resets the motion to 1.4 times the shooter's motion; that is
		// zero if the shooter is still.
		if ((Math.abs(immediatesourceentity.m_20184_().m_7096_()) + Math.abs(immediatesourceentity.m_20184_().m_7098_())
				+ Math.abs(immediatesourceentity.m_20184_().m_7094_())) < 0.8) {
			immediatesourceentity.m_20256_(new Vec3((entity.m_20184_().m_7096_() * 1.4), (entity.m_20184_().m_7098_() * 1.4), (entity.m_20184_().m_7094_() * 1.4)));
		}
	}
}
