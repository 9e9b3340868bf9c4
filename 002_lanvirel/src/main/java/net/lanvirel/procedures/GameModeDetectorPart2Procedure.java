/*
 * Keeps per-entity and world-wide state up to date on each call, mostly around a single roaming
 * TORMENTOREntity that the map variables track by position, rotation, health, follow target and
 * chunk force-load bookkeeping. Shared state sits in three stores: map and world variables from
 * LanvirelModVariables, the attached PLAYER_VARIABLES, and per-entity keys in ExtraFabricData.
 * Most counters in these stores drop by one per call, so the call rate sets their timing. The
 * tormentor section finds the entity, moves it part way toward the player, and force-loads its
 * chunk when it cannot be found. Other sections drive screen effects, overlay flags, pitch recoil
 * and a hover flight.
 */
package net.lanvirel.procedures;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.renderer.GeckoRendererEffects;
import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.extras.ExtraFabricData;
import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModKeyMappings;
import net.lanvirel.init.LanvirelModMobEffects;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.lanvirel.network.LanvirelModVariables;
import net.lanvirel.network.LanvirelModVariables.MapVariables;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only the static execute method, with no fields or instances.
 */
public class GameModeDetectorPart2Procedure {
	/**
	 * x, y and z give the position for command sources, block checks and entity scans; entity is
	 * the one whose variables are read and written, and a null entity returns at once. Each step
	 * reads MapVariables.get(world) again, so a value written early in a call is seen by every
	 * later check in the same call.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		String found_entity_name = "";
		Entity nearestmoth = null;
		boolean entity_found = false;
		boolean scansnearestfirst = false;
		boolean disabled = false;
		boolean torfound = false;
		boolean limitone = false;
		boolean upside_down_mode = false;
		boolean new_tormentor_render = false;
		double raytrace_distance = 0;
		double expand = 0;
		double lineZ = 0;
		double lineY = 0;
		double lineX = 0;
		double Radius = 0;
		double loop = 0;
		double particleSpeed = 0;
		double particleAmount = 0;
		double xoffset = 0;
		double zoffset = 0;
		double yoffset = 0;
		double radianArc = 0;
		double d = 0;
		double verticalOffset = 0;
		double sign = 0;
		double rollAngle = 0;
		double horizontalOffsetDir = 0;
		double i = 0;
		double dMajor = 0;
		double horizontalOffsetMag = 0;
		double circleDistanceConstant = 0;
		double radianSteps = 0;
		double arcStart = 0;
		double particleplane = 0;
		double particleplanez = 0;
		double diamonds = 0;
		double ringspan = 0;
		// ringspan and ringspin start at zero on every call, so each particle ring sweep below
		// starts from the same span and angle and does not continue from an earlier call.
		double ringspin = 0;
		// The three newposition values hold a teleport target. They are sent to the tp command and
		// copied into the map variables only in the same branch that computes them.
		double newpositionx = 0;
		double newpositiony = 0;
		double newpositionz = 0;
		double torscanx = 0;
		double torscanz = 0;
		double removal_x = 0;
		double removal_z = 0;
		double dists = 0;
		double posx = 0;
		double posz = 0;
		double spheresize = 0;
		double pitch_variance = 0;
		double distance_scaling_factor = 0;
		double negz = 0;
		double stretch2 = 0;
		double convert_yaw = 0;
		double negx = 0;
		double stretch1 = 0;
		double yaw_variance = 0;
		double distance = 0;
		double pitch_distance_variance = 0;
		double yaw_distance_variance = 0;
		double yfind = 0;
		double y_offset = 0;
		double zfind = 0;
		double xfind = 0;
		double angle = 0;
		double wrap_yaw = 0;
		double dist = 0;
		// The world flag is cleared and marked for sync before any ServerLevel check, so on a
		// non-server level it is still cleared but none of the commands run. Each command below
		// sets one fixed value for one mod item through the setemc command.
		if (LanvirelModVariables.WorldVariables.get(world).checkedprojecte == true) {
			LanvirelModVariables.WorldVariables.get(world).checkedprojecte = false;
			LanvirelModVariables.WorldVariables.get(world).markSyncDirty();
			// Every command source is built at (x, y, z) with no entity, OWNER permission and
			// suppressed output, so the command does not depend on who triggered it and prints
			// nothing whether it succeeds or fails.
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 18000 lanvirel:chitin");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 75000 lanvirel:abyssal_shard");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 90000 lanvirel:fire_opal_shard");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 120000 lanvirel:void_geode_shard");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 150000 lanvirel:time_prism_shard");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 200000 lanvirel:entropy_matrix_shard");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 1500 lanvirel:maggot_grub");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 1500 lanvirel:roach_nymph");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 1500 lanvirel:bloodworm_grub");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 1500 lanvirel:locust_larvae");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 1500 lanvirel:burning_glands");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 5000 lanvirel:antenna");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 5000 lanvirel:ectoplasm");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 6000 lanvirel:necrotic_fang");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 6000 lanvirel:venomous_appendage");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 20000 lanvirel:fly_appendage");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 75000 lanvirel:giant_spinneret");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 150000 lanvirel:crusher_claw");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 6000 lanvirel:brown_scarab");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 12000 lanvirel:green_scarab");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 20000 lanvirel:green_gold_scarab");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 48000 lanvirel:green_gold_scarab");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 100000 lanvirel:iridescent_scarab");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 200000 lanvirel:purple_scarab");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 350000 lanvirel:golden_scarab");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 600 lanvirel:crawling_clay");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 600 lanvirel:decadent_dust");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 98000 lanvirel:tectonic_tunneler");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 30000 lanvirel:prowler_pack");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 150000 lanvirel:heavy_chitin");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 1000 lanvirel:raw_hemolymph");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 3000 lanvirel:mantis_machete");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 5000 lanvirel:oversized_stinger");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 50 lanvirel:crawling_compost_chunk");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 500 lanvirel:bane_blossom");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 1000000 lanvirel:tormented_prism");
			if (world instanceof ServerLevel _serverLevel)
				_serverLevel.getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL,
						new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
						.withSuppressedOutput(), "projecte setemc 1000000 lanvirel:tormented_prism");
		}
		// An entity flagged creativespectator cannot stay a tormentor target. On every call while
		// the flag holds, both the stored target flag and the TORMENTOR_PRIMARY_TARGET effect are
		// cleared.
		if (ExtraFabricData.data(entity).getBooleanOr("creativespectator", false) == true) {
			if (ExtraFabricData.data(entity).getBooleanOr("tormentor_target", false) == true) {
				ExtraFabricData.data(entity).putBoolean("tormentor_target", false);
			}
			if (entity instanceof LivingEntity _livEnt)
				_livEnt.removeEffect(LanvirelModMobEffects.TORMENTOR_PRIMARY_TARGET);
		}
		// Both shader timers count down only while the TORMENTOR_SHADERS option is on. With the
		// option off they keep their values.
		if ((boolean) ConfigurationSettingsConfiguration.TORMENTOR_SHADERS.get()) {
			if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).shadertime > 0) {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.shadertime = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).shadertime - 1;
					_vars.markSyncDirty();
				}
			}
			if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).shader2 > 0) {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.shader2 = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).shader2 - 1;
					_vars.markSyncDirty();
				}
			}
			// The post effect is changed only on the client, and only when the version name does
			// not start with "1.21.". When both timers are positive, shadertime is checked first
			// and wins.
			if (world.isClientSide()) {
				if (!SharedConstants.getCurrentVersion().name().startsWith("1.21.")) {
					if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).shadertime > 0) {
						if (disabled == false) {
							// The double negation means "no post effect is current", so a shader
							// is applied only when nothing else is active and never replaces an
							// existing effect. disabled starts false on every call, so it never
							// blocks the first set within a call.
							if (!(world.isClientSide() ? GeckoRendererEffects.current() : "").isEmpty() == false) {
								if (world.isClientSide())
									GeckoRendererEffects.set("minecraft:shaders/post/phosphor.json");
								disabled = true;
							}
						}
					} else if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).shader2 > 0) {
						if (disabled == false) {
							if (!(world.isClientSide() ? GeckoRendererEffects.current() : "").isEmpty() == false) {
								if (world.isClientSide())
									GeckoRendererEffects.set("minecraft:shaders/post/Desaturate.json");
								disabled = true;
							}
						}
					} else {
						// With both timers at zero, any current post effect is cleared by setting
						// "none", including one that this code did not apply.
						disabled = false;
						if (!(world.isClientSide() ? GeckoRendererEffects.current() : "").isEmpty()) {
							if (world.isClientSide())
								GeckoRendererEffects.set("none");
						}
					}
				}
			}
		}
		// While this counter is positive, each dropped CORE_OF_ETERNAL_SUFFERING or
		// TORMENTED_PRISM in range is marked with particles and made glowing and invulnerable. The
		// player also gets a warning on the overlay line. This repeats on every call until the
		// counter reaches zero.
		if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).tormentorjustdiednearby > 0) {
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
				_vars.tormentorjustdiednearby = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).tormentorjustdiednearby - 1;
				_vars.markSyncDirty();
			}
			Vec3 _center = new Vec3(x, y, z);
			// inflate(100) on a zero-size box gives a cube 200 blocks wide centred on (x, y, z),
			// not a sphere. Sorting by squared distance only sets the order in which the items are
			// processed.
			List<Entity> _entfound = world.getEntitiesOfClass(Entity.class, new AABB(_center, _center).inflate(100), e -> true).stream()
					.sorted(Comparator.comparingDouble(_entcnd -> _entcnd.distanceToSqr(_center))).toList();
			for (Entity entityiterator : _entfound) {
				if (entityiterator instanceof ItemEntity && ((entityiterator instanceof ItemEntity _itemE ? _itemE.getItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.CORE_OF_ETERNAL_SUFFERING
						|| (entityiterator instanceof ItemEntity _itemE ? _itemE.getItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.TORMENTED_PRISM)) {
					ExtraProceduresSupport.spawnParticles(world, LanvirelModParticleTypes.TORMENTOR_SMOKE, entityiterator.getX(), entityiterator.getY(), entityiterator.getZ(),
							(double) 0.3, (double) 5, (double) 0.3, (double) 0, (int) (1), true);
					ExtraProceduresSupport.spawnParticles(world, LanvirelModParticleTypes.WHITE_GLOW_SMOKE, entityiterator.getX(), entityiterator.getY(), entityiterator.getZ(),
							(double) 0.3, (double) 0.8, (double) 0.3, (double) 0, (int) (1), true);
					ExtraProceduresSupport.spawnParticles(world, LanvirelModParticleTypes.SOLID_CORE, entityiterator.getX(), entityiterator.getY(), entityiterator.getZ(), (double) 0,
							(double) 0, (double) 0, (double) 0, (int) (1), true);
					if (entity instanceof ServerPlayer _player) {
						_player.sendSystemMessage(Component.literal("\u00A7c\u00A7lYour reward is nearby... Be careful handling it"), (true));
					}
					{
						Entity _ent = entityiterator;
						// The data merge runs on the server only, with the item entity itself as
						// @s and OWNER permission.
						if (!_ent.level().isClientSide() && _ent.level().getServer() != null)
							_ent.level().getServer().getCommands().performPrefixedCommand(new CommandSourceStack(CommandSource.NULL, _ent.position(), _ent.getRotationVector(),
									_ent.level() instanceof ServerLevel _level ? _level : null, LevelBasedPermissionSet.OWNER, _ent.getName().getString(), _ent.getDisplayName(),
									_ent.level().getServer(), _ent),
									"data merge entity @s {Glowing:1b,Invulnerable:1b}");
					}
				}
			}
		}
		// A tormentor_health above zero marks a tormentor as active for the world. Every later
		// health check reads the map variable again.
		if (LanvirelModVariables.MapVariables.get(world).tormentor_health > 0) {
			// Health is set to zero if the tormentor is disabled or if either inclusion option is
			// off. The rest of this block still runs in the same call, but later health checks see
			// zero.
			if ((boolean) ConfigurationSettingsConfiguration.DISABLE_TORMENTOR.get() || ((boolean) ConfigurationSettingsConfiguration.DWELLERS_INCLUSION.get() == false
					|| (boolean) ConfigurationSettingsConfiguration.ALL_ENTITY_INCLUSION.get() == false)) {
				LanvirelModVariables.MapVariables.get(world).tormentor_health = 0;
				LanvirelModVariables.MapVariables.get(world).markSyncDirty();
			}
			// With DWELLER_HEALTH on, health is capped at 600: 950 becomes 600, while 400 stays
			// 400.
			if ((boolean) ConfigurationSettingsConfiguration.DWELLER_HEALTH.get() == true) {
				if (LanvirelModVariables.MapVariables.get(world).tormentor_health > 600) {
					LanvirelModVariables.MapVariables.get(world).tormentor_health = 600;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
			}
			LanvirelModVariables.MapVariables.get(world).full_tormentor_has_previously_spawned = true;
			LanvirelModVariables.MapVariables.get(world).markSyncDirty();
			// Respite drops by one per call only while a tormentor is active. Near the end of the
			// method it is set back to 5 whenever recently_attacked_tormentor is zero, so in
			// practice it only runs down while that counter is positive.
			if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).tormentor_respite > 0) {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.tormentor_respite = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).tormentor_respite - 1;
					_vars.markSyncDirty();
				}
			}
			// The failed-find counter is raised in the forced-chunk branch below. Once it passes
			// 10, it is reset and a new tormentor is spawned at the stored position, but only if
			// no player is inside the 50-block cube around that position.
			if (ExtraFabricData.data(entity).getDoubleOr("failed_tormentor_find_attempts", 0) > 10) {
				ExtraFabricData.data(entity).putDouble("failed_tormentor_find_attempts", 0);
				if (world
						.getEntitiesOfClass(Player.class,
								new AABB(Vec3.ZERO, Vec3.ZERO)
										.move(new Vec3(LanvirelModVariables.MapVariables.get(world).tormentor_x, LanvirelModVariables.MapVariables.get(world).tormentor_y,
												LanvirelModVariables.MapVariables.get(world).tormentor_z))
										.inflate(25),
								e -> true)
						.isEmpty()) {
					if (entity instanceof LivingEntity _livEnt && _livEnt.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT))
						if (world instanceof ServerLevel _level)
							_level.getServer().getPlayerList()
									.broadcastSystemMessage(Component.literal("Spawned new entity at x=" + LanvirelModVariables.MapVariables.get(world).tormentor_x + ", y="
											+ LanvirelModVariables.MapVariables.get(world).tormentor_y + ", z=" + LanvirelModVariables.MapVariables.get(world).tormentor_z), false);
					if (world instanceof ServerLevel _serverLevel) {
						// BlockPos.containing floors each stored coordinate, so (10.7, 64.2, -3.1)
						// spawns in block (10, 64, -4). The spawned entity gets a random yaw in
						// 0..360.
						Entity entityToSpawn = LanvirelModEntities.TORMENTOR.spawn(_serverLevel, BlockPos.containing(LanvirelModVariables.MapVariables.get(world).tormentor_x,
								LanvirelModVariables.MapVariables.get(world).tormentor_y, LanvirelModVariables.MapVariables.get(world).tormentor_z), EntitySpawnReason.MOB_SUMMONED);
						if (entityToSpawn != null) {
							{
								entityToSpawn.setYRot(world.getRandom().nextFloat() * 360F);
							}
						}
					}
				}
			}
		} else {
			// With no active tormentor, a pending force-load is removed once per call until
			// force_unload_repeats reaches zero; the force-load code below sets it to 10. The
			// removal targets last_forceload_x and last_forceload_z, which are copied from the
			// stored position before any teleport moves it.
			if (LanvirelModVariables.MapVariables.get(world).chunk_removal_complete == false) {
				if (LanvirelModVariables.MapVariables.get(world).force_unload_repeats > 0) {
					if (world instanceof ServerLevel _serverLevel)
						_serverLevel.getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""),
										_serverLevel.getServer(), null).withSuppressedOutput(),
								"execute in " + LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension + " run execute positioned "
										+ LanvirelModVariables.MapVariables.get(world).last_forceload_x + " " + LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
										+ LanvirelModVariables.MapVariables.get(world).last_forceload_z + " run forceload remove ~ ~");
					if (entity instanceof LivingEntity _livEnt1 && _livEnt1.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT))
						if (world instanceof ServerLevel _level)
							_level.getServer().getPlayerList()
									.broadcastSystemMessage(Component.literal("execute in " + LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension
											+ " run execute positioned " + LanvirelModVariables.MapVariables.get(world).last_forceload_x + " "
											+ LanvirelModVariables.MapVariables.get(world).tormentor_y + " " + LanvirelModVariables.MapVariables.get(world).last_forceload_z
											+ " run forceload remove ~ ~"), false);
					{
						MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
						_vars.force_unload_repeats = LanvirelModVariables.MapVariables.get(world).force_unload_repeats - 1;
						_vars.markSyncDirty();
					}
				}
			}
		}
		// alternatechunktormentor is set further down when the tormentor was found neither near
		// the player nor near its stored position, and that chunk was force-loaded. This branch
		// runs on the next call, searches again, and clears the flag at its end, so it runs for
		// one call per flag set.
		if (ExtraFabricData.data(entity).getBooleanOr("alternatechunktormentor", false) == true) {
			// Each call through this branch schedules reload_render to become false 200 later
			// through queueServerWork. The lambda reads the map variables when it runs, not when
			// it is queued.
			LanvirelMod.queueServerWork(200, () -> {
				{
					MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
					_vars.reload_render = false;
					_vars.markSyncDirty();
				}
			});
			// The search box is the 64-block cube around the stored position, made by inflating a
			// zero-size box by 32.
			if (!world
					.getEntitiesOfClass(TORMENTOREntity.class,
							new AABB(Vec3.ZERO, Vec3.ZERO)
									.move(new Vec3(LanvirelModVariables.MapVariables.get(world).tormentor_x, LanvirelModVariables.MapVariables.get(world).tormentor_y,
											LanvirelModVariables.MapVariables.get(world).tormentor_z))
									.inflate(32),
							e -> true)
					.isEmpty()) {
				ExtraFabricData.data(entity).putDouble("failed_tormentor_find_attempts", 0);
				if (entity instanceof LivingEntity _livEnt2 && _livEnt2.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT))
					if (world instanceof ServerLevel _level)
						_level.getServer().getPlayerList().broadcastSystemMessage(Component.literal("FOUND AND REQUIRED CHUNK LOAD"), false);
			} else {
				// A miss raises the failed-find counter. Once it passes 10, the spawn check near
				// the top of the method replaces the tormentor.
				ExtraFabricData.data(entity).putDouble("failed_tormentor_find_attempts", (ExtraFabricData.data(entity).getDoubleOr("failed_tormentor_find_attempts", 0) + 1));
				if (entity instanceof LivingEntity _livEnt2 && _livEnt2.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT)) {
					if (world instanceof ServerLevel _level)
						_level.getServer().getPlayerList()
								.broadcastSystemMessage(Component.literal("Tormentor Lost at  X" + Math.round(LanvirelModVariables.MapVariables.get(world).tormentor_x) + " Y"
										+ Math.round(LanvirelModVariables.MapVariables.get(world).tormentor_y) + " Z" + Math.round(LanvirelModVariables.MapVariables.get(world).tormentor_z)),
										false);
					if (world instanceof ServerLevel _level)
						_level.getServer().getPlayerList()
								.broadcastSystemMessage(Component.literal(
										"Tormentor find attempts (10+ and a new entity spawns): " + new DecimalFormat("##.##").format(ExtraFabricData.data(entity).getDoubleOr("failed_tormentor_find_attempts", 0))),
										false);
				}
			}
			// The new position lies between the player and the stored position, at (100 - follow
			// speed) percent of the way from the player; a higher follow speed therefore lands
			// closer to the player. Example with follow speed 25, player x 0 and stored x 1000: 0
			// + 1000 * 0.75 = 750. The y value also adds follow speed * 2, here 50 blocks above
			// the interpolated height.
			newpositionx = entity.getX()
					+ (LanvirelModVariables.MapVariables.get(world).tormentor_x - entity.getX()) * ((100 - (double) ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get()) / 100);
			newpositiony = entity.getY()
					+ (LanvirelModVariables.MapVariables.get(world).tormentor_y - entity.getY()) * ((100 - (double) ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get()) / 100)
					+ (double) ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get() * 2;
			newpositionz = entity.getZ()
					+ (LanvirelModVariables.MapVariables.get(world).tormentor_z - entity.getZ()) * ((100 - (double) ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get()) / 100);
			// This removes the force-load at last_forceload_x/z as they were before the update
			// just below, so it targets an earlier force-load. It uses the same
			// force_unload_repeats budget as the removal in the no-tormentor branch.
			if (LanvirelModVariables.MapVariables.get(world).chunk_removal_complete == false && LanvirelModVariables.MapVariables.get(world).force_unload_repeats > 0) {
				if (world instanceof ServerLevel _serverLevel)
					_serverLevel.getServer().getCommands()
							.performPrefixedCommand(
									new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""),
											_serverLevel.getServer(), null).withSuppressedOutput(),
									"execute in " + LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension + " run execute positioned "
											+ LanvirelModVariables.MapVariables.get(world).last_forceload_x + " "
											+ LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
											+ LanvirelModVariables.MapVariables.get(world).last_forceload_z + " run forceload remove ~ ~");
				if (entity instanceof LivingEntity _livEnt2 && _livEnt2.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT))
					if (world instanceof ServerLevel _level)
						_level.getServer().getPlayerList()
								.broadcastSystemMessage(Component.literal("execute in " + LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension
										+ " run execute positioned " + LanvirelModVariables.MapVariables.get(world).last_forceload_x + " "
										+ LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
										+ LanvirelModVariables.MapVariables.get(world).last_forceload_z + " run forceload remove ~ ~"), false);
				{
					MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
					_vars.force_unload_repeats = LanvirelModVariables.MapVariables.get(world).force_unload_repeats - 1;
					_vars.markSyncDirty();
				}
			} else {
				if (entity instanceof LivingEntity _livEnt2 && _livEnt2.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT))
					if (world instanceof ServerLevel _level)
						_level.getServer().getPlayerList().broadcastSystemMessage(Component.literal("Skipped removal 2, already done"), false);
			}
			{
				// last_forceload_x/z are copied from the stored position before the teleport below
				// changes it. Later removals therefore target the chunk that was force-loaded, not
				// the teleport destination.
				MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
				_vars.last_forceload_x = LanvirelModVariables.MapVariables.get(world).tormentor_x;
				_vars.markSyncDirty();
			}
			{
				MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
				_vars.last_forceload_z = LanvirelModVariables.MapVariables.get(world).tormentor_z;
				_vars.markSyncDirty();
			}
			// A teleport from this branch needs the player to be more than 550 blocks from the
			// stored position in straight 3D distance. The tormentor must also still be inside the
			// 64-block cube around that position.
			if (550 < Math.sqrt(Math.pow((entity.getX() - LanvirelModVariables.MapVariables.get(world).tormentor_x), 2) + Math.pow((entity.getY() - LanvirelModVariables.MapVariables.get(world).tormentor_y), 2)
					+ Math.pow((entity.getZ() - LanvirelModVariables.MapVariables.get(world).tormentor_z), 2))) {
				if (world
						.getEntitiesOfClass(TORMENTOREntity.class,
								new AABB(Vec3.ZERO, Vec3.ZERO)
										.move(new Vec3(LanvirelModVariables.MapVariables.get(world).tormentor_x, LanvirelModVariables.MapVariables.get(world).tormentor_y,
												LanvirelModVariables.MapVariables.get(world).tormentor_z))
										.inflate(32),
								e -> true)
						.isEmpty() == false) {
					// The tp selector is evaluated from the stored position, so
					// sort=nearest,limit=1 picks the tormentor closest to where it is recorded.
					// The stored coordinates are then overwritten with the target so they match
					// the moved entity.
					if (world instanceof ServerLevel _serverLevel)
						_serverLevel.getServer().getCommands()
								.performPrefixedCommand(
										new CommandSourceStack(CommandSource.NULL,
												new Vec3(LanvirelModVariables.MapVariables.get(world).tormentor_x, LanvirelModVariables.MapVariables.get(world).tormentor_y,
														LanvirelModVariables.MapVariables.get(world).tormentor_z),
												Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null).withSuppressedOutput(),
										"tp @e[type=lanvirel:tormentor,sort=nearest,limit=1] " + newpositionx + " " + newpositiony + " " + newpositionz);
					{
						MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
						_vars.tormentor_x = newpositionx;
						_vars.markSyncDirty();
					}
					{
						MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
						_vars.tormentor_y = newpositiony;
						_vars.markSyncDirty();
					}
					{
						MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
						_vars.tormentor_z = newpositionz;
						_vars.markSyncDirty();
					}
					if (entity instanceof LivingEntity _livEnt2 && _livEnt2.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT)) {
						if (world instanceof ServerLevel _level)
							_level.getServer().getPlayerList().broadcastSystemMessage(Component.literal("TELEPORTING"), false);
						if (world instanceof ServerLevel _level)
							_level.getServer().getPlayerList()
									.broadcastSystemMessage(Component.literal("Distance from target (550+ increases teleport rate):" + new DecimalFormat("##.##")
											.format(Math.sqrt(Math.pow((entity.getX() - LanvirelModVariables.MapVariables.get(world).tormentor_x), 2)
													+ Math.pow((entity.getY() - LanvirelModVariables.MapVariables.get(world).tormentor_y), 2)
													+ Math.pow((entity.getZ() - LanvirelModVariables.MapVariables.get(world).tormentor_z), 2)))),
											false);
					}
				} else {
					if (entity instanceof LivingEntity _livEnt2 && _livEnt2.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT))
						if (world instanceof ServerLevel _level)
							_level.getServer().getPlayerList().broadcastSystemMessage(Component.literal("Not found so couldn't teleport"), false);
				}
			}
			// Clearing the flag here makes the next call take the ordinary branch again.
			ExtraFabricData.data(entity).putBoolean("alternatechunktormentor", false);
		} else {
			if (LanvirelModVariables.MapVariables.get(world).tormentor_health > 0) {
				// Only the player whose UUID string matches tormentor_target_follow runs the
				// target upkeep. Other players fall through to the claim logic below.
				if (entity.getStringUUID().equals(LanvirelModVariables.MapVariables.get(world).tormentor_target_follow)) {
					if (ExtraFabricData.data(entity).getBooleanOr("creativespectator", false) == true) {
						{
							MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
							_vars.tormentor_target_follow = "empty";
							_vars.markSyncDirty();
						}
					}
					// The effect lasts 60 and is renewed on every call, so it stays on while this
					// player remains the target and runs out on its own afterwards.
					if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide()) {
						_entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.TORMENTOR_PRIMARY_TARGET, 60, 0, false, false));
					}
					{
						MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
						// The target resets tormentor_target_online to 200 on each call. While it
						// is positive, the branch below leaves the target alone when other players
						// call.
						_vars.tormentor_target_online = 200;
						_vars.markSyncDirty();
					}
					{
						MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
						_vars.tormentor_target_x = entity.getX();
						_vars.markSyncDirty();
					}
					{
						MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
						_vars.tormentor_target_y = entity.getY();
						_vars.markSyncDirty();
					}
					{
						MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
						_vars.tormentor_target_z = entity.getZ();
						_vars.markSyncDirty();
					}
					// Health above TORMENTOR_MAX_HEALTH is cut down to that value. This check runs
					// only on the target's calls.
					if (LanvirelModVariables.MapVariables.get(world).tormentor_health > (double) ConfigurationSettingsConfiguration.TORMENTOR_MAX_HEALTH.get()) {
						{
							MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
							_vars.tormentor_health = (double) ConfigurationSettingsConfiguration.TORMENTOR_MAX_HEALTH.get();
							_vars.markSyncDirty();
						}
					}
					// Lightning and rings are skipped while tormentor_entity_loaded is above 180;
					// the empty block is that skip.
					if (LanvirelModVariables.MapVariables.get(world).tormentor_entity_loaded > 180) {
					} else {
						// Mth.nextInt includes both ends, so the chance is 1 in 1200 per call. The
						// bolt is visual only and lands at the bottom centre of the block holding
						// the stored position.
						if (Mth.nextInt(RandomSource.create(), 1, 1200) == 5) {
							if (world instanceof ServerLevel _level) {
								LightningBolt entityToSpawn = EntityType.LIGHTNING_BOLT.create(_level, EntitySpawnReason.TRIGGERED);
								entityToSpawn.snapTo(Vec3.atBottomCenterOf(BlockPos.containing(LanvirelModVariables.MapVariables.get(world).tormentor_x,
										LanvirelModVariables.MapVariables.get(world).tormentor_y, LanvirelModVariables.MapVariables.get(world).tormentor_z)));
								entityToSpawn.setVisualOnly(true);
								_level.addFreshEntity(entityToSpawn);
							}
						}
						// fastrepeat sets the ring period. After the rings fire it is set to 15,
						// then counts down for 15 calls, so rings are drawn on one call in 16.
						if (ExtraFabricData.data(entity).getDoubleOr("fastrepeat", 0) > 0) {
							ExtraFabricData.data(entity).putDouble("fastrepeat", (ExtraFabricData.data(entity).getDoubleOr("fastrepeat", 0) - 1));
						} else {
							if ((boolean) ConfigurationSettingsConfiguration.TORMENTOR_PARTICLES.get()) {
								if ((boolean) ConfigurationSettingsConfiguration.SPECIAL_TORMENTOR_RENDERING.get() == false) {
									// Draws up to 30 rings of 36 points, which is up to 1080
									// particle commands in one call. ringspan goes 0 to 30 on the
									// first ring, then drops by 1.5 per ring (30, 28.5, ..., 1.5,
									// 0), then wraps back to 30. The last rings therefore run from
									// 30 down to 18.
									for (int index0 = 0; index0 < (int) (30); index0++) {
										if (ringspan <= 0) {
											ringspan = 30;
										} else {
											ringspan = ringspan - 1.5;
										}
										// ringspin steps down by 10 and wraps from 0 or below back
										// to 360, giving 36 yaw angles per ring. It carries over
										// between rings, so each ring starts one step offset from
										// the previous one.
										for (int index1 = 0; index1 < (int) (36); index1++) {
											if (ringspin <= 0) {
												ringspin = 360;
											} else {
												ringspin = ringspin - 10;
											}
											// Rings with span below 2, the 1.5 and 0 rings, use
											// death_smoke. Their height is span squared minus a
											// random value from -10 to 15; for span 1.5 that is
											// 2.25 minus the random value.
											if (ringspan < 2) {
												if (world instanceof ServerLevel _serverLevel)
													_serverLevel.getServer().getCommands()
															.performPrefixedCommand(
																	new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _serverLevel,
																			LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
																			.withSuppressedOutput(),
																	"execute as @p positioned " + LanvirelModVariables.MapVariables.get(world).tormentor_x + " "
																			+ LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
																			+ LanvirelModVariables.MapVariables.get(world).tormentor_z + " rotated " + (ringspin + 5) + " 0"
																			+ " as @p run particle lanvirel:death_smoke ^" + " ^" + (ringspan * ringspan
																					- Mth.nextInt(RandomSource.create(), (int) -10, (int) 15))
																			+ " ^" + (ringspan * 30) + " 0" + " -0.2" + " 0" + " 1" + " 0" + " force");
											} else {
												// Mth.nextInt returns the minimum when the minimum
												// is not below the maximum, so at span 30 the result
												// is always 30 and huge_fire never appears. For span
												// 16.5 the range is 16..30, giving a 1 in 15 chance.
												if (Mth.nextInt(RandomSource.create(), (int) ringspan, (int) 30) == 28) {
													if (world instanceof ServerLevel _serverLevel)
														_serverLevel.getServer().getCommands()
																.performPrefixedCommand(
																		new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _serverLevel,
																				LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
																				.withSuppressedOutput(),
																		"execute as @p positioned " + LanvirelModVariables.MapVariables.get(world).tormentor_x + " "
																				+ LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
																				+ LanvirelModVariables.MapVariables.get(world).tormentor_z + " rotated " + (ringspin + 5) + " 0"
																				+ " as @p run particle lanvirel:huge_fire ^" + " ^" + (ringspan * ringspan - 10) + " ^"
																				+ (ringspan * 30) + " 3" + " -0.2" + " 3" + " 1" + " 2" + " force");
												}
												// Each point of the wider rings gets tormentor_smoke
												// at span squared up and span * 30 forward along yaw
												// ringspin. Span 10 places it 100 up and 300 out, so
												// wider rings sit higher and farther from the stored
												// position.
												if (world instanceof ServerLevel _serverLevel)
													_serverLevel.getServer().getCommands()
															.performPrefixedCommand(
																	new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _serverLevel,
																			LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
																			.withSuppressedOutput(),
																	"execute as @p positioned " + LanvirelModVariables.MapVariables.get(world).tormentor_x + " "
																			+ LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
																			+ LanvirelModVariables.MapVariables.get(world).tormentor_z + " rotated " + ringspin + " 0"
																			+ " as @p run particle lanvirel:tormentor_smoke ^" + " ^" + (ringspan * ringspan) + " ^"
																			+ (ringspan * 30) + " 0" + " -0.2" + " 0" + " 1" + " 0" + " force");
											}
										}
									}
								}
							}
							ExtraFabricData.data(entity).putDouble("fastrepeat", (15));
						}
					}
				} else if (LanvirelModVariables.MapVariables.get(world).tormentor_target_online > 0) {
				} else {
					if (ExtraFabricData.data(entity).getBooleanOr("creativespectator", false) == false) {
						{
							MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
							_vars.tormentor_target_follow = entity.getStringUUID();
							_vars.markSyncDirty();
						}
					}
				}
				if (LanvirelModVariables.MapVariables.get(world).tormentor_health > 0) {
					if (LanvirelModVariables.MapVariables.get(world).tormentor_entity_loaded > 0) {
						// The player count comes from the client connection on a client level and
						// from the server player list otherwise. With zero players nothing is
						// subtracted, and the guard also keeps the division below from dividing by
						// zero.
						if (((world.isClientSide() ? Minecraft.getInstance().getConnection().getOnlinePlayers().size() : world.getServer().getPlayerList().getPlayerCount()) > 0)) {
							// every online player ticks this, so each one takes its share of the countdown
							{
								// With 4 players online, each call subtracts 0.25, so one round of
								// calls by all four lowers the counter by exactly 1.
								MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
								_vars.tormentor_entity_loaded = LanvirelModVariables.MapVariables.get(world).tormentor_entity_loaded - 1.0
										/ (world.isClientSide() ? Minecraft.getInstance().getConnection().getOnlinePlayers().size() : world.getServer().getPlayerList().getPlayerCount());
								_vars.markSyncDirty();
							}
						}
					}
				}
				// "empty" is the no-target sentinel. The first non-spectator caller that sees it
				// claims the target by writing its own UUID string.
				if (LanvirelModVariables.MapVariables.get(world).tormentor_target_follow.equals("empty")) {
					if (ExtraFabricData.data(entity).getBooleanOr("creativespectator", false) == false) {
						{
							MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
							_vars.tormentor_target_follow = entity.getStringUUID();
							_vars.markSyncDirty();
						}
					}
				} else {
					if (entity.getStringUUID().equals(LanvirelModVariables.MapVariables.get(world).tormentor_target_follow)) {
						if (ExtraFabricData.data(entity).getBooleanOr("creativespectator", false) == true) {
							{
								MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
								_vars.tormentor_target_follow = "empty";
								_vars.markSyncDirty();
							}
						} else {
							// alternatecheck flips on every call by the target. Each flip from
							// true to false also resets tormentor_distance_as_uuid to 999999999,
							// so that reset happens on every second call.
							if (LanvirelModVariables.MapVariables.get(world).alternatecheck == true) {
								{
									MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
									_vars.alternatecheck = false;
									_vars.markSyncDirty();
								}
								{
									MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
									_vars.tormentor_distance_as_uuid = 999999999;
									_vars.markSyncDirty();
								}
							} else {
								{
									MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
									_vars.alternatecheck = true;
									_vars.markSyncDirty();
								}
							}
							// torteletime throttles everything below. It is reset to 60 after each
							// run, so the block runs once in every 61 calls by the target.
							if (ExtraFabricData.data(entity).getDoubleOr("torteletime", 0) > 0) {
								ExtraFabricData.data(entity).putDouble("torteletime", (ExtraFabricData.data(entity).getDoubleOr("torteletime", 0) - 1));
							} else {
								// Removes the previous force-load once, without a repeat count,
								// and marks removal as complete so that a new chunk may be
								// force-loaded further down.
								if (LanvirelModVariables.MapVariables.get(world).chunk_removal_complete == false) {
									if (world instanceof ServerLevel _serverLevel)
										_serverLevel.getServer().getCommands()
												.performPrefixedCommand(
														new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _serverLevel,
																LevelBasedPermissionSet.OWNER, "", Component.literal(""), _serverLevel.getServer(), null)
																.withSuppressedOutput(),
														"execute in " + LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension + " run execute positioned "
																+ LanvirelModVariables.MapVariables.get(world).last_forceload_x + " "
																+ LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
																+ LanvirelModVariables.MapVariables.get(world).last_forceload_z + " run forceload remove ~ ~");
									if (entity instanceof LivingEntity _livEnt3 && _livEnt3.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT))
										if (world instanceof ServerLevel _level)
											_level.getServer().getPlayerList()
													.broadcastSystemMessage(Component.literal("execute in " + LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension
															+ " run execute positioned " + LanvirelModVariables.MapVariables.get(world).last_forceload_x + " "
															+ LanvirelModVariables.MapVariables.get(world).tormentor_y + " " + LanvirelModVariables.MapVariables.get(world).last_forceload_z
															+ " run forceload remove ~ ~"), false);
									{
										MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
										_vars.chunk_removal_complete = true;
										_vars.markSyncDirty();
									}
								} else {
									if (entity instanceof LivingEntity _livEnt3 && _livEnt3.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT))
										if (world instanceof ServerLevel _level)
											_level.getServer().getPlayerList()
													.broadcastSystemMessage(Component.literal("Chunk removal 3 already complete, skipping (x"
															+ LanvirelModVariables.MapVariables.get(world).tormentor_x + ", y"
															+ LanvirelModVariables.MapVariables.get(world).tormentor_y + ", z"
															+ LanvirelModVariables.MapVariables.get(world).tormentor_z),
															false);
								}
								// The stored rotation only turns while tormentor_entity_loaded is
								// zero or below.
								if (LanvirelModVariables.MapVariables.get(world).tormentor_entity_loaded > 0) {
								} else {
									// signed yaw difference (-180..180) between the stored rotation and the direction towards the player
									wrap_yaw = (Math.toDegrees(Math.atan2(0 - (entity.getX() - LanvirelModVariables.MapVariables.get(world).tormentor_x),
											entity.getZ() - LanvirelModVariables.MapVariables.get(world).tormentor_z))
											- LanvirelModVariables.MapVariables.get(world).tormentor_rotation + 180 * 3) % 360 - 180;
									// Example: tormentor at the origin with rotation 90, player 10
									// blocks along +z. atan2(0, 10) = 0, so (0 - 90 + 540) % 360 -
									// 180 = -90, and the rotation drops by 0.25 to 89.75. Adding
									// 540 keeps the left side positive, because Java's % keeps the
									// sign of its left operand. Differences of 1 degree or less
									// leave the rotation unchanged.
									if (Math.abs(wrap_yaw) > 1) {
										if (wrap_yaw > 0) {
											{
												MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
												_vars.tormentor_rotation = LanvirelModVariables.MapVariables.get(world).tormentor_rotation + 0.25;
												_vars.markSyncDirty();
											}
										} else {
											{
												MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
												_vars.tormentor_rotation = LanvirelModVariables.MapVariables.get(world).tormentor_rotation - 0.25;
												_vars.markSyncDirty();
											}
										}
									}
									// A 0.25 step from a value in -180..180 can cross a bound by
									// at most 0.25, so one add or subtract of 360 brings it back;
									// 180.25 becomes -179.75.
									if (LanvirelModVariables.MapVariables.get(world).tormentor_rotation > 180) {
										{
											MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
											_vars.tormentor_rotation = LanvirelModVariables.MapVariables.get(world).tormentor_rotation - 360;
											_vars.markSyncDirty();
										}
									}
									if (LanvirelModVariables.MapVariables.get(world).tormentor_rotation < -180) {
										{
											MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
											_vars.tormentor_rotation = LanvirelModVariables.MapVariables.get(world).tormentor_rotation + 360;
											_vars.markSyncDirty();
										}
									}
								}
								// The "600" in the message below refers to the 600-block cube made
								// by inflating a zero-size box at the caller by 300.
								ExtraFabricData.data(entity).putDouble("torteletime", (60));
								if (!world.getEntitiesOfClass(TORMENTOREntity.class, new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(x, y, z)).inflate(300), e -> true).isEmpty()) {
									if (entity instanceof LivingEntity _livEnt3 && _livEnt3.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT))
										if (world instanceof ServerLevel _level)
											_level.getServer().getPlayerList().broadcastSystemMessage(Component.literal("foundwithin600ofplayer"), false);
								}
								// A tormentor inside that cube is left where it is. Only when none
								// is found does the code look near the stored position.
								if (world.getEntitiesOfClass(TORMENTOREntity.class, new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(x, y, z)).inflate(300), e -> true).isEmpty()) {
									if (!world
											.getEntitiesOfClass(TORMENTOREntity.class,
													new AABB(Vec3.ZERO, Vec3.ZERO)
															.move(new Vec3(LanvirelModVariables.MapVariables.get(world).tormentor_x,
																	LanvirelModVariables.MapVariables.get(world).tormentor_y,
																	LanvirelModVariables.MapVariables.get(world).tormentor_z))
															.inflate(32),
													e -> true)
											.isEmpty()) {
										// This is the same interpolation as in the forced-chunk
										// branch. Finding the tormentor without a force-load also
										// resets the failed-find counter.
										newpositionx = entity.getX() + (LanvirelModVariables.MapVariables.get(world).tormentor_x - entity.getX())
												* ((100 - (double) ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get()) / 100);
										ExtraFabricData.data(entity).putDouble("failed_tormentor_find_attempts", 0);
										if (entity instanceof LivingEntity _livEnt3 && _livEnt3.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT)) {
											if (world instanceof ServerLevel _level)
												_level.getServer().getPlayerList().broadcastSystemMessage(Component.literal("FOUND WITHOUT CHUNK LOAD"), false);
											if (world instanceof ServerLevel _level)
												_level.getServer().getPlayerList()
														.broadcastSystemMessage(Component.literal((entity.getX() + " + " + LanvirelModVariables.MapVariables.get(world).tormentor_x + " /2")),
																false);
										}
										newpositiony = entity.getY()
												+ (LanvirelModVariables.MapVariables.get(world).tormentor_y - entity.getY())
														* ((100 - (double) ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get()) / 100)
												+ (double) ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get() * 2;
										newpositionz = entity.getZ()
												+ (LanvirelModVariables.MapVariables.get(world).tormentor_z - entity.getZ())
														* ((100 - (double) ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get()) / 100);
										if (entity instanceof LivingEntity _livEnt3 && _livEnt3.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT))
											if (world instanceof ServerLevel _level)
												_level.getServer().getPlayerList()
														.broadcastSystemMessage(Component.literal("Distance from Tormentor (400+ increases teleport rate):" + new DecimalFormat("##.##")
																.format(Math.sqrt(Math.pow((entity.getX() - LanvirelModVariables.MapVariables.get(world).tormentor_x), 2)
																		+ Math.pow((entity.getY() - LanvirelModVariables.MapVariables.get(world).tormentor_y), 2)
																		+ Math.pow((entity.getZ() - LanvirelModVariables.MapVariables.get(world).tormentor_z), 2)))),
																false);
										// A teleport happens on a 1 in 20 chance per run, or
										// always when the player is more than 400 blocks from the
										// stored position. Since runs come once per 61 calls, a
										// nearby player sees a jump about once per 1220 calls on
										// average.
										if ((Mth.nextInt(RandomSource.create(), 1, 20) == 5
												|| 400 < Math.sqrt(Math.pow((entity.getX() - LanvirelModVariables.MapVariables.get(world).tormentor_x), 2)
														+ Math.pow((entity.getY() - LanvirelModVariables.MapVariables.get(world).tormentor_y), 2)
														+ Math.pow((entity.getZ() - LanvirelModVariables.MapVariables.get(world).tormentor_z), 2)))) {
											// As in the forced-chunk branch, the selector is
											// evaluated from the stored position. The stored
											// coordinates change only when the tp is issued.
											if (world instanceof ServerLevel _serverLevel)
												_serverLevel.getServer().getCommands()
														.performPrefixedCommand(
																new CommandSourceStack(CommandSource.NULL, new Vec3(LanvirelModVariables.MapVariables.get(world).tormentor_x,
																		LanvirelModVariables.MapVariables.get(world).tormentor_y,
																		LanvirelModVariables.MapVariables.get(world).tormentor_z),
																		Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""),
																		_serverLevel.getServer(), null).withSuppressedOutput(),
																"tp @e[type=lanvirel:tormentor,sort=nearest,limit=1] " + newpositionx + " " + newpositiony + " " + newpositionz);
											if (entity instanceof LivingEntity _livEnt4 && _livEnt4.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT)) {
												if (world instanceof ServerLevel _level)
													_level.getServer().getPlayerList()
															.broadcastSystemMessage(Component.literal("Current position: x" + LanvirelModVariables.MapVariables.get(world).tormentor_x
																	+ " y" + LanvirelModVariables.MapVariables.get(world).tormentor_y + " z"
																	+ LanvirelModVariables.MapVariables.get(world).tormentor_z), false);
												if (world instanceof ServerLevel _level)
													_level.getServer().getPlayerList().broadcastSystemMessage(Component.literal(
															"TELEPORTING to x" + newpositionx + " y" + newpositiony + " z" + newpositionz), false);
											}
											{
												MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
												_vars.tormentor_x = newpositionx;
												_vars.markSyncDirty();
											}
											{
												MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
												_vars.tormentor_y = newpositiony;
												_vars.markSyncDirty();
											}
											{
												MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
												_vars.tormentor_z = newpositionz;
												_vars.markSyncDirty();
											}
										}
									} else {
										// No tormentor was found near the player or near its
										// stored position. Setting alternatechunktormentor makes
										// the next call run the forced-chunk branch, which
										// searches the chunk force-loaded here.
										if (ExtraFabricData.data(entity).getBooleanOr("alternatechunktormentor", false) == false) {
											ExtraFabricData.data(entity).putBoolean("alternatechunktormentor", true);
											// A new chunk is force-loaded only once the previous
											// one has been removed; chunk_removal_complete being
											// false means a removal is still due.
											if (LanvirelModVariables.MapVariables.get(world).chunk_removal_complete == true) {
												{
													MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
													_vars.chunk_removal_complete = false;
													_vars.markSyncDirty();
												}
												{
													MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
													// The dimension key text, such as
													// "ResourceKey[minecraft:dimension /
													// minecraft:the_nether]", is reduced to
													// "minecraft:the_nether" so it can follow "execute
													// in" in the commands.
													_vars.tormentor_target_dimension = ("" + String.valueOf(entity.level().dimension()))
															.replace("ResourceKey[minecraft:dimension / ", "").replace("]", "").strip();
													_vars.markSyncDirty();
												}
												if (entity instanceof LivingEntity _livEnt4 && _livEnt4.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT))
													if (world instanceof ServerLevel _level)
														_level.getServer().getPlayerList()
																.broadcastSystemMessage(
																		Component.literal("execute in " + LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension
																				+ " run execute positioned " + LanvirelModVariables.MapVariables.get(world).tormentor_x
																				+ " " + LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
																				+ LanvirelModVariables.MapVariables.get(world).tormentor_z + " run forceload add ~ ~"),
																		false);
												{
													// The force-load runs on the server only, with the
													// player as source entity and OWNER permission. The
													// dimension comes from the player's level, so the
													// chunk at the stored coordinates is loaded in the
													// player's dimension.
													Entity _ent = entity;
													if (!_ent.level().isClientSide() && _ent.level().getServer() != null)
														_ent.level().getServer().getCommands()
																.performPrefixedCommand(
																		new CommandSourceStack(CommandSource.NULL, new Vec3(_ent.getX(), _ent.getY(), _ent.getZ()),
																				_ent.getRotationVector(), _ent.level() instanceof ServerLevel _level ? _level : null,
																				LevelBasedPermissionSet.OWNER, _ent.getName().getString(), _ent.getDisplayName(),
																				_ent.level().getServer(), _ent),
																		"execute in " + LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension
																				+ " run execute positioned " + LanvirelModVariables.MapVariables.get(world).tormentor_x
																				+ " " + LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
																				+ LanvirelModVariables.MapVariables.get(world).tormentor_z + " run forceload add ~ ~");
												}
												{
													MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
													// Allows up to 10 removal attempts for this
													// force-load over later calls, shared by the two
													// branches that read force_unload_repeats.
													_vars.force_unload_repeats = 10;
													_vars.markSyncDirty();
												}
											} else {
												if (entity instanceof LivingEntity _livEnt4 && _livEnt4.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT))
													if (world instanceof ServerLevel _level)
														_level.getServer().getPlayerList()
																.broadcastSystemMessage(Component.literal("Chunk removal incomplete, avoided adding chunk"), false);
											}
										} else {
											ExtraFabricData.data(entity).putBoolean("alternatechunktormentor", false);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// On one call in three, a new overlay frame of 0, 1 or 2 is picked; both bounds are
		// inclusive.
		if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).show_tormentor_overlay == true) {
			if ((Mth.nextInt(RandomSource.create(), 1, 3) == 1)) {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.tormentor_overlay_anim = (double) (Mth.nextInt(RandomSource.create(), (int) 0, (int) 2));
					_vars.markSyncDirty();
				}
			}
			// Each call schedules the opposite of the current value 25 later. The value only
			// changes when a scheduled task runs, so every task queued in the meantime writes the
			// same value, and it flips about every 25.
			if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).tormentor_long_range_anim == true) {
				LanvirelMod.queueServerWork(25, () -> {
					{
						LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
						_vars.tormentor_long_range_anim = false;
						_vars.markSyncDirty();
					}
				});
			} else {
				LanvirelMod.queueServerWork(25, () -> {
					{
						LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
						_vars.tormentor_long_range_anim = true;
						_vars.markSyncDirty();
					}
				});
			}
		}
		// When DISABLE_TORMENTOR is on, health is set to zero, but the rest of this block still
		// runs in the same call.
		if (LanvirelModVariables.MapVariables.get(world).tormentor_health > 0) {
			if ((boolean) ConfigurationSettingsConfiguration.DISABLE_TORMENTOR.get() == true) {
				{
					MapVariables _vars = LanvirelModVariables.MapVariables.get(world);
					_vars.tormentor_health = 0;
					_vars.markSyncDirty();
				}
			}
			// This queues the same flip as the overlay block above, reading the same current
			// value, so both tasks write the same result.
			if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).tormentor_long_range_anim == true) {
				LanvirelMod.queueServerWork(25, () -> {
					{
						LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
						_vars.tormentor_long_range_anim = false;
						_vars.markSyncDirty();
					}
				});
			} else {
				LanvirelMod.queueServerWork(25, () -> {
					{
						LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
						_vars.tormentor_long_range_anim = true;
						_vars.markSyncDirty();
					}
				});
			}
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
				// The dimension key is reduced to the same plain form as
				// tormentor_target_dimension and stored per player.
				_vars.player_dimension = ("" + String.valueOf(entity.level().dimension())).replace("ResourceKey[minecraft:dimension / ", "").replace("]", "").strip();
				_vars.markSyncDirty();
			}
			// While recently_attacked_tormentor is positive it counts down and respite is left
			// alone. At zero, respite is held at 5 on every call.
			if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).recently_attacked_tormentor > 0) {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.recently_attacked_tormentor = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).recently_attacked_tormentor - 1;
					_vars.markSyncDirty();
				}
			} else {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.tormentor_respite = (double) 5;
					_vars.markSyncDirty();
				}
			}
		} else {
			{
				// With no active tormentor, the attack counter is cleared.
				LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
				_vars.recently_attacked_tormentor = 0;
				_vars.markSyncDirty();
			}
		}
		// Both summon counters count down once per call and stop at zero.
		if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).moth_summon_active > 0) {
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
				_vars.moth_summon_active = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).moth_summon_active - 1;
				_vars.markSyncDirty();
			}
		}
		if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).tormentor_summon_active > 0) {
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
				_vars.tormentor_summon_active = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).tormentor_summon_active - 1;
				_vars.markSyncDirty();
			}
		}
		// Key-binding state exists only on the client, so these flags are written there only.
		// player_overlay becomes true when SPACE_PRESS has no key bound.
		if (world.isClientSide()) {
			if (LanvirelModKeyMappings.SPACE_PRESS.isUnbound()) {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.player_overlay = true;
					_vars.markSyncDirty();
				}
			} else {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.player_overlay = false;
					_vars.markSyncDirty();
				}
			}
		}
		if (world.isClientSide()) {
			// power_unset follows the same rule for POWER_BIND: true when it has no key bound.
			if (LanvirelModKeyMappings.POWER_BIND.isUnbound()) {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.power_unset = true;
					_vars.markSyncDirty();
				}
			} else {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.power_unset = false;
					_vars.markSyncDirty();
				}
			}
		}
		// recoil_genesis counts down by one per call. While it is below 19, pitch is lowered by
		// value / 7, which tilts the view upward because lower pitch looks higher. Values 18 down
		// to 1 move it by 18/7 ≈ 2.57 down to 1/7, about 24.4 degrees in total. Values of 19 or
		// more only count down.
		if (ExtraFabricData.data(entity).getDoubleOr("recoil_genesis", 0) > 0) {
			if (ExtraFabricData.data(entity).getDoubleOr("recoil_genesis", 0) < 19) {
				{
					Entity _ent = entity;
					_ent.setYRot(entity.getYRot());
					_ent.setXRot((float) (entity.getXRot() - (double) ExtraFabricData.data(entity).getDoubleOr("recoil_genesis", 0) / 7));
					_ent.setYBodyRot(_ent.getYRot());
					_ent.setYHeadRot(_ent.getYRot());
					// Setting the previous-rotation fields equal to the new ones removes
					// interpolation, so the change appears at once instead of being smoothed over
					// the frame.
					_ent.yRotO = _ent.getYRot();
					_ent.xRotO = _ent.getXRot();
					if (_ent instanceof LivingEntity _entity) {
						_entity.yBodyRotO = _entity.getYRot();
						_entity.yHeadRotO = _entity.getYRot();
					}
				}
			}
			ExtraFabricData.data(entity).putDouble("recoil_genesis", (ExtraFabricData.data(entity).getDoubleOr("recoil_genesis", 0) - 1));
		}
		// track_warp_cooldown counts down once per call and stops at zero.
		if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).track_warp_cooldown > 0) {
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
				_vars.track_warp_cooldown = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).track_warp_cooldown - 1;
				_vars.markSyncDirty();
			}
		}
		// allow_floatingsequence is lowered here and then set to 40 near the end of this block, so
		// once it is positive it stays positive and the block runs on every call.
		if (ExtraFabricData.data(entity).getDoubleOr("allow_floatingsequence", 0) > 0) {
			ExtraFabricData.data(entity).putDouble("allow_floatingsequence", (ExtraFabricData.data(entity).getDoubleOr("allow_floatingsequence", 0) - 1));
			// While the entity glides with an elytra in the chest slot, one point of durability
			// damage is restored per call, stopping at zero.
			if (entity instanceof LivingEntity _entity && _entity.isFallFlying()) {
				if ((entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY).getItem() == Items.ELYTRA) {
					if ((entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY).getDamageValue() > 0) {
						(entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY)
								.setDamageValue(((entity instanceof LivingEntity _livEnt ? _livEnt.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY).getDamageValue() - 1));
					}
				}
			}
			// ringspin steps by -25 from 360: 360, 335, ..., 10, then -15, which the next call
			// turns back into 360. That gives 16 particle angles.
			if (ExtraFabricData.data(entity).getDoubleOr("ringspin", 0) <= 0) {
				ExtraFabricData.data(entity).putDouble("ringspin", (360));
			} else {
				ExtraFabricData.data(entity).putDouble("ringspin", (ExtraFabricData.data(entity).getDoubleOr("ringspin", 0) - 25));
			}
			if (ExtraFabricData.data(entity).getBooleanOr("creativespectator", false) == true) {
				ExtraFabricData.data(entity).putBoolean("abflymode", false);
			}
			// The particles appear at the player nearest (x, y, z), 0.3 up and 1.5 ahead along yaw
			// ringspin with pitch 3. The addParticle call on the next line shows only on a client
			// level.
			if (ExtraFabricData.data(entity).getBooleanOr("abflymode", false) == true || (entity instanceof LivingEntity _livEnt && _livEnt.hasEffect(LanvirelModMobEffects.AB_FLIGHT))) {
				if (world instanceof ServerLevel _serverLevel)
					_serverLevel.getServer().getCommands()
							.performPrefixedCommand(
									new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""),
											_serverLevel.getServer(), null).withSuppressedOutput(),
									"execute as @p at @s rotated " + ExtraFabricData.data(entity).getDoubleOr("ringspin", 0) + " 3 as @p run particle lanvirel:fire_opal_shards ^ ^0.3 ^1.5");
				if (world instanceof ServerLevel _serverLevel)
					_serverLevel.getServer().getCommands()
							.performPrefixedCommand(
									new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _serverLevel, LevelBasedPermissionSet.OWNER, "", Component.literal(""),
											_serverLevel.getServer(), null).withSuppressedOutput(),
									"execute as @p at @s rotated " + ExtraFabricData.data(entity).getDoubleOr("ringspin", 0) + " 3 as @p run particle lanvirel:heavy_red_smoke ^ ^0.3 ^1.5");
				world.addParticle(LanvirelModParticleTypes.HEAVY_RED_SMOKE, x, (y - 1), z, 0, 0, 0);
			}
			// Being on ground, in lava, water or rain, in a bubble column, or above a non-empty
			// block 1 to 1.5 below refills abflytime. Only real ground ends abflymode.
			if ((entity.onGround()) || (entity.isInLava()) || (entity.isInWaterOrRain()) || (entity.getInBlockState().is(Blocks.BUBBLE_COLUMN))
					|| (!(world.isEmptyBlock(BlockPos.containing(x, y - 1.5, z))) || !(world.isEmptyBlock(BlockPos.containing(x, y - 1, z))))) {
				if (entity.onGround()) {
					ExtraFabricData.data(entity).putBoolean("abflymode", false);
				}
				// abflytime gains 2 per call while below 80, and a negative value is first reset
				// to 0. Starting from 0, it reaches 80 after 40 calls.
				if (ExtraFabricData.data(entity).getDoubleOr("abflytime", 0) < 80) {
					if (ExtraFabricData.data(entity).getDoubleOr("abflytime", 0) >= 0) {
						ExtraFabricData.data(entity).putDouble("abflytime", (ExtraFabricData.data(entity).getDoubleOr("abflytime", 0) + 2));
					} else {
						ExtraFabricData.data(entity).putDouble("abflytime", (0));
					}
				}
			}
			// Creativespectator entities always have the full 80.
			if (ExtraFabricData.data(entity).getBooleanOr("creativespectator", false) == true) {
				ExtraFabricData.data(entity).putDouble("abflytime", (80));
			}
			// Hover flight needs both abflymode and remaining abflytime. Elytra gliding is
			// stopped, so the velocity set below alone moves the entity. A short Speed II effect
			// is renewed on every call.
			if (ExtraFabricData.data(entity).getBooleanOr("abflymode", false) == true
					&& ExtraFabricData.data(entity).getDoubleOr("abflytime", 0) > 0) {
				if (entity instanceof LivingEntity _entity68 && _entity68.isFallFlying()) {
					if (entity instanceof Player _player && _player.isFallFlying())
						_player.stopFallFlying();
				}
				if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide()) {
					_entity.addEffect(new MobEffectInstance(MobEffects.SPEED, 10, 1, false, false));
				}
				if (entity.isSprinting()) {
					// Sprinting sets a horizontal velocity of length 1 along the facing yaw. Yaw 0
					// gives cos 90° = 0 and sin 90° = 1, which is one block per tick toward +z.
					entity.setDeltaMovement(new Vec3((Math.cos(((entity.getYRot()) + 90) * (Math.PI / 180)) / 1), (entity.getDeltaMovement().y()),
							(Math.sin(((entity.getYRot()) + 90) * (Math.PI / 180)) / 1)));
					if (!entity.isShiftKeyDown()) {
						if (!(entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).holdingspace)) {
							// Without shift or space, vertical speed is -pitch / 75: looking 30
							// degrees down gives -0.4, and looking 45 degrees up gives 0.6.
							if (entity.getXRot() > 0) {
								entity.setDeltaMovement(new Vec3((entity.getDeltaMovement().x()), ((0 - entity.getXRot()) / (float) 75), (entity.getDeltaMovement().z())));
							} else {
								entity.setDeltaMovement(new Vec3((entity.getDeltaMovement().x()), ((Math.abs(entity.getXRot())) / (float) 75), (entity.getDeltaMovement().z())));
							}
						}
					}
				}
				// Holding space ramps up lift: slowcharge grows by 0.05 per call until it reaches
				// about 1 after 20 calls, and is used as the vertical velocity. Shift together
				// with space stops vertical motion. slowcharge2 is reset so that a later descent
				// starts again from zero.
				if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).holdingspace) {
					if (ExtraFabricData.data(entity).getDoubleOr("slowcharge", 0) < 1) {
						ExtraFabricData.data(entity).putDouble("slowcharge", (ExtraFabricData.data(entity).getDoubleOr("slowcharge", 0) + 0.05));
					}
					if (entity.isShiftKeyDown()) {
						entity.setDeltaMovement(new Vec3((entity.getDeltaMovement().x()), (0), (entity.getDeltaMovement().z())));
					} else {
						entity.setDeltaMovement(new Vec3((entity.getDeltaMovement().x()), (ExtraFabricData.data(entity).getDoubleOr("slowcharge", 0)), (entity.getDeltaMovement().z())));
					}
					ExtraFabricData.data(entity).putDouble("slowcharge2", (0));
				} else {
					// Without space, holding shift ramps the descent toward -1 by 0.05 per call.
					// Releasing both keys resets both charges.
					ExtraFabricData.data(entity).putDouble("slowcharge", (0));
					if (entity.isShiftKeyDown()) {
						if (ExtraFabricData.data(entity).getDoubleOr("slowcharge2", 0) > -1) {
							ExtraFabricData.data(entity).putDouble("slowcharge2", (ExtraFabricData.data(entity).getDoubleOr("slowcharge2", 0) - 0.05));
						}
						entity.setDeltaMovement(new Vec3((entity.getDeltaMovement().x()), (ExtraFabricData.data(entity).getDoubleOr("slowcharge2", 0)), (entity.getDeltaMovement().z())));
					} else {
						ExtraFabricData.data(entity).putDouble("slowcharge2", (0));
						if (!entity.isSprinting()) {
							// The idle hover bobs up and down. uplev flips every 41 calls through
							// floatingsequence; while rising, lift is 0.02 in open air and 0.04
							// over a block.
							if (ExtraFabricData.data(entity).getBooleanOr("uplev", false) == true) {
								if (world.isEmptyBlock(BlockPos.containing(x, y - 1, z))) {
									entity.setDeltaMovement(new Vec3((entity.getDeltaMovement().x()), (0.02), (entity.getDeltaMovement().z())));
								} else {
									entity.setDeltaMovement(new Vec3((entity.getDeltaMovement().x()), (0.04), (entity.getDeltaMovement().z())));
								}
							} else {
								// While sinking, the blocks around and below the position are
								// checked. If all are empty the entity sinks at 0.02; otherwise it
								// rises at 0.02, so it does not settle onto a nearby surface.
								if (world.isEmptyBlock(BlockPos.containing(x, y - 1, z)) && (world.isEmptyBlock(BlockPos.containing(x - 1, y - 1, z))
										&& (world.isEmptyBlock(BlockPos.containing(x + 1, y - 1, z))
												&& (world.isEmptyBlock(BlockPos.containing(x, y - 1, z + 1))
														&& (world.isEmptyBlock(BlockPos.containing(x, y - 1, z - 1))
																&& (world.isEmptyBlock(BlockPos.containing(x - 1, y - 1, z - 1))
																		&& (world.isEmptyBlock(BlockPos.containing(x + 1, y - 1, z - 1))
																				&& (world.isEmptyBlock(BlockPos.containing(x + 1, y - 1, z + 1))
																						&& world.isEmptyBlock(BlockPos.containing(x + 1, y - 1, z - 1)))))))))) {
									entity.setDeltaMovement(new Vec3((entity.getDeltaMovement().x()), (-0.02), (entity.getDeltaMovement().z())));
								} else {
									entity.setDeltaMovement(new Vec3((entity.getDeltaMovement().x()), (0.02), (entity.getDeltaMovement().z())));
								}
							}
						}
					}
				}
			} else {
				// Outside hover flight both charges are reset, so climbs and descents start again
				// from zero.
				ExtraFabricData.data(entity).putDouble("slowcharge", (0));
				ExtraFabricData.data(entity).putDouble("slowcharge2", (0));
			}
			ExtraFabricData.data(entity).putDouble("allow_floatingsequence", (40));
			// floatingsequence counts down from 40 to 0; on the next call it is reset to 40 and
			// uplev flips, so each phase lasts 41 calls.
			if (ExtraFabricData.data(entity).getDoubleOr("floatingsequence", 0) > 0) {
				ExtraFabricData.data(entity).putDouble("floatingsequence", (ExtraFabricData.data(entity).getDoubleOr("floatingsequence", 0) - 1));
			} else {
				ExtraFabricData.data(entity).putDouble("floatingsequence", (40));
				if (ExtraFabricData.data(entity).getBooleanOr("uplev", false) == true) {
					ExtraFabricData.data(entity).putBoolean("uplev", false);
				} else {
					ExtraFabricData.data(entity).putBoolean("uplev", true);
				}
			}
		}
		// On the server, a true ShowOverlay5 is scheduled to be cleared 3 later. Each call while
		// it is still true queues another clear.
		if (entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES).ShowOverlay5 == true) {
			if (!world.isClientSide()) {
				LanvirelMod.queueServerWork(3, () -> {
					{
						LanvirelModVariables.PlayerVariables _vars = entity.getAttachedOrCreate(LanvirelModVariables.PLAYER_VARIABLES);
						_vars.ShowOverlay5 = false;
						_vars.markSyncDirty();
					}
				});
			}
		}
	}
}
