package net.lanvirel.client.renderer;

import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;

/**
 * Camera angles for the render currently in progress. Without an active
 * context the main camera's angles are used; the thread-local value lets a
 * nested render restore the previous context afterwards.
 */
public final class CameraAngleSupport {

	private CameraAngleSupport() {
	}

	public record Context(DoubleSupplier yaw, DoubleSupplier pitch) {
	}

	private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();

	/**
	 * Returns the context that was active before, or null if none. Pass it to restore() once the
	 * render ends so nested renders unwind in order.
	 */
	public static Context begin(DoubleSupplier yaw, DoubleSupplier pitch) {
		Context previous = CURRENT.get();
		CURRENT.set(new Context(yaw, pitch));
		return previous;
	}

	/**
	 * Null means no outer context, so the value is removed and yaw() and pitch() fall back to the
	 * main camera.
	 */
	public static void restore(Context previous) {
		if (previous == null)
			CURRENT.remove();
		else
			CURRENT.set(previous);
	}

	public static float yaw() {
		Context context = CURRENT.get();
		return context == null ? Minecraft.getInstance().gameRenderer.getMainCamera().yRot() : (float) context.yaw().getAsDouble();
	}

	public static float pitch() {
		Context context = CURRENT.get();
		return context == null ? Minecraft.getInstance().gameRenderer.getMainCamera().xRot() : (float) context.pitch().getAsDouble();
	}
}
