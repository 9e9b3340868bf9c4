// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
	VertexConsumer addVertex(float x, float y, float z);

	VertexConsumer setColor(int red, int green, int blue, int alpha);

	VertexConsumer setColor(int color);

	VertexConsumer setUv(float u, float v);

	VertexConsumer setUv1(int u, int v);

	VertexConsumer setUv2(int u, int v);

	VertexConsumer setNormal(float x, float y, float z);

	default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
		org.joml.Vector3f position = pose.pose().transformPosition(x, y, z, new org.joml.Vector3f());
		return addVertex(position.x, position.y, position.z);
	}

	default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
		org.joml.Vector3f normal = pose.normal().transform(x, y, z, new org.joml.Vector3f());
		return setNormal(normal.x, normal.y, normal.z);
	}

	default VertexConsumer setColor(float red, float green, float blue, float alpha) {
		return setColor((int) (red * 255), (int) (green * 255), (int) (blue * 255), (int) (alpha * 255));
	}

	default VertexConsumer setOverlay(int overlay) {
		return setUv1(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
	}

	default VertexConsumer setLight(int light) {
		return setUv2(light & 0xFFFF, light >> 16 & 0xFFFF);
	}

	/**
	 * Minecraft's own VertexConsumer has no vertex, uv, color, uv2 or endVertex methods. This stub
	 * adds them as forwards to the methods above, and endVertex does nothing.
	 */
	default VertexConsumer vertex(double x, double y, double z) {
		return addVertex((float) x, (float) y, (float) z);
	}

	default VertexConsumer uv(float u, float v) {
		return setUv(u, v);
	}

	default VertexConsumer color(float red, float green, float blue, float alpha) {
		return setColor(red, green, blue, alpha);
	}

	default VertexConsumer uv2(int light) {
		return setLight(light);
	}

	default void endVertex() {
	}
}
