/*
 * Registers a dedicated render buffer for each glow texture render type when the client builds its
 * render buffers. `register` passes a fixed list of texture names and blend modes to `add`, one
 * entry at a time. `add` normalizes each name into a texture identifier and builds a render type
 * from it and the mode. It registers the type only if the shared `seen` set does not already hold
 * an equal type. The set also caps how many distinct types get registered.
 */
package net.lanvirel.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;

/**
 * Subscribes on the client side only, so the static handler runs during client render setup.
 */
@EventBusSubscriber(modid = "lanvirel", value = Dist.CLIENT)
public final class GlowBatchBuffers {

	@SubscribeEvent
	public static void register(RegisterRenderBuffersEvent event) {
		// Shared by every `add` call in this pass; it both filters repeats and counts registered
		// types toward the cap.
		java.util.Set<RenderType> seen = new java.util.HashSet<>();
				// Entries that normalize to the same texture and mode collapse to one
				// registration; for example, "widowglow" and "widowglow.png" both become
				// lanvirel:textures/entities/widowglow.png.
				add(event, seen, "draconicglow.png", "CUTOUT");
			add(event, seen, "horrormothglow.png", "CUTOUT");
			add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
			add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
			add(event, seen, "horrormothglow.png", "CUTOUT");
			add(event, seen, "horrormothglow.png", "CUTOUT");
			add(event, seen, "horrormothglow.png", "CUTOUT");
			add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
			add(event, seen, "horrormothglow.png", "CUTOUT");
			add(event, seen, "widowglow.png", "CUTOUT");
			add(event, seen, "spiderlarvaeglow", "CUTOUT");
			add(event, seen, "invisible", "CUTOUT");
			add(event, seen, "invisible", "CUTOUT");
			add(event, seen, "invisible", "CUTOUT");
			add(event, seen, "invisible", "CUTOUT");
			add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
			add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
			add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
			add(event, seen, "spiderlarvaeglow", "CUTOUT");
			add(event, seen, "spider_ambush_glow", "CUTOUT");
			add(event, seen, "widowglow", "CUTOUT");
			add(event, seen, "spider_ambush_glow", "CUTOUT");
			add(event, seen, "friendlyspidermoth.png", "CUTOUT");
			// The same texture with different modes yields different render types, so
			// "trisector_glow.png" registers once as ADDITIVE and once as CUTOUT.
			add(event, seen, "scorpioidglow.png", "ADDITIVE");
			add(event, seen, "friendlyspidermoth.png", "CUTOUT");
			add(event, seen, "antgiantglow.png", "CUTOUT");
			add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
			add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
			add(event, seen, "horrormothglow.png", "CUTOUT");
			add(event, seen, "draconicglow.png", "CUTOUT");
			add(event, seen, "widowglow.png", "CUTOUT");
			add(event, seen, "crab_glow.png", "CUTOUT");
			add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
			add(event, seen, "crab_glow.png", "CUTOUT");
			add(event, seen, "draconicglow.png", "CUTOUT");
			add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
			add(event, seen, "tormentmothglow.png", "CUTOUT");
			add(event, seen, "tormentscorpioidglow.png", "CUTOUT");
			add(event, seen, "tormenteddraconicglow.png", "CUTOUT");
			add(event, seen, "torment_neutron_sphere.png", "CUTOUT");
			add(event, seen, "minisphereglow.png", "CUTOUT");
			add(event, seen, "tormentsphere.png", "CUTOUT");
			add(event, seen, "spider_ambush_glow.png", "CUTOUT");
			add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
			add(event, seen, "spider_ambush_glow.png", "CUTOUT");
			add(event, seen, "spiderlarvaeglow.png", "CUTOUT");
			add(event, seen, "spider_ambush_glow.png", "CUTOUT");
			add(event, seen, "lunger_glow.png", "CUTOUT");
			add(event, seen, "matriarch_glow.png", "CUTOUT");
			add(event, seen, "matriarch_larvae_glow.png", "CUTOUT");
			add(event, seen, "trisector_glow.png", "ADDITIVE");
			add(event, seen, "diabolos_glow.png", "ADDITIVE");
			add(event, seen, "spider_ambush_glow.png", "CUTOUT");
			add(event, seen, "trisector_glow.png", "CUTOUT");
			add(event, seen, "trisector_glow.png", "CUTOUT");
			add(event, seen, "matriarch_larvae_glow.png", "CUTOUT");
			add(event, seen, "diabolos_glow.png", "CUTOUT");
			add(event, seen, "diabolos_glow.png", "CUTOUT");
			add(event, seen, "diabolos_glow.png", "CUTOUT");
			add(event, seen, "mega_goliath_glow.png", "CUTOUT");
			}

	/**
	 * Turns one raw name and mode into at most one buffer registration; it returns silently when
	 * an entry is rejected.
	 */
	private static void add(RegisterRenderBuffersEvent event, java.util.Set<RenderType> seen, String raw, String mode) {
		// Blank, "none" and "default" names are skipped. Once 128 distinct types are held, every
		// later entry is ignored.
		if (raw.isBlank() || raw.equalsIgnoreCase("none") || raw.equalsIgnoreCase("default") || seen.size() >= 128)
			return;
		// A bare file name gains the mod namespace and entity folder. For example, "crab_glow"
		// becomes "lanvirel:textures/entities/crab_glow.png". A name that already has a namespace is
		// only given the extension.
		String text = raw.contains(":") ? raw : "lanvirel:" + (raw.startsWith("textures/") ? raw : "textures/entities/" + raw);
		// Runs after prefixing, so namespaced names like "lanvirel:textures/x" also gain the
		// extension.
		if (!text.endsWith(".png"))
			text += ".png";
		// `tryParse` yields null for text that is not a valid identifier, so a bad name skips its
		// entry instead of throwing.
		Identifier texture = Identifier.tryParse(text);
		if (texture == null)
			return;
		// Only the exact string "ADDITIVE" selects the eyes type; any other mode, whatever its
		// case or spelling, falls back to cutout-no-cull-z-offset.
		RenderType type = mode.equals("ADDITIVE") ? RenderTypes.eyes(texture) : RenderTypes.entityCutoutNoCullZOffset(texture);
		// `Set.add` returns false when an equal type is already present, so each type reaches
		// `registerRenderBuffer` at most once.
		if (seen.add(type))
			event.registerRenderBuffer(type);
	}
}
