/*
 * Declares a rider bone name and camera-follow flag, plus two seat-height hooks that do nothing
 * unless overridden.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.player.Player;

public interface RiderBoneMount {
	String ultimateRiderBone();

	boolean ultimateRiderCameraFollow();

	default void ultimatePredictSeatHeight(Player rider, float heightAlpha) {}

	default void ultimateAcceptSeatHeight(Player rider, float height) {}
}
