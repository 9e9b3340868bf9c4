/*
 * Declares the same bonus-hitbox accessor as AttackboxDimensions, for entities exposing one.
 */
package net.lanvirel.entity;

import net.minecraft.world.entity.Entity;

public interface BonusHitboxDebugSource {
    Entity geckoRendererBonusHitbox();
}
