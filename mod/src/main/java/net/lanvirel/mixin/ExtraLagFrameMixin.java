/*
 * Declares an empty abstract class with no mixin target or members.
 */
package net.lanvirel.mixin;

public abstract class ExtraLagFrameMixin {
}
