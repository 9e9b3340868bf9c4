/*
 * Registers every mod status effect under the lanvirel namespace, each with a supplier that builds
 * its effect object. Callers reach an effect only through its static holder, never by building an
 * effect class themselves. Each id is the registry name given here, so it reads as
 * lanvirel:ab_flight, lanvirel:zoom and so on. Effects on entities are saved and synced by that
 * id, so renaming one drops it from existing saves.
 */
package net.lanvirel.init;

import net.lanvirel.potion.AbFlightMobEffect;
import net.lanvirel.potion.AbyssalDetectorMobEffect;
import net.lanvirel.potion.BlockingEffectMobEffect;
import net.lanvirel.potion.ChaoLockMobEffect;
import net.lanvirel.potion.ChaosTargetedMobEffect;
import net.lanvirel.potion.CrawlingMobEffect;
import net.lanvirel.potion.DebugEffectMobEffect;
import net.lanvirel.potion.DespawnImmunityMobEffect;
import net.lanvirel.potion.DisplayTormentorInitialMobEffect;
import net.lanvirel.potion.ForcePowerMobEffect;
import net.lanvirel.potion.HealthAnalysisMobEffect;
import net.lanvirel.potion.HoverModeMobEffect;
import net.lanvirel.potion.InvincibilityTempMobEffect;
import net.lanvirel.potion.MothCurseMobEffect;
import net.lanvirel.potion.NecrosisMobEffect;
import net.lanvirel.potion.ParalysisMobEffect;
import net.lanvirel.potion.SpiderSilkTouchMobEffect;
import net.lanvirel.potion.SplinteredSanityMobEffect;
import net.lanvirel.potion.SupergravityMobEffect;
import net.lanvirel.potion.ThunderSenseMobEffect;
import net.lanvirel.potion.TimeFreezeMobEffect;
import net.lanvirel.potion.TormentedMobEffect;
import net.lanvirel.potion.TormentorPrimaryTargetMobEffect;
import net.lanvirel.potion.VoidProtectionMobEffect;
import net.lanvirel.potion.VortexCooldownMobEffect;
import net.lanvirel.potion.WebbedMobEffect;
import net.lanvirel.potion.ZoomMobEffect;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class LanvirelModMobEffects {
	/**
	 * Each holder is itself a Holder<MobEffect>, so callers pass it straight to hasEffect,
	 * removeEffect and new MobEffectInstance. It is bound only once this register is attached to
	 * the mod event bus and the effect registry fires.
	 */
	public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(Registries.MOB_EFFECT, "lanvirel");
	/**
	 * The supplier runs once when the registry fires, so one effect object is shared by every
	 * entity that has the effect. An effect class should therefore keep no per-entity state in its
	 * fields.
	 */
	public static final DeferredHolder<MobEffect, MobEffect> AB_FLIGHT = REGISTRY.register("ab_flight", () -> new AbFlightMobEffect());
	/**
	 * Every holder uses the wide type MobEffect, so get() returns a plain MobEffect and a caller
	 * must cast to reach methods of the subclass.
	 */
	public static final DeferredHolder<MobEffect, MobEffect> BLOCKING_EFFECT = REGISTRY.register("blocking_effect", () -> new BlockingEffectMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> DEBUG_EFFECT = REGISTRY.register("debug_effect", () -> new DebugEffectMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> FORCE_POWER = REGISTRY.register("force_power", () -> new ForcePowerMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> INVINCIBILITY_TEMP = REGISTRY.register("invincibility_temp", () -> new InvincibilityTempMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> MOTH_CURSE = REGISTRY.register("moth_curse", () -> new MothCurseMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> NECROSIS = REGISTRY.register("necrosis", () -> new NecrosisMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> PARALYSIS = REGISTRY.register("paralysis", () -> new ParalysisMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> SPIDER_SILK_TOUCH = REGISTRY.register("spider_silk_touch", () -> new SpiderSilkTouchMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> SPLINTERED_SANITY = REGISTRY.register("splintered_sanity", () -> new SplinteredSanityMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> SUPERGRAVITY = REGISTRY.register("supergravity", () -> new SupergravityMobEffect());
	/**
	 * Entries from ab_flight to webbed are in alphabetical order. A second run starts at
	 * abyssal_detector and a third at crawling, each alphabetical on its own.
	 */
	public static final DeferredHolder<MobEffect, MobEffect> TORMENTOR_PRIMARY_TARGET = REGISTRY.register("tormentor_primary_target", () -> new TormentorPrimaryTargetMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> WEBBED = REGISTRY.register("webbed", () -> new WebbedMobEffect());
	/**
	 * Declaration order only sets the order of registration; lookups go by id, so a new entry can
	 * go anywhere in the list.
	 */
	public static final DeferredHolder<MobEffect, MobEffect> ABYSSAL_DETECTOR = REGISTRY.register("abyssal_detector", () -> new AbyssalDetectorMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> CHAO_LOCK = REGISTRY.register("chao_lock", () -> new ChaoLockMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> CHAOS_TARGETED = REGISTRY.register("chaos_targeted", () -> new ChaosTargetedMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> THUNDER_SENSE = REGISTRY.register("thunder_sense", () -> new ThunderSenseMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> TIME_FREEZE = REGISTRY.register("time_freeze", () -> new TimeFreezeMobEffect());
	/**
	 * Calling get() on any of these holders before the effect registry has fired fails, because
	 * the holder is not yet bound.
	 */
	public static final DeferredHolder<MobEffect, MobEffect> TORMENTED = REGISTRY.register("tormented", () -> new TormentedMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> VORTEX_COOLDOWN = REGISTRY.register("vortex_cooldown", () -> new VortexCooldownMobEffect());
	/**
	 * Each id must be unique within this register; a repeated name here is rejected when the
	 * register is built.
	 */
	public static final DeferredHolder<MobEffect, MobEffect> CRAWLING = REGISTRY.register("crawling", () -> new CrawlingMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> DESPAWN_IMMUNITY = REGISTRY.register("despawn_immunity", () -> new DespawnImmunityMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> DISPLAY_TORMENTOR_INITIAL = REGISTRY.register("display_tormentor_initial", () -> new DisplayTormentorInitialMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> HEALTH_ANALYSIS = REGISTRY.register("health_analysis", () -> new HealthAnalysisMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> HOVER_MODE = REGISTRY.register("hover_mode", () -> new HoverModeMobEffect());
	public static final DeferredHolder<MobEffect, MobEffect> VOID_PROTECTION = REGISTRY.register("void_protection", () -> new VoidProtectionMobEffect());
	/**
	 * A new effect needs a line here and the register wired to the mod bus. Its translation key
	 * follows the id, as effect.lanvirel.<name>.
	 */
	public static final DeferredHolder<MobEffect, MobEffect> ZOOM = REGISTRY.register("zoom", () -> new ZoomMobEffect());
}
