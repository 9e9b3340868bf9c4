// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.RandomSource;

public abstract class Particle {
	protected final ClientLevel level;
	protected final RandomSource random = RandomSource.create();
	protected double xo;
	protected double yo;
	protected double zo;
	protected double x;
	protected double y;
	protected double z;
	protected double xd;
	protected double yd;
	protected double zd;
	protected boolean hasPhysics = true;
	protected boolean removed;
	protected int age;
	protected int lifetime;
	protected float gravity;
	protected float friction = 0.98f;
	protected float rCol = 1;
	protected float gCol = 1;
	protected float bCol = 1;
	protected float alpha = 1;
	protected float roll;
	protected float oRoll;

	protected Particle(ClientLevel level, double x, double y, double z) {
		this.level = level;
		setPos(x, y, z);
		this.xo = x;
		this.yo = y;
		this.zo = z;
		this.lifetime = (int) (4 / (this.random.nextFloat() * 0.9f + 0.1f));
	}

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	// particles do not collide here, so their size is not kept
	protected void setSize(float width, float height) {
	}

	public void tick() {
		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;
		if (this.age++ >= this.lifetime) {
			remove();
			return;
		}
		this.yd -= 0.04 * this.gravity;
		move(this.xd, this.yd, this.zd);
		this.xd *= this.friction;
		this.yd *= this.friction;
		this.zd *= this.friction;
	}

	public void move(double dx, double dy, double dz) {
		// Moves through blocks whatever hasPhysics says; the real particle collides with the level
		// and slows on the ground.
		setPos(this.x + dx, this.y + dy, this.z + dz);
	}

	protected int getLightColor(float partialTick) {
		// Always full bright; the real particle takes the level's light at its position.
		return LightTexture.FULL_BRIGHT;
	}

	public void remove() {
		this.removed = true;
	}

	public boolean isAlive() {
		return !this.removed;
	}
}
