// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
	/**
	 * These two snippets carry no shaders or uniforms here, while Minecraft's declare the matrix
	 * and global uniform blocks.
	 */
	public static final RenderPipeline.Snippet MATRICES_PROJECTION_SNIPPET = snippet(null, null, null, null);
	public static final RenderPipeline.Snippet GLOBALS_SNIPPET = snippet(null, null, null, null);
	public static final RenderPipeline.Snippet DEBUG_FILLED_SNIPPET = snippet("core/position_color", "core/position_color", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
	public static final RenderPipeline ENTITY_CUTOUT = entity("entity_cutout", true, null);
	public static final RenderPipeline ENTITY_CUTOUT_NO_CULL = entity("entity_cutout_no_cull", false, null);
	public static final RenderPipeline ENTITY_CUTOUT_NO_CULL_Z_OFFSET = entity("entity_cutout_no_cull_z_offset", false, null);
	public static final RenderPipeline ENTITY_TRANSLUCENT = entity("entity_translucent", false, BlendFunction.TRANSLUCENT);
	public static final RenderPipeline EYES = entity("eyes", true, BlendFunction.ADDITIVE);
	public static final RenderPipeline OUTLINE = entity("outline", false, BlendFunction.TRANSLUCENT);
	public static final RenderPipeline GLINT = entity("glint", true, BlendFunction.ADDITIVE);
	public static final RenderPipeline LINES = pipeline("lines", "core/rendertype_lines", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.LINES, BlendFunction.TRANSLUCENT);
	public static final RenderPipeline GUI_TEXTURED = pipeline("gui_textured", "core/position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
			BlendFunction.TRANSLUCENT);
	public static final RenderPipeline DEBUG_QUADS = pipeline("debug_quads", "core/position_color", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, BlendFunction.TRANSLUCENT);
	public static final RenderPipeline END_SKY = pipeline("end_sky", "core/position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, BlendFunction.TRANSLUCENT);
	public static final RenderPipeline TRANSLUCENT_PARTICLE = pipeline("translucent_particle", "core/particle", DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS,
			BlendFunction.TRANSLUCENT);

	private RenderPipelines() {
	}

	private static RenderPipeline.Snippet snippet(String vertex, String fragment, VertexFormat format, VertexFormat.Mode mode) {
		return new RenderPipeline.Snippet(Optional.ofNullable(vertex).map(Identifier::withDefaultNamespace), Optional.ofNullable(fragment).map(Identifier::withDefaultNamespace),
				Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.ofNullable(format),
				Optional.ofNullable(mode));
	}

	private static RenderPipeline pipeline(String name, String shader, VertexFormat format, VertexFormat.Mode mode, BlendFunction blend) {
		return RenderPipeline.builder(snippet(shader, shader, format, mode)).withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
				.withColorTargetState(blend == null ? ColorTargetState.DEFAULT : new ColorTargetState(blend)).build();
	}

	private static RenderPipeline entity(String name, boolean cull, BlendFunction blend) {
		// Entity pipelines here declare only Sampler0, while Minecraft's entity pipelines also
		// bind the overlay and lightmap samplers.
		return RenderPipeline.builder(new RenderPipeline.Snippet(Optional.of(Identifier.withDefaultNamespace("core/entity")), Optional.of(Identifier.withDefaultNamespace("core/entity")),
				Optional.empty(), Optional.of(List.of("Sampler0")), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(cull),
				Optional.of(DefaultVertexFormat.ENTITY), Optional.of(VertexFormat.Mode.QUADS))).withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
				.withColorTargetState(blend == null ? ColorTargetState.DEFAULT : new ColorTargetState(blend)).build();
	}
}
