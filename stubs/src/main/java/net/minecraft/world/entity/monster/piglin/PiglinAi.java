// Stand-in for the host (Minecraft 1.21.11), not the real class: the target of the mod's PiglinAiMixin.
package net.minecraft.world.entity.monster.piglin;

public class PiglinAi {
}
