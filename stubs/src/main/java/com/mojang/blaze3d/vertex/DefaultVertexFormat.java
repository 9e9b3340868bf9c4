// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.vertex;

/**
 * These formats hold only a name, no elements.
 */
public final class DefaultVertexFormat {
	public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
	public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color");
	public static final VertexFormat PARTICLE = new VertexFormat("particle");
	public static final VertexFormat ENTITY = new VertexFormat("entity");

	private DefaultVertexFormat() {
	}
}
