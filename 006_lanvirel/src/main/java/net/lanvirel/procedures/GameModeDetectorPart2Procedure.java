/*
 * Runs a long update for an entity that carries the player variables capability, and it is
 * evidently meant to run once per tick, going by its many one-step countdowns. Most of the work
 * drives a single world-wide tormentor boss whose health, position, rotation and follow target
 * live in the shared map variables. Every entity that runs this reads and writes that shared
 * state. The entity named in tormentor_target_follow steers the boss, teleports it toward itself,
 * and force-loads the boss's chunk when the boss cannot be found; later calls release that chunk
 * again. The remaining sections count down per-entity capability fields and persistent-data
 * numbers, switch client post-processing shaders, flip overlay flags after a delay, and run a
 * hover flight mode with orbiting particles. Each write to world, map or capability variables is
 * followed by markSyncDirty.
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
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

public class GameModeDetectorPart2Procedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// A null entity does nothing here. Every later section reads this entity's persistent data
		// or capability, so this guard has to stay first.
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
		// ringspan and ringspin start at 0 on every call. Because of that, the particle ring loop
		// below always begins with ringspan 30 and ringspin 360, whatever the previous burst ended
		// on.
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
		// One-time ProjectE EMC registration for the mod's items
		if (LanvirelModVariables.WorldVariables.get(world).checkedprojecte) {
			{
				// The flag is cleared before any command is sent, so the block runs once and only
				// runs again if something sets checkedprojecte back to true. On a client-side
				// world the flag is still cleared, but no command runs, because each command needs
				// a ServerLevel.
				boolean _setval = false;
				LanvirelModVariables.WorldVariables.get(world).checkedprojecte = _setval;
				LanvirelModVariables.WorldVariables.get(world).markSyncDirty();
			}
			if (world instanceof ServerLevel _level) {
				// Each setemc command goes out from a source placed at (x, y, z) in this level,
				// with no entity attached. The commands are independent, and they run in the
				// listed order.
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 18000 lanvirel:chitin");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 75000 lanvirel:abyssal_shard");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 90000 lanvirel:fire_opal_shard");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 120000 lanvirel:void_geode_shard");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 150000 lanvirel:time_prism_shard");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 200000 lanvirel:entropy_matrix_shard");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 1500 lanvirel:maggot_grub");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 1500 lanvirel:roach_nymph");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 1500 lanvirel:bloodworm_grub");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 1500 lanvirel:locust_larvae");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 1500 lanvirel:burning_glands");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 5000 lanvirel:antenna");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 5000 lanvirel:ectoplasm");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 6000 lanvirel:necrotic_fang");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 6000 lanvirel:venomous_appendage");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 20000 lanvirel:fly_appendage");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 75000 lanvirel:giant_spinneret");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 150000 lanvirel:crusher_claw");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 6000 lanvirel:brown_scarab");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 12000 lanvirel:green_scarab");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 20000 lanvirel:green_gold_scarab");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 48000 lanvirel:green_gold_scarab");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 100000 lanvirel:iridescent_scarab");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 200000 lanvirel:purple_scarab");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 350000 lanvirel:golden_scarab");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 600 lanvirel:crawling_clay");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 600 lanvirel:decadent_dust");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 98000 lanvirel:tectonic_tunneler");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 30000 lanvirel:prowler_pack");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 150000 lanvirel:heavy_chitin");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 1000 lanvirel:raw_hemolymph");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 3000 lanvirel:mantis_machete");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 5000 lanvirel:oversized_stinger");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 50 lanvirel:crawling_compost_chunk");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 500 lanvirel:bane_blossom");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 1000000 lanvirel:tormented_prism");
			}
			if (world instanceof ServerLevel _level) {
				_level.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
						"projecte setemc 1000000 lanvirel:tormented_prism");
			}
		}
		// Entities marked creativespectator in persistent data drop any tormentor_target tag and
		// lose the TORMENTOR_PRIMARY_TARGET effect on every call, so they cannot stay marked as
		// the boss's target. The target-slot code below also refuses them or makes them release
		// the slot.
		if ((entity.getPersistentData().m_128471_("creativespectator"))) {
			if ((entity.getPersistentData().m_128471_("tormentor_target"))) {
				{
					boolean _setval = false;
					entity.getPersistentData().m_128379_("tormentor_target", _setval);
				}
			}
			if (entity instanceof LivingEntity _entity)
				_entity.m_21195_(LanvirelModMobEffects.TORMENTOR_PRIMARY_TARGET.get());
		}
		// While TORMENTOR_SHADERS is on, both shader countdowns drop by one per call on either
		// side. The effect switching that follows runs only on the client, and only when the
		// running version string does not start with "1.21.".
		if ((Boolean) ConfigurationSettingsConfiguration.TORMENTOR_SHADERS.get()) {
			if ((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).shadertime > 0) {
				{
					LanvirelModVariables.PlayerVariables _playerVars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
					if (_playerVars != null) {
						_playerVars.shadertime = (entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).shadertime - 1;
						_playerVars.markSyncDirty();
					}
				}
			}
			if ((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).shader2 > 0) {
				{
					LanvirelModVariables.PlayerVariables _playerVars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
					if (_playerVars != null) {
						_playerVars.shader2 = (entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).shader2 - 1;
						_playerVars.markSyncDirty();
					}
				}
			}
			// shadertime outranks shader2: phosphor is chosen when shadertime > 0, and desaturate
			// only when shadertime is 0 and shader2 > 0. A new effect is set only if
			// GeckoRendererEffects reports an empty current effect, so an effect already showing
			// is kept. When both counters are 0, any non-empty effect is replaced with "none".
			if ((world.m_5776_() && (!SharedConstants.m_183709_().m_132493_().startsWith("1.21.")))) {
				if ((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).shadertime > 0 && !(disabled)) {
					if ((world.m_5776_() ? GeckoRendererEffects.current() : "").isEmpty()) {
						if (world.m_5776_()) {
							GeckoRendererEffects.set("minecraft:shaders/post/phosphor.json");
						}
						disabled = true;
					}
				} else if ((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).shader2 > 0 && !(disabled)) {
					if ((world.m_5776_() ? GeckoRendererEffects.current() : "").isEmpty()) {
						if (world.m_5776_()) {
							GeckoRendererEffects.set("minecraft:shaders/post/Desaturate.json");
						}
						disabled = true;
					}
				} else {
					disabled = false;
					if (!(world.m_5776_() ? GeckoRendererEffects.current() : "").isEmpty()) {
						if (world.m_5776_()) {
							GeckoRendererEffects.set("none");
						}
					}
				}
			}
		}
		// tormentorjustdiednearby works as a countdown. While it is positive, each call lowers it
		// by one and highlights any reward items dropped near (x, y, z), so the highlighting lasts
		// as many calls as the starting value.
		if ((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).tormentorjustdiednearby > 0) {
			{
				LanvirelModVariables.PlayerVariables _playerVars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
				if (_playerVars != null) {
					_playerVars.tormentorjustdiednearby = (entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).tormentorjustdiednearby - 1;
					_playerVars.markSyncDirty();
				}
			}
			final Vec3 _center = new Vec3(x, y, z);
			// A single point inflated by 100 in every direction gives a 200-block cube. The
			// matches are sorted by squared distance to the center, nearest first, but every one
			// of them is handled, so the order only decides which item is processed first.
			List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(100), e -> true).stream()
					.sorted(Comparator.comparingDouble((Entity _entcnd) -> _entcnd.m_20238_(_center))).toList();
			for (Entity entityiterator : _entfound) {
				// Only dropped item entities holding CORE_OF_ETERNAL_SUFFERING or TORMENTED_PRISM
				// qualify. Each one gets three particle bursts of different spreads. The calling
				// entity, if it is a player, gets the warning text only on the server side, passed
				// with the flag set to true.
				if (entityiterator instanceof ItemEntity && ((entityiterator instanceof ItemEntity _itemEnt ? _itemEnt.m_32055_() : ItemStack.f_41583_).m_41720_() == LanvirelModItems.CORE_OF_ETERNAL_SUFFERING.get()
						|| (entityiterator instanceof ItemEntity _itemEnt1 ? _itemEnt1.m_32055_() : ItemStack.f_41583_).m_41720_() == LanvirelModItems.TORMENTED_PRISM.get())) {
					ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) (LanvirelModParticleTypes.TORMENTOR_SMOKE.get()), entityiterator.m_20185_(), entityiterator.m_20186_(), entityiterator.m_20189_(), 0.3,
							5, 0.3, 0, 1, true);
					ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) (LanvirelModParticleTypes.WHITE_GLOW_SMOKE.get()), entityiterator.m_20185_(), entityiterator.m_20186_(), entityiterator.m_20189_(),
							0.3, 0.8, 0.3, 0, 1, true);
					ExtraProceduresSupport.spawnParticles(world, (SimpleParticleType) (LanvirelModParticleTypes.SOLID_CORE.get()), entityiterator.m_20185_(), entityiterator.m_20186_(), entityiterator.m_20189_(), 0, 0,
							0, 0, 1, true);
					if (entity instanceof Player _player) {
						if (!_player.m_9236_().m_5776_())
							_player.m_5661_(Component.m_237113_(("\u00A7c\u00A7lYour reward is nearby... Be careful handling it")), true);
					}
					{
						// The data merge runs with the item entity as its source, so @s is the
						// item itself and Glowing and Invulnerable land on it. This repeats on
						// each call while the countdown lasts, which simply sets the same tags
						// again.
						Entity _ent = entityiterator;
						if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
							_ent.m_20194_().m_129892_().m_230957_(
									new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _ent.m_9236_() instanceof ServerLevel _sl ? _sl : null, 4, _ent.m_7755_().getString(),
											_ent.m_5446_(), _ent.m_9236_().m_7654_(), _ent),
									("data merge entity @s {Glowing:1b,Invulnerable:1b}"));
					}
				}
			}
		}
		// A positive tormentor_health means the boss is alive in the shared map state. This
		// section applies the config limits to it and respawns the boss after it has gone missing
		// too many times.
		if (((LanvirelModVariables.MapVariables.get(world).tormentor_health) > 0)) {
			// Any one of these config states forces health to 0: the boss disabled, or either
			// inclusion switch off. Later health checks in this call, and every check in later
			// calls, then read 0.
			if (((Boolean) ConfigurationSettingsConfiguration.DISABLE_TORMENTOR.get()) || !(Boolean) ConfigurationSettingsConfiguration.DWELLERS_INCLUSION.get() || !(Boolean) ConfigurationSettingsConfiguration.ALL_ENTITY_INCLUSION.get()) {
				{
					double _setval = 0;
					LanvirelModVariables.MapVariables.get(world).tormentor_health = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
			}
			// With DWELLER_HEALTH on, health is capped at 600. For example, 900 becomes 600 and
			// 450 is left alone. The TORMENTOR_MAX_HEALTH cap is applied separately, in the target
			// branch further down.
			if ((Boolean) ConfigurationSettingsConfiguration.DWELLER_HEALTH.get() && ((LanvirelModVariables.MapVariables.get(world).tormentor_health) > 600)) {
				{
					double _setval = 600;
					LanvirelModVariables.MapVariables.get(world).tormentor_health = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
			}
			{
				boolean _setval = true;
				// This flag is set on every call while health is positive, and nothing in this
				// procedure clears it.
				LanvirelModVariables.MapVariables.get(world).full_tormentor_has_previously_spawned = _setval;
				LanvirelModVariables.MapVariables.get(world).markSyncDirty();
			}
			// tormentor_respite drops by one per call while the boss lives. The block near the end
			// refills it to 5 whenever recently_attacked_tormentor is 0, so in practice it only
			// drains while that attack counter is positive.
			if ((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).tormentor_respite > 0) {
				{
					LanvirelModVariables.PlayerVariables _playerVars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
					if (_playerVars != null) {
						_playerVars.tormentor_respite = (entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).tormentor_respite - 1;
						_playerVars.markSyncDirty();
					}
				}
			}
			// failed_tormentor_find_attempts is raised in the force-load follow-up below each time
			// the boss is missing near its stored position. Once it passes 10 (the 11th miss), it
			// resets to 0 here on the next call. If no player is then within 25 blocks on each
			// axis of the stored position, a new TORMENTOR is spawned there.
			if ((entity.getPersistentData().m_128459_("failed_tormentor_find_attempts")) > 10) {
				entity.getPersistentData().m_128347_("failed_tormentor_find_attempts", 0);
				if (world.m_6443_(Player.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3((LanvirelModVariables.MapVariables.get(world).tormentor_x),
						(LanvirelModVariables.MapVariables.get(world).tormentor_y), (LanvirelModVariables.MapVariables.get(world).tormentor_z))).m_82400_(25), e -> true).isEmpty()) {
					// Debug text is produced only when the calling entity has DEBUG_EFFECT. It is
					// broadcast through the server's player list, not sent only to that entity.
					if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(LanvirelModMobEffects.DEBUG_EFFECT.get())) {
						if (world instanceof ServerLevel _level)
							_level.m_7654_().m_6846_().m_240416_(Component.m_237113_(("Spawned new entity at x=" + (LanvirelModVariables.MapVariables.get(world).tormentor_x) + ", y="
									+ (LanvirelModVariables.MapVariables.get(world).tormentor_y) + ", z=" + (LanvirelModVariables.MapVariables.get(world).tormentor_z))), false);
					}
					if (world instanceof ServerLevel _level) {
						// The spawn uses the stored coordinates turned into a block position, and
						// it gets a random facing equal to a float draw times 360; for example, a
						// draw of 0.5 gives 180. The stored tormentor_x, tormentor_y and
						// tormentor_z are left as they were.
						Entity entityToSpawn = LanvirelModEntities.TORMENTOR.get().m_262496_(_level, BlockPos.m_274561_((LanvirelModVariables.MapVariables.get(world).tormentor_x),
								(LanvirelModVariables.MapVariables.get(world).tormentor_y), (LanvirelModVariables.MapVariables.get(world).tormentor_z)), MobSpawnType.MOB_SUMMONED);
						if (entityToSpawn != null) {
							entityToSpawn.m_146922_(world.m_213780_().m_188501_() * 360F);
						}
					}
				}
			}
		} else {
			// With the boss dead, pending chunk releases keep going. While chunk_removal_complete
			// is false and force_unload_repeats is positive, each call sends one forceload remove
			// and lowers the counter, so the value 10 set when a chunk is added allows 10 such
			// calls.
			if (!((LanvirelModVariables.MapVariables.get(world).chunk_removal_complete)) && ((LanvirelModVariables.MapVariables.get(world).force_unload_repeats) > 0)) {
				if (world instanceof ServerLevel _level) {
					// The y part of the position is tormentor_y, but forceload only works on
					// columns, so last_forceload_x and last_forceload_z alone decide which chunk
					// is released. The command is wrapped in execute in the stored dimension, so
					// the chunk is released in that dimension rather than the caller's.
					_level.m_7654_().m_129892_().m_230957_(
							new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
							"execute in " + (LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension) + " run execute positioned " + (LanvirelModVariables.MapVariables.get(world).last_forceload_x) + " "
									+ (LanvirelModVariables.MapVariables.get(world).tormentor_y) + " " + (LanvirelModVariables.MapVariables.get(world).last_forceload_z) + " run forceload remove ~ ~");
				}
				// The debug broadcast repeats the exact command text, so the released column and
				// dimension can be checked against the earlier add message.
				if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(LanvirelModMobEffects.DEBUG_EFFECT.get())) {
					if (world instanceof ServerLevel _level)
						_level.m_7654_().m_6846_().m_240416_(Component.m_237113_(("execute in " + (LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension) + " run execute positioned "
								+ (LanvirelModVariables.MapVariables.get(world).last_forceload_x) + " " + (LanvirelModVariables.MapVariables.get(world).tormentor_y) + " "
								+ (LanvirelModVariables.MapVariables.get(world).last_forceload_z) + " run forceload remove ~ ~")),
								false);
				}
				{
					// The counter goes down whether or not the command ran, so on a client-side
					// world the repeats are used up without any release.
					double _setval = (LanvirelModVariables.MapVariables.get(world).force_unload_repeats) - 1;
					LanvirelModVariables.MapVariables.get(world).force_unload_repeats = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
			}
		}
		// alternatechunktormentor is set further down, on the call that force-loads the boss's
		// chunk. The next call lands here to look for the now-loaded boss, move it if needed,
		// release the chunk and clear the flag.
		if ((entity.getPersistentData().m_128471_("alternatechunktormentor"))) {
			// This queues a clear of reload_render after a delay of 200 through queueServerWork.
			// The task captures this world and writes to its map variables when it runs.
			LanvirelMod.queueServerWork(200, () -> {
				{
					boolean _setval = false;
					LanvirelModVariables.MapVariables.get(world).reload_render = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
			});
			// Inflating a point by 32 searches a 64-block cube around the stored position. A hit
			// resets the miss counter to 0, and a miss adds one, which feeds the respawn check at
			// the top of the health section.
			if (!world.m_6443_(TORMENTOREntity.class, new AABB(Vec3.f_82478_, Vec3.f_82478_)
					.m_82383_(new Vec3((LanvirelModVariables.MapVariables.get(world).tormentor_x), (LanvirelModVariables.MapVariables.get(world).tormentor_y), (LanvirelModVariables.MapVariables.get(world).tormentor_z)))
					.m_82400_(32), e -> true).isEmpty()) {
				entity.getPersistentData().m_128347_("failed_tormentor_find_attempts", 0);
				if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(LanvirelModMobEffects.DEBUG_EFFECT.get())) {
					if (world instanceof ServerLevel _level)
						_level.m_7654_().m_6846_().m_240416_(Component.m_237113_(("FOUND AND REQUIRED CHUNK LOAD")), false);
				}
			} else {
				entity.getPersistentData().m_128347_("failed_tormentor_find_attempts", (entity.getPersistentData().m_128459_("failed_tormentor_find_attempts")) + 1);
				if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(LanvirelModMobEffects.DEBUG_EFFECT.get())) {
					if (world instanceof ServerLevel _level)
						_level.m_7654_().m_6846_().m_240416_(Component
								.m_237113_(((("Tormentor Lost at  X" + Math.round(LanvirelModVariables.MapVariables.get(world).tormentor_x) + " Y" + Math.round(LanvirelModVariables.MapVariables.get(world).tormentor_y)
										+ " Z" + Math.round(LanvirelModVariables.MapVariables.get(world).tormentor_z))))),
								false);
					if (world instanceof ServerLevel _level)
						_level.m_7654_().m_6846_().m_240416_(Component.m_237113_((("Tormentor find attempts (10+ and a new entity spawns): "
								+ new DecimalFormat("##.##").format(entity.getPersistentData().m_128459_("failed_tormentor_find_attempts"))))),
								false);
				}
			}
			// Each axis moves the boss from its stored position toward the entity by
			// TORMENTOR_FOLLOW_SPEED percent of the gap, and y also gets a lift of twice that
			// value. With speed 10, entity x 0 and boss x 100, the new x is 0 + 100 * 0.9 = 90.
			// With entity y 64 and boss y 74, the new y is 64 + 10 * 0.9 + 20 = 93.
			newpositionx = (entity.m_20185_()) + (((LanvirelModVariables.MapVariables.get(world).tormentor_x) - (entity.m_20185_())) * ((100d - ((Double) ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get())) / 100));
			newpositiony = ((entity.m_20186_()) + (((LanvirelModVariables.MapVariables.get(world).tormentor_y) - (entity.m_20186_())) * ((100d - ((Double) ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get())) / 100)))
					+ (((Double) ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get()) * 2);
			newpositionz = (entity.m_20189_()) + (((LanvirelModVariables.MapVariables.get(world).tormentor_z) - (entity.m_20189_())) * ((100d - ((Double) ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get())) / 100));
			// While repeats remain, this releases one more force-loaded column, in the same way as
			// the dead-boss branch above.
			if (!((LanvirelModVariables.MapVariables.get(world).chunk_removal_complete)) && ((LanvirelModVariables.MapVariables.get(world).force_unload_repeats) > 0)) {
				if (world instanceof ServerLevel _level) {
					_level.m_7654_().m_129892_().m_230957_(
							new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
							"execute in " + (LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension) + " run execute positioned " + (LanvirelModVariables.MapVariables.get(world).last_forceload_x)
									+ " " + (LanvirelModVariables.MapVariables.get(world).tormentor_y) + " " + (LanvirelModVariables.MapVariables.get(world).last_forceload_z) + " run forceload remove ~ ~");
				}
				if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(LanvirelModMobEffects.DEBUG_EFFECT.get())) {
					if (world instanceof ServerLevel _level)
						_level.m_7654_().m_6846_().m_240416_(Component.m_237113_(("execute in " + (LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension)
								+ " run execute positioned " + (LanvirelModVariables.MapVariables.get(world).last_forceload_x) + " " + (LanvirelModVariables.MapVariables.get(world).tormentor_y) + " "
								+ (LanvirelModVariables.MapVariables.get(world).last_forceload_z) + " run forceload remove ~ ~")),
								false);
				}
				{
					double _setval = (LanvirelModVariables.MapVariables.get(world).force_unload_repeats) - 1;
					LanvirelModVariables.MapVariables.get(world).force_unload_repeats = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
			} else {
				if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(LanvirelModMobEffects.DEBUG_EFFECT.get())) {
					if (world instanceof ServerLevel _level)
						_level.m_7654_().m_6846_().m_240416_(Component.m_237113_(("Skipped removal 2, already done")), false);
				}
			}
			{
				// last_forceload_x and last_forceload_z now record the stored boss column, taken
				// before the teleport below overwrites it. That column is the one the earlier
				// forceload add used, and later remove commands rebuild their target from these
				// two values.
				double _setval = (LanvirelModVariables.MapVariables.get(world).tormentor_x);
				LanvirelModVariables.MapVariables.get(world).last_forceload_x = _setval;
				LanvirelModVariables.MapVariables.get(world).markSyncDirty();
			}
			{
				double _setval = (LanvirelModVariables.MapVariables.get(world).tormentor_z);
				LanvirelModVariables.MapVariables.get(world).last_forceload_z = _setval;
				LanvirelModVariables.MapVariables.get(world).markSyncDirty();
			}
			// The boss is teleported on this path only when the entity is more than 550 blocks
			// from the stored position, measured as a straight line over all three axes. Closer
			// than that, nothing moves here, and the regular target path handles movement on later
			// calls.
			if (550 < Math.sqrt(Math.pow((entity.m_20185_()) - (LanvirelModVariables.MapVariables.get(world).tormentor_x), 2) + Math.pow((entity.m_20186_()) - (LanvirelModVariables.MapVariables.get(world).tormentor_y), 2)
					+ Math.pow((entity.m_20189_()) - (LanvirelModVariables.MapVariables.get(world).tormentor_z), 2))) {
				if (!world.m_6443_(TORMENTOREntity.class, new AABB(Vec3.f_82478_, Vec3.f_82478_)
						.m_82383_(new Vec3((LanvirelModVariables.MapVariables.get(world).tormentor_x), (LanvirelModVariables.MapVariables.get(world).tormentor_y), (LanvirelModVariables.MapVariables.get(world).tormentor_z)))
						.m_82400_(32), e -> true).isEmpty()) {
					if (world instanceof ServerLevel _level) {
						// The tp runs from a source placed at the stored position, so
						// sort=nearest,limit=1 picks the tormentor closest to that spot. The map
						// coordinates are then overwritten so the stored position follows the
						// teleport.
						_level.m_7654_().m_129892_().m_230957_(
								new CommandSourceStack(CommandSource.f_80164_, new Vec3((LanvirelModVariables.MapVariables.get(world).tormentor_x), (LanvirelModVariables.MapVariables.get(world).tormentor_y),
										(LanvirelModVariables.MapVariables.get(world).tormentor_z)), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
								"tp @e[type=lanvirel:tormentor,sort=nearest,limit=1] " + newpositionx + " " + newpositiony + " " + newpositionz);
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
					if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(LanvirelModMobEffects.DEBUG_EFFECT.get())) {
						if (world instanceof ServerLevel _level)
							_level.m_7654_().m_6846_().m_240416_(Component.m_237113_(("TELEPORTING")), false);
						// The distance in this message is measured after the stored coordinates
						// were updated, so it shows the new gap, not the one that triggered the
						// move.
						if (world instanceof ServerLevel _level)
							_level.m_7654_().m_6846_().m_240416_(Component.m_237113_((("Distance from target (550+ increases teleport rate):" + new DecimalFormat("##.##").format(
									Math.sqrt(Math.pow((entity.m_20185_()) - (LanvirelModVariables.MapVariables.get(world).tormentor_x), 2) + Math.pow((entity.m_20186_()) - (LanvirelModVariables.MapVariables.get(world).tormentor_y), 2)
											+ Math.pow((entity.m_20189_()) - (LanvirelModVariables.MapVariables.get(world).tormentor_z), 2)))))),
									false);
					}
				} else {
					if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(LanvirelModMobEffects.DEBUG_EFFECT.get())) {
						if (world instanceof ServerLevel _level)
							_level.m_7654_().m_6846_().m_240416_(Component.m_237113_(("Not found so couldn't teleport")), false);
					}
				}
			}
			{
				// Clearing the flag sends the next call back to the normal target branch instead
				// of repeating this search.
				boolean _setval = false;
				entity.getPersistentData().m_128379_("alternatechunktormentor", _setval);
			}
		} else if (((LanvirelModVariables.MapVariables.get(world).tormentor_health) > 0)) {
			// The entity whose identifier string from m_20149_ equals tormentor_target_follow is
			// the target. It refreshes tormentor_target_online to 200, copies its position into
			// tormentor_target_x, tormentor_target_y and tormentor_target_z, and gets
			// TORMENTOR_PRIMARY_TARGET for 60, with both trailing flags false.
			if ((entity.m_20149_()).equals((LanvirelModVariables.MapVariables.get(world).tormentor_target_follow))) {
				// A creativespectator target gives up the slot by writing "empty". It still runs
				// the rest of this block during the current call, including the effect and the
				// position copy.
				if ((entity.getPersistentData().m_128471_("creativespectator"))) {
					{
						String _setval = ("empty");
						LanvirelModVariables.MapVariables.get(world).tormentor_target_follow = _setval;
						LanvirelModVariables.MapVariables.get(world).markSyncDirty();
					}
				}
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(LanvirelModMobEffects.TORMENTOR_PRIMARY_TARGET.get(), 60, 0, false, false));
				{
					double _setval = 200;
					LanvirelModVariables.MapVariables.get(world).tormentor_target_online = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
				{
					double _setval = entity.m_20185_();
					LanvirelModVariables.MapVariables.get(world).tormentor_target_x = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
				{
					double _setval = entity.m_20186_();
					LanvirelModVariables.MapVariables.get(world).tormentor_target_y = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
				{
					double _setval = entity.m_20189_();
					LanvirelModVariables.MapVariables.get(world).tormentor_target_z = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
				// Health above TORMENTOR_MAX_HEALTH is lowered to exactly that value. Health at or
				// below it is left unchanged.
				if ((LanvirelModVariables.MapVariables.get(world).tormentor_health) > ((Double) ConfigurationSettingsConfiguration.TORMENTOR_MAX_HEALTH.get())) {
					{
						double _setval = ((Double) ConfigurationSettingsConfiguration.TORMENTOR_MAX_HEALTH.get());
						LanvirelModVariables.MapVariables.get(world).tormentor_health = _setval;
						LanvirelModVariables.MapVariables.get(world).markSyncDirty();
					}
				}
				// Lightning and particle rings run only while tormentor_entity_loaded is 180 or
				// less. That value is lowered in the shared countdown further down.
				if (!((LanvirelModVariables.MapVariables.get(world).tormentor_entity_loaded) > 180)) {
					// A draw from 1 to 1200 must equal exactly 5, so only one value of that range
					// strikes. The bolt is placed at the centre of the boss's stored block
					// position.
					if (Mth.m_216271_(RandomSource.m_216327_(), 1, 1200) == 5) {
						if (world instanceof ServerLevel _level) {
							LightningBolt entityToSpawn = EntityType.f_20465_.m_20615_(_level);
							entityToSpawn.m_20219_(Vec3.m_82539_(BlockPos.m_274561_((LanvirelModVariables.MapVariables.get(world).tormentor_x), (LanvirelModVariables.MapVariables.get(world).tormentor_y),
									(LanvirelModVariables.MapVariables.get(world).tormentor_z))));
							entityToSpawn.m_20874_(true);
							_level.m_7967_(entityToSpawn);
						}
					}
					// fastrepeat throttles the rings. At 0 or below, the rings are drawn and the
					// value resets to 15; otherwise it drops by one. Rings are therefore drawn on
					// calls 1, 17, 33 and so on, every 16th call.
					if (!((entity.getPersistentData().m_128459_("fastrepeat")) > 0)) {
						// Rings are drawn through commands only when TORMENTOR_PARTICLES is on and
						// SPECIAL_TORMENTOR_RENDERING is off. Each of the 30 by 36 inner steps
						// sends at least one command on a server level, so a burst sends at least
						// 1080 commands.
						if ((Boolean) ConfigurationSettingsConfiguration.TORMENTOR_PARTICLES.get() && !((Boolean) ConfigurationSettingsConfiguration.SPECIAL_TORMENTOR_RENDERING.get())) {
							for (int index0 = 0; index0 < 30; index0++) {
								// The first ring uses 30, and each later ring is 1.5 smaller: 30,
								// 28.5, and so on down to 1.5 and then 0. The next step sees 0 and
								// restarts at 30, so the last nine rings run from 30 down to 18.
								if (ringspan <= 0) {
									ringspan = 30;
								} else {
									ringspan = ringspan - 1.5;
								}
								for (int index1 = 0; index1 < 36; index1++) {
									// ringspin walks 360, 350, and so on down to 10 and 0, then
									// jumps back to 360, a cycle of 37 values. It is not reset
									// between rings and each ring takes 36 steps, so every ring
									// starts one step later in that cycle than the ring before.
									if (ringspin <= 0) {
										ringspin = 360;
									} else {
										ringspin = ringspin - 10;
									}
									// Rings with ringspan below 2 (the values 1.5 and 0) become
									// death_smoke, with a random amount from -10 to 15 subtracted
									// from the height. All other rings draw tormentor_smoke and
									// sometimes huge_fire.
									if (ringspan < 2) {
										if (world instanceof ServerLevel _level) {
											// In these local coordinates, each particle sits
											// ringspan squared blocks up and ringspan * 30 blocks
											// forward along yaw ringspin + 5, measured from the
											// stored boss position. For ringspan 1.5, that is 2.25
											// up, minus the jitter, and 45 out.
											_level.m_7654_().m_129892_().m_230957_(
													new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(),
															null).m_81324_(),
													"execute as @p positioned " + (LanvirelModVariables.MapVariables.get(world).tormentor_x) + " " + (LanvirelModVariables.MapVariables.get(world).tormentor_y) + " "
															+ (LanvirelModVariables.MapVariables.get(world).tormentor_z) + " rotated " + (ringspin + 5) + " 0 as @p run particle lanvirel:death_smoke ^ ^"
															+ (ringspan * ringspan - Mth.m_216271_(RandomSource.m_216327_(), -10, 15)) + " ^" + (ringspan * 30) + " 0 -0.2 0 1 0 force");
										}
									} else {
										// The huge_fire draw runs from (int) ringspan to 30 and
										// must land on 28. At ringspan 30 it never can. At 28.5
										// the range starts at 28, and at 15 the range starts at
										// 15, so fire is likelier on the larger rings below 30.
										if (Mth.m_216271_(RandomSource.m_216327_(), (int) ringspan, 30) == 28) {
											if (world instanceof ServerLevel _level) {
												_level.m_7654_().m_129892_().m_230957_(
														new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(),
																null).m_81324_(),
														"execute as @p positioned " + (LanvirelModVariables.MapVariables.get(world).tormentor_x) + " " + (LanvirelModVariables.MapVariables.get(world).tormentor_y) + " "
																+ (LanvirelModVariables.MapVariables.get(world).tormentor_z) + " rotated " + (ringspin + 5) + " 0 as @p run particle lanvirel:huge_fire ^ ^"
																+ (ringspan * ringspan - 10) + " ^" + (ringspan * 30) + " 3 -0.2 3 1 2 force");
											}
										}
										// tormentor_smoke uses the same offsets as the fire, but
										// without the +5 on yaw and without the -10 on height. For
										// ringspan 15, that puts the particle 225 up and 450 out.
										if (world instanceof ServerLevel _level) {
											_level.m_7654_().m_129892_().m_230957_(
													new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(),
															null).m_81324_(),
													"execute as @p positioned " + (LanvirelModVariables.MapVariables.get(world).tormentor_x) + " " + (LanvirelModVariables.MapVariables.get(world).tormentor_y) + " "
															+ (LanvirelModVariables.MapVariables.get(world).tormentor_z) + " rotated " + ringspin + " 0 as @p run particle lanvirel:tormentor_smoke ^ ^" + (ringspan * ringspan)
															+ " ^" + (ringspan * 30) + " 0 -0.2 0 1 0 force");
										}
									}
								}
							}
						}
						{
							double _setval = 15;
							entity.getPersistentData().m_128347_("fastrepeat", _setval);
						}
					} else {
						{
							double _setval = (entity.getPersistentData().m_128459_("fastrepeat")) - 1;
							entity.getPersistentData().m_128347_("fastrepeat", _setval);
						}
					}
				}
			} else if (!((LanvirelModVariables.MapVariables.get(world).tormentor_target_online) > 0)) {
				if (!(entity.getPersistentData().m_128471_("creativespectator"))) {
					{
						String _setval = (entity.m_20149_());
						LanvirelModVariables.MapVariables.get(world).tormentor_target_follow = _setval;
						LanvirelModVariables.MapVariables.get(world).markSyncDirty();
					}
				}
			}
			// The countdown is shared between all online players so it drops by one per tick in total
			if (((LanvirelModVariables.MapVariables.get(world).tormentor_health) > 0) && ((LanvirelModVariables.MapVariables.get(world).tormentor_entity_loaded) > 0)
					&& (world.m_5776_() ? Minecraft.m_91087_().m_91403_().m_105142_().size() : ServerLifecycleHooks.getCurrentServer().m_7416_()) > 0) {
				{
					// With 4 players, for example, each call subtracts 0.25. The player count
					// comes from the client's player list or from the server, depending on the
					// side. The > 0 test in the condition keeps that count from being 0 in the
					// division.
					double _setval = (LanvirelModVariables.MapVariables.get(world).tormentor_entity_loaded)
							- (1d / (world.m_5776_() ? Minecraft.m_91087_().m_91403_().m_105142_().size() : ServerLifecycleHooks.getCurrentServer().m_7416_()));
					LanvirelModVariables.MapVariables.get(world).tormentor_entity_loaded = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
			}
			// An "empty" slot is taken by the first non-spectator entity that runs this. Otherwise
			// only the current target goes on to the steering and search block.
			if ((LanvirelModVariables.MapVariables.get(world).tormentor_target_follow).equals(("empty"))) {
				if (!(entity.getPersistentData().m_128471_("creativespectator"))) {
					{
						String _setval = (entity.m_20149_());
						LanvirelModVariables.MapVariables.get(world).tormentor_target_follow = _setval;
						LanvirelModVariables.MapVariables.get(world).markSyncDirty();
					}
				}
			} else if ((entity.m_20149_()).equals((LanvirelModVariables.MapVariables.get(world).tormentor_target_follow))) {
				if ((entity.getPersistentData().m_128471_("creativespectator"))) {
					{
						String _setval = ("empty");
						LanvirelModVariables.MapVariables.get(world).tormentor_target_follow = _setval;
						LanvirelModVariables.MapVariables.get(world).markSyncDirty();
					}
				} else {
					// alternatecheck flips on each target call. On every second call,
					// tormentor_distance_as_uuid is reset to 999999999.
					if ((LanvirelModVariables.MapVariables.get(world).alternatecheck)) {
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
					// torteletime gates the heavy search. The search runs when the value is 0 or
					// below, and the value is then set to 60; one decrement per call means the
					// search repeats every 61 calls.
					if (!((entity.getPersistentData().m_128459_("torteletime")) > 0)) {
						// A pending chunk release is sent once here, and chunk_removal_complete is
						// then set to true so it is not sent again. The load path below sets it
						// back to false when it adds a new chunk.
						if (!((LanvirelModVariables.MapVariables.get(world).chunk_removal_complete))) {
							if (world instanceof ServerLevel _level) {
								_level.m_7654_().m_129892_().m_230957_(
										new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
										"execute in " + (LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension) + " run execute positioned "
												+ (LanvirelModVariables.MapVariables.get(world).last_forceload_x) + " " + (LanvirelModVariables.MapVariables.get(world).tormentor_y) + " "
												+ (LanvirelModVariables.MapVariables.get(world).last_forceload_z) + " run forceload remove ~ ~");
							}
							if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(LanvirelModMobEffects.DEBUG_EFFECT.get())) {
								if (world instanceof ServerLevel _level)
									_level.m_7654_().m_6846_()
											.m_240416_(
													Component
															.m_237113_(("execute in " + (LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension) + " run execute positioned "
																	+ (LanvirelModVariables.MapVariables.get(world).last_forceload_x) + " " + (LanvirelModVariables.MapVariables.get(world).tormentor_y) + " "
																	+ (LanvirelModVariables.MapVariables.get(world).last_forceload_z) + " run forceload remove ~ ~")),
													false);
							}
							{
								boolean _setval = true;
								LanvirelModVariables.MapVariables.get(world).chunk_removal_complete = _setval;
								LanvirelModVariables.MapVariables.get(world).markSyncDirty();
							}
						} else {
							if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(LanvirelModMobEffects.DEBUG_EFFECT.get())) {
								if (world instanceof ServerLevel _level)
									_level.m_7654_().m_6846_().m_240416_(Component.m_237113_(("Chunk removal 3 already complete, skipping (x" + (LanvirelModVariables.MapVariables.get(world).tormentor_x))
											+ ", y" + (LanvirelModVariables.MapVariables.get(world).tormentor_y) + ", z" + (LanvirelModVariables.MapVariables.get(world).tormentor_z)), false);
							}
						}
						// Rotation steering happens only while tormentor_entity_loaded is 0 or
						// below.
						if (!((LanvirelModVariables.MapVariables.get(world).tormentor_entity_loaded) > 0)) {
							// wrap_yaw is the angle atan2(-dx, dz) in degrees, with dx and dz
							// taken as entity minus boss, minus tormentor_rotation. Adding 540,
							// taking % 360 and subtracting 180 folds it into -180 to 180. For
							// example, an entity 10 blocks toward +x gives atan2(-10, 0) = -90;
							// with rotation 170 the result is (-90 - 170 + 540) % 360 - 180 = 100,
							// so the rotation turns positive.
							wrap_yaw = (Math.toDegrees(Math.atan2(0 - ((entity.m_20185_()) - (LanvirelModVariables.MapVariables.get(world).tormentor_x)), (entity.m_20189_()) - (LanvirelModVariables.MapVariables.get(world).tormentor_z)))
									- (LanvirelModVariables.MapVariables.get(world).tormentor_rotation) + 540) % 360 - 180;
							// Gaps of 1 degree or less are ignored. Larger gaps close by 0.25
							// degree per run, so a 100-degree gap takes about 400 runs, and runs
							// happen only every 61 calls.
							if (Math.abs(wrap_yaw) > 1) {
								if (wrap_yaw > 0) {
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
							// These two checks wrap tormentor_rotation back into -180 to 180 after
							// a step crosses the edge; for example, 180.25 becomes -179.75 and
							// -180.25 becomes 179.75.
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
							entity.getPersistentData().m_128347_("torteletime", _setval);
						}
						// The 300 inflation searches a 600-block cube around (x, y, z). A boss
						// found there is only reported to debug holders, and that case skips both
						// the move and the chunk load below.
						if ((!world.m_6443_(TORMENTOREntity.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(x, y, z)).m_82400_(300), e -> true).isEmpty())
								&& entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(LanvirelModMobEffects.DEBUG_EFFECT.get())) {
							if (world instanceof ServerLevel _level)
								_level.m_7654_().m_6846_().m_240416_(Component.m_237113_(("foundwithin600ofplayer")), false);
						}
						if (world.m_6443_(TORMENTOREntity.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3(x, y, z)).m_82400_(300), e -> true).isEmpty()) {
							// With no boss near the entity, the boss is looked for within 32 of
							// the stored position. If found, it is moved toward the entity; if
							// not, the chunk at the stored position is force-loaded so the next
							// call's search can find it.
							if (!world.m_6443_(TORMENTOREntity.class, new AABB(Vec3.f_82478_, Vec3.f_82478_).m_82383_(new Vec3((LanvirelModVariables.MapVariables.get(world).tormentor_x),
									(LanvirelModVariables.MapVariables.get(world).tormentor_y), (LanvirelModVariables.MapVariables.get(world).tormentor_z))).m_82400_(32), e -> true).isEmpty()) {
								// These are the same follow-speed formulas as in the force-load
								// follow-up, computed here from the stored position before any
								// teleport.
								newpositionx = (entity.m_20185_())
										+ (((LanvirelModVariables.MapVariables.get(world).tormentor_x) - (entity.m_20185_())) * ((100d - ((Double) ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get())) / 100));
								entity.getPersistentData().m_128347_("failed_tormentor_find_attempts", 0);
								if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(LanvirelModMobEffects.DEBUG_EFFECT.get())) {
									if (world instanceof ServerLevel _level)
										_level.m_7654_().m_6846_().m_240416_(Component.m_237113_(("FOUND WITHOUT CHUNK LOAD")), false);
									if (world instanceof ServerLevel _level)
										_level.m_7654_().m_6846_()
												.m_240416_(Component.m_237113_((entity.m_20185_() + " + " + (LanvirelModVariables.MapVariables.get(world).tormentor_x) + " /2")), false);
								}
								newpositiony = ((entity.m_20186_()) + (((LanvirelModVariables.MapVariables.get(world).tormentor_y) - (entity.m_20186_())) * ((100d - ((Double) ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get())) / 100)))
										+ (((Double) ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get()) * 2);
								newpositionz = (entity.m_20189_()) + (((LanvirelModVariables.MapVariables.get(world).tormentor_z) - (entity.m_20189_())) * ((100d - ((Double) ConfigurationSettingsConfiguration.TORMENTOR_FOLLOW_SPEED.get())) / 100));
								if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(LanvirelModMobEffects.DEBUG_EFFECT.get())) {
									if (world instanceof ServerLevel _level)
										_level.m_7654_().m_6846_()
												.m_240416_(
														Component.m_237113_(
																(("Distance from Tormentor (400+ increases teleport rate):" + new DecimalFormat("##.##").format(
																		Math.sqrt(Math.pow((entity.m_20185_()) - (LanvirelModVariables.MapVariables.get(world).tormentor_x), 2)
																				+ Math.pow((entity.m_20186_()) - (LanvirelModVariables.MapVariables.get(world).tormentor_y), 2)
																				+ Math.pow((entity.m_20189_()) - (LanvirelModVariables.MapVariables.get(world).tormentor_z), 2)))))),
														false);
								}
								// The teleport happens when a draw from 1 to 20 equals 5, or
								// always when the entity is more than 400 blocks from the stored
								// position. The stored coordinates then take the new position.
								if ((Mth.m_216271_(RandomSource.m_216327_(), 1, 20) == 5) || 400 < Math.sqrt(Math.pow((entity.m_20185_()) - (LanvirelModVariables.MapVariables.get(world).tormentor_x), 2)
										+ Math.pow((entity.m_20186_()) - (LanvirelModVariables.MapVariables.get(world).tormentor_y), 2) + Math.pow((entity.m_20189_()) - (LanvirelModVariables.MapVariables.get(world).tormentor_z), 2))) {
									if (world instanceof ServerLevel _level) {
										_level.m_7654_().m_129892_().m_230957_(
												new CommandSourceStack(CommandSource.f_80164_, new Vec3((LanvirelModVariables.MapVariables.get(world).tormentor_x),
														(LanvirelModVariables.MapVariables.get(world).tormentor_y), (LanvirelModVariables.MapVariables.get(world).tormentor_z)), Vec2.f_82462_, _level,
														4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
												"tp @e[type=lanvirel:tormentor,sort=nearest,limit=1] " + newpositionx + " " + newpositiony + " " + newpositionz);
									}
									if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(LanvirelModMobEffects.DEBUG_EFFECT.get())) {
										if (world instanceof ServerLevel _level)
											_level.m_7654_().m_6846_()
													.m_240416_(
															Component.m_237113_(("Current position: x" + (LanvirelModVariables.MapVariables.get(world).tormentor_x) + " y"
																	+ (LanvirelModVariables.MapVariables.get(world).tormentor_y) + " z" + (LanvirelModVariables.MapVariables.get(world).tormentor_z))),
															false);
										if (world instanceof ServerLevel _level)
											_level.m_7654_().m_6846_()
													.m_240416_(Component.m_237113_(("TELEPORTING to x" + newpositionx + " y" + newpositiony + " z" + newpositionz)), false);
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
							} else {
								// On the first miss, the flag is set for the next call's search. A
								// chunk is added only if the previous one has been fully released
								// (chunk_removal_complete true), so a new add waits until the
								// earlier release is done.
								if (!(entity.getPersistentData().m_128471_("alternatechunktormentor"))) {
									{
										boolean _setval = true;
										entity.getPersistentData().m_128379_("alternatechunktormentor", _setval);
									}
									if ((LanvirelModVariables.MapVariables.get(world).chunk_removal_complete)) {
										{
											boolean _setval = false;
											LanvirelModVariables.MapVariables.get(world).chunk_removal_complete = _setval;
											LanvirelModVariables.MapVariables.get(world).markSyncDirty();
										}
										{
											// The dimension key's printed form is trimmed to its
											// id. For example, ResourceKey[minecraft:dimension /
											// minecraft:the_nether] becomes minecraft:the_nether,
											// ready to use in the execute in commands.
											String _setval = ("" + String.valueOf(entity.m_9236_().m_46472_())).replace("ResourceKey[minecraft:dimension / ", "").replace("]", "").strip();
											LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension = _setval;
											LanvirelModVariables.MapVariables.get(world).markSyncDirty();
										}
										if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(LanvirelModMobEffects.DEBUG_EFFECT.get())) {
											if (world instanceof ServerLevel _level)
												_level.m_7654_().m_6846_()
														.m_240416_(Component.m_237113_(("execute in " + (LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension)
																+ " run execute positioned " + (LanvirelModVariables.MapVariables.get(world).tormentor_x) + " "
																+ (LanvirelModVariables.MapVariables.get(world).tormentor_y) + " " + (LanvirelModVariables.MapVariables.get(world).tormentor_z)
																+ " run forceload add ~ ~")),
																false);
										}
										{
											// This forceload add runs with the entity itself as
											// its source, at the stored position, in the dimension
											// just recorded. force_unload_repeats is then set to
											// 10, which allows up to 10 later remove commands.
											Entity _ent = entity;
											if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null)
												_ent.m_20194_().m_129892_().m_230957_(
														new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(),
																_ent.m_9236_() instanceof ServerLevel _sl ? _sl : null, 4, _ent.m_7755_().getString(), _ent.m_5446_(),
																_ent.m_9236_().m_7654_(), _ent),
														("execute in " + (LanvirelModVariables.MapVariables.get(world).tormentor_target_dimension) + " run execute positioned "
																+ (LanvirelModVariables.MapVariables.get(world).tormentor_x) + " " + (LanvirelModVariables.MapVariables.get(world).tormentor_y)
																+ " " + (LanvirelModVariables.MapVariables.get(world).tormentor_z) + " run forceload add ~ ~"));
										}
										{
											double _setval = 10;
											LanvirelModVariables.MapVariables.get(world).force_unload_repeats = _setval;
											LanvirelModVariables.MapVariables.get(world).markSyncDirty();
										}
									} else {
										if (entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(LanvirelModMobEffects.DEBUG_EFFECT.get())) {
											if (world instanceof ServerLevel _level)
												_level.m_7654_().m_6846_().m_240416_(Component.m_237113_(("Chunk removal incomplete, avoided adding chunk")), false);
										}
									}
								} else {
									{
										boolean _setval = false;
										entity.getPersistentData().m_128379_("alternatechunktormentor", _setval);
									}
								}
							}
						}
					} else {
						{
							double _setval = (entity.getPersistentData().m_128459_("torteletime")) - 1;
							entity.getPersistentData().m_128347_("torteletime", _setval);
						}
					}
				}
			}
		}
		// While show_tormentor_overlay is set, one draw in 3 (a draw from 1 to 3 equal to 1) picks
		// a new tormentor_overlay_anim from the 0 to 2 draw range. On the other calls the previous
		// value is kept.
		if ((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).show_tormentor_overlay) {
			if (Mth.m_216271_(RandomSource.m_216327_(), 1, 3) == 1) {
				{
					LanvirelModVariables.PlayerVariables _playerVars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
					if (_playerVars != null) {
						_playerVars.tormentor_overlay_anim = Mth.m_216271_(RandomSource.m_216327_(), 0, 2);
						_playerVars.markSyncDirty();
					}
				}
			}
			// Each call queues a task, run 25 later, that writes the opposite of the value read
			// now, so tormentor_long_range_anim keeps alternating while the overlay flag is on.
			// One task is queued per call, so several can be waiting at once.
			if ((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).tormentor_long_range_anim) {
				LanvirelMod.queueServerWork(25, () -> {
					LanvirelModVariables.PlayerVariables _playerVars2 = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
					if (_playerVars2 != null) {
						_playerVars2.tormentor_long_range_anim = false;
						_playerVars2.markSyncDirty();
					}
				});
			} else {
				LanvirelMod.queueServerWork(25, () -> {
					LanvirelModVariables.PlayerVariables _playerVars2 = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
					if (_playerVars2 != null) {
						_playerVars2.tormentor_long_range_anim = true;
						_playerVars2.markSyncDirty();
					}
				});
			}
		}
		// This second boss-alive section repeats the disable check and queues the same
		// long_range_anim flip as above, so with the overlay on, two tasks are queued per call. It
		// also records the entity's current dimension and runs the attack countdown.
		if (((LanvirelModVariables.MapVariables.get(world).tormentor_health) > 0)) {
			if (((Boolean) ConfigurationSettingsConfiguration.DISABLE_TORMENTOR.get())) {
				{
					double _setval = 0;
					LanvirelModVariables.MapVariables.get(world).tormentor_health = _setval;
					LanvirelModVariables.MapVariables.get(world).markSyncDirty();
				}
			}
			if ((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).tormentor_long_range_anim) {
				LanvirelMod.queueServerWork(25, () -> {
					LanvirelModVariables.PlayerVariables _playerVars2 = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
					if (_playerVars2 != null) {
						_playerVars2.tormentor_long_range_anim = false;
						_playerVars2.markSyncDirty();
					}
				});
			} else {
				LanvirelMod.queueServerWork(25, () -> {
					LanvirelModVariables.PlayerVariables _playerVars2 = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
					if (_playerVars2 != null) {
						_playerVars2.tormentor_long_range_anim = true;
						_playerVars2.markSyncDirty();
					}
				});
			}
			{
				LanvirelModVariables.PlayerVariables _playerVars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
				if (_playerVars != null) {
					// The same trimming as for tormentor_target_dimension turns the key into an
					// id, such as minecraft:overworld. The value is refreshed on every call while
					// the boss lives.
					_playerVars.player_dimension = ("" + String.valueOf(entity.m_9236_().m_46472_())).replace("ResourceKey[minecraft:dimension / ", "").replace("]", "").strip();
					_playerVars.markSyncDirty();
				}
			}
			// While recently_attacked_tormentor is positive, it counts down by one per call. At 0,
			// tormentor_respite is refilled to 5, which is why the respite countdown above only
			// drains after an attack.
			if ((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).recently_attacked_tormentor > 0) {
				{
					LanvirelModVariables.PlayerVariables _playerVars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
					if (_playerVars != null) {
						_playerVars.recently_attacked_tormentor = (entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).recently_attacked_tormentor - 1;
						_playerVars.markSyncDirty();
					}
				}
			} else {
				{
					LanvirelModVariables.PlayerVariables _playerVars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
					if (_playerVars != null) {
						_playerVars.tormentor_respite = 5;
						_playerVars.markSyncDirty();
					}
				}
			}
		} else {
			{
				// With no living boss, the attack counter is forced to 0. When a boss appears,
				// respite therefore starts out being refilled.
				LanvirelModVariables.PlayerVariables _playerVars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
				if (_playerVars != null) {
					_playerVars.recently_attacked_tormentor = 0;
					_playerVars.markSyncDirty();
				}
			}
		}
		// moth_summon_active, tormentor_summon_active and track_warp_cooldown below are plain
		// countdowns. Each drops by one per call while positive and stops at 0, never going below
		// it.
		if ((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).moth_summon_active > 0) {
			{
				LanvirelModVariables.PlayerVariables _playerVars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
				if (_playerVars != null) {
					_playerVars.moth_summon_active = (entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).moth_summon_active - 1;
					_playerVars.markSyncDirty();
				}
			}
		}
		if ((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).tormentor_summon_active > 0) {
			{
				LanvirelModVariables.PlayerVariables _playerVars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
				if (_playerVars != null) {
					_playerVars.tormentor_summon_active = (entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).tormentor_summon_active - 1;
					_playerVars.markSyncDirty();
				}
			}
		}
		// The key checks run only on the client. A bound key value other than -1 clears
		// player_overlay, and -1 sets it; this is refreshed on every call.
		if (world.m_5776_()) {
			if (LanvirelModKeyMappings.SPACE_PRESS.getKey().m_84873_() != -1) {
				{
					LanvirelModVariables.PlayerVariables _playerVars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
					if (_playerVars != null) {
						_playerVars.player_overlay = false;
						_playerVars.markSyncDirty();
					}
				}
			} else {
				{
					LanvirelModVariables.PlayerVariables _playerVars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
					if (_playerVars != null) {
						_playerVars.player_overlay = true;
						_playerVars.markSyncDirty();
					}
				}
			}
		}
		// POWER_BIND is handled the same way: any value other than -1 clears power_unset, and -1
		// sets it.
		if (world.m_5776_()) {
			if (LanvirelModKeyMappings.POWER_BIND.getKey().m_84873_() != -1) {
				{
					LanvirelModVariables.PlayerVariables _playerVars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
					if (_playerVars != null) {
						_playerVars.power_unset = false;
						_playerVars.markSyncDirty();
					}
				}
			} else {
				{
					LanvirelModVariables.PlayerVariables _playerVars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
					if (_playerVars != null) {
						_playerVars.power_unset = true;
						_playerVars.markSyncDirty();
					}
				}
			}
		}
		// recoil_genesis counts down by one per call. While it is below 19, pitch is lowered by
		// recoil/7 each call; for example, at 14 the pitch drops by 2, at 7 by 1, and from 19 up
		// the call only counts down. The yaw and pitch are also copied into the other rotation
		// fields so they all agree.
		if ((entity.getPersistentData().m_128459_("recoil_genesis")) > 0) {
			if ((entity.getPersistentData().m_128459_("recoil_genesis")) < 19) {
				entity.m_146922_(entity.m_146908_());
				entity.m_146926_((float) (entity.m_146909_() - (entity.getPersistentData().m_128459_("recoil_genesis")) / 7));
				entity.m_5618_(entity.m_146908_());
				entity.m_5616_(entity.m_146908_());
				entity.f_19859_ = entity.m_146908_();
				entity.f_19860_ = entity.m_146909_();
				if (entity instanceof LivingEntity _entity) {
					_entity.f_20884_ = _entity.m_146908_();
					_entity.f_20886_ = _entity.m_146908_();
				}
			}
			{
				double _setval = (entity.getPersistentData().m_128459_("recoil_genesis")) - 1;
				entity.getPersistentData().m_128347_("recoil_genesis", _setval);
			}
		}
		if ((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).track_warp_cooldown > 0) {
			{
				LanvirelModVariables.PlayerVariables _playerVars = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
				if (_playerVars != null) {
					_playerVars.track_warp_cooldown = (entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).track_warp_cooldown - 1;
					_playerVars.markSyncDirty();
				}
			}
		}
		// The flight block runs while allow_floatingsequence is positive. It lowers the value at
		// the start and then sets it to 40 at the end, so once positive the block runs on every
		// call.
		if ((entity.getPersistentData().m_128459_("allow_floatingsequence")) > 0) {
			{
				double _setval = (entity.getPersistentData().m_128459_("allow_floatingsequence")) - 1;
				entity.getPersistentData().m_128347_("allow_floatingsequence", _setval);
			}
			// While the m_21255_ check passes and the chest item is Items.f_42741_, that item's
			// m_41773_ value is lowered by one each call, but only while it is above 0, so it
			// never goes negative.
			if (((entity instanceof LivingEntity _livEntFallFly ? _livEntFallFly.m_21255_() : false)
					&& ((entity instanceof LivingEntity _entGetArmor ? _entGetArmor.m_6844_(EquipmentSlot.CHEST) : ItemStack.f_41583_).m_41720_() == Items.f_42741_))
					&& ((entity instanceof LivingEntity _entGetArmor1 ? _entGetArmor1.m_6844_(EquipmentSlot.CHEST) : ItemStack.f_41583_).m_41773_() > 0)) {
				(entity instanceof LivingEntity _entSetArmor ? _entSetArmor.m_6844_(EquipmentSlot.CHEST) : ItemStack.f_41583_)
						.m_41721_((int) (((entity instanceof LivingEntity _entGetArmor2 ? _entGetArmor2.m_6844_(EquipmentSlot.CHEST) : ItemStack.f_41583_).m_41773_()) - 1));
			}
			// ringspin here is kept in persistent data between calls. It goes 360, 335, and so on
			// down to 10, then -15, and then back to 360, a cycle of 16 values that turns the
			// particles 25 degrees per call.
			if ((entity.getPersistentData().m_128459_("ringspin")) <= 0) {
				{
					double _setval = 360;
					entity.getPersistentData().m_128347_("ringspin", _setval);
				}
			} else {
				{
					double _setval = (entity.getPersistentData().m_128459_("ringspin")) - 25;
					entity.getPersistentData().m_128347_("ringspin", _setval);
				}
			}
			// Spectator-flagged entities have abflymode cleared and abflytime set to 80. The
			// flight code below then never runs for them, because it needs abflymode.
			if ((entity.getPersistentData().m_128471_("creativespectator"))) {
				{
					boolean _setval = false;
					entity.getPersistentData().m_128379_("abflymode", _setval);
				}
			}
			// With abflymode or AB_FLIGHT, two particles are placed 1.5 ahead and 0.3 up along yaw
			// ringspin, run as @p from (x, y, z). One more particle is added locally one block
			// below the position.
			if ((entity.getPersistentData().m_128471_("abflymode")) || entity instanceof LivingEntity _livEnt && _livEnt.m_21023_(LanvirelModMobEffects.AB_FLIGHT.get())) {
				if (world instanceof ServerLevel _level) {
					_level.m_7654_().m_129892_().m_230957_(
							new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
							"execute as @p at @s rotated " + (entity.getPersistentData().m_128459_("ringspin")) + " 3 as @p run particle lanvirel:fire_opal_shards ^ ^0.3 ^1.5");
				}
				if (world instanceof ServerLevel _level) {
					_level.m_7654_().m_129892_().m_230957_(
							new CommandSourceStack(CommandSource.f_80164_, new Vec3(x, y, z), Vec2.f_82462_, _level, 4, "", Component.m_237113_(""), _level.m_7654_(), null).m_81324_(),
							"execute as @p at @s rotated " + (entity.getPersistentData().m_128459_("ringspin")) + " 3 as @p run particle lanvirel:heavy_red_smoke ^ ^0.3 ^1.5");
				}
				world.m_7106_((SimpleParticleType) (LanvirelModParticleTypes.HEAVY_RED_SMOKE.get()), x, (y - 1), z, 0, 0, 0);
			}
			// When any of the three entity checks or either air test below the entity fails to
			// show open space, abflytime is refilled by 2 per call up to 80; for example, 78
			// becomes 80. A negative value is first reset to 0. Only the first check, m_20096_,
			// also ends abflymode.
			if (entity.m_20096_() || entity.m_20077_() || entity.m_20071_()
					|| !world.m_46859_(BlockPos.m_274561_(x, (y - 1.5), z)) || !world.m_46859_(BlockPos.m_274561_(x, (y - 1), z))) {
				if (entity.m_20096_()) {
					{
						boolean _setval = false;
						entity.getPersistentData().m_128379_("abflymode", _setval);
					}
				}
				if ((entity.getPersistentData().m_128459_("abflytime")) < 80) {
					if ((entity.getPersistentData().m_128459_("abflytime")) >= 0) {
						{
							double _setval = (entity.getPersistentData().m_128459_("abflytime")) + 2;
							entity.getPersistentData().m_128347_("abflytime", _setval);
						}
					} else {
						{
							double _setval = 0;
							entity.getPersistentData().m_128347_("abflytime", _setval);
						}
					}
				}
			}
			if ((entity.getPersistentData().m_128471_("creativespectator"))) {
				{
					double _setval = 80;
					entity.getPersistentData().m_128347_("abflytime", _setval);
				}
			}
			// Flight needs both abflymode and a positive abflytime. The m_36321_ call runs when
			// the m_21255_ check passes for a player, before the flight velocity is set.
			if ((entity.getPersistentData().m_128471_("abflymode")) && (entity.getPersistentData().m_128459_("abflytime")) > 0) {
				if (entity instanceof LivingEntity _livEntFallFly ? _livEntFallFly.m_21255_() : false) {
					if (entity instanceof Player _plrStopFlying) {
						_plrStopFlying.m_36321_();
					}
				}
				// MobEffects.f_19596_ is applied for 10 at amplifier 1 and re-applied on each call
				// while flying, server side only.
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 10, 1, false, false));
				// While sprinting, horizontal velocity is set to cos and sin of (yaw + 90)
				// degrees, a unit length; for example, yaw 0 gives (0, 1) on x and z. Unless
				// sneaking or holding space, vertical speed becomes -pitch/75, so pitch 30 gives
				// -0.4 and pitch -45 gives 0.6.
				if (entity.m_20142_()) {
					entity.m_20256_(new Vec3(Math.cos((entity.m_146908_() + 90) * (Math.PI / 180)) / 1, entity.m_20184_().m_7098_(), Math.sin((entity.m_146908_() + 90) * (Math.PI / 180)) / 1));
					if (!entity.m_6144_() && !(entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).holdingspace) {
						if (entity.m_146909_() > 0) {
							entity.m_20256_(new Vec3(entity.m_20184_().m_7096_(), (0 - entity.m_146909_()) / 75, entity.m_20184_().m_7094_()));
						} else {
							entity.m_20256_(new Vec3(entity.m_20184_().m_7096_(), Math.abs(entity.m_146909_()) / 75, entity.m_20184_().m_7094_()));
						}
					}
				}
				// Holding space raises slowcharge by 0.05 per call while it is below 1, so it
				// reaches about 1 after some 20 calls. That value becomes the upward speed.
				// Sneaking overrides it with 0, and slowcharge2 is cleared.
				if ((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).holdingspace) {
					if ((entity.getPersistentData().m_128459_("slowcharge")) < 1) {
						{
							double _setval = (entity.getPersistentData().m_128459_("slowcharge")) + 0.05;
							entity.getPersistentData().m_128347_("slowcharge", _setval);
						}
					}
					if (entity.m_6144_()) {
						entity.m_20256_(new Vec3(entity.m_20184_().m_7096_(), 0, entity.m_20184_().m_7094_()));
					} else {
						entity.m_20256_(new Vec3(entity.m_20184_().m_7096_(), (entity.getPersistentData().m_128459_("slowcharge")), entity.m_20184_().m_7094_()));
					}
					{
						double _setval = 0;
						entity.getPersistentData().m_128347_("slowcharge2", _setval);
					}
				} else {
					{
						double _setval = 0;
						entity.getPersistentData().m_128347_("slowcharge", _setval);
					}
					// Sneaking without space lowers slowcharge2 by 0.05 per call down to about -1,
					// and uses it as the falling speed. slowcharge is reset so the next climb
					// starts slow again.
					if (entity.m_6144_()) {
						if ((entity.getPersistentData().m_128459_("slowcharge2")) > -1) {
							{
								double _setval = (entity.getPersistentData().m_128459_("slowcharge2")) - 0.05;
								entity.getPersistentData().m_128347_("slowcharge2", _setval);
							}
						}
						entity.m_20256_(new Vec3(entity.m_20184_().m_7096_(), (entity.getPersistentData().m_128459_("slowcharge2")), entity.m_20184_().m_7094_()));
					} else {
						{
							double _setval = 0;
							entity.getPersistentData().m_128347_("slowcharge2", _setval);
						}
						// Idle hovering, with no sprint, space or sneak, alternates on uplev. When
						// uplev is set, it rises 0.02 over an air block or 0.04 over a solid one.
						// Otherwise it sinks 0.02 only if all nine blocks of the 3x3 area below
						// are air, and it rises 0.02 in every other case.
						if (!entity.m_20142_()) {
							if ((entity.getPersistentData().m_128471_("uplev"))) {
								if (world.m_46859_(BlockPos.m_274561_(x, (y - 1), z))) {
									entity.m_20256_(new Vec3(entity.m_20184_().m_7096_(), (double) 0.02, entity.m_20184_().m_7094_()));
								} else {
									entity.m_20256_(new Vec3(entity.m_20184_().m_7096_(), (double) 0.04, entity.m_20184_().m_7094_()));
								}
							} else if (world.m_46859_(BlockPos.m_274561_(x, (y - 1), z)) && (world.m_46859_(BlockPos.m_274561_((x - 1), (y - 1), z))
									&& (world.m_46859_(BlockPos.m_274561_((x + 1), (y - 1), z)) && (world.m_46859_(BlockPos.m_274561_(x, (y - 1), (z + 1)))
											&& (world.m_46859_(BlockPos.m_274561_(x, (y - 1), (z - 1))) && (world.m_46859_(BlockPos.m_274561_((x - 1), (y - 1), (z - 1))) && (world
													.m_46859_(BlockPos.m_274561_((x + 1), (y - 1), (z - 1))) && (world.m_46859_(BlockPos.m_274561_((x + 1), (y - 1), (z + 1))) && world
															.m_46859_(BlockPos.m_274561_((x - 1), (y - 1), (z + 1))))))))))) {
								entity.m_20256_(new Vec3(entity.m_20184_().m_7096_(), (double) -0.02, entity.m_20184_().m_7094_()));
							} else {
								entity.m_20256_(new Vec3(entity.m_20184_().m_7096_(), (double) 0.02, entity.m_20184_().m_7094_()));
							}
						}
					}
				}
			} else {
				{
					double _setval = 0;
					entity.getPersistentData().m_128347_("slowcharge", _setval);
				}
				{
					double _setval = 0;
					entity.getPersistentData().m_128347_("slowcharge2", _setval);
				}
			}
			{
				double _setval = 40;
				entity.getPersistentData().m_128347_("allow_floatingsequence", _setval);
			}
			// floatingsequence counts 40 down to 0. On the next call it resets to 40 and flips
			// uplev, so the hover direction alternates every 41 calls.
			if (!((entity.getPersistentData().m_128459_("floatingsequence")) > 0)) {
				{
					double _setval = 40;
					entity.getPersistentData().m_128347_("floatingsequence", _setval);
				}
				if ((entity.getPersistentData().m_128471_("uplev"))) {
					{
						boolean _setval = false;
						entity.getPersistentData().m_128379_("uplev", _setval);
					}
				} else {
					{
						boolean _setval = true;
						entity.getPersistentData().m_128379_("uplev", _setval);
					}
				}
			} else {
				{
					double _setval = (entity.getPersistentData().m_128459_("floatingsequence")) - 1;
					entity.getPersistentData().m_128347_("floatingsequence", _setval);
				}
			}
		}
		// ShowOverlay5 is cleared by a task queued 3 later on the server side. Because a task is
		// queued on each call while the flag is true, the flag only stays on briefly once set.
		if ((entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElseGet(LanvirelModVariables.PlayerVariables::new)).ShowOverlay5 && !world.m_5776_()) {
			LanvirelMod.queueServerWork(3, () -> {
				LanvirelModVariables.PlayerVariables _playerVars2 = entity.getCapability(LanvirelModVariables.PLAYER_VARIABLES, null).orElse(null);
				if (_playerVars2 != null) {
					_playerVars2.ShowOverlay5 = false;
					_playerVars2.markSyncDirty();
				}
			});
		}
	}
}
