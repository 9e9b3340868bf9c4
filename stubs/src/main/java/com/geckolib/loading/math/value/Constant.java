// Stand-in for the host (GeckoLib 5), not the real class: only the members that the mod's code calls.
package com.geckolib.loading.math.value;

import com.geckolib.loading.math.MathValue;

public record Constant(double value) implements MathValue {
	@Override
	public double get() {
		return this.value;
	}
}
