// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.shaders;

public enum UniformType {
	UNIFORM_BUFFER
}
