package com.valvazo.Autowash.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Part of the stand-in for the app's web service, which can't be had here (see WebServiceStandIn).
 *
 * The images the app loads from URLs (app content and menu items name
 * https://www.carwash-service.example/images/<name>.png): every path under /images/ is answered
 * with a small plain placeholder PNG, one filled circle whose colour follows from the name, so
 * different images differ.
 */
public final class Images {
    private static final int SIZE = 64;

    private Images() {
    }

    public static void register(Map<String, Endpoint> routes) {
        routes.put("/images/*", new Endpoint() {
            public Object handle(Request req) throws IOException {
                return png(java.awt.Color.HSBtoRGB((req.path.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f));
            }
        });
    }

    /** A SIZE x SIZE RGBA PNG: a circle of that colour on a transparent ground. */
    static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        float radius = SIZE / 2f;
        for (int y = 0; y < SIZE; y++) {
            pixels.write(0); // filter: none
            for (int x = 0; x < SIZE; x++) {
                float dx = x + 0.5f - radius, dy = y + 0.5f - radius;
                pixels.write(rgb >> 16 & 255);
                pixels.write(rgb >> 8 & 255);
                pixels.write(rgb & 255);
                pixels.write(dx * dx + dy * dy <= (radius - 1) * (radius - 1) ? 255 : 0);
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
        deflater.write(pixels.toByteArray());
        deflater.close();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerOut = new DataOutputStream(header);
        headerOut.writeInt(SIZE);
        headerOut.writeInt(SIZE);
        headerOut.write(new byte[] {8, 6, 0, 0, 0}); // 8 bits, RGBA, deflate, no filter set, no interlace
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
