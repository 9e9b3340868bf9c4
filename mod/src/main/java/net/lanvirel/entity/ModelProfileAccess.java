/*
 * Declares a settable, readable model profile string and an animation-name lookup.
 */
package net.lanvirel.entity;

public interface ModelProfileAccess {
	void setModelProfile(String modelProfile);

	String getModelProfile();

	String profileAnimation(String animationName);
}
