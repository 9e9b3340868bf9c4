// Stand-in for the host (Minecraft 1.21.11), not the real class: the target of the mod's UltimateItemSwingMixin.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
