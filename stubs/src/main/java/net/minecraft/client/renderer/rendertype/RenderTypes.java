// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
	private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

	private RenderTypes() {
	}

	private static RenderType get(String name, RenderPipeline pipeline, Identifier texture, OutputTarget target, TextureTransform transform) {
		return TYPES.computeIfAbsent(name + "|" + texture, key -> {
			RenderSetup.RenderSetupBuilder builder = RenderSetup.builder(pipeline).setOutputTarget(target).setTextureTransform(transform);
			if (texture != null)
				builder.withTexture("Sampler0", texture);
			return RenderType.create(name, builder.createRenderSetup());
		});
	}

	private static RenderType get(String name, RenderPipeline pipeline, Identifier texture) {
		return get(name, pipeline, texture, OutputTarget.MAIN_TARGET, TextureTransform.DEFAULT_TEXTURING);
	}

	public static RenderType entityCutout(Identifier texture) {
		return get("entity_cutout", RenderPipelines.ENTITY_CUTOUT, texture);
	}

	public static RenderType entityCutoutNoCull(Identifier texture) {
		return get("entity_cutout_no_cull", RenderPipelines.ENTITY_CUTOUT_NO_CULL, texture);
	}

	public static RenderType entityCutoutZOffset(Identifier texture, boolean outline) {
		return get("entity_cutout_z_offset" + (outline ? "_outline" : ""), RenderPipelines.ENTITY_CUTOUT_NO_CULL_Z_OFFSET, texture);
	}

	public static RenderType entityCutoutNoCullZOffset(Identifier texture) {
		return get("entity_cutout_no_cull_z_offset", RenderPipelines.ENTITY_CUTOUT_NO_CULL_Z_OFFSET, texture);
	}

	public static RenderType entityTranslucent(Identifier texture) {
		return get("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT, texture);
	}

	public static RenderType entityTranslucentCullItemTarget(Identifier texture) {
		return get("entity_translucent_cull_item_target", RenderPipelines.ENTITY_TRANSLUCENT, texture, OutputTarget.ITEM_ENTITY_TARGET, TextureTransform.DEFAULT_TEXTURING);
	}

	public static RenderType outline(Identifier texture) {
		return get("outline", RenderPipelines.OUTLINE, texture);
	}

	public static RenderType eyes(Identifier texture) {
		return get("eyes", RenderPipelines.EYES, texture);
	}

	public static RenderType entityGlint() {
		return get("entity_glint", RenderPipelines.GLINT, null, OutputTarget.ITEM_ENTITY_TARGET, TextureTransform.ENTITY_GLINT_TEXTURING);
	}

	public static RenderType glint() {
		return get("glint", RenderPipelines.GLINT, null, OutputTarget.MAIN_TARGET, TextureTransform.GLINT_TEXTURING);
	}

	public static RenderType glintTranslucent() {
		return get("glint_translucent", RenderPipelines.GLINT, null, OutputTarget.ITEM_ENTITY_TARGET, TextureTransform.GLINT_TEXTURING);
	}

	public static RenderType lines() {
		return get("lines", RenderPipelines.LINES, null);
	}
}
