// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.animation.object;

public enum PlayState {
	CONTINUE,
	STOP
}
