/*
 * Resolves the Iris shadow-pass query once by reflection and answers false whenever no API was
 * found or the call fails.
 */
package net.lanvirel.client.renderer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/** Detects shader shadow passes through Iris without linking optional Iris classes. */
public final class ShaderShadowSupport {
	/**
	 * Resolved once at class initialisation; null means neither API package yielded a handle.
	 */
	private static final MethodHandle SHADOW_PASS = findShadowPass();

	private ShaderShadowSupport() {}

	public static boolean isRenderingShadowPass() {
		if (SHADOW_PASS == null)
			return false;
		try {
			// invokeExact requires the handle type to be exactly ()boolean, which the bound
			// virtual handle has.
			return (boolean) SHADOW_PASS.invokeExact();
		} catch (RuntimeException | LinkageError ignored) {
			return false;
		} catch (Error error) {
			// Errors other than LinkageError, such as OutOfMemoryError, propagate.
			throw error;
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static MethodHandle findShadowPass() {
		for (String name : new String[] {"net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi"}) {
			try {
				// Loading without initialising probes for the class without running its static
				// setup.
				Class<?> api = Class.forName(name, false, ShaderShadowSupport.class.getClassLoader());
				MethodHandles.Lookup lookup = MethodHandles.publicLookup();
				Object instance = lookup.findStatic(api, "getInstance",
						MethodType.methodType(api)).invoke();
				// A null instance moves on to the next package name.
				if (instance == null)
					continue;
				// bindTo fixes the receiver, leaving a no-argument handle that returns boolean.
				return lookup.findVirtual(api, "isRenderingShadowPass",
						MethodType.methodType(boolean.class)).bindTo(instance);
			} catch (RuntimeException | LinkageError ignored) {
				// Try the next known Iris API package.
			} catch (Error error) {
				throw error;
			} catch (Throwable ignored) {
				// Try the next known Iris API package.
			}
		}
		return null;
	}
}
