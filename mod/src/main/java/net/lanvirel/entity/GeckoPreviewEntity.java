/*
 * Declares preview controls: one-shot mode, animation id, active and static flags, and scale.
 */
package net.lanvirel.entity;

public interface GeckoPreviewEntity {
	void geckoSetPreviewOneShot(boolean oneShot);

	void geckoPreviewConfigure(String animationId);

	boolean geckoPreviewActive();

	boolean geckoPreviewStatic();

	void geckoSetPreviewScale(float scale);
}
