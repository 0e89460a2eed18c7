package com.google.android.exoplayer2.b;

import android.media.MediaCodec;
import android.os.Build;

/**
 * Holds the encryption parameters of a sample and mirrors them into a platform CryptoInfo.
 */
public final class b {
    // initialization vector
    public byte[] a_4;
    // key
    public byte[] b_3;
    // encryption mode
    public int c;
    // clear bytes per subsample
    public int[] d;
    // encrypted bytes per subsample
    public int[] e;
    // number of subsamples
    public int f;
    // pattern: encrypted blocks
    public int g;
    // pattern: clear blocks
    public int h;
    // CryptoInfo needs API 16, its pattern needs API 24
    private final MediaCodec.CryptoInfo i = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? b() : null;
    /**
     * Only built on API 24+, where i is non-null because that level also passes the API 16 check.
     */
    private final a j = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new a(i) : null;

    public b() {
    }

    /**
     * Resets the pattern to 0/0 on every call, so a pattern from an earlier sample never carries
     * over.
     */
    public void a(int numSubSamples, int[] numBytesOfClearData, int[] numBytesOfEncryptedData, byte[] key, byte[] iv, int mode) {
        this.f = numSubSamples;
        this.d = numBytesOfClearData;
        this.e = numBytesOfEncryptedData;
        this.b_3 = key;
        this.a_4 = iv;
        this.c = mode;
        this.g = 0;
        this.h = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Below API 16 only the fields are stored and a() returns null.
            this.c();
        }

    }

    public MediaCodec.CryptoInfo a() {
        return this.i;
    }

    private MediaCodec.CryptoInfo b() {
        return new MediaCodec.CryptoInfo();
    }

    /**
     * Copies the arrays by reference, so later changes to d or e show through the CryptoInfo.
     */
    private void c() {
        this.i.numSubSamples = this.f;
        this.i.numBytesOfClearData = this.d;
        this.i.numBytesOfEncryptedData = this.e;
        this.i.key = this.b_3;
        this.i.iv = this.a_4;
        this.i.mode = this.c;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.j.a(this.g, this.h);
        }

    }

    private static final class a {
        private final MediaCodec.CryptoInfo a;
        private final MediaCodec.CryptoInfo.Pattern b;

        private a(MediaCodec.CryptoInfo cryptoInfo) {
            this.a = cryptoInfo;
            // One Pattern is reused and overwritten on every call instead of allocating one per
            // sample.
            this.b = new MediaCodec.CryptoInfo.Pattern(0, 0);
        }

        private void a(int encryptedBlocks, int clearBlocks) {
            this.b.set(encryptedBlocks, clearBlocks);
            this.a.setPattern(this.b);
        }
    }
}
