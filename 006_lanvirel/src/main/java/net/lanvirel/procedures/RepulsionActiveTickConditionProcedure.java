/*
 * Runs once per tick for an entity at a given position and pushes it back from nearby Scorpioid
 * bloodlusters or repellants. Near a bloodluster, any entity other than bloodlusters and their
 * clones is thrown along the nearest bloodluster's facing and may take a point of damage.
 * Otherwise, a living entity of one MobType near a RepellantEntity gets two 60-tick effects. The
 * search radius for those effects depends on the repellant's SPIDER_SILK_TOUCH effect.
 */
package net.lanvirel.procedures;

import java.util.Comparator;

import net.lanvirel.entity.RepellantEntity;
import net.lanvirel.entity.ScorpioidBloodlusterEntity;
import net.lanvirel.entity.ScorpioidCloneEntity;
import net.lanvirel.init.LanvirelModMobEffects;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class RepulsionActiveTickConditionProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The zero-size box is moved to (x, y, z) and grown by 7.5 on each side, giving a 15-block
		// cube. Entities whose persistent data has creativespectator set are skipped.
		if ((((!world.m_6443_(ScorpioidBloodlusterEntity.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(x, y, z)).m_82400_(7.5), e -> true).isEmpty() && !(entity instanceof ScorpioidBloodlusterEntity)) && !(entity instanceof ScorpioidCloneEntity))
				&& !entity.getPersistentData().m_128471_("creativespectator"))) {
			// Horizontal push of length 1/4 at the nearest bloodluster's m_146908_ angle plus 90
			// degrees, with 0.2 upward. For example, an angle of 0 gives 90 degrees and a velocity
			// of (0, 0.2, 0.25).
			entity.m_20256_(new Vec3(Math.cos((findEntityInWorldRange(world, ScorpioidBloodlusterEntity.class, x, y, z, 15).m_146908_() + 90) * (Math.PI / 180)) / 4, 0.2,
					Math.sin((findEntityInWorldRange(world, ScorpioidBloodlusterEntity.class, x, y, z, 15).m_146908_() + 90) * (Math.PI / 180)) / 4));
			// Non-living entities get -1 and are never damaged; living ones take 1 damage only
			// while m_21223_ is above 2.
			if ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21223_() : -1) > 2) {
				entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268433_)), 1);
			}
		} else if ((!world.m_6443_(RepellantEntity.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(x, y, z)).m_82400_(17.5), e -> true).isEmpty() && (entity instanceof LivingEntity _livEnt13 && _livEnt13.m_6336_() == MobType.f_21642_))) {
			// The nearest RepellantEntity within range 60 counts only if it is living and its
			// SPIDER_SILK_TOUCH instance has m_19557_ above 200; otherwise the value is 0 and the
			// test fails.
			if ((findEntityInWorldRange(world, RepellantEntity.class, x, y, z, 60) instanceof LivingEntity _livEnt && _livEnt.m_21023_((MobEffect) LanvirelModMobEffects.SPIDER_SILK_TOUCH.get())
					? _livEnt.m_21124_((MobEffect) LanvirelModMobEffects.SPIDER_SILK_TOUCH.get()).m_19557_() : 0) > 200) {
				// f_19615_ is added only if it is absent, and only where m_5776_ is false for the
				// entity's level.
				if (!(entity instanceof LivingEntity _livEnt30 && _livEnt30.m_21023_(MobEffects.f_19615_))) {
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 60, 0, false, false));
				}
				// f_19597_ amplifier rises as m_21233_ falls: above 199 gives 0, above 99 gives 1,
				// above 50 gives 2, above 40 gives 3, above 30 gives 4, and anything else gives 5.
				// For example, 60 gives amplifier 2. A non-living -1 reaches the last branch, but
				// its instanceof check applies nothing.
				if ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1) > 199) {
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0, false, false));
				} else if ((entity instanceof LivingEntity _livEnt2 ? _livEnt2.m_21233_() : -1) > 99) {
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, false));
				} else if ((entity instanceof LivingEntity _livEnt3 ? _livEnt3.m_21233_() : -1) > 50) {
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2, false, false));
				} else if ((entity instanceof LivingEntity _livEnt4 ? _livEnt4.m_21233_() : -1) > 40) {
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 3, false, false));
				} else if ((entity instanceof LivingEntity _livEnt5 ? _livEnt5.m_21233_() : -1) > 30) {
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 4, false, false));
				} else {
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 5, false, false));
				}
			} else if (!world.m_6443_(RepellantEntity.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(x, y, z)).m_82400_(7.5), e -> true).isEmpty()) {
				if (!(entity instanceof LivingEntity _livEnt30 && _livEnt30.m_21023_(MobEffects.f_19615_))) {
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 60, 0, false, false));
				}
				if ((entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1) > 199) {
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0, false, false));
				} else if ((entity instanceof LivingEntity _livEnt2 ? _livEnt2.m_21233_() : -1) > 99) {
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, false));
				} else if ((entity instanceof LivingEntity _livEnt3 ? _livEnt3.m_21233_() : -1) > 50) {
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2, false, false));
				} else if ((entity instanceof LivingEntity _livEnt4 ? _livEnt4.m_21233_() : -1) > 40) {
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 3, false, false));
				} else if ((entity instanceof LivingEntity _livEnt5 ? _livEnt5.m_21233_() : -1) > 30) {
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 4, false, false));
				} else {
					if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
						_entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 5, false, false));
				}
			}
		}
	}

	/**
	 * Sorts the matches by m_20275_ to (x, y, z), nearest first, and returns the first one, or
	 * null when none lie in the box.
	 */
	private static Entity findEntityInWorldRange(LevelAccessor world, Class<? extends Entity> entityType, double x, double y, double z, double range) {
		return world.m_6443_(entityType, AABB.m_165882_(new Vec3(x, y, z), range, range, range), e -> true).stream().sorted(Comparator.comparingDouble(entityNeed -> entityNeed.m_20275_(x, y, z))).findFirst()
				.orElse(null);
	}
}
