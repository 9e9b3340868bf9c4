// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

public class ModelPart {
	private final ModelLayerLocation layer;
	/**
	 * Nothing here adds a cube, so the list stays empty and render draws nothing; the real part
	 * gets its cubes and children from its layer.
	 */
	private final List<Cube> cubes = new ArrayList<>();
	public float x;
	public float y;
	public float z;
	public float xRot;
	public float yRot;
	public float zRot;
	public boolean visible = true;
	public boolean skipDraw;

	public ModelPart(ModelLayerLocation layer) {
		this.layer = layer;
	}

	public ModelLayerLocation layer() {
		return this.layer;
	}

	public void setPos(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Zeroes position and rotation; the real part goes back to its initial pose instead.
	 */
	public void resetPose() {
		this.x = this.y = this.z = 0;
		this.xRot = this.yRot = this.zRot = 0;
	}

	public void translateAndRotate(PoseStack poseStack) {
		poseStack.translate(this.x / 16f, this.y / 16f, this.z / 16f);
		if (this.zRot != 0)
			poseStack.mulPose(Axis.ZP.rotation(this.zRot));
		if (this.yRot != 0)
			poseStack.mulPose(Axis.YP.rotation(this.yRot));
		if (this.xRot != 0)
			poseStack.mulPose(Axis.XP.rotation(this.xRot));
	}

	public void render(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay) {
		if (!this.visible || this.skipDraw)
			return;
		poseStack.pushPose();
		translateAndRotate(poseStack);
		for (Cube cube : this.cubes)
			cube.compile(poseStack.last(), vertexConsumer, packedLight, packedOverlay, -1);
		poseStack.popPose();
	}

	public void visit(PoseStack poseStack, Visitor visitor) {
		poseStack.pushPose();
		translateAndRotate(poseStack);
		for (int i = 0; i < this.cubes.size(); i++)
			visitor.visit(poseStack.last(), "", i, this.cubes.get(i));
		poseStack.popPose();
	}

	public Cube getRandomCube(RandomSource random) {
		return this.cubes.get(random.nextInt(this.cubes.size()));
	}

	@FunctionalInterface
	public interface Visitor {
		void visit(PoseStack.Pose pose, String path, int index, Cube cube);
	}

	public static class Cube {
		public final float minX;
		public final float minY;
		public final float minZ;
		public final float maxX;
		public final float maxY;
		public final float maxZ;

		public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
			this.minX = minX;
			this.minY = minY;
			this.minZ = minZ;
			this.maxX = maxX;
			this.maxY = maxY;
			this.maxZ = maxZ;
		}

		public void compile(PoseStack.Pose pose, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
			float[][] corners = {{this.minX, this.minY, this.minZ}, {this.maxX, this.minY, this.minZ}, {this.maxX, this.maxY, this.minZ}, {this.minX, this.maxY, this.minZ},
					{this.minX, this.minY, this.maxZ}, {this.maxX, this.minY, this.maxZ}, {this.maxX, this.maxY, this.maxZ}, {this.minX, this.maxY, this.maxZ}};
			int[][] faces = {{0, 1, 2, 3}, {5, 4, 7, 6}, {4, 0, 3, 7}, {1, 5, 6, 2}, {3, 2, 6, 7}, {4, 5, 1, 0}};
			org.joml.Vector3f position = new org.joml.Vector3f();
			for (int[] face : faces)
				for (int corner : face) {
					pose.pose().transformPosition(corners[corner][0] / 16f, corners[corner][1] / 16f, corners[corner][2] / 16f, position);
					// Every vertex gets UV 0,0 and an upward normal; the real cube gives each face
					// its own texture coordinates and normal.
					vertexConsumer.addVertex(position.x, position.y, position.z).setColor(color).setUv(0, 0).setOverlay(packedOverlay).setLight(packedLight).setNormal(0, 1, 0);
				}
		}
	}
}
