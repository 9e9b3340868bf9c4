/*
 * Describes a 3D shape made of capsules and boxes, carries it as a compact base64 string, and
 * tests it for overlap against world boxes. A Builder writes typed float records, and build sends
 * them back through decode, so built and received shapes pass the same size, part-count and radius
 * checks. Decode expands each spike record into capsules from the origin. The private constructor
 * then derives the bounding radius and the body reach from the parts. Hits moves a world box into
 * shape space, rejects it against the bounding sphere, and tests boxes by interval overlap and
 * capsules by segment-to-box distance.
 */
package net.lanvirel.shape;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import net.minecraft.world.phys.AABB;

/**
 * Instances come only from decode and never change: parts is copied, and both derived distances
 * are fixed at construction.
 */
public final class SharedShape {

    /**
     * Bounds every single decoded coordinate, each spike's length plus its radius, and the whole
     * shape's radius; going past it in any of these rejects the shape in decode.
     */
    public static final double MAX_RADIUS = 510;

    // Upper bound on the number of parts in one decoded shape.
    public static final int MAX_PARTS = 512;

    /**
     * For a box, (x, y, z) is the centre, (a, b, c) are the half extents and radius is 0. For a
     * capsule, (x, y, z) and (a, b, c) are the two ends of its segment and radius is its
     * thickness.
     */
    public record Part(boolean box, double x, double y, double z, double a, double b, double c, double radius) {
    }

    /**
     * Each call appends one record, so the order of calls is the order of records; a spike record
     * still expands into many parts when decoded.
     */
    public static final class Builder {

        // Primitives that would push the wire past the decoder's limit are dropped before writing.
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream wire = new DataOutputStream(bytes);

        /**
         * Both checks run before anything is written, so a rejected primitive leaves no partial
         * record behind.
         */
        private void write(int type, double... values) {
            // +1 for the type byte; 768 bytes encode to the decoder's 1024 base64 characters.
            if (bytes.size() + 1 + 4 * values.length > 768) {
                return;
            }

            for (double value : values) {
                if (!Double.isFinite(value)) {
                    return;
                }
            }

            try {
                wire.writeByte(type);

                for (double value : values) {
                    // Narrowing to float matches the decoder, so a built shape holds
                    // float-precision values. A capsule takes 29 bytes, a box 25 and spikes 17.
                    wire.writeFloat((float) value);
                }
            } catch (IOException impossible) {
                throw new UncheckedIOException(impossible);
            }
        }

        /**
         * A non-positive or NaN radius writes nothing; coordinates are only checked for being
         * finite here, and their range is left to decode.
         */
        public void capsule(double x, double y, double z, double a, double b, double c, double radius) {
            if (radius > 0) {
                write(1, x, y, z, a, b, c, radius);
            }
        }

        /**
         * Takes half extents, not full sizes; a box with any extent that is zero, negative or NaN
         * is skipped.
         */
        public void box(double x, double y, double z, double alongX, double alongY, double alongZ) {
            if (alongX > 0 && alongY > 0 && alongZ > 0) {
                write(2, x, y, z, alongX, alongY, alongZ);
            }
        }

        // A ball of spikes around the origin; the seed is reduced modulo 1000003 and sets the phase.
        public void spikes(double spikes, double length, double radius, double seed) {
            if (spikes >= 1 && length > 0 && radius > 0 && Double.isFinite(seed)) {
                // A negative seed is truncated toward zero and then mapped into [0, 1000003), so
                // -1 becomes 1000002. The decoder also checks the count against the parts already
                // decoded.
                write(3, Math.min(MAX_PARTS, Math.floor(spikes)), length, radius,
                        Math.floorMod((long) seed, 1000003));
            }
        }

        public SharedShape build() {
            // Going through decode puts builder output under the same limits, so build returns
            // null when nothing was written or the shape exceeds MAX_RADIUS.
            return SharedShape.decode(Base64.getEncoder().encodeToString(bytes.toByteArray()));
        }
    }

    /**
     * Decoded parts, with spike records already expanded into one capsule each.
     */
    private final List<Part> parts;

    /**
     * Distance from the origin to the farthest point of any part; hits uses it for its early
     * reject.
     */
    private final double radius;

    /**
     * Like radius, but a capsule counts only to its farther end, without its thickness; boxes
     * count in full.
     */
    private final double reach;

    /**
     * The exact base64 string this shape was decoded from, kept so it can be passed on without
     * encoding again.
     */
    private final String wire;

    private SharedShape(List<Part> parts, String wire) {
        this.parts = List.copyOf(parts);

        this.wire = wire;

        double bound = 0;

        double bodyReach = 0;

        for (Part part : parts) {
            // A box spans to its farthest corner. With centre (3, 0, 0) and half extents (1, 1, 1)
            // that is the length of (4, 1, 1), about 4.24. A capsule spans to its farther end plus
            // its radius.
            double span = part.box
                    ? length(Math.abs(part.x) + part.a, Math.abs(part.y) + part.b, Math.abs(part.z) + part.c)
                    : Math.max(length(part.x, part.y, part.z), length(part.a, part.b, part.c)) + part.radius;

            bound = Math.max(bound, span);

            // A capsule from the origin to (3, 4, 0) with radius 1 gives a span of 6 but a body
            // reach of 5.
            bodyReach = Math.max(bodyReach, part.box ? span : span - part.radius);
        }

        radius = bound;

        reach = bodyReach;
    }

    public List<Part> parts() {
        return parts;
    }

    public double radius() {
        return radius;
    }

    public String wire() {
        return wire;
    }

    // Measured against the reach without capsule radii when there is one, else the full radius.
    public double scaleForLength(double length) {
        // Decoded shapes are never empty and every part has positive size, so radius is positive
        // and this never divides by zero. With reach 10, a length of 5 gives 0.5.
        double body = reach > 0 ? reach : radius;

        // A negative length gives 0 and a length past the body gives 1.
        return Math.max(0, Math.min(1, length / body));
    }

    // Wire format: a type byte followed by floats - 1 = capsule (x, y, z, a, b, c, radius),
    // 2 = box (centre, half extents), 3 = spikes (count, length, radius, seed).
    // Any malformed or out-of-range part rejects the whole shape.
    public static SharedShape decode(String wire) {
        // 1024 base64 characters decode to at most 768 bytes.
        if (wire.isEmpty() || wire.length() > 1024) {
            return null;
        }

        List<Part> parts = new ArrayList<>();

        // Bad base64 throws IllegalArgumentException, and a record cut short throws EOFException,
        // an IOException; both reach the catch and reject the shape.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(wire)))) {
            // On a byte-array stream available() is the exact number of unread bytes, so the loop
            // ends right after the last whole record.
            while (in.available() > 0) {
                int type = in.readUnsignedByte();

                if (type == 3) {
                    // The float is truncated toward zero, and NaN becomes 0, which the count check
                    // rejects.
                    int count = (int) in.readFloat();

                    double spikeLength = in.readFloat();

                    double spikeRadius = in.readFloat();

                    double seed = in.readFloat();

                    // Each spike reaches spikeLength + spikeRadius from the origin, which is what
                    // bounds the shape's radius here.
                    if (!(count >= 1 && count <= MAX_PARTS - parts.size()
                            && spikeLength > 0 && spikeRadius > 0
                            && !(spikeLength + spikeRadius > MAX_RADIUS)
                            && Double.isFinite(seed))) {
                        return null;
                    }

                    // The phase comes only from the seed, so the same wire always expands to the
                    // same spikes.
                    double angle = seed * 6.283166457680213e-06;
                    // Each spike turns by this angle, about 2.4 radians, around the y axis from
                    // the one before it.
                    double step = Math.PI * (3 - Math.sqrt(5));

                    // Spread the spikes over a sphere with the golden-angle spiral.
                    for (int i = 0; i < count; i++) {
                        // The half-step offset keeps y strictly inside (-1, 1), so no spike sits
                        // on a pole. With one spike, y is 0.
                        double fraction = (i + 0.5) / count;

                        // y falls in even steps from near 1 to near -1; with 4 spikes it takes
                        // 0.75, 0.25, -0.25 and -0.75.
                        double y = 1 - 2 * fraction;

                        // Radius of the circle at height y on the unit sphere, so every direction
                        // has length 1 and every spike ends exactly spikeLength from the origin.
                        double planar = Math.sqrt(1 - y * y);

                        double theta = angle + step * i;

                        // StrictMath keeps the expansion identical on every platform.
                        parts.add(new Part(false, 0, 0, 0,
                            spikeLength * planar * StrictMath.cos(theta), spikeLength * y,
                            spikeLength * planar * StrictMath.sin(theta), spikeRadius));
                    }

                    // Spike capsules do not pass through the per-value checks below; their count
                    // and size were checked above.
                    continue;
                }

                // An unknown type byte, including 0, rejects the shape, because the number of
                // floats that follow is not known.
                if (type != 1 && type != 2) {
                    return null;
                }

                double x = in.readFloat();
                double y = in.readFloat();
                double z = in.readFloat();

                double a = in.readFloat();
                double b = in.readFloat();
                double c = in.readFloat();

                // Boxes carry six floats and capsules seven.
                double r = type == 1 ? in.readFloat() : 0;

                // The limit is checked after the part is read, so a part over the limit rejects
                // the whole shape.
                if (parts.size() >= MAX_PARTS) {
                    return null;
                }

                // This bounds single values only. The combined extent is checked against
                // MAX_RADIUS after decoding.
                if (!finiteLocal(x, y, z, a, b, c, r)
                        || (type == 1 ? r <= 0 : a <= 0 || b <= 0 || c <= 0)) {
                    return null;
                }

                // Type 2 becomes a box; capsules keep r, and boxes store 0.
                parts.add(new Part(type == 2, x, y, z, a, b, c, r));
            }
        } catch (IllegalArgumentException | IOException ignored) {
            // not base64, or truncated
            return null;
        }

        // The MAX_RADIUS check can only run once the constructor has computed radius.
        SharedShape shape = new SharedShape(parts, wire);

        // An empty shape or one reaching past MAX_RADIUS is rejected even if every part was valid.
        return shape.radius <= MAX_RADIUS && !parts.isEmpty() ? shape : null;
    }

    // True when every value is finite and within MAX_RADIUS.
    private static boolean finiteLocal(double... values) {
        for (double v : values) {
            if (!Double.isFinite(v) || Math.abs(v) > MAX_RADIUS) {
                return false;
            }
        }
        return true;
    }

    private static double length(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * With age 5 and segmentLife 20 this gives 0.25. Past the segment's life it stays at 1.
     */
    public static double scale(double age, int segmentLife) {
        // segmentLife is widened to double before dividing, so 5 / 20 gives 0.25 rather than 0;
        // negative ages give 0.
        return Math.max(0, Math.min(1, age / segmentLife));
    }

    // The world box is moved into shape-local space and divided by the scale instead of scaling the shape.
    public boolean hits(AABB worldBox, double originX, double originY, double originZ, double scale, double[] breakpoints) {
        // The negated form also rejects NaN.
        if (!(scale > 0)) {
            return false;
        }

        // Dividing by a positive scale keeps each minimum coordinate below its maximum.
        AABB box = new AABB(
            (worldBox.minX - originX) / scale, (worldBox.minY - originY) / scale, (worldBox.minZ - originZ) / scale,
            (worldBox.maxX - originX) / scale, (worldBox.maxY - originY) / scale, (worldBox.maxZ - originZ) / scale);

        // Early reject: the box lies outside the shape's bounding sphere.
        if (distanceSquared(0, 0, 0, box) > radius * radius) {
            // The distance is zero when the origin lies inside the box, so a box that contains the
            // shape's centre always passes this check.
            return false;
        }

        // Returns on the first overlapping part, so the order of parts changes only the speed, not
        // the result.
        for (Part part : parts) {
            if (part.box) {
                // Touching faces count as overlap.
                if (part.x + part.a >= box.minX && part.x - part.a <= box.maxX
                    && part.y + part.b >= box.minY && part.y - part.b <= box.maxY
                    && part.z + part.c >= box.minZ && part.z - part.c <= box.maxZ) {
                    return true;
                }

                continue;
            }

            if (capsuleHits(part, box, breakpoints)) {
                return true;
            }
        }

        return false;
    }

    // The segment is split where it crosses the box's slabs; on each piece the squared distance
    // to the box is a quadratic, minimised in closed form and clamped to the piece.
    private static boolean capsuleHits(Part part, AABB box, double[] breakpoints) {
        double r = part.radius;

        // Quick reject against the capsule's axis-aligned bounds.
        if (max(part.x, part.a) + r < box.minX || min(part.x, part.a) - r > box.maxX
                || max(part.y, part.b) + r < box.minY || min(part.y, part.b) - r > box.maxY
                || max(part.z, part.c) + r < box.minZ || min(part.z, part.c) - r > box.maxZ) {
            return false;
        }

        // Direction from the first end (x, y, z) to the second (a, b, c); points on the segment
        // are part.x + dx * t for t in [0, 1].
        double dx = part.a - part.x;
        double dy = part.b - part.y;
        double dz = part.c - part.z;

        // The caller's breakpoints array must hold at least 8 entries: the two ends plus up to two
        // crossings per axis.
        breakpoints[0] = 0;
        breakpoints[1] = 1;

        int points = 2;

        // Each call appends at most two entries, so points ends between 2 and 8.
        points = crossings(breakpoints, points, part.x, dx, box.minX, box.maxX);
        points = crossings(breakpoints, points, part.y, dy, box.minY, box.maxY);
        points = crossings(breakpoints, points, part.z, dz, box.minZ, box.maxZ);

        // Equal crossings only make zero-length pieces, which add no hits.
        Arrays.sort(breakpoints, 0, points);

        // Neighbouring sorted breakpoints bound the pieces; with no crossings there is a single
        // piece, [0, 1].
        for (int i = 1; i < points; i++) {
            double lo = breakpoints[i - 1];
            double hi = breakpoints[i];

            // Inside one piece no axis crosses a slab face, so the gaps at the midpoint show which
            // axes stay outside for the whole piece.
            double t = (lo + hi) * 0.5;

            double px = part.x + dx * t;
            double py = part.y + dy * t;
            double pz = part.z + dz * t;

            double gx = gap(px, box.minX, box.maxX);
            double gy = gap(py, box.minY, box.maxY);
            double gz = gap(pz, box.minZ, box.maxZ);

            // Only axes outside the box contribute to the distance on this piece.
            double ux = gx == 0 ? 0 : dx;
            double uy = gy == 0 ? 0 : dy;
            double uz = gz == 0 ? 0 : dz;

            double quadratic = ux * ux + uy * uy + uz * uz;

            // Across a piece each gap changes linearly as g + u(s - t), so the squared distance is
            // least at s = t - (g·u)/(u·u). If u is zero the distance is constant across the
            // piece.
            double vertex = quadratic == 0
                ? t
                : Math.max(lo, Math.min(hi, t - (gx * ux + gy * uy + gz * uz) / quadratic));

            // Take a segment from (-2, 0, 0) to (2, 0, 0) with radius 0.5 and a box spanning x 1
            // to 3, y 0.4 to 2 and z -1 to 1. The x crossing at 0.75 gives the piece [0.75, 1],
            // whose midpoint lies 0.4 below the box, and 0.16 <= 0.25 makes it a hit.
            if (distanceSquared(part.x + dx * vertex, part.y + dy * vertex, part.z + dz * vertex, box) <= r * r) {
                return true;
            }
        }

        return false;
    }

    private static double max(double first, double second) {
        return Math.max(first, second);
    }

    private static double min(double first, double second) {
        return Math.min(first, second);
    }

    // Appends the segment parameters strictly inside (0, 1) where it crosses the slab [min, max].
    private static int crossings(double[] out, int n, double origin, double direction, double min, double max) {
        // A segment parallel to the slab never crosses its faces.
        if (direction == 0) {
            return n;
        }

        // Parameters where the segment meets the min and max planes. With a negative direction,
        // low is larger than high, which has no effect because the breakpoints are sorted later.
        double low = (min - origin) / direction;
        double high = (max - origin) / direction;

        // Values of exactly 0 or 1 are left out because the ends are already breakpoints.
        if (low > 0 && low < 1) {
            out[n++] = low;
        }

        if (high > 0 && high < 1) {
            out[n++] = high;
        }

        return n;
    }

    // Signed distance from v to the interval [min, max], zero inside.
    private static double gap(double v, double min, double max) {
        // On [1, 3], v = 5 gives 2 and v = 0 gives -1.
        return v < min ? v - min : v > max ? v - max : 0;
    }

    private static double distanceSquared(double px, double py, double pz, AABB box) {
        double dx = gap(px, box.minX, box.maxX);
        double dy = gap(py, box.minY, box.maxY);
        double dz = gap(pz, box.minZ, box.maxZ);

        return dx * dx + dy * dy + dz * dz;
    }
}
