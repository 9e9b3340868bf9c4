// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction) {
	public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty());

	public ColorTargetState(BlendFunction blendFunction) {
		this(Optional.of(blendFunction));
	}
}
