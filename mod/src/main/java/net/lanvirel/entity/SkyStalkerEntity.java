/*
 * Animates a hostile flying-style mob with GeckoLib: a movement controller loops an idle clip
 * whenever the public animationprocedure field reads "empty", and a procedure controller plays any
 * other named clip once. When a play-once clip ends, it sets the field back to "empty". The
 * texture name and the animation name are synchronized entity data and persisted under "Texture"
 * and "AnimationProcedure". Preview fields, set before controllers are registered, can replace the
 * normal pair with one preview controller or with nothing.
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
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class SkyStalkerEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		// Returns the clip that movementPredicate loops, so the two must name the same animation.
		return "animation.spider_moth_dweller.flying";
	}

	/**
	 * Makes an animated preview play and hold its clip instead of looping it.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * Null means no preview. "" means a static preview. Anything else is the preview clip name.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Stored and returned only; the entity itself never reads the scale.
	 */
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
	 * Synchronized name defaulting to "undefined". The controllers follow animationprocedure, not
	 * this value.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SkyStalkerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SkyStalkerEntity.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Public, side-local request slot. Assigning a clip name starts it on the next procedure tick,
	 * and "empty" returns to idle.
	 */
	public String animationprocedure = "empty";

	public SkyStalkerEntity(EntityType<SkyStalkerEntity> type, Level world) {
		super(type, world);
		// Leaves the mob's AI switched on.
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(ANIMATION, "undefined");
		// This default is repeated as the load fallback in readAdditionalSaveData.
		builder.define(TEXTURE, "sky_stalker");
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		valueOutput.putString("Texture", this.getTexture());
		// The synchronized value is what gets saved, not animationprocedure.
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		this.setTexture(valueInput.getStringOr("Texture", "sky_stalker"));
		// A missing key restores "undefined", the same value defineSynchedData gives a new mob.
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Base mob attributes with no additions.
		return Mob.createMobAttributes();
	}

	private PlayState movementPredicate(AnimationTest<SkyStalkerEntity> event) {
		// The idle loop plays only while no procedure animation is set.
		if (this.animationprocedure.equals("empty"))
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spider_moth_dweller.flying"));
		// While a one-off clip is requested, this controller stops so only the procedure
		// controller moves the bones.
		return PlayState.STOP;
	}

	/**
	 * Tracks the clip last started, so a new request can be told apart from one that is already
	 * running.
	 */
	String prevAnim = "empty";

	/**
	 * A new name starts the animation once; a finished play-once animation resets the name to
	 * "empty".
	 */
	private PlayState procedurePredicate(AnimationTest<SkyStalkerEntity> event) {
		// Example: animationprocedure set to "dive" differs from prevAnim "empty", so "dive" plays
		// once. When the controller later reports a finished play-once clip, both fields return to
		// "empty" and the idle loop comes back.
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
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

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		AnimationPoint point = controller.getCurrentAnimationPoint();
		// The clip ends either by the controller's own finished flag or by a finished point with
		// no bones still moving.
		if (!controller.hasAnimationFinished() && !(point != null && point.hasFinished() && !controller.isAnimatingBones()))
			return false;
		// Without a current point, a finished controller is treated as having played a one-shot
		// clip.
		if (point == null)
			return true;
		// DEFAULT on the point resolves to the loop type stored in the animation.
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		// HOLD_ON_LAST_FRAME and LOOP clips never count as finished, so they keep playing until a
		// different name is requested.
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
		// Preview state is checked once at registration. Later changes to the clip name or
		// one-shot flag are still read by the preview lambda on each evaluation.
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation) : RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		// A 5-tick blend is used for both normal controllers.
		data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate));
		data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
