/*
 * Supplies codecs for reading Arrow IPC data: ZSTD goes to the local pure-Java decoder, and every
 * other codec type goes to Arrow's commons-compress factory.
 */
package com.amazon.athena.client.results;

import org.apache.arrow.compression.CommonsCompressionFactory;
import org.apache.arrow.vector.compression.CompressionCodec;
import org.apache.arrow.vector.compression.CompressionUtil;

/**
 * {@link CompressionCodec.Factory} that delegates to Arrow's {@link CommonsCompressionFactory} for
 * other codecs, but supplies {@link AircompressorZstdCompressionCodec} for Athena's Arrow IPC ZSTD
 * buffer decompression.
 */
final class AthenaCompressionFactory implements CompressionCodec.Factory {

    /**
     * Single shared instance; the private constructor below prevents others.
     */
    static final AthenaCompressionFactory INSTANCE = new AthenaCompressionFactory();

    private AthenaCompressionFactory() {
    }

    @Override
    public CompressionCodec createCodec(CompressionUtil.CodecType codecType) {
        if (codecType == CompressionUtil.CodecType.ZSTD) {
            // A new codec per call, so each codec holds its own decompressor.
            return new AircompressorZstdCompressionCodec();
        }
        return CommonsCompressionFactory.INSTANCE.createCodec(codecType);
    }

    @Override
    public CompressionCodec createCodec(CompressionUtil.CodecType codecType, int compressionLevel) {
        // The compression level is ignored for ZSTD because that codec only decompresses; other
        // types pass it on.
        if (codecType == CompressionUtil.CodecType.ZSTD) {
            return new AircompressorZstdCompressionCodec();
        }
        return CommonsCompressionFactory.INSTANCE.createCodec(codecType, compressionLevel);
    }
}
