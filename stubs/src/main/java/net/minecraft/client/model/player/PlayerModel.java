// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.model.player;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class PlayerModel extends EntityModel<HumanoidRenderState> {
	public final ModelPart leftArm;
	public final ModelPart rightArm;
	public final ModelPart leftSleeve;
	public final ModelPart rightSleeve;

	public PlayerModel(ModelPart root) {
		super(root);
		// New empty parts, not the root's arm and sleeve children that the real model takes by
		// name.
		this.leftArm = new ModelPart(root.layer());
		this.rightArm = new ModelPart(root.layer());
		this.leftSleeve = new ModelPart(root.layer());
		this.rightSleeve = new ModelPart(root.layer());
	}
}
