/*
 * Wraps the inherited follow behaviour with clamped distances, an owner identity check, a ten-step
 * throttle and an optional move onto a ring around the owner. The constructor orders the distances
 * so that stop < start < teleportThreshold and placement > stop. m_8056_ caches the owner and
 * m_8041_ drops it. m_8037_ either relocates through tryTeleport or calls m_5624_.
 */
package net.lanvirel.entity.ai;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SpacedFollowOwnerGoal extends FollowOwnerGoal {

    private final TamableAnimal tame;
    private final double speed;
    private final double stop;
    private final double teleportThreshold;
    private final double placement;
    private final boolean teleport;

    private LivingEntity owner;
    private UUID lastOwner;
    private long lastUpdate = Long.MIN_VALUE;
    private long nextUpdate = Long.MIN_VALUE;

    /**
     * A non-finite input returns f; anything else is clamped into [0, m]. For example,
     * bounded(NaN, 3, 256) is 3 and bounded(300, 3, 256) is 256.
     */
    private static double bounded(double v, double f, double m) {
        return Double.isFinite(v) ? Math.max(0.0, Math.min(m, v)) : f;
    }

    private static float stop(double s) {
        return (float) bounded(s, 3.0, 256.0);
    }

    /**
     * Keeps start at least 0.5 above the clamped stop: start 2 with stop 4 gives 4.5.
     */
    private static float start(double s, double stop) {
        return (float) Math.max(stop(stop) + 0.5, bounded(s, 10.0, 512.0));
    }

    public SpacedFollowOwnerGoal(TamableAnimal tame, double speed, double start, double stop, boolean teleport,
            double teleportThreshold, double placementRadius) {
        super(tame, bounded(speed, 1.0, 16.0), start(start, stop), stop(stop), false);
        this.tame = tame;
        this.speed = bounded(speed, 1.0, 16.0);
        this.stop = stop(stop);
        this.teleport = teleport;
        // Stop 3 with radius 2 gives a placement of 4, so relocated spots land outside the stop
        // radius.
        this.placement = Math.max(this.stop + 1.0, bounded(placementRadius, 5.0, 512.0));
        // Start 10, stop 3, radius 5 and threshold 8 give max(11, 7, 8) = 11; a NaN threshold
        // falls back to 32.
        this.teleportThreshold = Math.max(Math.max(start(start, stop) + 1.0f, this.placement + 2.0),
                bounded(teleportThreshold, 32.0, 1024.0));
    }

    @Override
    public void m_8056_() {
        super.m_8056_();
        owner = tame.m_269323_();
        // lastOwner starts null, so the first non-null owner resets the throttle.
        if (owner != null && !owner.m_20148_().equals(lastOwner)) {
            lastOwner = owner.m_20148_();
            nextUpdate = Long.MIN_VALUE;
            lastUpdate = Long.MIN_VALUE;
        }
    }

    @Override
    public boolean m_8045_() {
        // This compares by identity, so a different instance returned by m_269323_ ends the goal.
        return owner != null && tame.m_269323_() == owner && super.m_8045_();
    }

    @Override
    public void m_8041_() {
        super.m_8041_();
        owner = null;
    }

    @Override
    public void m_8037_() {
        if (owner == null || tame.m_269323_() != owner || !owner.m_6084_()) {
            tame.m_21573_().m_26573_();
            return;
        }

        // It is compared with squared radii, so this is a squared distance.
        double distance = tame.m_20280_(owner);
        if (distance <= stop * stop) {
            tame.m_21573_().m_26573_();
            return;
        }

        tame.m_21563_().m_24960_(owner, 10.0f, tame.m_8132_());

        long now = tame.m_9236_().m_46467_();
        // After an update at 100, calls at 100 to 109 return here and the call at 110 proceeds.
        // The initial Long.MIN_VALUE pair passes, and so does a clock earlier than lastUpdate.
        if (now >= lastUpdate && now < nextUpdate) {
            return;
        }
        lastUpdate = now;
        nextUpdate = now + 10L;

        if (teleport && distance >= teleportThreshold * teleportThreshold && !tame.m_20159_() && !tame.m_20160_()
                && tryTeleport()) {
            return;
        }

        // Also reached when teleporting is allowed but every candidate fails.
        tame.m_21573_().m_5624_(owner, speed);
    }

    private boolean tryTeleport() {
        Level level = tame.m_9236_();
        // The m_188500_ value scaled by 2π sets the first direction; the other seven follow in 45°
        // steps.
        double start = tame.m_217043_().m_188500_() * Math.PI * 2.0;

        // First 8 attempts on the owner's level, the rest alternate one block up and down
        for (int i = 0; i < 16; i++) {
            double angle = start + (i % 8) * Math.PI / 4.0;
            // Indices 8 to 15 revisit each of the eight angles once: even indices (angles 0, 2, 4,
            // 6) go one block up and odd ones one block down.
            int yOff = i < 8 ? 0 : (i % 2 == 0 ? 1 : -1);
            BlockPos p = new BlockPos((int) Math.floor(owner.m_20185_() + Math.cos(angle) * placement),
                    (int) Math.floor(owner.m_20186_()) + yOff,
                    (int) Math.floor(owner.m_20189_() + Math.sin(angle) * placement));
            double x = p.m_123341_() + 0.5;
            double y = p.m_123342_();
            double z = p.m_123343_() + 0.5;
            double dx = x - owner.m_20185_();
            double dz = z - owner.m_20189_();
            // Flooring and recentering can pull the spot toward the owner, so spots closer than
            // stop + 0.25 horizontally are dropped.
            if (dx * dx + dz * dz < (stop + 0.25) * (stop + 0.25) || level.m_151570_(p) || !level.m_46805_(p))
                continue;

            // The tame's box is translated by the offset to the candidate.
            AABB box = tame.m_20191_().m_82386_(x - tame.m_20185_(), y - tame.m_20186_(), z - tame.m_20189_());
            if (box.m_82381_(owner.m_20191_()) || !level.m_6857_().m_61935_(box))
                continue;

            int minX = (int) Math.floor(box.f_82288_) - 1;
            int minZ = (int) Math.floor(box.f_82290_) - 1;
            int maxX = (int) Math.ceil(box.f_82291_) + 1;
            int maxZ = (int) Math.ceil(box.f_82293_) + 1;
            // ">> 4" floors to 16-block columns, even for negatives; spans of more than eight
            // columns are skipped before the m_46832_ check.
            if ((maxX >> 4) - (minX >> 4) > 7 || (maxZ >> 4) - (minZ >> 4) > 7
                    || !level.m_46832_(new BlockPos(minX, p.m_123342_(), minZ), new BlockPos(maxX, p.m_123342_(), maxZ)))
                continue;

            BlockPathTypes floor = WalkNodeEvaluator.m_77604_(level, p.m_122032_());
            if (floor != BlockPathTypes.WALKABLE || level.m_8055_(p.m_7495_()).m_60734_() instanceof LeavesBlock
                    || !level.m_45756_(tame, box))
                continue;

            // Returning true makes m_8037_ skip m_5624_ this round.
            tame.m_7678_(x, y, z, tame.m_146908_(), tame.m_146909_());
            tame.m_20256_(Vec3.f_82478_);
            tame.f_19789_ = 0.0f;
            tame.m_21573_().m_26573_();
            return true;
        }
        return false;
    }
}
