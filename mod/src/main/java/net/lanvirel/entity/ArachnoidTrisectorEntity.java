/*
 * Animates a GeckoLib monster and tracks, on the server, which target it should turn toward, so
 * that rendering can smooth its body yaw. Each baseTick the server writes the target's id, or -1,
 * into a synced field. Any side resolves that id through ultimateFacingTarget, and
 * ultimateSampleVisualYaw eases the drawn yaw toward the target by at most 9 degrees per tick.
 * Animation uses a movement controller that idles while animationprocedure is "empty", a procedure
 * controller for named one-shots, and a preview mode that replaces both. A synced glow string is
 * normalised on write and turned into an identifier on read.
 */
package net.lanvirel.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.LoopType;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import net.lanvirel.client.animation.TransitionAnimationController;
import net.lanvirel.procedures.ArachnoidTrisectorEntityIsHurtProcedure;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ArachnoidTrisectorEntity extends Monster implements GeckoPreviewEntity, GeoEntity, DynamicGlowAccess, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.arachnoid_trisector.idle";
	}

	/**
	 * Chooses play-and-hold (true) or loop (false) for the preview animation.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * Null means normal play, "" a static preview, and any other string is the preview animation.
	 * It must be set before registerControllers runs, since the controllers are chosen there.
	 */
	private String geckoPreviewAnimation = null;
	private float geckoPreviewScale = 1.0f;

	@Override
	public void geckoSetPreviewScale(float scale) {
		this.geckoPreviewScale = scale;
	}

	public float geckoPreviewScale() {
		return this.geckoPreviewScale;
	}

	@Override
	public void geckoPreviewConfigure(String animationName) {
		// Null is stored as "", which marks a static preview.
		this.geckoPreviewAnimation = animationName == null ? "" : animationName;
	}

	@Override
	public boolean geckoPreviewActive() {
		return this.geckoPreviewAnimation != null;
	}

	@Override
	public boolean geckoPreviewStatic() {
		return "".equals(this.geckoPreviewAnimation);
	}
	/**
	 * Synced and persisted, but the controllers read animationprocedure, not this value.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(ArachnoidTrisectorEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(ArachnoidTrisectorEntity.class, EntityDataSerializers.STRING);
	/**
	 * This field and DATA_primed are synced, saved as "Datacurrent_final" and "Dataprimed", and
	 * loaded with the defaults 0 and false. This class only persists them.
	 */
	public static final EntityDataAccessor<Integer> DATA_current_final = SynchedEntityData.defineId(ArachnoidTrisectorEntity.class, EntityDataSerializers.INT);
	public static final EntityDataAccessor<Boolean> DATA_primed = SynchedEntityData.defineId(ArachnoidTrisectorEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Id of the entity to face, or -1 for none. Only the server writes it, in
	 * ultimateUpdateTargetFacing; ultimateFacingTarget reads it on any side.
	 */
	private static final EntityDataAccessor<Integer> ULTIMATE_FACING_TARGET = SynchedEntityData.defineId(ArachnoidTrisectorEntity.class, EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Not synced or saved; "empty" means no procedure animation is set.
	 */
	public String animationprocedure = "empty";

	public ArachnoidTrisectorEntity(EntityType<ArachnoidTrisectorEntity> type, Level world) {
		super(type, world);
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(ULTIMATE_FACING_TARGET, -1);
		builder.define(DYNAMIC_GLOW, "");
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "arachnoid_trisector");
		builder.define(DATA_current_final, 0);
		builder.define(DATA_primed, false);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		// The procedure runs on every hurt call before the damage is applied, including calls that
		// super then rejects.
		ArachnoidTrisectorEntityIsHurtProcedure.execute(this);
		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
		valueOutput.putInt("Datacurrent_final", this.entityData.get(DATA_current_final));
		valueOutput.putBoolean("Dataprimed", this.entityData.get(DATA_primed));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		this.setTexture(valueInput.getStringOr("Texture", "arachnoid_trisector"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_current_final, valueInput.getIntOr("Datacurrent_final", 0));
		this.entityData.set(DATA_primed, valueInput.getBooleanOr("Dataprimed", false));
	}

	@Override
	public void baseTick() {
		super.baseTick();
		// Refreshes the facing target once per tick; on the client the call returns at once.
		this.ultimateUpdateTargetFacing();
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes();
	}

	private PlayState movementPredicate(AnimationTest<ArachnoidTrisectorEntity> event) {
		// The idle loop plays only while no procedure animation is set.
		if (this.animationprocedure.equals("empty"))
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.arachnoid_trisector.idle"));
		// Stopping hands the bones to the procedure controller while a name is set.
		return PlayState.STOP;
	}

	/**
	 * Procedure name last started. It is compared with equals, so setting the same name again
	 * mid-play does not restart it.
	 */
	String prevAnim = "empty";

	/**
	 * A new name starts the animation once; a finished play-once animation resets the name to
	 * "empty".
	 */
	private PlayState procedurePredicate(AnimationTest<ArachnoidTrisectorEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		// Example: setting "attack" starts it once. Later calls only poll for the end, and when it
		// finishes both fields become "empty" again.
		if (!this.animationprocedure.equals(prevAnim)) {
			TransitionAnimationController.play(event.controller(), RawAnimation.begin().thenPlay(this.animationprocedure));
			prevAnim = this.animationprocedure;
		} else if (hasPlayOnceAnimationFinished(event.controller())) {
			this.animationprocedure = "empty";
			prevAnim = "empty";
			return PlayState.STOP;
		}
		return PlayState.CONTINUE;
	}

	/**
	 * Over means finished, or at a finished point with no bones animating, and with an effective
	 * loop type (the animation's own when the point says DEFAULT) that is neither LOOP nor
	 * HOLD_ON_LAST_FRAME.
	 */
	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (!controller.hasAnimationFinished() && !(point != null && point.hasFinished() && !controller.isAnimatingBones()))
			return false;
		// Without a point there is no loop type to check, so a finished controller alone counts.
		if (point == null)
			return true;
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	public String getSyncedAnimation() {
		return this.entityData.get(ANIMATION);
	}

	public void applySyncedControllerAnimations() {
		// Every procedure animation goes through the one synchronized animation field.
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// A preview entity gets no movement or procedure controller, and a static preview gets
		// none at all.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation) : RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate));
		data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	private void ultimateUpdateTargetFacing() {
		if (this.level().isClientSide())
			return;
		LivingEntity target = this.getTarget();
		// Dead, sleeping or riding entities publish -1, matching the checks that
		// ultimateFacingTarget and ultimateSampleVisualYaw make on the reading side.
		boolean allowed = target != null && target.isAlive() && this.isAlive() && !this.isSleeping() && !this.isPassenger();
		int id = allowed ? target.getId() : -1;
		// Written only on change, so the synced value is not marked dirty every tick.
		if (this.entityData.get(ULTIMATE_FACING_TARGET) != id)
			this.entityData.set(ULTIMATE_FACING_TARGET, id);
	}

	public LivingEntity ultimateFacingTarget() {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger())
			return null;
		// An id whose entity is gone, or is no longer living, resolves to null rather than to a
		// stale position.
		Entity target = this.level().getEntity(this.entityData.get(ULTIMATE_FACING_TARGET));
		return target instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	// Body yaw for rendering, turned toward the facing target, else yBodyRot at a limited rate per tick.
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	/**
	 * Yaw at the start and at the end of the tick sampled last. Render calls within one tick blend
	 * between these two values.
	 */
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	public float ultimateSampleVisualYaw(float partialTick, float fallbackBodyYaw) {
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			// Resetting the tick marker makes the next valid call start again from the body yaw
			// instead of swinging from an old angle.
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return fallbackBodyYaw;
		}
		float fallback = Float.isFinite(fallbackBodyYaw) ? fallbackBodyYaw : 0.0F;
		long tick = this.tickCount;
		// On the first call, or if tickCount went backwards, the start yaw is seeded from the
		// fallback. On a later tick the previous end becomes the new start. On the same tick both
		// are kept, so several frames within one tick share one step.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || tick < this.ultimateVisualYawTick)
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(fallback);
		else if (tick > this.ultimateVisualYawTick)
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
		if (this.ultimateVisualYawTick != tick) {
			float desired = this.yBodyRot;
			LivingEntity target = this.ultimateFacingTarget();
			if (target != null) {
				double dx = target.getX() - this.getX();
				double dz = target.getZ() - this.getZ();
				// Below this squared horizontal distance the target sits right on top of the
				// entity and gives no direction, so body yaw is kept. A target toward +z yields 0
				// degrees and one toward +x yields -90.
				if (dx * dx + dz * dz > 1.0E-10)
					desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
			}
			if (!Float.isFinite(desired))
				desired = fallback;
			// 180 degrees per second is at most 9 degrees a tick.
			float maxStep = 180.0f / 20.0f;
			// Example: start 170, desired -170. wrapDegrees(-340) is 20, which is clamped to 9, so
			// the end is 179 and the turn crosses ±180 the short way instead of sweeping 340
			// degrees back.
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -maxStep, maxStep));
			this.ultimateVisualYawTick = tick;
		}
		float alpha = Float.isFinite(partialTick) ? Mth.clamp(partialTick, 0.0F, 1.0F) : 0.0F;
		// Example: start 0 and end 9 at partialTick 0.5 give 4.5. The difference is wrapped, so
		// blending across ±180 also takes the short way.
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * alpha);
	}

	private static final EntityDataAccessor<String> DYNAMIC_GLOW = SynchedEntityData.defineId(ArachnoidTrisectorEntity.class, EntityDataSerializers.STRING);

	/**
	 * Trims the request; empty or "default" becomes "" (no glow of its own), "none" is kept and a
	 * bare name is expanded, so "fire" becomes "lanvirel:textures/entities/fire.png". Unparsable
	 * values are ignored.
	 */
	@Override
	public void setGlowTexture(String texture) {
		String selected = texture == null ? "" : texture.trim();
		if (selected.isEmpty() || selected.equalsIgnoreCase("default")) {
			selected = "";
		} else if (selected.equalsIgnoreCase("none")) {
			selected = "none";
		} else if (selected.indexOf(':') < 0) {
			// Example: "textures/misc/ring" keeps its folder and becomes
			// "lanvirel:textures/misc/ring.png".
			if (!selected.startsWith("textures/"))
				selected = "textures/entities/" + selected;
			if (!selected.endsWith(".png"))
				selected += ".png";
			selected = "lanvirel:" + selected;
		}
		// An unparsable value returns here and leaves the current glow unchanged.
		if (!selected.isEmpty() && !selected.equals("none") && Identifier.tryParse(selected) == null)
			return;
		// Written only on change, so the synced value is not marked dirty each call.
		if (!this.entityData.get(DYNAMIC_GLOW).equals(selected))
			this.entityData.set(DYNAMIC_GLOW, selected);
	}

	@Override
	public String getGlowTexture() {
		String value = this.entityData.get(DYNAMIC_GLOW);
		// Mapping "" back to "default" means that passing this result to setGlowTexture stores the
		// same value again.
		return value.isEmpty() ? "default" : value;
	}

	/**
	 * Null while no glow texture is selected, so the glow layer draws nothing.
	 */
	public Identifier getDynamicGlowResource() {
		String value = this.entityData.get(DYNAMIC_GLOW);
		// Both "" and "none" give null here; they differ only in what getGlowTexture reports.
		return value.isEmpty() || value.equals("none") ? null : Identifier.tryParse(value);
	}

	/**
	 * Saturation handed to the model's TEXTURE_SATURATION ticket; nothing in the mod lowers it.
	 */
	public float textureSaturation() {
		return 1.0F;
	}
}
