/*
 * Adds the mod's eighteen HUD overlays to the client HUD. clientLoad lists each overlay by a short
 * name and a render method reference. The two-argument register anchors it to the vanilla
 * miscellaneous-overlays element, and the three-argument form turns the name into a lanvirel
 * identifier and attaches the element after the given anchor. Every overlay therefore draws after
 * that vanilla element, and whether it shows anything on a given frame is left to its own render
 * method.
 */
package net.lanvirel.init;

import net.lanvirel.client.screens.ArachnoidScareOverlay;
import net.lanvirel.client.screens.DiabolosScareOverlay;
import net.lanvirel.client.screens.ImmortalOverlayOverlay;
import net.lanvirel.client.screens.JumpScareOverlay;
import net.lanvirel.client.screens.PitchBlackOverlayOverlay;
import net.lanvirel.client.screens.PortalOverlay;
import net.lanvirel.client.screens.PowerUnsetOverlay;
import net.lanvirel.client.screens.ScorpioidScareOverlay;
import net.lanvirel.client.screens.SpacebarUnsetOverlay;
import net.lanvirel.client.screens.TormentOverlayFullOverlay;
import net.lanvirel.client.screens.TormentOverlayOverlay;
import net.lanvirel.client.screens.TormentorScareOverlay;
import net.lanvirel.client.screens.TransparentBlackOverlay;
import net.lanvirel.client.screens.TransparentGreenOverlay;
import net.lanvirel.client.screens.TransparentPurpleOverlay;
import net.lanvirel.client.screens.TransparentRedOverlay;
import net.lanvirel.client.screens.TransparentWhiteOverlay;
import net.lanvirel.client.screens.VoidlasherScareOverlay;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.resources.Identifier;

/**
 * Client-only, because HUD elements and their registry exist only on the physical client.
 */
@Environment(EnvType.CLIENT)
public class LanvirelModOverlays {
	/**
	 * Each overlay gets the id lanvirel:<name>. The name must be a valid identifier path (lowercase,
	 * no spaces), or Identifier construction throws while the client loads. Names must also stay
	 * unique.
	 */
	public static void clientLoad() {
		// Each method reference is adapted to HudElement, so every render method must match the
		// parameters of that interface's single draw method.
		register("jump_scare", JumpScareOverlay::render);
		register("scorpioid_scare", ScorpioidScareOverlay::render);
		register("voidlasher_scare", VoidlasherScareOverlay::render);
		register("tormentor_scare", TormentorScareOverlay::render);
		register("portal", PortalOverlay::render);
		register("spacebar_unset", SpacebarUnsetOverlay::render);
		register("transparent_white", TransparentWhiteOverlay::render);
		register("transparent_black", TransparentBlackOverlay::render);
		register("transparent_red", TransparentRedOverlay::render);
		register("power_unset", PowerUnsetOverlay::render);
		register("immortal_overlay", ImmortalOverlayOverlay::render);
		register("torment_overlay", TormentOverlayOverlay::render);
		register("torment_overlay_full", TormentOverlayFullOverlay::render);
		register("arachnoid_scare", ArachnoidScareOverlay::render);
		register("diabolos_scare", DiabolosScareOverlay::render);
		register("transparent_purple", TransparentPurpleOverlay::render);
		register("transparent_green", TransparentGreenOverlay::render);
		register("pitch_black_overlay", PitchBlackOverlayOverlay::render);
	}

	/**
	 * In this general form the identifier argument is the existing element to draw after, not the
	 * new element's id, which is built from registryname.
	 */
	private static void register(Identifier identifier, String registryname, HudElement element) {
		// Attaching rather than replacing leaves the vanilla anchor element in place and drawing
		// as before.
		HudElementRegistry.attachElementAfter(identifier, Identifier.fromNamespaceAndPath("lanvirel", registryname), element);
	}

	/**
	 * Shorthand used by every call in clientLoad, with the anchor fixed at
	 * VanillaHudElements.MISC_OVERLAYS. To place one overlay elsewhere, call the three-argument
	 * form instead.
	 */
	private static void register(String registryname, HudElement element) {
		register(VanillaHudElements.MISC_OVERLAYS, registryname, element);
	}
}
