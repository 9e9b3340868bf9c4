/*
 * On sneak use, if the held item is on cooldown, searches a large box around the given point for
 * the user's own summons and discards them. If any were found, a server player is then told so in
 * the action bar.
 */
package net.lanvirel.procedures;

import java.util.Comparator;
import java.util.List;

import net.lanvirel.entity.NemesisProjectileEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Removes the caller's own NemesisProjectileEntity instances that are tamable animals in a box
 * grown by 75 around (x, y, z).
 */
public class VenomTyphoonRightClickedProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		boolean found = false;
		// The cooldown check means this runs only while the item is cooling down. It is never true
		// for entities that are not players.
		if (entity.isShiftKeyDown() && (entity instanceof Player _plr ? _plr.getCooldowns().isOnCooldown(itemstack) : false)) {
			{
				found = false;
				// The box has zero size at the point and is grown by 75 each way, giving a
				// 150-block cube.
				final Vec3 _center = new Vec3(x, y, z);
				// Sorting by distance has no effect on the outcome, because every match is
				// handled.
				List<Entity> _entfound = world.getEntitiesOfClass(Entity.class, new AABB(_center, _center).inflate(75), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.distanceToSqr(_center))).toList();
				for (Entity entityiterator : _entfound) {
					// Only entities that are both a NemesisProjectileEntity and a TamableAnimal,
					// and are owned by the caller, match.
					if (entityiterator instanceof NemesisProjectileEntity && entityiterator instanceof TamableAnimal _tamAn1 && entity instanceof LivingEntity _owner1 && _tamAn1.isOwnedBy(_owner1)) {
						if (!entityiterator.level().isClientSide())
							entityiterator.discard();
						// found is set on both sides, but the message below is only sent from the
						// server.
						found = true;
					}
				}
			}
		}
		// found stays false on every other path, so no message is sent when nothing matched.
		if (found && entity instanceof ServerPlayer _player)
			_player.sendSystemMessage(Component.literal("Cancelled all summoned tarantula hawks"), true);
	}
}
