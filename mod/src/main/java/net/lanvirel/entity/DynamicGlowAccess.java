package net.lanvirel.entity;

/** Per-instance access to an entity's glow texture. */
public interface DynamicGlowAccess {
	/**
	 * Stores the glow texture for this entity instance.
	 */
	void setGlowTexture(String texture);

	String getGlowTexture();
}
