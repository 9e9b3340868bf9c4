/*
 * Defines a monster whose distinct behaviour is its GeckoLib animation wiring. In preview mode it
 * plays one configured clip. Otherwise a movement controller loops the idle clip, and a procedure
 * controller plays a named clip once. The field animationprocedure links the two predicates:
 * "empty" lets the idle loop run, and any other name stops it and drives the procedure controller
 * until the clip ends and the name returns to "empty". Texture, animation name and cooldown live
 * in synchronized entity data and round-trip through save data. Preview settings must be in place
 * before registerControllers runs, because that method reads them to choose which controllers to
 * add.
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
import net.lanvirel.procedures.SpiderObstructerEntityIsHurtProcedure;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class SpiderObstructerEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		return "animation.spiderobstructer.idle";
	}

	/**
	 * When true, the preview clip plays once and holds its last frame; when false, it loops.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

	/**
	 * Null means preview is off, "" is a static preview, and any other value is the clip the
	 * preview controller plays.
	 */
	private String geckoPreviewAnimation = null;
	/**
	 * Returned unchanged by geckoPreviewScale; it starts at 1.0.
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
	 * These accessors register slots in synchronized entity data, so values set on the server
	 * reach clients. Each slot needs a default in defineSynchedData before it is read.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SpiderObstructerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SpiderObstructerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<Integer> DATA_cooldown = SynchedEntityData.defineId(SpiderObstructerEntity.class, EntityDataSerializers.INT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Read by both animation predicates; "empty" means no procedure clip is requested. It is a
	 * plain field, separate from the synchronized ANIMATION value.
	 */
	public String animationprocedure = "empty";

	public SpiderObstructerEntity(EntityType<SpiderObstructerEntity> type, Level world) {
		super(type, world);
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// These defaults match the fallbacks in readAdditionalSaveData, so a missing save key
		// gives the same value as a new entity.
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "spider_obstructer");
		builder.define(DATA_cooldown, 0);
	}

	public void setTexture(String texture) {
		this.entityData.set(TEXTURE, texture);
	}

	public String getTexture() {
		return this.entityData.get(TEXTURE);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource damagesource, float amount) {
		// The procedure runs before the inherited damage handling, so it fires even for hits that
		// are then rejected.
		SpiderObstructerEntityIsHurtProcedure.execute(this);
		return super.hurtServer(level, damagesource, amount);
	}

	@Override
	public void addAdditionalSaveData(ValueOutput valueOutput) {
		super.addAdditionalSaveData(valueOutput);
		// These key names must match the ones in readAdditionalSaveData, or the values are lost on
		// load.
		valueOutput.putString("Texture", this.getTexture());
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
		valueOutput.putInt("Datacooldown", this.entityData.get(DATA_cooldown));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		this.setTexture(valueInput.getStringOr("Texture", "spider_obstructer"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
		this.entityData.set(DATA_cooldown, valueInput.getIntOr("Datacooldown", 0));
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Only the base mob attributes are used, with no overrides.
		return Mob.createMobAttributes();
	}

	private PlayState movementPredicate(AnimationTest<SpiderObstructerEntity> event) {
		// The idle loop plays only while no procedure animation is set.
		if (this.animationprocedure.equals("empty"))
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.spiderobstructer.idle"));
		return PlayState.STOP;
	}

	/**
	 * Holds the last name the procedure controller started. It returns to "empty" whenever the
	 * request clears, so the same name asked for again starts over.
	 */
	String prevAnim = "empty";

	/**
	 * A new name starts the animation once; a finished play-once animation resets the name to
	 * "empty".
	 */
	private PlayState procedurePredicate(AnimationTest<SpiderObstructerEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		if (!this.animationprocedure.equals(prevAnim)) {
			// Playback restarts only when the name changes, so later frames with the same name let
			// the running clip continue.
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
	 * A clip counts as finished when the controller says so, or when the current point has
	 * finished and no bones are still animating. Even then, loop and hold-on-last-frame clips
	 * report false, so they keep running until the request changes.
	 */
	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (!controller.hasAnimationFinished() && !(point != null && point.hasFinished() && !controller.isAnimatingBones()))
			return false;
		// With no current point there is no loop type to check, so the finished state alone
		// decides.
		if (point == null)
			return true;
		// DEFAULT defers to the loop type declared on the animation. Example: a DEFAULT point on
		// an animation declared LOOP resolves to LOOP, so the result is false.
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
		// Preview returns before the gameplay controllers are added, so a preview entity never
		// runs movement or procedure logic, and a static preview gets no controller at all.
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
}
