/*
 * Carries one render event as a key, an id, a dimension name, a position, four numbers and two
 * text fields, together with its wire form and a validity check. read and write must keep the same
 * field order and the same string caps of 64, 256 and 512.
 */
package net.lanvirel.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record RenderEventData(String key, UUID id, String dimension, double x,
                              double y, double z, double n1, double n2, double n3, double n4,
                              String text1, String text2) {
    /**
     * Rejects null, blank or over-long strings and any NaN or infinite double; read itself never
     * calls this.
     */
    public boolean valid() {
        return key != null && !key.isBlank() && key.length() <= 64 && id != null && dimension != null && dimension.length() <= 256 && text1 != null && text1.length() <= 512 && text2 != null && text2.length() <= 512 && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && Double.isFinite(n1) && Double.isFinite(n2) && Double.isFinite(n3) && Double.isFinite(n4);
    }
    /**
     * Fields are decoded in exactly the order write emits them, and readUtf throws when a string
     * exceeds its cap.
     */
    public static RenderEventData read(FriendlyByteBuf b) {
        return new RenderEventData(b.readUtf(64), b.readUUID(), b.readUtf(256), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readUtf(512), b.readUtf(512));
    }
    public void write(FriendlyByteBuf b) {
        b.writeUtf(key, 64);
        b.writeUUID(id);
        b.writeUtf(dimension, 256);
        b.writeDouble(x);
        b.writeDouble(y);
        b.writeDouble(z);
        b.writeDouble(n1);
        b.writeDouble(n2);
        b.writeDouble(n3);
        b.writeDouble(n4);
        b.writeUtf(text1, 512);
        b.writeUtf(text2, 512);
    }
}
