// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.constant;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.constant.dataticket.DataTicket;

import net.minecraft.world.item.ItemDisplayContext;

public final class DataTickets {
	public static final DataTicket<Float> PARTIAL_TICK = DataTicket.create("partial_tick", Float.class);
	public static final DataTicket<Double> TICK = DataTicket.create("tick", Double.class);
	public static final DataTicket<Boolean> IS_MOVING = DataTicket.create("is_moving", Boolean.class);
	public static final DataTicket<Float> ENTITY_BODY_YAW = DataTicket.create("entity_body_yaw", Float.class);
	public static final DataTicket<Float> ENTITY_YAW = DataTicket.create("entity_yaw", Float.class);
	public static final DataTicket<Float> ENTITY_PITCH = DataTicket.create("entity_pitch", Float.class);
	public static final DataTicket<Boolean> INVISIBLE_TO_PLAYER = DataTicket.create("invisible_to_player", Boolean.class);
	public static final DataTicket<Boolean> HAS_GLINT = DataTicket.create("has_glint", Boolean.class);
	public static final DataTicket<Integer> PACKED_LIGHT = DataTicket.create("packed_light", Integer.class);
	public static final DataTicket<Integer> PACKED_OVERLAY = DataTicket.create("packed_overlay", Integer.class);
	public static final DataTicket<Integer> RENDER_COLOR = DataTicket.create("render_color", Integer.class);
	public static final DataTicket<ItemDisplayContext> ITEM_RENDER_PERSPECTIVE = DataTicket.create("item_render_perspective", ItemDisplayContext.class);
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static final DataTicket<AnimatableManager<?>> ANIMATABLE_MANAGER = DataTicket.create("animatable_manager", (Class) AnimatableManager.class);

	private DataTickets() {
	}
}
