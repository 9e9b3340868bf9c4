// Stand-in for the host (DataFixerUpper), not the real class: only the members that the mod's code calls.
package com.mojang.datafixers.util;

public interface Function4<T1, T2, T3, T4, R> {
	R apply(T1 t1, T2 t2, T3 t3, T4 t4);
}
