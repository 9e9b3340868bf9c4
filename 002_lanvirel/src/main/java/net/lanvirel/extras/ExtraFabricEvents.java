/*
 * Hooks that let registered listeners veto or adjust game actions. Each public list holds
 * listeners for one kind of action. A hook builds a Context from the acting entity or from a world
 * position, fills in the fields that event uses, and runs the list. The veto hooks use fire, which
 * stops at the first false. The two damage hooks call every listener, ignore the return values,
 * and share the amount through an ExtraProceduresSupport damage frame. For spawn checks,
 * rememberSpawn must record the reason before allowSpawn runs.
 */
package net.lanvirel.extras;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class ExtraFabricEvents {
    private ExtraFabricEvents() {
    }

    /**
     * Keys are weak, so entities that are no longer referenced drop out. The synchronized wrapper
     * guards concurrent access.
     */
    private static final Map<Entity, EntitySpawnReason> SPAWN_REASONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static void rememberSpawn(Entity entity, EntitySpawnReason reason) {
        // Null entities and client-side entities are never recorded, so allowSpawn lets them
        // through.
        if (entity != null && !entity.level().isClientSide()) {
            SPAWN_REASONS.put(entity, reason);
        }
    }

    public static boolean allowSpawn(Entity entity) {
        EntitySpawnReason reason = SPAWN_REASONS.get(entity);
        // Only a Mob with a recorded reason other than LOAD or DIMENSION_TRAVEL reaches the
        // listeners. The reason stays stored until forgetSpawn.
        if (!(entity instanceof Mob) || reason == null || reason == EntitySpawnReason.LOAD
                || reason == EntitySpawnReason.DIMENSION_TRAVEL) {
            return true;
        }
        Context context = new Context(entity);
        // The enum name is lowercased, e.g. NATURAL becomes "natural".
        context.spawnType = reason.name().toLowerCase(Locale.ROOT);
        return fire(SPAWN, context);
    }

    public static void forgetSpawn(Entity entity) {
        SPAWN_REASONS.remove(entity);
    }

    @FunctionalInterface
    public interface Listener {
        /**
         * Returning false vetoes the action in hooks that use fire. Damage hooks ignore the
         * result.
         */
        boolean allow(Context context);
    }

    /**
     * A mutable bag shared by all events. Fields an event does not set keep their defaults, such
     * as an EMPTY itemstack or the spawnType "unknown".
     */
    public static final class Context {
        public Entity entity;
        public Entity sourceentity;
        public Entity immediatesourceentity;
        public Entity mobspawner;
        public Level world;
        public ItemStack itemstack = ItemStack.EMPTY;
        public DamageSource damagesource;
        public double amount;
        public boolean critical;
        public boolean vanillaCritical;
        public double x;
        public double y;
        public double z;
        public double targetx;
        public double targety;
        public double targetz;
        public double volume;
        public double pitch;
        public String spawnType = "unknown";
        public String removalreason = "UNKNOWN";
        public String teleportreason = "OTHER";
        public String soundid = "";
        public String soundcategory = "";

        public Context(Entity entity) {
            this.entity = entity;
            // Position and world are copied once, at construction.
            this.world = entity.level();
            this.x = entity.getX();
            this.y = entity.getY();
            this.z = entity.getZ();
        }

        /**
         * Used for position-only events such as sounds, so entity stays null.
         */
        public Context(Level world, double x, double y, double z) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public static boolean fire(List<Listener> listeners, Context context) {
        // Listeners after the first veto are not called. An empty list allows the action.
        for (Listener listener : listeners) {
            if (!listener.allow(context)) {
                return false;
            }
        }
        return true;
    }

    public static float modifyDamage(LivingEntity entity, DamageSource source, float base) {
        // With no listeners, the base amount is returned without opening a damage frame.
        if (entity.level().isClientSide() || DAMAGE.isEmpty()) {
            return base;
        }
        Context context = new Context(entity);
        context.damagesource = source;
        context.sourceentity = source.getEntity();
        ExtraProceduresSupport.DamageFrame frame = ExtraProceduresSupport.beginDamage(base);
        try {
            for (Listener listener : DAMAGE) {
                // The amount is refreshed from the frame before each listener, so a change
                // recorded there by one listener is seen by the next.
                context.amount = ExtraProceduresSupport.damageAmount();
                listener.allow(context);
            }
            return (float) ExtraProceduresSupport.damageAmount();
        } finally {
            // The frame is closed even when a listener throws.
            ExtraProceduresSupport.endDamage(frame);
        }
    }

    public static void reportDamage(LivingEntity entity, DamageSource source, float amount) {
        if (entity.level().isClientSide() || DAMAGE_POST.isEmpty()) {
            return;
        }
        Context context = new Context(entity);
        context.damagesource = source;
        context.sourceentity = source.getEntity();
        context.immediatesourceentity = source.getDirectEntity();
        context.amount = amount;
        dispatchDamageReport(context);
    }

    public static void dispatchDamageReport(Context context) {
        double current = context.amount;
        ExtraProceduresSupport.DamageFrame frame = ExtraProceduresSupport.beginDamageReport(current);
        try {
            for (Listener listener : DAMAGE_POST) {
                // Each listener gets the original amount again, so one listener overwriting the
                // field cannot affect the next.
                context.amount = current;
                listener.allow(context);
            }
        } finally {
            ExtraProceduresSupport.endDamage(frame);
        }
    }

    public static boolean allowDrop(ServerPlayer player, ItemStack stack, boolean scatter) {
        // Scattered drops, empty stacks and the no-listener case pass without building a context.
        if (scatter || stack.isEmpty() || DROP.isEmpty()) {
            return true;
        }
        Context context = new Context(player);
        context.itemstack = stack;
        return fire(DROP, context);
    }

    public static boolean allowTarget(Mob mob, LivingEntity target) {
        if (mob.level().isClientSide() || TARGET.isEmpty()) {
            return true;
        }
        Context context = new Context(mob);
        // The position stays the mob's, but entity becomes the target and sourceentity the mob.
        context.entity = target;
        context.sourceentity = mob;
        return fire(TARGET, context);
    }

    public static boolean allowTeleport(Entity entity, double x, double y, double z, String reason) {
        if (entity.level().isClientSide()) {
            return true;
        }
        Context context = new Context(entity);
        // Both the current and target coordinates are set to the destination. Without listeners,
        // fire allows the teleport.
        context.targetx = context.x = x;
        context.targety = context.y = y;
        context.targetz = context.z = z;
        context.teleportreason = reason;
        return fire(TELEPORT, context);
    }

    public static boolean allowSound(Level world, double x, double y, double z, Holder<SoundEvent> sound,
                                     SoundSource source, float volume, float pitch) {
        if (SOUND.isEmpty()) {
            return true;
        }
        Context context = new Context(world, x, y, z);
        Object soundKey = BuiltInRegistries.SOUND_EVENT.getKey(sound.value());
        // The registry key is used when the sound is registered; otherwise the event's own
        // location is used.
        context.soundid = soundKey != null ? soundKey.toString() : sound.value().location().toString();
        context.soundcategory = source.getName();
        context.volume = volume;
        context.pitch = pitch;
        return fire(SOUND, context);
    }

    /**
     * Copy-on-write lists let hooks iterate a snapshot while listeners are added or removed.
     */
    public static final List<Listener> DAMAGE = new CopyOnWriteArrayList<>();
    public static final List<Listener> DAMAGE_POST = new CopyOnWriteArrayList<>();
    public static final List<Listener> DROP = new CopyOnWriteArrayList<>();
    public static final List<Listener> CRITICAL_HIT = new CopyOnWriteArrayList<>();
    public static final List<Listener> TAME = new CopyOnWriteArrayList<>();
    public static final List<Listener> TARGET = new CopyOnWriteArrayList<>();
    public static final List<Listener> MOUNT = new CopyOnWriteArrayList<>();
    public static final List<Listener> DISMOUNT = new CopyOnWriteArrayList<>();
    public static final List<Listener> LEAVE = new CopyOnWriteArrayList<>();
    public static final List<Listener> SPAWN = new CopyOnWriteArrayList<>();
    public static final List<Listener> TELEPORT = new CopyOnWriteArrayList<>();
    public static final List<Listener> SOUND = new CopyOnWriteArrayList<>();
}
