/*
 * Client hooks for humanoid models that hold the mod's items. capture stores each living entity's
 * held stacks as left-hand and right-hand stacks, chosen by its main arm and keyed by its render
 * state. pose later reads them back and passes each arm's stack to apply. ownedItem reports
 * whether a stack is one of three mod item types.
 */
package net.lanvirel.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.lanvirel.item.AscendedTormentItem;
import net.lanvirel.item.ColossalWebItem;
import net.lanvirel.item.SingularityScytheItem;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class UltimateItemClientHooks {
	private record Hands(ItemStack left, ItemStack right) {
	}

	/**
	 * The keys are weak, so an entry does not keep its render state alive; a state that was never
	 * captured has no entry, and pose then does nothing.
	 */
	private static final Map<HumanoidRenderState, Hands> HANDS = new WeakHashMap<>();

	public static void capture(Entity entity, EntityRenderState state) {
		if (entity instanceof LivingEntity living && state instanceof HumanoidRenderState humanoid) {
			// Example: a left-handed entity stores its main-hand item as left and its offhand item
			// as right; for a right-handed entity this is reversed.
			boolean left = living.getMainArm() == HumanoidArm.LEFT;
			HANDS.put(humanoid,
					new Hands(left ? living.getMainHandItem() : living.getOffhandItem(),
							left ? living.getOffhandItem() : living.getMainHandItem()));
		}
	}

	public static void pose(HumanoidModel<?> model, HumanoidRenderState state) {
		Hands hands = HANDS.get(state);
		if (hands == null) {
			return;
		}
		apply(model, HumanoidArm.LEFT, hands.left());
		apply(model, HumanoidArm.RIGHT, hands.right());
	}

	private static void apply(HumanoidModel<?> model, HumanoidArm arm, ItemStack stack) {
	}

	/**
	 * Any other stack gives false, empty stacks included.
	 */
	public static boolean ownedItem(ItemStack stack) {
		if (stack.getItem() instanceof SingularityScytheItem) {
			return true;
		}
		if (stack.getItem() instanceof AscendedTormentItem) {
			return true;
		}
		if (stack.getItem() instanceof ColossalWebItem) {
			return true;
		}
		return false;
	}

	public static boolean disableSwing(ItemStack stack) {
		return false;
	}
}
