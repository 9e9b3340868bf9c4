// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft;

/**
 * Unlike Minecraft's, which wraps a crash report, this one carries no report.
 */
public class ReportedException extends RuntimeException {
}
