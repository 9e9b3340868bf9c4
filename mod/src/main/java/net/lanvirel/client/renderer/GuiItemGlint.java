/*
 * Builds GUI render types for the item enchantment glint with a custom shader, optionally tinted
 * through methods of an extras class found by reflection at runtime. tint asks that hook for a
 * stack's color, and tintedWorldType asks it for a world render type. guiType then keys a cached
 * GUI render type on whichever tint is usable. When the hook is absent or fails, tint and
 * tintedWorldType report nothing, and guiType falls back to the vanilla glint texture.
 */
package net.lanvirel.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.lanvirel.mixin.GuiItemGlintTypeAccessor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.TextureTransform;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class GuiItemGlint {
	private static final RenderPipeline VANILLA = RenderPipelines.GLINT;

	/**
	 * Uses its own shaders but copies blending, depth state and vertex format from the vanilla
	 * glint pipeline, with culling turned off.
	 */
	private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET, RenderPipelines.GLOBALS_SNIPPET).withLocation(id("pipeline/gecko_gui_glint")).withVertexShader(id("core/gecko_gui_glint")).withFragmentShader(id("core/gecko_gui_glint")).withColorTargetState(VANILLA.getColorTargetState()).withDepthStencilState(VANILLA.getDepthStencilState()).withCull(false).withVertexFormat(VANILLA.getVertexFormat(), VANILLA.getVertexFormatMode()).withSampler("Sampler0").build();

	/**
	 * GUI render types keyed by tint, with -1 standing for untinted.
	 */
	private static final Map<Integer, RenderType> TYPES = new HashMap<>();

	private GuiItemGlint() {
	}

	/**
	 * Returns -1 for stacks without foil, when the hook is missing, or when the reflective call
	 * fails.
	 */
	public static int tint(ItemStack stack) {
		if (stack.hasFoil() && ExtraTriggers.COLOR != null) {
			try {
				return (int) ExtraTriggers.COLOR.invoke(null, stack);
			} catch (ReflectiveOperationException | LinkageError ignored) {
				return -1;
			}
		}
		return -1;
	}

	public static RenderType tintedWorldType(int color) {
		if (color < 0 || ExtraTriggers.TYPE == null)
			return null;
		try {
			return (RenderType) ExtraTriggers.TYPE.invoke(null, color);
		} catch (ReflectiveOperationException | LinkageError ignored) {
			return null;
		}
	}

	public static RenderType guiType(int color) {
		// A tint with no world render type collapses to -1, and any color with the sign bit set is
		// negative, so it takes the vanilla glint. For 0xFF8800 the texture becomes
		// extra_glint/ff8800.
		int tint = tintedWorldType(color) == null ? -1 : color;
		return TYPES.computeIfAbsent(tint, key -> {
			Identifier texture = key < 0 ? ItemFeatureRenderer.ENCHANTED_GLINT_ITEM : id("extra_glint/" + Integer.toHexString(key));
			RenderSetup setup = RenderSetup.builder(PIPELINE).withTexture("Sampler0", texture).setTextureTransform(TextureTransform.ENTITY_GLINT_TEXTURING).createRenderSetup();
			return GuiItemGlintTypeAccessor.geckoCreate("gecko_gui_glint", setup);
		});
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("lanvirel", path);
	}

	// optional hooks into the extras module, looked up reflectively
	private static final class ExtraTriggers {
		/**
		 * Resolved once, when this holder class is first used by tint or tintedWorldType; a
		 * missing class or method leaves the field null.
		 */
		static final Method COLOR = find("color", ItemStack.class), TYPE = find("animatedType", int.class);

		private static Method find(String name, Class<?> param) {
			try {
				return Class.forName("net.lanvirel.extras.client.ExtraItemGlint").getMethod(name, param);
			} catch (ReflectiveOperationException | LinkageError absent) {
				return null;
			}
		}
	}
}
