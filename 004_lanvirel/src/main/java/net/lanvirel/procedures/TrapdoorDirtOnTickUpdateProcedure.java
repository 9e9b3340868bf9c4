package net.lanvirel.procedures;

import net.lanvirel.LanvirelMod;
import net.lanvirel.entity.SpiderObstructerEntity;
import net.lanvirel.init.LanvirelModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TrapdoorDirtOnTickUpdateProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		if (world.m_5776_()) return;
		// Grass-topped trapdoor with no TRAPDOOR_DIRT directly below (y - 1) is swapped after a
		// 2-step queued delay.
		if ((world.m_8055_(BlockPos.m_274561_(x, y, z))).m_60734_() == LanvirelModBlocks.TRAPDOOR_GRASS.get()
				&& !((world.m_8055_(BlockPos.m_274561_(x, (y - 1), z))).m_60734_() == LanvirelModBlocks.TRAPDOOR_DIRT.get())) {
			LanvirelMod.queueServerWork(2, () -> {
				// Re-checked inside the delayed task because the block below may have become
				// TRAPDOOR_DIRT during the delay.
				if (!((world.m_8055_(BlockPos.m_274561_(x, (y - 1), z))).m_60734_() == LanvirelModBlocks.TRAPDOOR_DIRT.get())) {
					{
						BlockPos _bp = BlockPos.m_274561_(x, y, z);
						BlockState _bs = Blocks.f_50440_.m_49966_();
						BlockState _bso = world.m_8055_(_bp);
						// Carries over every property the new block also has by name; values it
						// rejects throw and are skipped, so those keep the new block's defaults.
						for (Property<?> _propertyOld : _bso.m_61148_().keySet()) {
							Property _propertyNew = _bs.m_60734_().m_49965_().m_61081_(_propertyOld.m_61708_());
							if (_propertyNew != null && _bs.m_61143_(_propertyNew) != null)
								try {
									_bs = _bs.m_61124_(_propertyNew, _bso.m_61143_(_propertyOld));
								} catch (Exception e) {
								}
						}
						world.m_7731_(_bp, _bs, 3);
					}
				}
			});
		}
		// Reads the position afresh; the grass swap above is queued, so it has not happened yet on
		// this call.
		if ((world.m_8055_(BlockPos.m_274561_(x, y, z))).m_60734_() == LanvirelModBlocks.TRAPDOOR_DIRT.get()) {
			// Any one of the four horizontal neighbours passing m_46859_ is enough; vertical
			// neighbours are not checked.
			if (world.m_46859_(BlockPos.m_274561_((x + 1), y, z)) || world.m_46859_(BlockPos.m_274561_((x - 1), y, z))
					|| world.m_46859_(BlockPos.m_274561_(x, y, (z + 1))) || world.m_46859_(BlockPos.m_274561_(x, y, (z - 1)))) {
				// Holds off while a SpiderObstructerEntity or a Player is inside the box of size 2
				// around (x, y, z).
				if (world.m_6443_(SpiderObstructerEntity.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(x, y, z)).m_82400_(2), e -> true).isEmpty()
						&& world.m_6443_(Player.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(x, y, z)).m_82400_(2), e -> true).isEmpty()) {
					{
						BlockPos _bp = BlockPos.m_274561_(x, y, z);
						BlockState _bs = Blocks.f_50493_.m_49966_();
						BlockState _bso = world.m_8055_(_bp);
						for (Property<?> _propertyOld : _bso.m_61148_().keySet()) {
							Property _propertyNew = _bs.m_60734_().m_49965_().m_61081_(_propertyOld.m_61708_());
							if (_propertyNew != null && _bs.m_61143_(_propertyNew) != null)
								try {
									_bs = _bs.m_61124_(_propertyNew, _bso.m_61143_(_propertyOld));
								} catch (Exception e) {
								}
						}
						world.m_7731_(_bp, _bs, 3);
					}
				}
			}
		}
		// A random draw from 1 to 2 must give 1. No SpiderObstructerEntity may be within 12.5, no
		// ItemEntity within 8.5 and no Player within 3.
		if (Mth.m_216271_(RandomSource.m_216327_(), 1, 2) == 1
				&& world.m_6443_(SpiderObstructerEntity.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(x, y, z)).m_82400_(12.5), e -> true).isEmpty()) {
			if (world.m_6443_(ItemEntity.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(x, y, z)).m_82400_(8.5), e -> true).isEmpty()) {
				if ((world.m_6443_(Player.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(x, y, z)).m_82400_(3), e -> true).isEmpty())) {
					// Grass is tested before dirt, so at most one swap happens here per call.
					if ((world.m_8055_(BlockPos.m_274561_(x, y, z))).m_60734_() == LanvirelModBlocks.TRAPDOOR_GRASS.get()) {
						{
							BlockPos _bp = BlockPos.m_274561_(x, y, z);
							BlockState _bs = Blocks.f_50440_.m_49966_();
							BlockState _bso = world.m_8055_(_bp);
							for (Property<?> _propertyOld : _bso.m_61148_().keySet()) {
								Property _propertyNew = _bs.m_60734_().m_49965_().m_61081_(_propertyOld.m_61708_());
								if (_propertyNew != null && _bs.m_61143_(_propertyNew) != null)
									try {
										_bs = _bs.m_61124_(_propertyNew, _bso.m_61143_(_propertyOld));
									} catch (Exception e) {
									}
							}
							world.m_7731_(_bp, _bs, 3);
						}
					} else if ((world.m_8055_(BlockPos.m_274561_(x, y, z))).m_60734_() == LanvirelModBlocks.TRAPDOOR_DIRT.get()) {
						{
							BlockPos _bp = BlockPos.m_274561_(x, y, z);
							BlockState _bs = Blocks.f_50493_.m_49966_();
							BlockState _bso = world.m_8055_(_bp);
							for (Property<?> _propertyOld : _bso.m_61148_().keySet()) {
								Property _propertyNew = _bs.m_60734_().m_49965_().m_61081_(_propertyOld.m_61708_());
								if (_propertyNew != null && _bs.m_61143_(_propertyNew) != null)
									try {
										_bs = _bs.m_61124_(_propertyNew, _bso.m_61143_(_propertyOld));
									} catch (Exception e) {
									}
							}
							world.m_7731_(_bp, _bs, 3);
						}
					}
				}
			}
		}
	}
}
