/*
 * A wall-climbing monster whose server tick decides whether it is touching a wall and which
 * horizontal face that wall is on. It publishes both as synced data that onClimbable and the
 * wall-pose query read on client and server alike. A movement controller loops the idle clip while
 * animationprocedure is "empty", and a procedure controller plays any other name and clears it
 * when a play-once clip ends. Texture and animation name are synced and saved, and preview mode,
 * read when controllers are registered, replaces both controllers with a single preview
 * controller. ultimateSampleVisualYaw gives renderers a body yaw that turns at a limited rate and
 * is interpolated across the partial tick.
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
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

public class SolifugeSkulkerEntity extends Monster implements GeckoPreviewEntity, GeoEntity, IdleAnimationAccess {
	@Override
	public String geckoIdleAnimationName() {
		// Same clip movementPredicate loops while no procedure animation is set.
		return "animation.sunspider.idle";
	}

	/**
	 * Defaults to false, so the preview loops unless a one-shot is requested.
	 */
	private boolean geckoPreviewOneShot;

	@Override
	public void geckoSetPreviewOneShot(boolean oneShot) {
		this.geckoPreviewOneShot = oneShot;
	}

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
	 * Synced animation name, persisted as "AnimationProcedure", with "undefined" as its default.
	 */
	public static final EntityDataAccessor<String> ANIMATION = SynchedEntityData.defineId(SolifugeSkulkerEntity.class, EntityDataSerializers.STRING);
	public static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(SolifugeSkulkerEntity.class, EntityDataSerializers.STRING);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	public String animationprocedure = "empty";

	public SolifugeSkulkerEntity(EntityType<SolifugeSkulkerEntity> type, Level world) {
		super(type, world);
		// AI runs normally, unlike a mob that starts with AI switched off.
		setNoAi(false);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// These accessors are declared further down, but all static accessors are created when the
		// class initialises, before any instance reaches this method.
		builder.define(SPIDER_WALL_CONTACT, false);
		builder.define(SPIDER_WALL_FACE, -1);
		builder.define(ANIMATION, "undefined");
		builder.define(TEXTURE, "solifuge_skulker");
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
		valueOutput.putString("AnimationProcedure", this.entityData.get(ANIMATION));
	}

	@Override
	public void readAdditionalSaveData(ValueInput valueInput) {
		super.readAdditionalSaveData(valueInput);
		// A missing key falls back to the same defaults that defineSynchedData uses, not to the
		// current value.
		this.setTexture(valueInput.getStringOr("Texture", "solifuge_skulker"));
		this.entityData.set(ANIMATION, valueInput.getStringOr("AnimationProcedure", "undefined"));
	}

	@Override
	public void baseTick() {
		super.baseTick();
		// Only the server computes contact; clients read the synced flags.
		if (!this.level().isClientSide()) {
			// Example of the climb-height rule: standing at y 65, a live target at y 64 allows
			// climbing, and one at y 63.5 stops it.
			LivingEntity spiderAttackTarget = this.getTarget();
			// Climbing is allowed only if the target is gone, dead, or no more than 1 block below.
			boolean spiderTargetWithinClimbHeight = spiderAttackTarget == null || !spiderAttackTarget.isAlive() || spiderAttackTarget.getY() >= this.getY() - 1.0D;
			// Without a horizontal collision, contact persists only while airborne with a wall
			// still within 0.125 blocks.
			this.entityData.set(SPIDER_WALL_CONTACT, (this.horizontalCollision || (this.entityData.get(SPIDER_WALL_CONTACT) && !this.onGround() && findSpiderWallContact() != null))
					&& !this.isPassenger() && spiderTargetWithinClimbHeight);
			// The previous tick's face is passed as preferred, so the face stays the same while
			// that wall is still in range.
			SpiderWallContact spiderWallFace = this.entityData.get(SPIDER_WALL_CONTACT) ? findSpiderWallContact(syncedSpiderWallFace()) : null;
			// -1 encodes no face; a Direction's ordinal equals its 3D data value.
			this.entityData.set(SPIDER_WALL_FACE, spiderWallFace == null ? -1 : spiderWallFace.direction().ordinal());
		}
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Only the base mob attribute set is returned; nothing is added here.
		return Mob.createMobAttributes();
	}

	private PlayState movementPredicate(AnimationTest<SolifugeSkulkerEntity> event) {
		// The idle loop plays only while no procedure animation is set.
		if (this.animationprocedure.equals("empty"))
			return event.setAndContinue(RawAnimation.begin().thenLoop("animation.sunspider.idle"));
		return PlayState.STOP;
	}

	/**
	 * Last name procedurePredicate started, compared with animationprocedure to detect a new
	 * request.
	 */
	String prevAnim = "empty";

	/**
	 * A new name starts the animation once; a finished play-once animation resets the name to
	 * "empty".
	 */
	private PlayState procedurePredicate(AnimationTest<SolifugeSkulkerEntity> event) {
		if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		if (!this.animationprocedure.equals(prevAnim)) {
			// thenPlay uses the clip's own loop type, which is why the finish check below resolves
			// DEFAULT before testing it.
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
		// A clip counts as finished if the controller reports it, or if the current point has
		// ended while no bones are animating.
		if (!controller.hasAnimationFinished() && !(point != null && point.hasFinished() && !controller.isAnimatingBones()))
			return false;
		// With no point to inspect, a reported finish is accepted as is.
		if (point == null)
			return true;
		// DEFAULT defers to the loop type stored in the animation; for example a DEFAULT point on
		// a LOOP clip never counts as finished.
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
		if (geckoPreviewActive()) {
			if (!geckoPreviewStatic())
				data.add(new TransitionAnimationController<>("preview", 0, event -> event.setAndContinue(geckoPreviewOneShot ? RawAnimation.begin().thenPlayAndHold(geckoPreviewAnimation) : RawAnimation.begin().thenLoop(geckoPreviewAnimation))));
			return;
		}
		// Both controllers use a 5-tick transition and have no particle keyframe handler.
		data.add(new TransitionAnimationController<>("movement", 5, this::movementPredicate));
		data.add(new TransitionAnimationController<>("procedure", 5, this::procedurePredicate));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	// Body yaw for rendering, turned toward yBodyRot at a limited rate per tick.
	private long ultimateVisualYawTick = Long.MIN_VALUE;
	private float ultimateVisualYawPrevious;
	private float ultimateVisualYawCurrent;

	public float ultimateSampleVisualYaw(float partialTick, float fallbackBodyYaw) {
		// Clearing the tick makes the next sample start again from the fallback instead of turning
		// from an old yaw.
		if (!this.isAlive() || this.isSleeping() || this.isPassenger()) {
			this.ultimateVisualYawTick = Long.MIN_VALUE;
			return fallbackBodyYaw;
		}
		// A non-finite fallback is replaced by 0.
		float fallback = Float.isFinite(fallbackBodyYaw) ? fallbackBodyYaw : 0.0F;
		long tick = this.tickCount;
		// On the first sample, or if tickCount went backwards, the turn starts from the fallback;
		// on a new tick, the last target becomes the starting point.
		if (this.ultimateVisualYawTick == Long.MIN_VALUE || tick < this.ultimateVisualYawTick)
			this.ultimateVisualYawPrevious = Mth.wrapDegrees(fallback);
		else if (tick > this.ultimateVisualYawTick)
			this.ultimateVisualYawPrevious = this.ultimateVisualYawCurrent;
		// The target advances at most once per tick, however many frames sample it within that
		// tick.
		if (this.ultimateVisualYawTick != tick) {
			float desired = this.yBodyRot;
			if (!Float.isFinite(desired))
				desired = fallback;
			// 180 degrees per second is at most 9 degrees a tick.
			float maxStep = 180.0f / 20.0f;
			// Example: previous 170, desired -170; the wrapped difference is 20, clamped to 9,
			// giving 179, so the turn takes the short way across ±180.
			this.ultimateVisualYawCurrent = Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.clamp(Mth.wrapDegrees(desired - this.ultimateVisualYawPrevious), -maxStep, maxStep));
			this.ultimateVisualYawTick = tick;
		}
		// A non-finite partial tick uses 0, which returns the previous yaw.
		float alpha = Float.isFinite(partialTick) ? Mth.clamp(partialTick, 0.0F, 1.0F) : 0.0F;
		// Interpolates along the shortest arc: from 179 to -172 the wrapped difference is 9, so
		// alpha 0.5 gives 183.5, which wraps to -176.5.
		return Mth.wrapDegrees(this.ultimateVisualYawPrevious + Mth.wrapDegrees(this.ultimateVisualYawCurrent - this.ultimateVisualYawPrevious) * alpha);
	}

	/**
	 * True while the server has found the entity touching a wall; read by onClimbable and
	 * isSpiderWallPoseActive.
	 */
	private static final EntityDataAccessor<Boolean> SPIDER_WALL_CONTACT = SynchedEntityData.defineId(SolifugeSkulkerEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Direction ordinal of the wall face, or -1 for none.
	 */
	private static final EntityDataAccessor<Integer> SPIDER_WALL_FACE = SynchedEntityData.defineId(SolifugeSkulkerEntity.class, EntityDataSerializers.INT);

	@Override
	public boolean onClimbable() {
		// Both sides read the synced flag, so clients see the same climbing state the server
		// computed.
		return super.onClimbable() || (!this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT));
	}

	public boolean isSpiderWallPoseActive() {
		return this.isAlive() && !this.isPassenger() && this.entityData.get(SPIDER_WALL_CONTACT);
	}

	public Direction syncedSpiderWallFace() {
		int face = this.entityData.get(SPIDER_WALL_FACE);
		// Negative values mean no face, and any other value is decoded through
		// Direction.from3DDataValue.
		return face < 0 ? null : Direction.from3DDataValue(face);
	}

	/**
	 * gap is the free distance to the wall on that side, from 0 up to the 0.125 search distance.
	 */
	public record SpiderWallContact(Direction direction, double gap) {}

	public SpiderWallContact findSpiderWallContact() {
		return findSpiderWallContact(null);
	}

	public SpiderWallContact findSpiderWallContact(Direction preferred) {
		AABB box = this.getBoundingBox();
		Level level = this.level();
		double searchDistance = 0.125D;
		double bestGap = searchDistance;
		Direction bestDirection = null;
		// Checks the four horizontal sides in Plane.HORIZONTAL order.
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			AABB search = box.expandTowards(direction.getStepX() * searchDistance, 0.0D, direction.getStepZ() * searchDistance);
			// Gap is how far the box can move towards that side before hitting a block.
			double gap = Math.abs(Shapes.collide(direction.getAxis(), box, level.getBlockCollisions(this, search), direction.getAxisDirection().getStep() * searchDistance));
			// The previously synced face wins as soon as it is in range, so the face does not
			// flip between corners.
			if (direction == preferred && gap < searchDistance)
				return new SpiderWallContact(direction, gap);
			// Uses a strict less-than, so a side with no block in range reports the full 0.125 and
			// is never chosen, and among equal gaps the first side checked wins.
			if (gap < bestGap) {
				bestGap = gap;
				bestDirection = direction;
			}
		}
		return bestDirection == null ? null : new SpiderWallContact(bestDirection, bestGap);
	}
}
