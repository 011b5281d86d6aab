package se.welrivia.casioreceiptprint;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Builds the command that defines a bitmap as a non-volatile (NV) image
 * in the printer.
 */
public final class NvImage {

    private NvImage() {}

    public static byte[] defineCommand(Bitmap image) {
        // Width rounds down to a multiple of 8, so 579 becomes 576 and the rightmost columns are
        // dropped. Height rounds up, so 170 becomes 176, and the padded rows stay white because
        // rows past getHeight are skipped.
        int width = (image.getWidth() / 8) * 8;
        int height = ((image.getHeight() + 7) / 8) * 8;
        int bands = height / 8;
        byte[] raster = new byte[width * bands];

        /* Column-major packing: each byte holds 8 vertical pixels, top pixel in the high bit. */
        for (int x = 0; x < width; x++) {
            for (int band = 0; band < bands; band++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int y = band * 8 + bit;
                    if (y >= image.getHeight()) continue;
                    int argb = image.getPixel(x, y);
                    int alpha = (argb >>> 24) & 0xff;
                    // Integer luma uses 0.299/0.587/0.114 weights. A dot prints only if the pixel
                    // is at least half opaque and darker than mid-grey, so transparent areas print
                    // white.
                    int luminance = (299 * ((argb >> 16) & 0xff) + 587 * ((argb >> 8) & 0xff) + 114 * (argb & 0xff)) / 1000;
                    if (alpha >= 128 && luminance < 128) {
                        value |= 1 << (7 - bit);
                    }
                }
                // The index x*bands+band keeps all bands of one column next to each other, which
                // gives the column-major order.
                raster[x * bands + band] = (byte) value;
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        /* FS q 1 xL xH yL yH: define one NV image, width and height in units of 8 dots. */
        out.write(0x1c);
        out.write('q');
        out.write(1);
        // For 576x168 the header is xL=72, xH=0, yL=21, yH=0, followed by 576*21 = 12096 raster
        // bytes.
        out.write((width / 8) & 0xff);
        out.write(((width / 8) >> 8) & 0xff);
        out.write(bands & 0xff);
        out.write((bands >> 8) & 0xff);
        out.write(raster, 0, raster.length);
        return out.toByteArray();
    }
}
