/*
 * Runs on each tick of a flying projectile. While the projectile is neither grounded nor past 200
 * grounded ticks, living entities matched by the hitbox around (x, y, z) are damaged, tagged with
 * entity's UUID and may become entity's target. The webbed effect is applied in the cube whether
 * or not that check passes.
 */
package net.lanvirel.procedures;

import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

public class ColossusWebWhileProjectileFlyingTickProcedure {
    // WHILE PROJECTILE FLYING (tick)
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, Entity immediatesourceentity) {
        if (entity == null || immediatesourceentity == null)
            return;
        if (!ExtraProceduresSupport.projectileIsGrounded(immediatesourceentity)
                && !(ExtraProceduresSupport.groundedTicks(immediatesourceentity) > 200)) {
            // Damage and tag every entity matched by the hitbox
            for (ExtraProceduresSupport.HitboxMatch<LivingEntity> hitbox_hit : ExtraProceduresSupport.hitboxMatchesInCube(world,
                    LivingEntity.class, x, y, z, 5, 32)) {
                Entity _entityTarget2 = hitbox_hit.parent();
                hitbox_hit.damageTarget();
                _entityTarget2.getPersistentData().putString("colossus_pull_uuid", entity.getStringUUID());
                if (entity.isVehicle()) {
                    // Only a Mob with no target gets one, so the first match in a tick wins and
                    // later matches leave it alone.
                    if ((entity instanceof Mob _mobT ? _mobT.getTarget() : (LivingEntity) null) == null) {
                        if (entity instanceof Mob _entity && _entityTarget2 instanceof LivingEntity _ent)
                            _entity.setTarget(_ent);
                    }
                }
            }
        }
        // AoE effect while projectile flying
        for (Entity entityiterator : ExtraProceduresSupport.entitiesOfClassInCube(world, LivingEntity.class, x, y, z, 5)) {
            // Reapplied every tick for 200 ticks at amplifier 0, with no ambient flag and no
            // particles, so it stays renewed while an entity remains within range.
            if (entityiterator instanceof LivingEntity _entity && !_entity.level().isClientSide())
                _entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.WEBBED, 200, 0, false, false));
        }
    }
}
