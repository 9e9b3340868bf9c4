/*
 * Limits a controller's animation to the bones that its entity's mask allows. When the mask is
 * restricted, the current and previous points of each extracted state are rebuilt against a
 * filtered copy of the animation. That copy holds one track per allowed model bone, and any axis
 * with no keyframes gets a rest-pose keyframe. Filtered copies are cached per animation instance
 * and are dropped whenever the baked model changes, because the bone set comes from that model.
 */
package net.lanvirel.client.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.cache.animation.Keyframe;
import com.geckolib.cache.animation.KeyframeStack;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.loading.math.MolangQueries;
import com.geckolib.loading.math.value.Constant;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.lanvirel.entity.ControllerBoneMaskAccess;

public class MaskedAnimationController<T extends GeoAnimatable> extends TransitionAnimationController<T> {
	/**
	 * Built from the first animatable seen and then kept for the controller's lifetime.
	 */
	private ControllerBoneMask mask;
	private BakedGeoModel lastModel;
	/**
	 * Keyed by identity. filter reads lastModel, so extractControllerState must update lastModel
	 * before point runs.
	 */
	private final Map<Animation, Filtered> filtered = new IdentityHashMap<>();

	/**
	 * For each filtered track, source holds its index in the original animation, or -1. neutral
	 * marks each transform and axis that uses the rest-pose default.
	 */
	private record Filtered(Animation animation, int[] source, boolean[][][] neutral) {
	}

	private static final Keyframe[] ZERO = {new Keyframe(0, 0, new Constant(0), new Constant(0))};
	private static final Keyframe[] ONE = {new Keyframe(0, 0, new Constant(1), new Constant(1))};

	public MaskedAnimationController(String name, int transitionTicks, AnimationStateHandler<T> stateHandler) {
		super(name, transitionTicks, stateHandler);
	}

	@Override
	public ControllerState extractControllerState(T animatable, GeoRenderState renderState, AnimatableManager<T> manager, MolangQueries.Actor<T> actorTracker, GeoModel<T> model) {
		var state = super.extractControllerState(animatable, renderState, manager, actorTracker, model);
		if (state == null)
			return null;
		if (this.mask == null) {
			// Without the access interface the mask string is empty, so the mask is unrestricted
			// and the state passes through unchanged.
			var access = animatable instanceof ControllerBoneMaskAccess a ? a : null;
			this.mask = new ControllerBoneMask(access == null ? "" : access.controllerBoneMask(this.getName()), access == null || access.controllerBoneMaskChildren(this.getName()));
		}
		if (!this.mask.restricted())
			return state;
		var model0 = model.getBakedModel(model.getModelResource(renderState));
		if (this.lastModel != model0) {
			this.lastModel = model0;
			this.filtered.clear();
		}
		return new ControllerState(point(state.animationPoint()), point(state.prevAnimationPoint()), state.transitionTime(), state.transitionTicks(), false, state.easingOverride(), state.renderState(), state.queryValues());
	}

	private AnimationPoint point(AnimationPoint source) {
		if (source == null)
			return null;
		var data = this.filtered.get(source.animation());
		if (data == null) {
			data = filter(source.animation());
			// Keep the identity cache bounded.
			if (this.filtered.size() >= 32)
				this.filtered.clear();
			this.filtered.put(source.animation(), data);
		}
		// Each filtered track copies keyframe points from its original track's row. Axes flagged
		// neutral read point 0 of their single default keyframe instead. A track with index -1
		// relies on every axis being neutral, so the -1 row is never read.
		var remapped = new int[data.source.length][3][3];
		for (int i = 0; i < remapped.length; i++)
			for (int transform = 0; transform < 3; transform++)
				for (int axis = 0; axis < 3; axis++)
					remapped[i][transform][axis] = data.neutral[i][transform][axis] ? 0 : source.keyFramePoints()[data.source[i]][transform][axis];
		return new AnimationPoint(data.animation, source.easingOverride(), source.loopType(), source.animTime(), remapped);
	}

	private Filtered filter(Animation source) {
		var original = source.boneAnimations();
		var byName = new HashMap<String, Integer>();
		// If two tracks share a bone name, the later index wins.
		for (int i = 0; i < original.length; i++)
			byName.put(original[i].boneName(), i);
		var bones = new ArrayList<>(lastModel.boneLookup().get().values());
		// Sorting by name gives the filtered tracks a stable order, and the index and neutral
		// arrays follow that order.
		bones.sort(Comparator.comparing(GeoBone::name));
		var animations = new ArrayList<BoneAnimation>();
		var indices = new ArrayList<Integer>();
		var neutral = new ArrayList<boolean[][]>();
		for (var bone : bones) {
			if (!this.mask.allows(bone))
				continue;
			int old = byName.getOrDefault(bone.name(), -1);
			var animation = old < 0 ? null : original[old];
			// Missing tracks fall back to the rest pose (zero rotation/position, unit scale).
			var flags = new boolean[3][3];
			animations.add(new BoneAnimation(bone.name(), stack(animation == null ? KeyframeStack.EMPTY : animation.rotationKeyFrames(), ZERO, flags[1]),
					stack(animation == null ? KeyframeStack.EMPTY : animation.positionKeyFrames(), ZERO, flags[2]),
					stack(animation == null ? KeyframeStack.EMPTY : animation.scaleKeyFrames(), ONE, flags[0])));
			indices.add(old);
			neutral.add(flags);
		}
		return new Filtered(new Animation(source.name(), source.length(), source.loopType(), animations.toArray(BoneAnimation[]::new), source.usedVariables(), source.keyframeMarkers()), indices.stream().mapToInt(Integer::intValue).toArray(), neutral.toArray(boolean[][][]::new));
	}

	/**
	 * Fills each empty axis with def and records it in missing. For example, an animation that
	 * rotates only on y gets ZERO on its x and z rotation axes.
	 */
	private static KeyframeStack stack(KeyframeStack source, Keyframe[] def, boolean[] missing) {
		missing[0] = source.xKeyframes().length == 0;
		missing[1] = source.yKeyframes().length == 0;
		missing[2] = source.zKeyframes().length == 0;
		return new KeyframeStack(missing[0] ? def : source.xKeyframes(), missing[1] ? def : source.yKeyframes(), missing[2] ? def : source.zKeyframes());
	}
}
