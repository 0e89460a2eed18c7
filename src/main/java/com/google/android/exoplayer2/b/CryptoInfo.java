package com.google.android.exoplayer2.b;

import android.media.MediaCodec;
import android.os.Build;

/**
 * Holds the encryption parameters of a sample and mirrors them into a platform CryptoInfo.
 */
public final class CryptoInfo {
    // initialization vector
    public byte[] iv;
    // key
    public byte[] key;
    // encryption mode
    public int mode;
    // clear bytes per subsample
    public int[] numBytesOfClearData;
    // encrypted bytes per subsample
    public int[] numBytesOfEncryptedData;
    // number of subsamples
    public int numSubSamples;
    // pattern: encrypted blocks
    public int encryptedBlocks;
    // pattern: clear blocks
    public int clearBlocks;
    // CryptoInfo needs API 16, its pattern needs API 24
    private final MediaCodec.CryptoInfo frameworkCryptoInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? newFrameworkCryptoInfo() : null;
    /**
     * Only built on API 24+, where frameworkCryptoInfo is non-null because that level also passes the API 16 check.
     */
    private final PatternHolder patternHolder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new PatternHolder(frameworkCryptoInfo) : null;

    /**
     * Below API 16 this object only stores the fields. getFrameworkCryptoInfo() then stays null.
     */
    public CryptoInfo() {
    }

    /**
     * Resets the pattern to 0/0 on every call, so a pattern from an earlier sample never carries
     * over.
     */
    public void set(int numSubSamples, int[] numBytesOfClearData, int[] numBytesOfEncryptedData, byte[] key, byte[] iv, int mode) {
        this.numSubSamples = numSubSamples;
        this.numBytesOfClearData = numBytesOfClearData;
        this.numBytesOfEncryptedData = numBytesOfEncryptedData;
        this.key = key;
        this.iv = iv;
        this.mode = mode;
        // These are cleared before the mirror step, so updateFrameworkCryptoInfo passes 0/0 to the
        // platform pattern.
        this.encryptedBlocks = 0;
        this.clearBlocks = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Below API 16 only the fields are stored and getFrameworkCryptoInfo() returns null.
            this.updateFrameworkCryptoInfo();
        }

    }

    /**
     * Returns the same object on every call, so a caller holding it sees each later set().
     */
    public MediaCodec.CryptoInfo getFrameworkCryptoInfo() {
        return this.frameworkCryptoInfo;
    }

    private MediaCodec.CryptoInfo newFrameworkCryptoInfo() {
        return new MediaCodec.CryptoInfo();
    }

    /**
     * Copies the arrays by reference, so later changes to either byte-count array show through the CryptoInfo.
     */
    private void updateFrameworkCryptoInfo() {
        // Only reached at API 16+, where frameworkCryptoInfo is non-null.
        this.frameworkCryptoInfo.numSubSamples = this.numSubSamples;
        this.frameworkCryptoInfo.numBytesOfClearData = this.numBytesOfClearData;
        this.frameworkCryptoInfo.numBytesOfEncryptedData = this.numBytesOfEncryptedData;
        this.frameworkCryptoInfo.key = this.key;
        this.frameworkCryptoInfo.iv = this.iv;
        this.frameworkCryptoInfo.mode = this.mode;
        // This must be the same check that built patternHolder. A looser one would call set on a
        // null holder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.patternHolder.set(this.encryptedBlocks, this.clearBlocks);
        }

    }

    private static final class PatternHolder {
        private final MediaCodec.CryptoInfo frameworkCryptoInfo;
        private final MediaCodec.CryptoInfo.Pattern pattern;

        private PatternHolder(MediaCodec.CryptoInfo frameworkCryptoInfo) {
            this.frameworkCryptoInfo = frameworkCryptoInfo;
            // One Pattern is reused and overwritten on every call instead of allocating one per
            // sample.
            this.pattern = new MediaCodec.CryptoInfo.Pattern(0, 0);
        }

        /**
         * setPattern runs on every call, so a Pattern someone put on the CryptoInfo directly is
         * replaced by this shared one.
         */
        private void set(int encryptedBlocks, int clearBlocks) {
            this.pattern.set(encryptedBlocks, clearBlocks);
            this.frameworkCryptoInfo.setPattern(this.pattern);
        }
    }
}
