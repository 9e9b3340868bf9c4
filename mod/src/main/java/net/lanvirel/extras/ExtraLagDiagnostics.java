/*
 * Offers an install hook and a begin call returning a closeable Scope for try-with-resources.
 */
package net.lanvirel.extras;

public final class ExtraLagDiagnostics {
	public static void install() {
	}

	public static Scope begin(String category, String element, Object context) {
		return null;
	}

	public static final class Scope implements AutoCloseable {
		@Override
		public void close() {
		}
	}
}
