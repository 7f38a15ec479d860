/*
 * Decompresses ZSTD-compressed Arrow IPC buffers with a pure-Java decoder and refuses to compress.
 * Each compressed buffer carries an 8-byte uncompressed-length prefix, read through the inherited
 * readUncompressedLength. The ZSTD frame that follows is decoded into a newly allocated buffer of
 * exactly that length.
 */
package com.amazon.athena.client.results;

import io.airlift.compress.zstd.ZstdDecompressor;

import java.nio.ByteBuffer;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.compression.AbstractCompressionCodec;
import org.apache.arrow.vector.compression.CompressionUtil;

/**
 * {@link AbstractCompressionCodec} that handles
 * {@link org.apache.arrow.vector.compression.CompressionUtil.CodecType#ZSTD} using
 * Airlift's pure-Java {@link ZstdDecompressor}.
 */
final class AircompressorZstdCompressionCodec extends AbstractCompressionCodec {

    private static final long LENGTH_PREFIX_SIZE = 8;

    private final ZstdDecompressor decompressor = new ZstdDecompressor();

    @Override
    protected ArrowBuf doCompress(BufferAllocator allocator, ArrowBuf uncompressedBuffer) {
        throw new UnsupportedOperationException("ZSTD compression is not supported");
    }

    @Override
    protected ArrowBuf doDecompress(BufferAllocator allocator, ArrowBuf compressedBuffer) {
        long uncompressedLength = readUncompressedLength(compressedBuffer);
        // Both lengths must fit in an int for the NIO views, and toIntExact throws
        // ArithmeticException otherwise. For example, a buffer with writerIndex 108 holds 100
        // compressed bytes starting at offset 8.
        int outputLength = Math.toIntExact(uncompressedLength);
        int compressedLength = Math.toIntExact(compressedBuffer.writerIndex() - LENGTH_PREFIX_SIZE);
        ArrowBuf output = allocator.buffer(uncompressedLength);
        try {
            ByteBuffer inputBuffer = compressedBuffer.nioBuffer(LENGTH_PREFIX_SIZE, compressedLength);
            ByteBuffer outputBuffer = output.nioBuffer(0, outputLength);
            decompressor.decompress(inputBuffer, outputBuffer);
            // A short decode would leave trailing output bytes never written, so it is rejected
            // instead of returning a partly filled buffer.
            if (outputBuffer.position() != uncompressedLength) {
                throw new IllegalArgumentException(
                        "Arrow ZSTD buffer decoded to fewer bytes than its length prefix");
            }
            output.writerIndex(uncompressedLength);
            return output;
        } catch (RuntimeException | Error e) {
            output.close();
            throw e;
        }
    }

    @Override
    public CompressionUtil.CodecType getCodecType() {
        return CompressionUtil.CodecType.ZSTD;
    }
}
