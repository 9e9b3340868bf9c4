/*
 * Handles release of the Vanguard item. When the off-cooldown and held-time check passes, it
 * spawns a SpinpartitestEntity projectile from the shooter's eyes along its look vector, emits
 * purple glint particles and a crossbow-shoot sound, starts the item cooldown, and writes 10 into
 * the shooter's "recoil_genesis" persistent data. The two private helpers configure the arrow
 * before it is added to the level: knockback and piercing are applied first, then owner, damage,
 * flags and pickup status.
 */
package net.lanvirel.procedures;

import net.lanvirel.entity.SpinpartitestEntity;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

public class VanguardReleasedProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;

		double pitch_rise = 0;
		double final_lambda = 0;
		// Fires only when the item is off cooldown and was held for more than 10 ticks
		if (!((entity instanceof Player _plr ? _plr.m_36335_().m_41519_(itemstack.m_41720_()) : false)) && (entity instanceof LivingEntity _livEnt1 ? _livEnt1.m_21252_() : 0) > 10) {
			// Only the server side of the entity's own level creates the projectile. The particles
			// below use the entity's position, but the sound is placed at the x, y, z arguments.
			if (!entity.m_9236_().m_5776_()) {
				// The arrow gets knockback 1, piercing 2 and damage 5, and is silent, not on fire
				// and without the particle flag. Pickup DISALLOWED means the shot can never be
				// collected.
				AbstractArrow _entToSpawn = initArrowProjectile(createArrowWeaponItemStack(new SpinpartitestEntity(LanvirelModEntities.SPINPARTITEST.get(), 0, 0, 0, entity.m_9236_()), 1, (byte) 2), entity, 5, true, false, false, AbstractArrow.Pickup.DISALLOWED);
				Projectile _entityToSpawn = _entToSpawn;
				// The projectile starts 0.1 below eye height and is shot along the look vector at
				// speed 4 with zero inaccuracy.
				_entityToSpawn.m_6034_(entity.m_20185_(), entity.m_20188_() - 0.1, entity.m_20189_());
				_entityToSpawn.m_6686_(entity.m_20154_().f_82479_, entity.m_20154_().f_82480_, entity.m_20154_().f_82481_, (float) 4, (float) 0);
				entity.m_9236_().m_7967_(_entityToSpawn);
			}
			if (world instanceof ServerLevel _level)
				_level.m_8767_(LanvirelModParticleTypes.PURPLE_GLINTS.get(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 50, 0.2, 0.2, 0.2, 0.5);
			if (world instanceof Level _level) {
				if (!_level.m_5776_()) {
					// The server branch plays the sound for all nearby players and the client
					// branch plays it locally. Volume is 5, and pitch is drawn afresh in 0.5..1.5
					// on every call.
					_level.m_5594_(null, BlockPos.m_274561_(x, y, z), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("item.crossbow.shoot")), SoundSource.NEUTRAL, 5, (float) Mth.m_216263_(RandomSource.m_216327_(), 0.5, 1.5));
				} else {
					_level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("item.crossbow.shoot")), SoundSource.NEUTRAL, 5, (float) Mth.m_216263_(RandomSource.m_216327_(), 0.5, 1.5), false);
				}
			}
			// If the hand checked here holds VORTEX_VANGUARD, the cooldown is 50 ticks instead of
			// 100. Non-players never get a cooldown.
			if ((entity instanceof LivingEntity _entGetArmor ? _entGetArmor.m_21206_() : ItemStack.f_41583_).m_41720_() == LanvirelModItems.VORTEX_VANGUARD.get()) {
				if (entity instanceof Player _player)
					_player.m_36335_().m_41524_(itemstack.m_41720_(), 50);
			} else {
				if (entity instanceof Player _player)
					_player.m_36335_().m_41524_(itemstack.m_41720_(), 100);
			}
			// Stored as a double on every successful release, for players and non-players alike.
			entity.getPersistentData().m_128347_("recoil_genesis", 10);
		}
	}

	/**
	 * Owner and damage are always set, while each optional flag acts only when true, so false
	 * keeps the arrow's default. Pickup status is written straight into the field.
	 */
	private static AbstractArrow initArrowProjectile(AbstractArrow entityToSpawn, Entity shooter, float damage, boolean isSilent, boolean onFire, boolean hasParticles, AbstractArrow.Pickup pickupStatus) {
		entityToSpawn.m_5602_(shooter);
		entityToSpawn.m_36781_(damage);
		if (isSilent)
			entityToSpawn.m_20225_(true);
		if (onFire)
			entityToSpawn.m_20254_(100);
		if (hasParticles)
			entityToSpawn.m_36762_(true);
		entityToSpawn.f_36705_ = pickupStatus;
		return entityToSpawn;
	}

	/**
	 * Only positive values are applied, so zero or a negative value leaves the arrow's default
	 * knockback or piercing.
	 */
	private static AbstractArrow createArrowWeaponItemStack(AbstractArrow entityToSpawn, int knockback, byte piercing) {
		if (knockback > 0)
			entityToSpawn.m_36735_(knockback);
		if (piercing > 0)
			entityToSpawn.m_36767_(piercing);
		return entityToSpawn;
	}
}
