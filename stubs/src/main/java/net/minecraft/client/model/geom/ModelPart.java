// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.model.geom;

public class ModelPart {
	private final ModelLayerLocation layer;
	public float x;
	public float y;
	public float z;
	public float xRot;
	public float yRot;
	public float zRot;
	public boolean visible = true;

	public ModelPart(ModelLayerLocation layer) {
		this.layer = layer;
	}

	public ModelLayerLocation layer() {
		return this.layer;
	}

	public void resetPose() {
		this.x = this.y = this.z = 0;
		this.xRot = this.yRot = this.zRot = 0;
	}
}
