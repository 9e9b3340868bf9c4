// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;

public class Camera {
	private Vec3 position = Vec3.ZERO;
	private float xRot;
	private float yRot;
	private final Quaternionf rotation = new Quaternionf();
	private Entity entity;
	private final Frustum cullFrustum = new Frustum();

	// each frame: the camera follows the entity, then the handlers of the camera angles may turn it
	public void setup(Entity entity, float partialTick) {
		setEntity(entity);
		// The camera always sits at the entity's eye here, with no third-person offset, while
		// Minecraft moves it back behind or out in front of the entity in third person.
		alignWithEntity(partialTick);
		ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(this, partialTick, this.yRot, this.xRot, 0));
		setRotation(angles.getYaw(), angles.getPitch(), angles.getRoll());
	}

	public void alignWithEntity(float partialTick) {
		if (this.entity != null) {
			setPosition(this.entity.getEyePosition(partialTick));
			setRotation(this.entity.getYRot(), this.entity.getXRot(), 0);
		}
	}

	public void setEntity(Entity entity) {
		this.entity = entity;
	}

	protected void setPosition(Vec3 position) {
		this.position = position;
	}

	protected void setRotation(float yRot, float xRot, float roll) {
		this.yRot = yRot;
		this.xRot = xRot;
		this.rotation.rotationYXZ((float) Math.PI - yRot * (float) (Math.PI / 180), -xRot * (float) (Math.PI / 180), -roll * (float) (Math.PI / 180));
	}

	public Vec3 position() {
		return this.position;
	}

	public Vec3 getPosition() {
		return this.position;
	}

	public Quaternionf rotation() {
		return this.rotation;
	}

	public float yRot() {
		return this.yRot;
	}

	public float xRot() {
		return this.xRot;
	}

	public Entity entity() {
		return this.entity;
	}

	public Entity getEntity() {
		return this.entity;
	}

	public Frustum getCullFrustum() {
		return this.cullFrustum;
	}
}
