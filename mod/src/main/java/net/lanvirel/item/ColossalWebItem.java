/*
 * Defines a stackable item whose model is animated by two GeckoLib controllers that share the
 * public animationprocedure field. While that field is "empty" the idle controller loops the "web"
 * animation. When other code sets a name, the procedure controller plays it once and writes
 * "empty" back so the loop resumes. The renderer is built lazily on first request.
 */
package net.lanvirel.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.LoopType;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.util.GeckoLibUtil;

import java.util.function.Consumer;

import net.lanvirel.item.renderer.ColossalWebItemRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ColossalWebItem extends Item implements GeoItem {
	public ColossalWebItem(Item.Properties properties) {
		super(properties.stacksTo(64));
		GeoItem.registerSyncedAnimatable(this);
	}

	@Override
	public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
		return false;
	}

	@Override
	public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
		consumer.accept(new GeoRenderProvider() {
			private ColossalWebItemRenderer renderer;

			@Override
			public GeoItemRenderer<?> getGeoItemRenderer() {
				if (this.renderer == null)
					this.renderer = new ColossalWebItemRenderer();
				return this.renderer;
			}
		});
	}

	private PlayState idlePredicate(AnimationTest<ColossalWebItem> event) {
		if ((animationprocedure).equals("empty")) {
			event.controller().setAnimation(RawAnimation.begin().thenLoop("web"));
			return PlayState.CONTINUE;
		}
		return PlayState.STOP;
	}

	/**
	 * These fields live on the item object, so all stacks share them. prevAnim holds the name seen
	 * on the previous tick so that a new request triggers a controller reset.
	 */
	String prevAnim = "empty";
	public String animationprocedure = "empty";

	private PlayState procedurePredicate(AnimationTest<ColossalWebItem> event) {
		// Runs when a new name arrives or a pending one has finished. On the finishing tick the
		// name is cleared and the controller reset, and the following tick returns STOP so
		// idleController takes over.
		if ((!(animationprocedure).equals("empty") && hasPlayOnceAnimationFinished(event.controller()))
				|| (!(animationprocedure).equals(prevAnim) && !(animationprocedure).equals("empty"))) {
			if (!(animationprocedure).equals(prevAnim))
				event.controller().reset();
			event.controller().setAnimation(RawAnimation.begin().thenPlay(animationprocedure));
			if (hasPlayOnceAnimationFinished(event.controller())) {
				animationprocedure = "empty";
				event.controller().reset();
			}
		} else if ((animationprocedure).equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		prevAnim = animationprocedure;
		return PlayState.CONTINUE;
	}

	private static boolean hasPlayOnceAnimationFinished(AnimationController<?> controller) {
		// A LOOP or HOLD_ON_LAST_FRAME animation, set directly or through a DEFAULT point
		// deferring to the animation, is never reported finished, so its name stays set.
		if (!controller.hasAnimationFinished())
			return false;
		AnimationPoint point = controller.getCurrentAnimationPoint();
		if (point == null)
			return true;
		LoopType loopType = point.loopType() == LoopType.DEFAULT ? point.animation().loopType() : point.loopType();
		return loopType != LoopType.HOLD_ON_LAST_FRAME && loopType != LoopType.LOOP;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Zero transition ticks make hand-offs between the controllers snap without blending.
		data.add(new AnimationController("procedureController", 0, this::procedurePredicate));
		data.add(new AnimationController("idleController", 0, this::idlePredicate));
	}

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
