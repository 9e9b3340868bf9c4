// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.world.level.block.state;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

public abstract class BlockBehaviour {
	protected final boolean hasCollision;
	protected final float destroyTime;
	protected final float explosionResistance;
	protected final boolean isAir;
	protected final ResourceKey<Block> id;

	protected BlockBehaviour(Properties properties) {
		this.isAir = properties.isAir;
		this.id = properties.id;
		this.hasCollision = properties.hasCollision;
		this.destroyTime = properties.destroyTime;
		this.explosionResistance = properties.explosionResistance;
	}

	public static class Properties {
		boolean hasCollision = true;
		float destroyTime;
		float explosionResistance;
		boolean isAir;
		ResourceKey<Block> id;

		public static Properties of() {
			return new Properties();
		}

		public Properties noCollision() {
			this.hasCollision = false;
			return this;
		}

		public Properties strength(float destroyTime, float explosionResistance) {
			this.destroyTime = destroyTime;
			this.explosionResistance = explosionResistance;
			return this;
		}

		public Properties strength(float strength) {
			return this.strength(strength, strength);
		}

		public Properties air() {
			this.isAir = true;
			return this;
		}

		public Properties setId(ResourceKey<Block> id) {
			this.id = id;
			return this;
		}
	}
}
