/*
 * Decides, each time it runs on the server for a block position, whether a disguised trapdoor
 * block there turns back into its plain vanilla block. A grass trapdoor with no dirt trapdoor
 * under it becomes a grass block two ticks later. A dirt trapdoor with an open horizontal side and
 * no spider obstructer or player within 2 becomes dirt. Either kind also reverts on a 1-in-2 roll
 * when nothing relevant is nearby. Each later check re-reads the block, so a change made earlier
 * in the same call is seen by the steps after it.
 */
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
		// World changes are made only on the server; a client-side call returns at once.
		if (world.isClientSide()) return;
		if ((world.getBlockState(BlockPos.containing(x, y, z))).getBlock() == LanvirelModBlocks.TRAPDOOR_GRASS.get()
				&& !((world.getBlockState(BlockPos.containing(x, (y - 1), z))).getBlock() == LanvirelModBlocks.TRAPDOOR_DIRT.get())) {
			// The swap runs two ticks later, so the block below is checked again inside the task;
			// the task does not re-check that the block at the position is still a grass trapdoor.
			LanvirelMod.queueServerWork(2, () -> {
				if (!((world.getBlockState(BlockPos.containing(x, (y - 1), z))).getBlock() == LanvirelModBlocks.TRAPDOOR_DIRT.get())) {
					{
						BlockPos _bp = BlockPos.containing(x, y, z);
						BlockState _bs = Blocks.GRASS_BLOCK.defaultBlockState();
						BlockState _bso = world.getBlockState(_bp);
						// Carries each property of the old state onto the new state when the new
						// block defines one with the same name. A value that does not fit the new
						// property throws and is skipped, leaving that property at its default.
						for (Property<?> _propertyOld : _bso.getProperties()) {
							Property _propertyNew = _bs.getBlock().getStateDefinition().getProperty(_propertyOld.getName());
							if (_propertyNew != null && _bs.getValue(_propertyNew) != null)
								try {
									_bs = _bs.setValue(_propertyNew, _bso.getValue(_propertyOld));
								} catch (Exception e) {
								}
						}
						// Flag 3 both notifies neighbours and sends the change to clients.
						world.setBlock(_bp, _bs, 3);
					}
				}
			});
		}
		if ((world.getBlockState(BlockPos.containing(x, y, z))).getBlock() == LanvirelModBlocks.TRAPDOOR_DIRT.get()) {
			// Any one of the four horizontal neighbours being empty is enough; vertical
			// neighbours are not checked.
			if (world.isEmptyBlock(BlockPos.containing((x + 1), y, z)) || world.isEmptyBlock(BlockPos.containing((x - 1), y, z))
					|| world.isEmptyBlock(BlockPos.containing(x, y, (z + 1))) || world.isEmptyBlock(BlockPos.containing(x, y, (z - 1)))) {
				// The zero-size box moved to (x, y, z) and inflated by 2 is a cube reaching 2 in
				// each direction, so 4 wide. The block stays a trapdoor while a spider obstructer
				// or a player is inside it.
				if (world.getEntitiesOfClass(SpiderObstructerEntity.class, new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(x, y, z)).inflate(2), e -> true).isEmpty()
						&& world.getEntitiesOfClass(Player.class, new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(x, y, z)).inflate(2), e -> true).isEmpty()) {
					{
						BlockPos _bp = BlockPos.containing(x, y, z);
						BlockState _bs = Blocks.DIRT.defaultBlockState();
						BlockState _bso = world.getBlockState(_bp);
						for (Property<?> _propertyOld : _bso.getProperties()) {
							Property _propertyNew = _bs.getBlock().getStateDefinition().getProperty(_propertyOld.getName());
							if (_propertyNew != null && _bs.getValue(_propertyNew) != null)
								try {
									_bs = _bs.setValue(_propertyNew, _bso.getValue(_propertyOld));
								} catch (Exception e) {
								}
						}
						world.setBlock(_bp, _bs, 3);
					}
				}
			}
		}
		// Mth.nextInt with bounds 1 and 2 is inclusive, so this passes half the time, using a new
		// random source on each call. The search radii here are 12.5 for spider obstructers, 8.5
		// for dropped items and 3 for players.
		if (Mth.nextInt(RandomSource.create(), 1, 2) == 1
				&& world.getEntitiesOfClass(SpiderObstructerEntity.class, new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(x, y, z)).inflate(12.5), e -> true).isEmpty()) {
			if (world.getEntitiesOfClass(ItemEntity.class, new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(x, y, z)).inflate(8.5), e -> true).isEmpty()) {
				if ((world.getEntitiesOfClass(Player.class, new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(x, y, z)).inflate(3), e -> true).isEmpty())) {
					// The block is read again here: if the dirt step above already turned a dirt
					// trapdoor into dirt, neither branch matches and nothing more is changed.
					if ((world.getBlockState(BlockPos.containing(x, y, z))).getBlock() == LanvirelModBlocks.TRAPDOOR_GRASS.get()) {
						{
							BlockPos _bp = BlockPos.containing(x, y, z);
							BlockState _bs = Blocks.GRASS_BLOCK.defaultBlockState();
							BlockState _bso = world.getBlockState(_bp);
							for (Property<?> _propertyOld : _bso.getProperties()) {
								Property _propertyNew = _bs.getBlock().getStateDefinition().getProperty(_propertyOld.getName());
								if (_propertyNew != null && _bs.getValue(_propertyNew) != null)
									try {
										_bs = _bs.setValue(_propertyNew, _bso.getValue(_propertyOld));
									} catch (Exception e) {
									}
							}
							world.setBlock(_bp, _bs, 3);
						}
					} else if ((world.getBlockState(BlockPos.containing(x, y, z))).getBlock() == LanvirelModBlocks.TRAPDOOR_DIRT.get()) {
						{
							BlockPos _bp = BlockPos.containing(x, y, z);
							BlockState _bs = Blocks.DIRT.defaultBlockState();
							BlockState _bso = world.getBlockState(_bp);
							for (Property<?> _propertyOld : _bso.getProperties()) {
								Property _propertyNew = _bs.getBlock().getStateDefinition().getProperty(_propertyOld.getName());
								if (_propertyNew != null && _bs.getValue(_propertyNew) != null)
									try {
										_bs = _bs.setValue(_propertyNew, _bso.getValue(_propertyOld));
									} catch (Exception e) {
									}
							}
							world.setBlock(_bp, _bs, 3);
						}
					}
				}
			}
		}
	}
}
