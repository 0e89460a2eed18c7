/*
 * Checks that CryptoInfo.set hands every sample field to the platform MediaCodec.CryptoInfo by
 * reference and resets any pattern to 0 encrypted and 0 skipped blocks, and that each
 * ImageDecodeHelpers setter writes the BitmapFactory.Options field it names.
 */
package com.google.android.exoplayer2.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.MediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerHelpersTest {
    @Test
    public void sampleIsMirroredIntoCryptoInfoWithThePatternReset() {
        CryptoInfo sample = new CryptoInfo();
        int[] clear = {1, 2};
        int[] encrypted = {3, 4};
        byte[] key = {5};
        byte[] iv = {6};
        sample.set(2, clear, encrypted, key, iv, MediaCodec.CRYPTO_MODE_AES_CBC);
        MediaCodec.CryptoInfo info = sample.getFrameworkCryptoInfo();
        assertEquals(2, info.numSubSamples);
        // assertSame shows the arrays are shared, not copied.
        assertSame(clear, info.numBytesOfClearData);
        assertSame(encrypted, info.numBytesOfEncryptedData);
        assertSame(key, info.key);
        assertSame(iv, info.iv);
        assertEquals(MediaCodec.CRYPTO_MODE_AES_CBC, info.mode);

        // A pattern of 1 encrypted and 9 skipped blocks set straight on the platform object must
        // be cleared by the next set, which zeroes both counts; this needs SDK 24 or above, where
        // the pattern holder exists.
        info.setPattern(new MediaCodec.CryptoInfo.Pattern(1, 9));
        sample.set(1, clear, encrypted, key, iv, MediaCodec.CRYPTO_MODE_AES_CTR);
        assertEquals(MediaCodec.CRYPTO_MODE_AES_CTR, info.mode);
        assertEquals(0, info.getPattern().getEncryptBlocks());
        assertEquals(0, info.getPattern().getSkipBlocks());
    }

    @Test
    public void optionsHelpersSetTheFieldsTheyName() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        ColorSpace srgb = ColorSpace.get(ColorSpace.Named.SRGB);
        ColorSpace p3 = ColorSpace.get(ColorSpace.Named.DISPLAY_P3);
        ImageDecodeHelpers.setOutConfig(options, Bitmap.Config.RGB_565);
        ImageDecodeHelpers.setInPreferredColorSpace(options, srgb);
        ImageDecodeHelpers.setOutColorSpace(options, p3);
        assertEquals(Bitmap.Config.RGB_565, options.outConfig);
        assertSame(srgb, options.inPreferredColorSpace);
        assertSame(p3, options.outColorSpace);
    }
}
