/*
 * Advances per-call timers and behaviours for one entity, which carries player attachment data.
 * The work covers a one-time item value setup, client shader countdowns, and a tracker that keeps
 * a Tormentor near a chosen target player. The tracker uses stored map coordinates, occasional
 * teleports and force-loaded chunks. It also handles overlay animation flags, key-binding flags, a
 * recoil camera tilt and a hover-flight mode. State lives in three places: world and map variables
 * from LanvirelModVariables, synced per-player variables, and the entity's persistent NBT. Most of
 * it is countdowns that drop by one per call, so timings are counted in calls. Later sections read
 * map values that earlier sections in the same call may already have changed.
 */
package net.lanvirel.procedures;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;

import net.lanvirel.LanvirelMod;
import net.lanvirel.client.renderer.GeckoRendererEffects;
import net.lanvirel.configuration.ConfigurationSettingsConfiguration;
import net.lanvirel.entity.TORMENTOREntity;
import net.lanvirel.extras.ExtraProceduresSupport;
import net.lanvirel.init.LanvirelModEntities;
import net.lanvirel.init.LanvirelModItems;
import net.lanvirel.init.LanvirelModKeyMappings;
import net.lanvirel.init.LanvirelModMobEffects;
import net.lanvirel.init.LanvirelModParticleTypes;
import net.lanvirel.network.LanvirelModVariables;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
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
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Holds only static code: execute does all the work, and isInWaterRainOrBubble is its one helper.
 */
public class GameModeDetectorPart2Procedure {
	/**
	 * Runs on either side. Server-only steps are gated on ServerLevel or an isClientSide check,
	 * and client-only steps on isClientSide. Commands use x, y and z as their origin and block
	 * checks below the entity use them too; they are never compared with the entity's own
	 * position. A null entity returns at once, before anything else is read or written.
	 */
	public static void execute(LevelAccessor world, double x, double y, double z, final Entity entity) {
		if (entity == null) {
			return;
		}
		// Every local starts at zero, false or empty on each call. Anything that must outlast a
		// call is kept in entity NBT or the variable stores instead.
		String found_entity_name = "";
		Entity nearestmoth = null;
		double raytrace_distance = 0;
		double expand = 0;
		double Radius = 0;
		double loop = 0;
		double particleSpeed = 0;
		double xoffset = 0;
		double zoffset = 0;
		double radianArc = 0;
		double arcStart = 0;
		double particleplane = 0;
		double particleplanez = 0;
		double diamonds = 0;
		double ringspan = 0;
		double ringspin = 0;
		double newpositionx = 0;
		double newpositiony = 0;
		double newpositionz = 0;
		double torscanx = 0;
		double torscanz = 0;
		double removal_x = 0;
		double removal_z = 0;
		double dists = 0;
		double distance_scaling_factor = 0;
		boolean entity_found = false;
		boolean scansnearestfirst = false;
		boolean new_tormentor_render = false;
		boolean torfound = false;
		boolean limitone = false;
		double lineZ = 0;
		double lineY = 0;
		double lineX = 0;
		double posx = 0;
		double posz = 0;
		double stretch1 = 0;
		double stretch2 = 0;
		double angle = 0;
		double dist = 0;
		double yaw_variance = 0;
		double pitch_variance = 0;
		double convert_yaw = 0;
		double particleAmount = 0;
		double circleDistanceConstant = 0;
		double radianSteps = 0;
		double i = 0;
		double horizontalOffsetDir = 0;
		double horizontalOffsetMag = 0;
		double dMajor = 0;
		double sign = 0;
		double rollAngle = 0;
		double verticalOffset = 0;
		double d = 0;
		double yoffset = 0;
		double negx = 0;
		double yfind = 0;
		double xfind = 0;
		double zfind = 0;
		double spheresize = 0;
		double y_offset = 0;
		double distance = 0;
		double negz = 0;
		double pitch_distance_variance = 0;
		double yaw_distance_variance = 0;
		boolean disabled = false;
		boolean upside_down_mode = false;
		double wrap_yaw = 0;
		// One-shot setup gated by a world flag. The flag is cleared and marked for sync before the
		// commands run, so the block does not repeat on later calls until the flag is set true
		// again. On a client the flag is still cleared, but every command is skipped because each
		// one needs a ServerLevel.
		if (LanvirelModVariables.WorldVariables.get(world).checkedprojecte) {
			{
				boolean _setval = false;
				LanvirelModVariables.WorldVariables.get(world).checkedprojecte = _setval;
				LanvirelModVariables.WorldVariables.get(world).markSyncDirty();
			}
			// Each setemc command assigns a numeric value to one lanvirel item id. The source has
			// no output target, sits at x y z, holds owner permission and suppresses output, so no
			// chat feedback reaches players.
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 18000 lanvirel:chitin");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 75000 lanvirel:abyssal_shard");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 90000 lanvirel:fire_opal_shard");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 120000 lanvirel:void_geode_shard");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 150000 lanvirel:time_prism_shard");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 200000 lanvirel:entropy_matrix_shard");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 1500 lanvirel:maggot_grub");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 1500 lanvirel:roach_nymph");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 1500 lanvirel:bloodworm_grub");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 1500 lanvirel:locust_larvae");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 1500 lanvirel:burning_glands");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 5000 lanvirel:antenna");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 5000 lanvirel:ectoplasm");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 6000 lanvirel:necrotic_fang");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 6000 lanvirel:venomous_appendage");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 20000 lanvirel:fly_appendage");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 75000 lanvirel:giant_spinneret");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 150000 lanvirel:crusher_claw");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 6000 lanvirel:brown_scarab");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 12000 lanvirel:green_scarab");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 20000 lanvirel:green_gold_scarab");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 48000 lanvirel:green_gold_scarab");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 100000 lanvirel:iridescent_scarab");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 200000 lanvirel:purple_scarab");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 350000 lanvirel:golden_scarab");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 600 lanvirel:crawling_clay");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 600 lanvirel:decadent_dust");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 98000 lanvirel:tectonic_tunneler");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 30000 lanvirel:prowler_pack");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 150000 lanvirel:heavy_chitin");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 1000 lanvirel:raw_hemolymph");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 3000 lanvirel:mantis_machete");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 5000 lanvirel:oversized_stinger");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 50 lanvirel:crawling_compost_chunk");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 500 lanvirel:bane_blossom");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 1000000 lanvirel:tormented_prism");
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands().performPrefixedCommand(
						new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
								.withSuppressedOutput(),
						"projecte setemc 1000000 lanvirel:tormented_prism");
		}
		// A true creativespectator flag removes target status on every call. Both the
		// tormentor_target NBT flag and the primary-target effect are cleared. The same flag also
		// blocks this entity from claiming the follow slot further down.
		if (entity.getPersistentData().getBooleanOr("creativespectator", false)) {
			if ((entity.getPersistentData().getBooleanOr("tormentor_target", false))) {
				entity.getPersistentData().putBoolean("tormentor_target", false);
			}
			if (entity instanceof LivingEntity _entity) {
				_entity.removeEffect((LanvirelModMobEffects.TORMENTOR_PRIMARY_TARGET));
			}
		}
		// Both shader counters drop by one per call only while the shader config is on, and they
		// stop at zero. Marking sync lets the client branch below see the new values.
		if ((ConfigurationSettingsConfiguration.TORMENTOR_SHADERS.get())) {
			if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).shadertime) > 0) {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.shadertime = (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).shadertime) - 1;
					_vars.markSyncDirty();
				}
			}
			if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).shader2) > 0) {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.shader2 = (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).shader2) - 1;
					_vars.markSyncDirty();
				}
			}
			// Client-side only, and skipped when the running version name starts with "1.21.".
			// shadertime takes priority over shader2. A post effect is applied only when current()
			// reports none active, so an effect that is already running is never replaced.
			if (world.isClientSide()) {
				if (!SharedConstants.getCurrentVersion().name().startsWith("1.21.")) {
					if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).shadertime) > 0) {
						if (disabled == false) {
							// The anonymous helper returns the active post-effect name on the
							// client and "" elsewhere. An empty string means no effect is active,
							// and it selects the else branch that applies phosphor.
							if (((new Object() {
								public String current() {
									if (world.isClientSide()) {
										return GeckoRendererEffects.current();
									}
									return "";
								}
							}.current()).isEmpty()) == false) {
							} else {
								if (world.isClientSide())
									GeckoRendererEffects.set("minecraft:shaders/post/phosphor.json");
								disabled = true;
							}
						}
					} else if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).shader2) > 0) {
						if (disabled == false) {
							if (((new Object() {
								public String current() {
									if (world.isClientSide()) {
										return GeckoRendererEffects.current();
									}
									return "";
								}
							}.current()).isEmpty()) == false) {
							} else {
								if (world.isClientSide())
									GeckoRendererEffects.set("minecraft:shaders/post/Desaturate.json");
								disabled = true;
							}
						}
					} else {
						// With both counters at zero, any active post effect is switched off by
						// setting "none". The reset of disabled affects only this call.
						disabled = false;
						if (((new Object() {
							public String current() {
								if (world.isClientSide()) {
									return GeckoRendererEffects.current();
								}
								return "";
							}
						}.current()).isEmpty()) == false) {
							if (world.isClientSide())
								GeckoRendererEffects.set("none");
						}
					}
				}
			}
		}
		// Counts down once per call. While it is positive, each call searches nearby for the
		// dropped reward items.
		if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).tormentorjustdiednearby) > 0) {
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
				_vars.tormentorjustdiednearby = (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).tormentorjustdiednearby) - 1;
				_vars.markSyncDirty();
			}
			// A zero-size box at x y z inflated by 100 gives a 200-block cube. Results are sorted
			// by squared distance, so the nearest entities are handled first. Every entity type is
			// collected here and filtered inside the loop.
			for (Entity entityiterator : ((List<Entity>) world.getEntitiesOfClass(Entity.class, new AABB(new Vec3(x, y, z), new Vec3(x, y, z)).inflate(100), e -> true).stream()
					.sorted(Comparator.comparingDouble(entcnd -> entcnd.distanceToSqr(new Vec3(x, y, z)))).toList())) {
				// Matches only item entities whose stack is the core or the prism item. The
				// ternary gives false for any other entity, so the pattern casts never see a
				// non-item.
				if (entityiterator instanceof ItemEntity ? (entityiterator instanceof ItemEntity _itemEntity ? _itemEntity.getItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.CORE_OF_ETERNAL_SUFFERING
						.get()
						|| (entityiterator instanceof ItemEntity _itemEntity ? _itemEntity.getItem() : ItemStack.EMPTY).getItem() == LanvirelModItems.TORMENTED_PRISM.get() : false) {
					// Three particle bursts mark the item. The first spreads 0.3, 5, 0.3 as a tall
					// column, the second 0.3, 0.8, 0.3, and the third has no spread, so it sits on
					// the item.
					ExtraProceduresSupport.spawnParticles(world, ((SimpleParticleType) (LanvirelModParticleTypes.TORMENTOR_SMOKE.get())), entityiterator.getX(), entityiterator.getY(),
							entityiterator.getZ(), 0.3, 5, 0.3, 0, 1, (true));
					ExtraProceduresSupport.spawnParticles(world, ((SimpleParticleType) (LanvirelModParticleTypes.WHITE_GLOW_SMOKE.get())), entityiterator.getX(), entityiterator.getY(),
							entityiterator.getZ(), 0.3, 0.8, 0.3, 0, 1, (true));
					ExtraProceduresSupport.spawnParticles(world, ((SimpleParticleType) (LanvirelModParticleTypes.SOLID_CORE.get())), entityiterator.getX(), entityiterator.getY(),
							entityiterator.getZ(), 0, 0, 0, 0, 1, (true));
					// The true flag sends this as an action-bar message. It goes out for each
					// matching item on each call while the counter is positive, so it keeps
					// refreshing.
					if (entity instanceof ServerPlayer _player)
						_player.sendSystemMessage(Component.literal(("\u00A7c\u00A7lYour reward is nearby... Be careful handling it")), true);
					// Runs with the item entity as the source, so @s in data merge means that
					// item. Glowing keeps it visible, and Invulnerable stops damage from
					// destroying it.
					if ((entityiterator) != null && !entityiterator.level().isClientSide() && entityiterator.level().getServer() != null) {
						Entity ent = (entityiterator);
						ent.level().getServer().getCommands().performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, ent.position(), ent.getRotationVector(), ent.level() instanceof ServerLevel ? (ServerLevel) ent.level() : null,
										LevelBasedPermissionSet.OWNER, ent.getName().getString(), ent.getDisplayName(), ent.level().getServer(), ent),
								("data merge entity @s {Glowing:1b,Invulnerable:1b}"));
					}
				}
			}
		}
		// A positive stored Tormentor health counts as the active state for every check in this
		// method. Setting it to zero here also turns off the target logic below within this same
		// call, because every read is live.
		if ((LanvirelModVariables.MapVariables.get(world).tormentor_health) > 0) {
			// Health is forced to zero if the Tormentor is disabled, or if either inclusion
			// setting is off. Any one of the three conditions is enough.
			if ((ConfigurationSettingsConfiguration.DISABLE_TORMENTOR.get()) || !(ConfigurationSettingsConfiguration.DWELLERS_INCLUSION.get())
					|| !(ConfigurationSettingsConfiguration.ALL_ENTITY_INCLUSION.get())) {
				{
					double _setval = 0;
					LanvirelModVariables.MapVariables.get(world).tormentor_health = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
			}
			// With the dweller health option on, health is capped at 600; a stored 900 becomes
			// 600. This runs after the zeroing above, so a zeroed value stays zero.
			if ((ConfigurationSettingsConfiguration.DWELLER_HEALTH.get())) {
				if ((LanvirelModVariables.MapVariables.get(world).tormentor_health) > 600) {
					{
						double _setval = 600;
						LanvirelModVariables.MapVariables.get(world).tormentor_health = _setval;
						LanvirelModVariables.MapVariables.get(world).markSyncDirty();
					}
				}
			}
			{
				boolean _setval = true;
				LanvirelModVariables.MapVariables.get(world).full_tormentor_has_previously_spawned = _setval;
				LanvirelModVariables.MapVariables.get(world).markSyncDirty();
			}
			if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).tormentor_respite) > 0) {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.tormentor_respite = (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).tormentor_respite) - 1;
					_vars.markSyncDirty();
				}
			}
			if ((entity.getPersistentData().getDoubleOr("failed_tormentor_find_attempts", 0)) > 10) {
				entity.getPersistentData().putDouble("failed_tormentor_find_attempts", 0);
				// A zero box moved to the stored coordinates and inflated by 25 gives a 50-block
				// cube. A new Tormentor is spawned only when no player stands inside it, so nobody
				// sees it appear.
				if (((world.getEntitiesOfClass(Player.class, new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(LanvirelModVariables.MapVariables.get(world).tormentor_x, LanvirelModVariables.MapVariables.get(world).tormentor_y,
						LanvirelModVariables.MapVariables.get(world).tormentor_z)).inflate(25), e -> true).isEmpty()))) {
					// Debug messages in this method all follow one pattern. When the calling
					// entity has the debug effect, the text is broadcast to every player on the
					// server, not only to the caller.
					if (entity instanceof LivingEntity _livEnt52 && _livEnt52.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT) && world instanceof ServerLevel _level)
						_level.getServer().getPlayerList()
								.broadcastSystemMessage(Component.literal("Spawned new entity at x=" + LanvirelModVariables.MapVariables.get(world).tormentor_x + ", y="
										+ LanvirelModVariables.MapVariables.get(world).tormentor_y + ", z=" + LanvirelModVariables.MapVariables.get(world).tormentor_z), false);
					if (world instanceof ServerLevel _level) {
						// Spawns at the block holding the stored coordinates with the MOB_SUMMONED
						// reason. EntityType.spawn can return null when spawning fails, which is
						// why the yaw is set only on a non-null entity; it gets a random facing
						// from 0 to 360 degrees.
						Entity entityToSpawn = LanvirelModEntities.TORMENTOR.get().spawn(_level,
								BlockPos.containing(LanvirelModVariables.MapVariables.get(world).tormentor_x, LanvirelModVariables.MapVariables.get(world).tormentor_y,
										LanvirelModVariables.MapVariables.get(world).tormentor_z),
								EntitySpawnReason.MOB_SUMMONED);
						if (entityToSpawn != null) {
							entityToSpawn.setYRot(world.getRandom().nextFloat() * 360F);
						}
					}
				}
			}
		} else if (!(LanvirelModVariables.MapVariables.get(world).chunk_removal_complete) && (LanvirelModVariables.MapVariables.get(world).force_unload_repeats) > 0) {
			// The command switches to the stored dimension id and positions itself at the last
			// forceload x and z. "forceload remove ~ ~" then takes its two column coordinates from
			// that position; the stored y only completes the position.
			if (world instanceof ServerLevel _level)
				_level.getServer().getCommands()
						.performPrefixedCommand(
								new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""),
										_level.getServer(), null).withSuppressedOutput(),
								("execute in " + LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension + " run execute positioned "
										+ LanvirelModVariables.MapVariables.get(world).last_forceload_x + " " + LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
										+ LanvirelModVariables.MapVariables.get(world).last_forceload_z + " run forceload remove ~ ~"));
			if (entity instanceof LivingEntity _livEnt66 && _livEnt66.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT) && world instanceof ServerLevel _level)
				_level.getServer().getPlayerList()
						.broadcastSystemMessage(
								Component.literal("execute in " + LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension + " run execute positioned "
										+ LanvirelModVariables.MapVariables.get(world).last_forceload_x + " " + LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
										+ LanvirelModVariables.MapVariables.get(world).last_forceload_z + " run forceload remove ~ ~"),
								false);
			{
				double _setval = (LanvirelModVariables.MapVariables.get(world).force_unload_repeats) - 1;
				LanvirelModVariables.MapVariables.get(world).force_unload_repeats = _setval;
				LanvirelModVariables.MapVariables.get(world).markSyncDirty();
			}
		}
		if (entity.getPersistentData().getBooleanOr("alternatechunktormentor", false)) {
			// A delayed task clears reload_render later. A new task is queued on every call that
			// enters this branch.
			LanvirelMod.queueServerWork(200, () -> {
				{
					boolean _setval = false;
					LanvirelModVariables.MapVariables.get(world).reload_render = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
			});
			if ((world.getEntitiesOfClass(TORMENTOREntity.class, new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(LanvirelModVariables.MapVariables.get(world).tormentor_x, LanvirelModVariables.MapVariables.get(world).tormentor_y,
					LanvirelModVariables.MapVariables.get(world).tormentor_z)).inflate(32), e -> true).isEmpty())) {
				{
					double _setval = (entity.getPersistentData().getDoubleOr("failed_tormentor_find_attempts", 0)) + 1;
					entity.getPersistentData().putDouble("failed_tormentor_find_attempts", _setval);
				}
				if (entity instanceof LivingEntity _livEnt94 && _livEnt94.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT)) {
					if (world instanceof ServerLevel _level)
						_level.getServer().getPlayerList()
								.broadcastSystemMessage(Component.literal("Tormentor Lost at  X" + Math.round(LanvirelModVariables.MapVariables.get(world).tormentor_x) + " Y"
										+ Math.round(LanvirelModVariables.MapVariables.get(world).tormentor_y) + " Z" + Math.round(LanvirelModVariables.MapVariables.get(world).tormentor_z)), false);
					// The pattern "##.##" prints at most two decimals and drops trailing zeros, so
					// 3.0 prints as "3".
					if (world instanceof ServerLevel _level)
						_level.getServer().getPlayerList()
								.broadcastSystemMessage(Component.literal("Tormentor find attempts (10+ and a new entity spawns): "
										+ new DecimalFormat("##.##").format(entity.getPersistentData().getDoubleOr("failed_tormentor_find_attempts", 0))), false);
				}
			} else {
				// A Tormentor found near the stored position resets the failure streak. Only
				// consecutive failures count toward the threshold of 10.
				entity.getPersistentData().putDouble("failed_tormentor_find_attempts", 0);
				if (entity instanceof LivingEntity _livEnt83 && _livEnt83.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT) && world instanceof ServerLevel _level)
					_level.getServer().getPlayerList().broadcastSystemMessage(Component.literal("FOUND AND REQUIRED CHUNK LOAD"), false);
			}
			{
				// Each axis moves from the player toward the stored position by the factor (100 -
				// follow speed) / 100. With follow speed 0 the factor is 1 and the result equals
				// the stored x. With 100 the factor is 0 and the result is the player's x.
				double _setval = entity.getX() + (LanvirelModVariables.MapVariables.get(world).tormentor_x - entity.getX()) * ((100 - (ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get())) / 100);
				newpositionx = _setval;
			}
			{
				// The y value also gets twice the follow speed added. A speed of 0 adds nothing; a
				// speed of 100 puts the point at the player's y plus 200.
				double _setval = entity.getY() + (LanvirelModVariables.MapVariables.get(world).tormentor_y - entity.getY()) * ((100 - (ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get())) / 100)
						+ ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get() * 2;
				newpositiony = _setval;
			}
			{
				double _setval = entity.getZ() + (LanvirelModVariables.MapVariables.get(world).tormentor_z - entity.getZ()) * ((100 - (ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get())) / 100);
				newpositionz = _setval;
			}
			if (!(LanvirelModVariables.MapVariables.get(world).chunk_removal_complete) && (LanvirelModVariables.MapVariables.get(world).force_unload_repeats) > 0) {
				if (world instanceof ServerLevel _level)
					_level.getServer().getCommands()
							.performPrefixedCommand(new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""),
									_level.getServer(), null).withSuppressedOutput(),
									("execute in " + LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension + " run execute positioned "
											+ LanvirelModVariables.MapVariables.get(world).last_forceload_x + " " + LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
											+ LanvirelModVariables.MapVariables.get(world).last_forceload_z + " run forceload remove ~ ~"));
				if (entity instanceof LivingEntity _livEnt107 && _livEnt107.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT) && world instanceof ServerLevel _level)
					_level.getServer().getPlayerList()
							.broadcastSystemMessage(Component.literal("execute in " + LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension + " run execute positioned "
									+ LanvirelModVariables.MapVariables.get(world).last_forceload_x + " " + LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
									+ LanvirelModVariables.MapVariables.get(world).last_forceload_z + " run forceload remove ~ ~"), false);
				{
					double _setval = (LanvirelModVariables.MapVariables.get(world).force_unload_repeats) - 1;
					LanvirelModVariables.MapVariables.get(world).force_unload_repeats = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
			} else if (entity instanceof LivingEntity _livEnt111 && _livEnt111.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT) && world instanceof ServerLevel _level) {
				_level.getServer().getPlayerList().broadcastSystemMessage(Component.literal("Skipped removal 2, already done"), false);
			}
			{
				double _setval = LanvirelModVariables.MapVariables.get(world).tormentor_x;
				LanvirelModVariables.MapVariables.get(world).last_forceload_x = _setval;
				LanvirelModVariables.MapVariables.get(world).markSyncDirty();
			}
			{
				double _setval = LanvirelModVariables.MapVariables.get(world).tormentor_z;
				LanvirelModVariables.MapVariables.get(world).last_forceload_z = _setval;
				LanvirelModVariables.MapVariables.get(world).markSyncDirty();
			}
			// Teleports only when the player is more than 550 blocks away in straight 3D distance
			// and a Tormentor is within 32 of the stored position. A nearer player leaves the
			// Tormentor where it is on this pass.
			if (550 < Math.sqrt(Math.pow((entity.getX() - LanvirelModVariables.MapVariables.get(world).tormentor_x), 2) + Math.pow((entity.getY() - LanvirelModVariables.MapVariables.get(world).tormentor_y), 2)
					+ Math.pow((entity.getZ() - LanvirelModVariables.MapVariables.get(world).tormentor_z), 2))) {
				if (!((world.getEntitiesOfClass(TORMENTOREntity.class,
						new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(LanvirelModVariables.MapVariables.get(world).tormentor_x, LanvirelModVariables.MapVariables.get(world).tormentor_y, LanvirelModVariables.MapVariables.get(world).tormentor_z)).inflate(32),
						e -> true).isEmpty()))) {
					// The source sits at the stored coordinates, so sort=nearest with limit=1
					// picks the Tormentor at that spot. The stored coordinates are updated to the
					// same point right after, which keeps the map record in step with the
					// teleport.
					if (world instanceof ServerLevel _level)
						_level.getServer().getCommands()
								.performPrefixedCommand(
										new CommandSourceStack(CommandSource.NULL,
												new Vec3(LanvirelModVariables.MapVariables.get(world).tormentor_x, LanvirelModVariables.MapVariables.get(world).tormentor_y,
														LanvirelModVariables.MapVariables.get(world).tormentor_z),
												Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
												.withSuppressedOutput(),
										("tp @e[type=lanvirel:tormentor,sort=nearest,limit=1] " + newpositionx + " " + newpositiony + " " + newpositionz));
					{
						double _setval = newpositionx;
						LanvirelModVariables.MapVariables.get(world).tormentor_x = _setval;
						LanvirelModVariables.MapVariables.get(world).markSyncDirty();
					}
					{
						double _setval = newpositiony;
						LanvirelModVariables.MapVariables.get(world).tormentor_y = _setval;
						LanvirelModVariables.MapVariables.get(world).markSyncDirty();
					}
					{
						double _setval = newpositionz;
						LanvirelModVariables.MapVariables.get(world).tormentor_z = _setval;
						LanvirelModVariables.MapVariables.get(world).markSyncDirty();
					}
					if (entity instanceof LivingEntity _livEnt118 && _livEnt118.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT)) {
						if (world instanceof ServerLevel _level)
							_level.getServer().getPlayerList().broadcastSystemMessage(Component.literal("TELEPORTING"), false);
						if (world instanceof ServerLevel _level)
							_level.getServer().getPlayerList().broadcastSystemMessage(Component.literal("Distance from target (550+ increases teleport rate):"
									+ new java.text.DecimalFormat("##.##")
											.format((Math.sqrt(Math.pow((entity.getX() - LanvirelModVariables.MapVariables.get(world).tormentor_x), 2)
													+ Math.pow((entity.getY() - LanvirelModVariables.MapVariables.get(world).tormentor_y), 2)
													+ Math.pow((entity.getZ() - LanvirelModVariables.MapVariables.get(world).tormentor_z), 2))))),
									false);
					}
				} else if (entity instanceof LivingEntity _livEnt124 && _livEnt124.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT) && world instanceof ServerLevel _level) {
					_level.getServer().getPlayerList().broadcastSystemMessage(Component.literal("Not found so couldn't teleport"), false);
				}
			}
			// Cleared on every pass through this branch, so the following call goes back to the
			// target logic below.
			entity.getPersistentData().putBoolean("alternatechunktormentor", false);
		} else if ((LanvirelModVariables.MapVariables.get(world).tormentor_health) > 0) {
			// The follow slot holds the chosen target's UUID as a string, or the word "empty" when
			// unset. Only the entity whose UUID matches runs the target upkeep.
			if ((entity.getStringUUID()).equals(LanvirelModVariables.MapVariables.get(world).tormentor_target_follow)) {
				if (entity.getPersistentData().getBooleanOr("creativespectator", false)) {
					{
						String _setval = ("empty");
						LanvirelModVariables.MapVariables.get(world).tormentor_target_follow = _setval;
						LanvirelModVariables.MapVariables.get(world).markSyncDirty();
					}
				}
				// A 60-tick primary-target effect at amplifier 0, with no ambient flag and no
				// particles. It is reapplied on each call while this entity is the target, so it
				// lasts as long as the calls continue.
				if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
					_entity.addEffect(new MobEffectInstance(LanvirelModMobEffects.TORMENTOR_PRIMARY_TARGET, 60, 0, false, false));
				{
					double _setval = 200;
					LanvirelModVariables.MapVariables.get(world).tormentor_target_online = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
				{
					double _setval = entity.getX();
					LanvirelModVariables.MapVariables.get(world).tormentor_target_x = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
				{
					double _setval = entity.getY();
					LanvirelModVariables.MapVariables.get(world).tormentor_target_y = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
				{
					double _setval = entity.getZ();
					LanvirelModVariables.MapVariables.get(world).tormentor_target_z = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
				// Caps stored health at the configured maximum on each call by the target, after
				// the cap of 600 applied earlier.
				if ((LanvirelModVariables.MapVariables.get(world).tormentor_health) > (ConfigurationSettingsConfiguration.TORMENTOR_MAX_HEALTH.get())) {
					{
						double _setval = (ConfigurationSettingsConfiguration.TORMENTOR_MAX_HEALTH.get());
						LanvirelModVariables.MapVariables.get(world).tormentor_health = _setval;
						LanvirelModVariables.MapVariables.get(world).markSyncDirty();
					}
				}
				if (!((LanvirelModVariables.MapVariables.get(world).tormentor_entity_loaded) > 180)) {
					// Mth.nextInt includes both bounds, so equality with 5 has a 1 in 1200 chance
					// per call. The bolt is visual only, so it causes no damage or fire. It
					// strikes at the bottom centre of the block holding the stored coordinates.
					if ((Mth.nextInt(RandomSource.create(), 1, 1200)) == 5 && world instanceof ServerLevel _level) {
						{
							Entity _ent = EntityType.LIGHTNING_BOLT.create(_level, EntitySpawnReason.TRIGGERED);
							_ent.snapTo(Vec3.atBottomCenterOf(BlockPos.containing(LanvirelModVariables.MapVariables.get(world).tormentor_x, LanvirelModVariables.MapVariables.get(world).tormentor_y,
									LanvirelModVariables.MapVariables.get(world).tormentor_z)));
							if (_ent instanceof LightningBolt _li)
								_li.setVisualOnly(true);
							_level.addFreshEntity(_ent);
						}
					}
					// Rings are drawn when fastrepeat is not positive, and the counter is then set
					// to 15. It drops by one on each later call, so rings appear once every 16
					// calls.
					if (!((entity.getPersistentData().getDoubleOr("fastrepeat", 0)) > 0)) {
						if ((ConfigurationSettingsConfiguration.TORMENTOR_PARTICLES.get()) && !(ConfigurationSettingsConfiguration.SPECIAL_TORMENTOR_RENDERING.get())) {
							// 30 shrinking rings of 36 points each around the stored tormentor position
							{
								// ringspan starts at 0, so the first outer pass sets it to 30. It
								// then drops by 1.5 per pass: 30, 28.5 and so on down to 1.5 and 0
								// over 21 passes. The next pass resets it to 30, and the last nine
								// passes run from 30 down to 18.
								int _index = 0;
								for (;;) {
									if ((ringspan) <= 0) {
										{
											double _setval = 30;
											ringspan = _setval;
										}
									} else {
										{
											double _setval = (ringspan) - 1.5;
											ringspan = _setval;
										}
									}
									{
										int _index_0 = 0;
										// ringspin is shared across all 30 outer passes. It is
										// reset to 360 whenever it reaches zero and otherwise
										// drops by 10, so the 36 points of a pass sit 10 degrees
										// apart. The starting angle carries over from the previous
										// pass.
										for (;;) {
											if ((ringspin) <= 0) {
												{
													double _setval = 360;
													ringspin = _setval;
												}
											} else {
												{
													double _setval = (ringspin) - 10;
													ringspin = _setval;
												}
											}
											// Only the smallest rings, at 1.5 and 0, use death
											// smoke. Their height is ringspan squared minus a
											// random integer from -10 to 15, so a ringspan of 1.5
											// gives a height between -12.75 and 12.25.
											if ((ringspan) < 2) {
												// The command positions itself at the stored
												// coordinates and rotates to the ring's yaw with
												// zero pitch. The caret coordinates ^ ^up ^forward
												// then place the particle that far up and forward
												// along the heading. A count of 1 and force mode
												// make it visible to far players.
												if (world instanceof ServerLevel _level)
													_level.getServer().getCommands()
															.performPrefixedCommand(
																	new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "",
																			Component.literal(""), _level.getServer(), null).withSuppressedOutput(),
																	("execute as @p positioned " + LanvirelModVariables.MapVariables.get(world).tormentor_x + " "
																			+ LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
																			+ LanvirelModVariables.MapVariables.get(world).tormentor_z + " rotated " + (ringspin + 5)
																			+ " 0 as @p run particle lanvirel:death_smoke ^ ^"
																			+ (((ringspan) * (ringspan)) - Mth.nextInt(RandomSource.create(), -10, 15)) + " ^"
																			+ ((ringspan) * (30)) + " 0 -0.2 0 1 0 force"));
											} else {
												// The lower bound is the whole part of ringspan. At
												// 3 the range is 3 to 30, a 1 in 28 chance of 28. At
												// 28.5 the range 28 to 30 gives 1 in 3. At 30
												// nextInt returns 30 and never hits.
												if ((Mth.nextInt(RandomSource.create(), ((int) (ringspan)), 30)) == 28) {
													if (world instanceof ServerLevel _level)
														_level.getServer().getCommands()
																.performPrefixedCommand(new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level,
																		LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
																		.withSuppressedOutput(),
																		("execute as @p positioned " + LanvirelModVariables.MapVariables.get(world).tormentor_x + " "
																				+ LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
																				+ LanvirelModVariables.MapVariables.get(world).tormentor_z + " rotated " + (ringspin + 5)
																				+ " 0 as @p run particle lanvirel:huge_fire ^ ^" + (((ringspan) * (ringspan)) - 10) + " ^" + ((ringspan) * (30))
																				+ " 3 -0.2 3 1 2 force"));
												}
												// Every point of a normal ring gets tormentor smoke
												// at ringspan squared up and ringspan times 30
												// forward. A ringspan of 10 gives 100 up and 300
												// forward, so larger rings sit higher and farther
												// out.
												if (world instanceof ServerLevel _level)
													_level.getServer().getCommands()
															.performPrefixedCommand(
																	new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "",
																			Component.literal(""), _level.getServer(), null).withSuppressedOutput(),
																	("execute as @p positioned " + LanvirelModVariables.MapVariables.get(world).tormentor_x + " "
																			+ LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
																			+ LanvirelModVariables.MapVariables.get(world).tormentor_z + " rotated " + ringspin
																			+ " 0 as @p run particle lanvirel:tormentor_smoke ^ ^" + ((ringspan) * (ringspan)) + " ^" + ((ringspan) * (30))
																			+ " 0 -0.2 0 1 0 force"));
											}
											_index_0++;
											if (_index_0 >= 36)
												break;
										}
									}
									_index++;
									if (_index >= 30)
										break;
								}
							}
						}
						{
							double _setval = 15;
							entity.getPersistentData().putDouble("fastrepeat", _setval);
						}
					} else {
						{
							double _setval = (entity.getPersistentData().getDoubleOr("fastrepeat", 0)) - 1;
							entity.getPersistentData().putDouble("fastrepeat", _setval);
						}
					}
				}
			} else if (!((LanvirelModVariables.MapVariables.get(world).tormentor_target_online) > 0) && !(entity.getPersistentData().getBooleanOr("creativespectator", false))) {
				{
					String _setval = entity.getStringUUID();
					LanvirelModVariables.MapVariables.get(world).tormentor_target_follow = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
			}
			// Needs a positive health, a positive loaded value and at least one online player. The
			// player count is read from the client connection or the server, and the zero check
			// keeps the division below from dividing by zero.
			if (((LanvirelModVariables.MapVariables.get(world).tormentor_health) > 0) && ((LanvirelModVariables.MapVariables.get(world).tormentor_entity_loaded) > 0) && ((world.isClientSide()
					? Minecraft.getInstance().getConnection().getOnlinePlayers().size()
					: ServerLifecycleHooks.getCurrentServer().getPlayerCount()) > 0)) {
				// each online player ticks this, so the total drain is about one per tick
				{
					// Each player subtracts 1 divided by the player count. With 4 players each
					// call removes 0.25, so four calls together remove 1.
					double _setval = (LanvirelModVariables.MapVariables.get(world).tormentor_entity_loaded)
							- 1d / (world.isClientSide() ? Minecraft.getInstance().getConnection().getOnlinePlayers().size() : ServerLifecycleHooks.getCurrentServer().getPlayerCount());
					LanvirelModVariables.MapVariables.get(world).tormentor_entity_loaded = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
			}
			// An "empty" slot is claimed at once by any player who is not a creative spectator,
			// without waiting for the online value to run out.
			if ((LanvirelModVariables.MapVariables.get(world).tormentor_target_follow).equals("empty")) {
				if (!(entity.getPersistentData().getBooleanOr("creativespectator", false))) {
					{
						String _setval = entity.getStringUUID();
						LanvirelModVariables.MapVariables.get(world).tormentor_target_follow = _setval;
						LanvirelModVariables.MapVariables.get(world).markSyncDirty();
					}
				}
			} else if ((entity.getStringUUID()).equals(LanvirelModVariables.MapVariables.get(world).tormentor_target_follow)) {
				if (entity.getPersistentData().getBooleanOr("creativespectator", false)) {
					{
						String _setval = ("empty");
						LanvirelModVariables.MapVariables.get(world).tormentor_target_follow = _setval;
						LanvirelModVariables.MapVariables.get(world).markSyncDirty();
					}
				} else {
					// alternatecheck flips on each call by the target. Only on calls where it
					// turns from true to false is the stored distance reset to 999999999, so the
					// reset happens every second target call.
					if ((LanvirelModVariables.MapVariables.get(world).alternatecheck) == true) {
						{
							boolean _setval = false;
							LanvirelModVariables.MapVariables.get(world).alternatecheck = _setval;
							LanvirelModVariables.MapVariables.get(world).markSyncDirty();
						}
						{
							double _setval = 999999999;
							LanvirelModVariables.MapVariables.get(world).tormentor_distance_as_uuid = _setval;
							LanvirelModVariables.MapVariables.get(world).markSyncDirty();
						}
					} else {
						{
							boolean _setval = true;
							LanvirelModVariables.MapVariables.get(world).alternatecheck = _setval;
							LanvirelModVariables.MapVariables.get(world).markSyncDirty();
						}
					}
					// torteletime works as a cooldown. The search-and-teleport work below runs
					// when it is not positive, then sets it to 60, so the work runs once every 61
					// calls by the target.
					if (!((entity.getPersistentData().getDoubleOr("torteletime", 0)) > 0)) {
						if (!(LanvirelModVariables.MapVariables.get(world).chunk_removal_complete)) {
							if (world instanceof ServerLevel _level)
								_level.getServer().getCommands()
										.performPrefixedCommand(
												new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""),
														_level.getServer(), null).withSuppressedOutput(),
												("execute in " + LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension + " run execute positioned "
														+ LanvirelModVariables.MapVariables.get(world).last_forceload_x + " " + LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
														+ LanvirelModVariables.MapVariables.get(world).last_forceload_z + " run forceload remove ~ ~"));
							if (entity instanceof LivingEntity _livEnt158 && _livEnt158.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT) && world instanceof ServerLevel _level)
								_level.getServer()
										.getPlayerList()
										.broadcastSystemMessage(Component.literal("execute in " + LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension
												+ " run execute positioned " + LanvirelModVariables.MapVariables.get(world).last_forceload_x + " "
												+ LanvirelModVariables.MapVariables.get(world).tormentor_y + " " + LanvirelModVariables.MapVariables.get(world).last_forceload_z + " run forceload remove ~ ~"), false);
							{
								boolean _setval = true;
								LanvirelModVariables.MapVariables.get(world).chunk_removal_complete = _setval;
								LanvirelModVariables.MapVariables.get(world).markSyncDirty();
							}
						} else if (entity instanceof LivingEntity _livEnt160 && _livEnt160.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT) && world instanceof ServerLevel _level)
							_level.getServer().getPlayerList()
									.broadcastSystemMessage(Component.literal("Chunk removal 3 already complete, skipping (x" + LanvirelModVariables.MapVariables.get(world).tormentor_x + ", y"
											+ LanvirelModVariables.MapVariables.get(world).tormentor_y + ", z" + LanvirelModVariables.MapVariables.get(world).tormentor_z), false);
						// Turns the stored rotation toward the player only while the entity-loaded
						// counter is not positive.
						if (!((LanvirelModVariables.MapVariables.get(world).tormentor_entity_loaded) > 0)) {
							// signed yaw difference towards the player, wrapped to -180..180
							{
								// atan2(-dx, dz) gives the yaw that faces the player. Adding 540,
								// taking modulo 360 and subtracting 180 gives the shortest signed
								// turn. For a target angle of 170 and a rotation of -170: (170 +
								// 170 + 540) % 360 - 180 = -20, so it turns left by 20 instead of
								// right by 340.
								double _setval = (Math.toDegrees(Math.atan2((0) - (entity.getX() - LanvirelModVariables.MapVariables.get(world).tormentor_x),
										(entity.getZ() - LanvirelModVariables.MapVariables.get(world).tormentor_z))) - LanvirelModVariables.MapVariables.get(world).tormentor_rotation + 540) % 360 - 180;
								wrap_yaw = _setval;
							}
							// Differences within 1 degree are ignored. Otherwise the rotation
							// moves 0.25 degrees toward the player on each run of this block.
							if (Math.abs(wrap_yaw) > 1) {
								if ((wrap_yaw) > 0) {
									{
										double _setval = (LanvirelModVariables.MapVariables.get(world).tormentor_rotation) + 0.25;
										LanvirelModVariables.MapVariables.get(world).tormentor_rotation = _setval;
										LanvirelModVariables.MapVariables.get(world).markSyncDirty();
									}
								} else {
									{
										double _setval = (LanvirelModVariables.MapVariables.get(world).tormentor_rotation) - 0.25;
										LanvirelModVariables.MapVariables.get(world).tormentor_rotation = _setval;
										LanvirelModVariables.MapVariables.get(world).markSyncDirty();
									}
								}
							}
							// Wraps the stored rotation back into the range -180 to 180 after the
							// step, so a value of 180.25 becomes -179.75.
							if ((LanvirelModVariables.MapVariables.get(world).tormentor_rotation) > 180) {
								{
									double _setval = (LanvirelModVariables.MapVariables.get(world).tormentor_rotation) - 360;
									LanvirelModVariables.MapVariables.get(world).tormentor_rotation = _setval;
									LanvirelModVariables.MapVariables.get(world).markSyncDirty();
								}
							}
							if ((LanvirelModVariables.MapVariables.get(world).tormentor_rotation) < -180) {
								{
									double _setval = (LanvirelModVariables.MapVariables.get(world).tormentor_rotation) + 360;
									LanvirelModVariables.MapVariables.get(world).tormentor_rotation = _setval;
									LanvirelModVariables.MapVariables.get(world).markSyncDirty();
								}
							}
						}
						{
							double _setval = 60;
							entity.getPersistentData().putDouble("torteletime", _setval);
						}
						if (!((world.getEntitiesOfClass(TORMENTOREntity.class, new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(x, y, z)).inflate(300), e -> true).isEmpty()))) {
							if (entity instanceof LivingEntity _livEnt166 && _livEnt166.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT) && world instanceof ServerLevel _level)
								_level.getServer().getPlayerList().broadcastSystemMessage(Component.literal(("foundwithin600ofplayer")), false);
						}
						// When no Tormentor is near the player, the code falls back to the stored
						// position. If one is found there it may be teleported; if none is found
						// the chunk-loading path starts.
						if ((world.getEntitiesOfClass(TORMENTOREntity.class, new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(x, y, z)).inflate(300), e -> true).isEmpty())) {
							if (!((world.getEntitiesOfClass(TORMENTOREntity.class,
									new AABB(Vec3.ZERO, Vec3.ZERO).move(new Vec3(LanvirelModVariables.MapVariables.get(world).tormentor_x, LanvirelModVariables.MapVariables.get(world).tormentor_y,
											LanvirelModVariables.MapVariables.get(world).tormentor_z)).inflate(32),
									e -> true).isEmpty()))) {
								{
									double _setval = entity.getX() + (LanvirelModVariables.MapVariables.get(world).tormentor_x - entity.getX()) * ((100 - (ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get())) / 100);
									newpositionx = _setval;
								}
								entity.getPersistentData().putDouble("failed_tormentor_find_attempts", 0);
								if (entity instanceof LivingEntity _livEnt174 && _livEnt174.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT)) {
									if (world instanceof ServerLevel _level)
										_level.getServer().getPlayerList().broadcastSystemMessage(Component.literal(("FOUND WITHOUT CHUNK LOAD")), false);
									if (world instanceof ServerLevel _level)
										_level.getServer().getPlayerList()
												.broadcastSystemMessage(Component.literal((entity.getX() + " + " + LanvirelModVariables.MapVariables.get(world).tormentor_x + " /2")), false);
								}
								{
									double _setval = entity.getY()
											+ (LanvirelModVariables.MapVariables.get(world).tormentor_y - entity.getY()) * ((100 - (ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get())) / 100)
											+ ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get() * 2;
									newpositiony = _setval;
								}
								{
									double _setval = entity.getZ() + (LanvirelModVariables.MapVariables.get(world).tormentor_z - entity.getZ()) * ((100 - (ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get())) / 100);
									newpositionz = _setval;
								}
								if (entity instanceof LivingEntity _livEnt185 && _livEnt185.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT) && world instanceof ServerLevel _level)
									_level.getServer().getPlayerList()
											.broadcastSystemMessage(Component.literal("Distance from Tormentor (400+ increases teleport rate):"
													+ new java.text.DecimalFormat("##.##")
															.format((Math.sqrt(Math.pow((entity.getX() - LanvirelModVariables.MapVariables.get(world).tormentor_x), 2)
																	+ Math.pow((entity.getY() - LanvirelModVariables.MapVariables.get(world).tormentor_y), 2)
																	+ Math.pow((entity.getZ() - LanvirelModVariables.MapVariables.get(world).tormentor_z), 2))))),
											false);
								// Teleports on a 1 in 20 chance, or whenever the player is more
								// than 400 blocks away in 3D distance. So a distant player always
								// pulls the Tormentor closer when this block runs.
								if (((Mth.nextInt(RandomSource.create(), 1, 20)) == 5) || (400 < Math.sqrt(Math.pow((entity.getX() - LanvirelModVariables.MapVariables.get(world).tormentor_x), 2)
										+ Math.pow((entity.getY() - LanvirelModVariables.MapVariables.get(world).tormentor_y), 2)
										+ Math.pow((entity.getZ() - LanvirelModVariables.MapVariables.get(world).tormentor_z), 2)))) {
									// The tp source is at the stored coordinates, so the nearest
									// Tormentor there is moved. The stored coordinates then follow
									// the new point.
									if (world instanceof ServerLevel _level)
										_level.getServer()
												.getCommands().performPrefixedCommand(
														new CommandSourceStack(CommandSource.NULL,
																new Vec3(LanvirelModVariables.MapVariables.get(world).tormentor_x, LanvirelModVariables.MapVariables.get(world).tormentor_y,
																		LanvirelModVariables.MapVariables.get(world).tormentor_z),
																Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(), null)
																.withSuppressedOutput(),
														("tp @e[type=lanvirel:tormentor,sort=nearest,limit=1] " + newpositionx + " " + newpositiony + " " + newpositionz));
									if (entity instanceof LivingEntity _livEnt195 && _livEnt195.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT)) {
										if (world instanceof ServerLevel _level)
											_level.getServer().getPlayerList()
													.broadcastSystemMessage(Component.literal("Current position: x" + LanvirelModVariables.MapVariables.get(world).tormentor_x + " y"
															+ LanvirelModVariables.MapVariables.get(world).tormentor_y + " z" + LanvirelModVariables.MapVariables.get(world).tormentor_z), false);
										if (world instanceof ServerLevel _level)
											_level.getServer().getPlayerList()
													.broadcastSystemMessage(Component.literal("TELEPORTING to x" + newpositionx + " y" + newpositiony + " z" + newpositionz), false);
									}
									{
										double _setval = newpositionx;
										LanvirelModVariables.MapVariables.get(world).tormentor_x = _setval;
										LanvirelModVariables.MapVariables.get(world).markSyncDirty();
									}
									{
										double _setval = newpositiony;
										LanvirelModVariables.MapVariables.get(world).tormentor_y = _setval;
										LanvirelModVariables.MapVariables.get(world).markSyncDirty();
									}
									{
										double _setval = newpositionz;
										LanvirelModVariables.MapVariables.get(world).tormentor_z = _setval;
										LanvirelModVariables.MapVariables.get(world).markSyncDirty();
									}
								}
							} else if (!(entity.getPersistentData().getBooleanOr("alternatechunktormentor", false))) {
								entity.getPersistentData().putBoolean("alternatechunktormentor", true);
								if ((LanvirelModVariables.MapVariables.get(world).chunk_removal_complete) == true) {
									{
										boolean _setval = false;
										LanvirelModVariables.MapVariables.get(world).chunk_removal_complete = _setval;
										LanvirelModVariables.MapVariables.get(world).markSyncDirty();
									}
									{
										// A dimension key prints as
										// "ResourceKey[minecraft:dimension /
										// minecraft:overworld]". Stripping the prefix and the
										// closing bracket leaves "minecraft:overworld", which is
										// the id the execute in commands expect.
										String _setval = ("" + entity.level().dimension()).replace("ResourceKey[minecraft:dimension / ", "").replace("]", "").strip();
										LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension = _setval;
										LanvirelModVariables.MapVariables.get(world).markSyncDirty();
									}
									if (entity instanceof LivingEntity _livEnt201 && _livEnt201.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT) && world instanceof ServerLevel _level)
										_level.getServer().getPlayerList()
												.broadcastSystemMessage(Component.literal(("execute in " + LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension + " run execute positioned "
														+ LanvirelModVariables.MapVariables.get(world).tormentor_x + " " + LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
														+ LanvirelModVariables.MapVariables.get(world).tormentor_z + " run forceload add ~ ~")),
														false);
									// The forceload add runs with this player as its source,
									// server side only. It loads the column at the stored x and z
									// in the stored dimension.
									if ((entity) != null && !entity.level().isClientSide() && entity.level().getServer() != null) {
										Entity ent = (entity);
										ent.level().getServer().getCommands().performPrefixedCommand(
												new CommandSourceStack(CommandSource.NULL, ent.position(), ent.getRotationVector(),
														ent.level() instanceof ServerLevel ? (ServerLevel) ent.level() : null, LevelBasedPermissionSet.OWNER, ent.getName().getString(),
														ent.getDisplayName(), ent.level().getServer(), ent),
												("execute in " + LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension + " run execute positioned "
														+ LanvirelModVariables.MapVariables.get(world).tormentor_x + " " + LanvirelModVariables.MapVariables.get(world).tormentor_y + " "
														+ LanvirelModVariables.MapVariables.get(world).tormentor_z + " run forceload add ~ ~"));
									}
									{
										double _setval = 10;
										LanvirelModVariables.MapVariables.get(world).force_unload_repeats = _setval;
										LanvirelModVariables.MapVariables.get(world).markSyncDirty();
									}
								} else if (entity instanceof LivingEntity _livEnt204 && _livEnt204.hasEffect(LanvirelModMobEffects.DEBUG_EFFECT) && world instanceof ServerLevel _level) {
									_level.getServer().getPlayerList().broadcastSystemMessage(Component.literal("Chunk removal incomplete, avoided adding chunk"), false);
								}
							} else {
								entity.getPersistentData().putBoolean("alternatechunktormentor", false);
							}
						}
					} else {
						{
							// Counts the cooldown down by one per call between search runs.
							double _setval = (entity.getPersistentData().getDoubleOr("torteletime", 0)) - 1;
							entity.getPersistentData().putDouble("torteletime", _setval);
						}
					}
				}
			}
		}
		// On a 1 in 3 chance per call, picks a new overlay frame from 0, 1 or 2; both bounds of
		// nextInt are included.
		if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).show_tormentor_overlay)) {
			if ((Mth.nextInt(RandomSource.create(), 1, 3)) == 1) {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.tormentor_overlay_anim = Mth.nextInt(RandomSource.create(), 0, 2);
					_vars.markSyncDirty();
				}
			}
			// Queues a task that sets the long-range flag to the opposite of its value now, after
			// a delay of 25. A new task is queued on every call, so several may be waiting at
			// once.
			if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).tormentor_long_range_anim) == (true))) {
				LanvirelMod.queueServerWork(25, () -> {
					{
						boolean _setval = false;
						{
							LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
							_vars.tormentor_long_range_anim = _setval;
							_vars.markSyncDirty();
						}
					}
				});
			} else {
				LanvirelMod.queueServerWork(25, () -> {
					{
						boolean _setval = true;
						{
							LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
							_vars.tormentor_long_range_anim = _setval;
							_vars.markSyncDirty();
						}
					}
				});
			}
		}
		if ((LanvirelModVariables.MapVariables.get(world).tormentor_health) > 0) {
			if ((ConfigurationSettingsConfiguration.DISABLE_TORMENTOR.get())) {
				{
					double _setval = 0;
					LanvirelModVariables.MapVariables.get(world).tormentor_health = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
			}
			if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).tormentor_long_range_anim) == (true))) {
				LanvirelMod.queueServerWork(25, () -> {
					{
						boolean _setval = false;
						{
							LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
							_vars.tormentor_long_range_anim = _setval;
							_vars.markSyncDirty();
						}
					}
				});
			} else {
				LanvirelMod.queueServerWork(25, () -> {
					{
						boolean _setval = true;
						{
							LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
							_vars.tormentor_long_range_anim = _setval;
							_vars.markSyncDirty();
						}
					}
				});
			}
			{
				// Stores the stripped dimension id, for example "minecraft:the_nether", in the
				// player's synced variables.
				String _setval = ("" + entity.level().dimension()).replace("ResourceKey[minecraft:dimension / ", "").replace("]", "").strip();
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.player_dimension = _setval;
					_vars.markSyncDirty();
				}
			}
			if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).recently_attacked_tormentor) > 0) {
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.recently_attacked_tormentor = (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).recently_attacked_tormentor) - 1;
					_vars.markSyncDirty();
				}
			} else {
				{
					double _setval = 5;
					{
						LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
						_vars.tormentor_respite = _setval;
						_vars.markSyncDirty();
					}
				}
			}
		} else {
			{
				double _setval = 0;
				{
					LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
					_vars.recently_attacked_tormentor = _setval;
					_vars.markSyncDirty();
				}
			}
		}
		// Summon counters drop by one per call and stop at zero.
		if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).moth_summon_active) > 0) {
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
				_vars.moth_summon_active = (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).moth_summon_active) - 1;
				_vars.markSyncDirty();
			}
		}
		if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).tormentor_summon_active) > 0) {
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
				_vars.tormentor_summon_active = (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).tormentor_summon_active) - 1;
				_vars.markSyncDirty();
			}
		}
		// Client only. A key value of -1 is the unknown key, meaning the binding is unset.
		// player_overlay is true only when the space binding is unbound.
		if (world.isClientSide()) {
			if (LanvirelModKeyMappings.SPACE_PRESS.getKey().getValue() != (-1)) {
				{
					boolean _setval = false;
					{
						LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
						_vars.player_overlay = _setval;
						_vars.markSyncDirty();
					}
				}
			} else {
				{
					boolean _setval = true;
					{
						LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
						_vars.player_overlay = _setval;
						_vars.markSyncDirty();
					}
				}
			}
		}
		// Same check for the power binding: power_unset becomes true when it has no key.
		if (world.isClientSide()) {
			if (LanvirelModKeyMappings.POWER_BIND.getKey().getValue() != (-1)) {
				{
					boolean _setval = false;
					{
						LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
						_vars.power_unset = _setval;
						_vars.markSyncDirty();
					}
				}
			} else {
				{
					boolean _setval = true;
					{
						LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
						_vars.power_unset = _setval;
						_vars.markSyncDirty();
					}
				}
			}
		}
		// The recoil counter drops by one per call. The tilt is applied only while the counter is
		// between 1 and 18, so values of 19 or more pass without a tilt.
		if ((entity.getPersistentData().getDoubleOr("recoil_genesis", 0)) > 0) {
			if ((entity.getPersistentData().getDoubleOr("recoil_genesis", 0)) < 19) {
				{
					Entity _ent = entity;
					_ent.setYRot(entity.getYRot());
					// Pitch falls by the counter divided by 7, and a lower pitch looks higher. A
					// counter of 14 lifts the view by 2 degrees, a counter of 7 by 1, so the kick
					// fades as the counter runs down.
					_ent.setXRot((float) ((entity.getXRot()) - (entity.getPersistentData().getDoubleOr("recoil_genesis", 0)) / 7));
					_ent.setYBodyRot(_ent.getYRot());
					_ent.setYHeadRot(_ent.getYRot());
					// Copies the new angles into the previous-rotation fields. Rendering then
					// starts from the new angle instead of blending from the old one.
					_ent.yRotO = _ent.getYRot();
					_ent.xRotO = _ent.getXRot();
					if (_ent instanceof LivingEntity _entity) {
						_entity.yBodyRotO = _entity.getYRot();
						_entity.yHeadRotO = _entity.getYRot();
					}
				}
			}
			{
				double _setval = (entity.getPersistentData().getDoubleOr("recoil_genesis", 0)) - 1;
				entity.getPersistentData().putDouble("recoil_genesis", _setval);
			}
		}
		if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).track_warp_cooldown) > 0) {
			{
				LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
				_vars.track_warp_cooldown = (entity.getData(LanvirelModVariables.PLAYER_VARIABLES).track_warp_cooldown) - 1;
				_vars.markSyncDirty();
			}
		}
		if ((entity.getPersistentData().getDoubleOr("allow_floatingsequence", 0)) > 0) {
			{
				double _setval = (entity.getPersistentData().getDoubleOr("allow_floatingsequence", 0)) - 1;
				entity.getPersistentData().putDouble("allow_floatingsequence", _setval);
			}
			// While gliding with an elytra in the chest slot, one point of durability damage is
			// repaired per call until the damage reaches zero.
			if ((entity instanceof LivingEntity _livEnt && _livEnt.isFallFlying())
					&& ((entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY).getItem() == Items.ELYTRA)) {
				if (((entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY).getDamageValue()) > 0) {
					(entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY)
							.setDamageValue(((entity instanceof LivingEntity _entGetArmor ? _entGetArmor.getItemBySlot(EquipmentSlot.CHEST) : ItemStack.EMPTY).getDamageValue()) - 1);
				}
			}
			// This persistent angle drops by 25 per call and resets to 360 once it is at or below
			// zero. The particle commands below use it to circle around the player.
			if ((entity.getPersistentData().getDoubleOr("ringspin", 0)) <= 0) {
				{
					double _setval = 360;
					entity.getPersistentData().putDouble("ringspin", _setval);
				}
			} else {
				{
					double _setval = (entity.getPersistentData().getDoubleOr("ringspin", 0)) - 25;
					entity.getPersistentData().putDouble("ringspin", _setval);
				}
			}
			if ((entity.getPersistentData().getBooleanOr("creativespectator", false))) {
				entity.getPersistentData().putBoolean("abflymode", false);
			}
			if ((entity.getPersistentData().getBooleanOr("abflymode", false))
					|| entity instanceof LivingEntity _livEntity && _livEntity.hasEffect(LanvirelModMobEffects.AB_FLIGHT)) {
				// Rotated to the yaw in ringspin with a pitch of 3, the local offset ^ ^0.3 ^1.5
				// puts each particle 1.5 blocks ahead of the nearest player at that angle. As
				// ringspin changes each call, the particles trace a circle.
				if (world instanceof ServerLevel _level)
					_level.getServer().getCommands()
							.performPrefixedCommand(
									new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
											null).withSuppressedOutput(),
									("execute as @p at @s rotated " + (entity.getPersistentData().getDoubleOr("ringspin", 0)) + " 3 as @p run particle lanvirel:fire_opal_shards ^ ^0.3 ^1.5"));
				if (world instanceof ServerLevel _level)
					_level.getServer().getCommands()
							.performPrefixedCommand(
									new CommandSourceStack(CommandSource.NULL, new Vec3(x, y, z), Vec2.ZERO, _level, LevelBasedPermissionSet.OWNER, "", Component.literal(""), _level.getServer(),
											null).withSuppressedOutput(),
									("execute as @p at @s rotated " + (entity.getPersistentData().getDoubleOr("ringspin", 0)) + " 3 as @p run particle lanvirel:heavy_red_smoke ^ ^0.3 ^1.5"));
				world.addParticle(((SimpleParticleType) (LanvirelModParticleTypes.HEAVY_RED_SMOKE.get())), x, (y - 1), z, 0, 0, 0);
			}
			// Any contact restores flight time: standing on ground, lava, water, rain, a bubble
			// column, or a solid block within 1.5 below. Only real ground contact also switches
			// fly mode off.
			if ((entity.onGround()) || (entity.isInLava()) || (isInWaterRainOrBubble(entity)) || (!(world.isEmptyBlock(BlockPos.containing(x, (y - 1.5), z)))) || (!(world.isEmptyBlock(BlockPos.containing(x, (y - 1), z))))) {
				if (entity.onGround()) {
					entity.getPersistentData().putBoolean("abflymode", false);
				}
				// Adds 2 per call while below 80, so an empty tank refills in 40 calls, going 0, 2
				// and so on up to 80. A negative value is first snapped to 0.
				if ((entity.getPersistentData().getDoubleOr("abflytime", 0)) < 80) {
					if ((entity.getPersistentData().getDoubleOr("abflytime", 0)) >= 0) {
						{
							double _setval = (entity.getPersistentData().getDoubleOr("abflytime", 0)) + 2;
							entity.getPersistentData().putDouble("abflytime", _setval);
						}
					} else {
						{
							double _setval = 0;
							entity.getPersistentData().putDouble("abflytime", _setval);
						}
					}
				}
			}
			// Creative spectators always have the full 80.
			if ((entity.getPersistentData().getBooleanOr("creativespectator", false))) {
				{
					double _setval = 80;
					entity.getPersistentData().putDouble("abflytime", _setval);
				}
			}
			// Flight needs fly mode on and some flight time left. Any elytra glide is stopped
			// first so the two movement modes do not combine.
			if (((entity.getPersistentData().getBooleanOr("abflymode", false))) && ((entity.getPersistentData().getDoubleOr("abflytime", 0)) > 0)) {
				if ((entity instanceof LivingEntity _livEnt && _livEnt.isFallFlying()) && (entity instanceof Player _plr ? _plr.isFallFlying() : false)) {
					if (entity instanceof Player _player)
						_player.stopFallFlying();
				}
				// Speed with amplifier 1 lasts 10 ticks. It is reapplied on each call, so it stays
				// on only while flying.
				if (entity instanceof LivingEntity _entity && !_entity.level().isClientSide())
					_entity.addEffect(new MobEffectInstance(MobEffects.SPEED, 10, 1, false, false));
				if (entity.isSprinting()) {
					// With yaw in degrees, cos(yaw + 90) equals -sin(yaw) and sin(yaw + 90) equals
					// cos(yaw), the standard forward direction. Sprinting therefore moves exactly
					// 1 block per tick where the player faces.
					entity.setDeltaMovement(new Vec3(Math.cos((((entity.getYRot() + 90) * (Math.PI / 180)))) / 1, entity.getDeltaMovement().y(), Math.sin((((entity.getYRot() + 90) * (Math.PI / 180)))) / 1));
					if (!(entity.isShiftKeyDown()) && !((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).holdingspace))) {
						// Without shift or space, vertical speed follows the pitch divided by 75.
						// Looking down 30 degrees gives -0.4; looking up 45 degrees gives 0.6.
						if ((entity.getXRot()) > 0) {
							entity.setDeltaMovement(new Vec3(entity.getDeltaMovement().x(), ((0 - entity.getXRot())) / 75, entity.getDeltaMovement().z()));
						} else {
							entity.setDeltaMovement(new Vec3(entity.getDeltaMovement().x(), Math.abs(entity.getXRot()) / 75, entity.getDeltaMovement().z()));
						}
					}
				}
				// Holding space raises slowcharge by 0.05 per call up to 1 and uses it as upward
				// speed, so the climb builds up: after 10 calls it is 0.5. Shift plus space holds
				// height at 0, and the descent charge is reset.
				if ((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).holdingspace)) {
					if ((entity.getPersistentData().getDoubleOr("slowcharge", 0)) < 1) {
						{
							double _setval = (entity.getPersistentData().getDoubleOr("slowcharge", 0)) + 0.05;
							entity.getPersistentData().putDouble("slowcharge", _setval);
						}
					}
					if (entity.isShiftKeyDown()) {
						entity.setDeltaMovement(new Vec3(entity.getDeltaMovement().x(), 0, entity.getDeltaMovement().z()));
					} else {
						entity.setDeltaMovement(new Vec3(entity.getDeltaMovement().x(), (entity.getPersistentData().getDoubleOr("slowcharge", 0)), entity.getDeltaMovement().z()));
					}
					{
						double _setval = 0;
						entity.getPersistentData().putDouble("slowcharge2", _setval);
					}
				} else {
					{
						double _setval = 0;
						entity.getPersistentData().putDouble("slowcharge", _setval);
					}
					// Shift alone lowers slowcharge2 by 0.05 per call down to -1, a descent that
					// speeds up. Releasing shift resets it.
					if (entity.isShiftKeyDown()) {
						if ((entity.getPersistentData().getDoubleOr("slowcharge2", 0)) > -1) {
							{
								double _setval = (entity.getPersistentData().getDoubleOr("slowcharge2", 0)) - 0.05;
								entity.getPersistentData().putDouble("slowcharge2", _setval);
							}
						}
						entity.setDeltaMovement(new Vec3(entity.getDeltaMovement().x(), (entity.getPersistentData().getDoubleOr("slowcharge2", 0)), entity.getDeltaMovement().z()));
					} else {
						{
							double _setval = 0;
							entity.getPersistentData().putDouble("slowcharge2", _setval);
						}
						// With no input and no sprint, the player bobs. In the up phase they rise
						// 0.02, or 0.04 when a block is directly below. In the down phase they
						// sink 0.02 only when all nine blocks beneath are empty, and otherwise
						// rise 0.02.
						if (!(entity.isSprinting())) {
							if ((entity.getPersistentData().getBooleanOr("uplev", false))) {
								if (world.isEmptyBlock(BlockPos.containing(x, (y - 1), z))) {
									entity.setDeltaMovement(new Vec3(entity.getDeltaMovement().x(), 0.02, entity.getDeltaMovement().z()));
								} else {
									entity.setDeltaMovement(new Vec3(entity.getDeltaMovement().x(), 0.04, entity.getDeltaMovement().z()));
								}
							} else {
								if ((world.isEmptyBlock(BlockPos.containing(x, (y - 1), z))) && (world.isEmptyBlock(BlockPos.containing((x - 1), (y - 1), z)))
										&& (world.isEmptyBlock(BlockPos.containing((x + 1), (y - 1), z))) && (world.isEmptyBlock(BlockPos.containing(x, (y - 1), (z + 1))))
										&& (world.isEmptyBlock(BlockPos.containing(x, (y - 1), (z - 1)))) && (world.isEmptyBlock(BlockPos.containing((x - 1), (y - 1), (z - 1))))
										&& (world.isEmptyBlock(BlockPos.containing((x + 1), (y - 1), (z - 1)))) && (world.isEmptyBlock(BlockPos.containing((x + 1), (y - 1), (z + 1))))
										&& (world.isEmptyBlock(BlockPos.containing((x - 1), (y - 1), (z + 1))))) {
									entity.setDeltaMovement(new Vec3(entity.getDeltaMovement().x(), -0.02, entity.getDeltaMovement().z()));
								} else {
									entity.setDeltaMovement(new Vec3(entity.getDeltaMovement().x(), 0.02, entity.getDeltaMovement().z()));
								}
							}
						}
					}
				}
			} else {
				{
					double _setval = 0;
					entity.getPersistentData().putDouble("slowcharge", _setval);
				}
				{
					double _setval = 0;
					entity.getPersistentData().putDouble("slowcharge2", _setval);
				}
			}
			{
				double _setval = 40;
				entity.getPersistentData().putDouble("allow_floatingsequence", _setval);
			}
			// floatingsequence counts down from 40. Each time it runs out uplev flips, so the bob
			// changes direction every 41 calls.
			if (!((entity.getPersistentData().getDoubleOr("floatingsequence", 0)) > 0)) {
				{
					double _setval = 40;
					entity.getPersistentData().putDouble("floatingsequence", _setval);
				}
				if ((entity.getPersistentData().getBooleanOr("uplev", false))) {
					entity.getPersistentData().putBoolean("uplev", false);
				} else {
					entity.getPersistentData().putBoolean("uplev", true);
				}
			} else {
				{
					double _setval = (entity.getPersistentData().getDoubleOr("floatingsequence", 0)) - 1;
					entity.getPersistentData().putDouble("floatingsequence", _setval);
				}
			}
		}
		// Server only: ShowOverlay5 is cleared after a delay of 3, so the overlay flag stays set
		// only briefly.
		if (((entity.getData(LanvirelModVariables.PLAYER_VARIABLES).ShowOverlay5) == true) && !(world.isClientSide())) {
			LanvirelMod.queueServerWork(3, () -> {
				{
					boolean _setval = false;
					{
						LanvirelModVariables.PlayerVariables _vars = entity.getData(LanvirelModVariables.PLAYER_VARIABLES);
						_vars.ShowOverlay5 = _setval;
						_vars.markSyncDirty();
					}
				}
			});
		}
	}

	/**
	 * True when the entity is in water, in rain, or inside a bubble column block.
	 */
	private static boolean isInWaterRainOrBubble(Entity entity) {
		return entity.isInWaterOrRain() || entity.getInBlockState().is(Blocks.BUBBLE_COLUMN);
	}
}
