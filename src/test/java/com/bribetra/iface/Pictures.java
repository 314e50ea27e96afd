package com.bribetra.iface;

import com.bribetra.commons.img.RawBGRImage;

/**
 * Draws the test pictures: textured ellipses ("faces") on a plain light background.
 */
final class Pictures {

    static final int BACKGROUND = 230;

    private Pictures() {
    }

    static RawBGRImage blank(int width, int height) {
        byte[] pixels = new byte[width * height * 3];
        java.util.Arrays.fill(pixels, (byte) BACKGROUND);
        return new RawBGRImage(width, height, pixels);
    }

    /**
     * An ellipse centred at (cx, cy) whose texture, fixed to the ellipse, depends on pattern;
     * pattern -1 draws it flat.
     */
    static RawBGRImage face(RawBGRImage image, int cx, int cy, int rx, int ry, int pattern) {
        for (int y = cy - ry; y <= cy + ry; y++) {
            for (int x = cx - rx; x <= cx + rx; x++) {
                double u = (x - cx) / (double) rx, v = (y - cy) / (double) ry;
                if (u * u + v * v > 1 || x < 0 || y < 0 || x >= image.width || y >= image.height) {
                    continue;
                }
                // Adding 1000 keeps dx and dy non-negative for radii under 1000. Integer division
                // and % 2 then don't break at the centre, where a negative remainder would give a
                // shade of -40.
                int dx = x - cx + 1000, dy = y - cy + 1000;
                // Flat faces are 90; textured ones alternate between 40 and 120.
                int shade = pattern < 0 ? 90
                        : pattern % 2 == 0 ? 40 + 80 * (((dx / (3 + pattern)) + (dy / 5)) % 2)
                        : 40 + 80 * ((dx * dx / 7 + dy * (pattern + 2)) / 9 % 2);
                int i = (y * image.width + x) * 3;
                image.pixelData[i] = (byte) shade;
                image.pixelData[i + 1] = (byte) (shade + 20);
                // -1 & 1 is 1, so flat faces also lose 20 on this channel.
                image.pixelData[i + 2] = (byte) (shade + 40 - 20 * (pattern & 1));
            }
        }
        return image;
    }

    /** The picture most tests use: a large face on the left, a smaller one on the right. */
    static RawBGRImage twoFaces() {
        return face(face(blank(320, 200), 80, 100, 50, 62, 0), 230, 100, 35, 44, 1);
    }

    /** A 5 x 5 box blur. */
    static RawBGRImage blurred(RawBGRImage image) {
        // Reads from the source and writes to a copy, so the 2-pixel border keeps its values and
        // blurred pixels never feed later sums.
        byte[] out = image.pixelData.clone();
        for (int y = 2; y < image.height - 2; y++) {
            for (int x = 2; x < image.width - 2; x++) {
                for (int c = 0; c < 3; c++) {
                    int sum = 0;
                    for (int k = 0; k < 25; k++) {
                        // & 0xFF reads the byte unsigned; shades above 127 would otherwise add in
                        // as negative.
                        sum += image.pixelData[((y + k / 5 - 2) * image.width + x + k % 5 - 2) * 3 + c] & 0xFF;
                    }
                    out[(y * image.width + x) * 3 + c] = (byte) (sum / 25);
                }
            }
        }
        return new RawBGRImage(image.width, image.height, out);
    }

    static int pixel(RawBGRImage image, int x, int y, int channel) {
        return image.pixelData[(y * image.width + x) * 3 + channel] & 0xFF;
    }
}
