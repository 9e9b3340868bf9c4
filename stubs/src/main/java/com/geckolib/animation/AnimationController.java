// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.object.LoopType;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.animation.state.KeyFrameEvent;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.keyframeevent.ParticleKeyframeData;
import com.geckolib.constant.DataTickets;
import com.geckolib.loading.math.MolangQueries;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;

public class AnimationController<T extends GeoAnimatable> {
	protected final String name;
	protected int transitionTicks;
	protected final AnimationStateHandler<T> stateHandler;
	protected RawAnimation currentRawAnimation;
	protected AnimationPoint animationPoint;
	protected AnimationPoint transitionFromPoint;
	protected double animationSpeed = 1;
	protected PlayState playState = PlayState.STOP;
	protected KeyframeEventHandler<T, ParticleKeyframeData> particleKeyframeHandler;
	private double startTick = -1;

	public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> stateHandler) {
		this.name = name;
		this.transitionTicks = transitionTicks;
		this.stateHandler = stateHandler;
	}

	public String getName() {
		return this.name;
	}

	public AnimationController<T> setTransitionTicks(int ticks) {
		this.transitionTicks = ticks;
		return this;
	}

	public AnimationController<T> transitionLength(int ticks) {
		return setTransitionTicks(ticks);
	}

	public PlayState getPlayState() {
		return this.playState;
	}

	public RawAnimation getCurrentRawAnimation() {
		return this.currentRawAnimation;
	}

	public AnimationPoint getCurrentAnimationPoint() {
		return this.animationPoint;
	}

	public AnimationController<T> setParticleKeyframeHandler(KeyframeEventHandler<T, ParticleKeyframeData> handler) {
		this.particleKeyframeHandler = handler;
		return this;
	}

	public void setAnimation(RawAnimation animation) {
		if (animation == null || animation.getAnimationStages().isEmpty()) {
			reset();
			return;
		}
		if (animation.equals(this.currentRawAnimation))
			return;
		this.transitionFromPoint = this.animationPoint;
		this.currentRawAnimation = animation;
		this.animationPoint = null;
		this.startTick = -1;
	}

	public void stop() {
		this.playState = PlayState.STOP;
		this.animationPoint = null;
		this.transitionFromPoint = null;
	}

	public void forceAnimationReset() {
		RawAnimation animation = this.currentRawAnimation;
		reset();
		setAnimation(animation);
	}

	public void reset() {
		this.currentRawAnimation = null;
		this.animationPoint = null;
		this.transitionFromPoint = null;
		this.startTick = -1;
	}

	public boolean isTransitioning() {
		return this.transitionFromPoint != null && this.transitionTicks > 0;
	}

	public boolean hasAnimationFinished() {
		return this.animationPoint != null && this.animationPoint.hasFinished();
	}

	public boolean isAnimatingBones() {
		return this.animationPoint != null && !this.animationPoint.hasFinished() && this.animationPoint.animation().boneAnimations().length > 0;
	}

	protected boolean checkControllerState(T animatable, GeoRenderState renderState, AnimatableManager<T> manager, GeoModel<T> model) {
		boolean moving = renderState != null && renderState.getOrDefaultGeckolibData(DataTickets.IS_MOVING, false);
		this.playState = this.stateHandler.handle(new AnimationTest<>(animatable, renderState, this, moving));
		return this.playState == PlayState.CONTINUE;
	}

	public ControllerState extractControllerState(T animatable, GeoRenderState renderState, AnimatableManager<T> manager, MolangQueries.Actor<T> actorTracker, GeoModel<T> model) {
		if (!checkControllerState(animatable, renderState, manager, model))
			return null;
		double tick = renderState == null ? 0 : renderState.getOrDefaultGeckolibData(DataTickets.TICK, 0d);
		// Only the first stage of the RawAnimation is ever baked and played here, and no pose is
		// blended from transitionFromPoint. GeckoLib plays the stages in order and blends into a
		// new animation over transitionTicks.
		if (this.animationPoint == null && this.currentRawAnimation != null && model != null) {
			Animation animation = model.getBakedAnimation(animatable, this.currentRawAnimation.getAnimationStages().get(0).animationName());
			if (animation != null) {
				this.startTick = tick;
				LoopType loop = this.currentRawAnimation.getAnimationStages().get(0).loopType();
				this.animationPoint = new AnimationPoint(animation, null, loop, 0, new int[animation.boneAnimations().length][3][3]);
			}
		}
		if (this.animationPoint != null) {
			AnimationPoint point = this.animationPoint;
			this.animationPoint = new AnimationPoint(point.animation(), point.easingOverride(), point.loopType(), (tick - this.startTick) * this.animationSpeed, point.keyFramePoints());
			// Only particle keyframes are fired here, whereas GeckoLib also passes sound and
			// custom-instruction keyframes to their own handlers.
			if (this.particleKeyframeHandler != null && point.animation().keyframeMarkers() != null)
				for (ParticleKeyframeData data : point.animation().keyframeMarkers().particles())
					if (data.getStartTick() > point.animTime() && data.getStartTick() <= this.animationPoint.animTime())
						this.particleKeyframeHandler.handle(new KeyFrameEvent<>(animatable, this.animationPoint.animTime(), this, data));
		}
		return new ControllerState(this.animationPoint, this.transitionFromPoint, 0, this.transitionTicks, !isTransitioning(), null, renderState, Map.of());
	}

	@FunctionalInterface
	public interface AnimationStateHandler<A extends GeoAnimatable> {
		PlayState handle(AnimationTest<A> test);
	}

	@FunctionalInterface
	public interface KeyframeEventHandler<A extends GeoAnimatable, E> {
		void handle(KeyFrameEvent<A, E> event);
	}
}
