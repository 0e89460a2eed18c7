/*
 * Static one-line helpers that open an ExifInterface on a file descriptor and set colour-space and
 * config fields on BitmapFactory.Options.
 */
package com.google.android.exoplayer2.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.ExifInterface;

import java.io.FileDescriptor;
import java.io.IOException;

public final class ImageDecodeHelpers {

    public static ExifInterface newExifInterface(FileDescriptor fd) throws IOException {
        return new ExifInterface(fd);

    }

    /**
     * Writes outConfig directly, a field that decoding normally fills in as output.
     */
    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    /**
     * inPreferredColorSpace is an input to decoding, while outColorSpace in setOutColorSpace is a result field.
     */
    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    /**
     * Likewise assigns the output field outColorSpace directly.
     */
    public static void setOutColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }
}
