/*
 * Declares per-bone lookups of a controller mask string and a children flag.
 */
package net.lanvirel.entity;

public interface ControllerBoneMaskAccess {
	String controllerBoneMask(String bone);

	boolean controllerBoneMaskChildren(String bone);
}
