// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.platform;

public enum CompareOp {
	ALWAYS_PASS, LESS_THAN_OR_EQUAL
}
