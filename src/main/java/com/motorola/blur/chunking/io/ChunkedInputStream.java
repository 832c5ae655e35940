/*
 * Presents a stream of signed, varint-framed chunks as an ordinary InputStream of their payload
 * bytes. A single Chunk object is reused. Whenever its buffer runs out, the read methods have it
 * parse the next frame from the CodedInputStream, check its HMAC through ChunkSignature, and only
 * then adopt the new offset, key, length and data. A frame of length zero marks the end, and every
 * later read returns -1. Format and signature errors surface as the IOException subclasses
 * declared at the end.
 */
package com.motorola.blur.chunking.io;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;

public class ChunkedInputStream extends InputStream {
    public static class Chunk {
        private static final byte[] EMPTY_BUFFER = new byte[0];
        private int offset;
        private String dataKey;
        private int length;
        private boolean loaded;
        private ByteBuffer buffer;
        private byte[] padding;

        /**
         * Frames are read as offset, key length, key, data length, data, padding length, padding,
         * signature length and signature, with each count a raw varint32. Offset, key, length and
         * buffer are stored only after the signature matches.
         */
        private void loadFromInputStream(final String authToken, final CodedInputStream input) throws IOException {
            // For example, after a frame at offset 0 with length 100, the next keyless frame must
            // claim offset 100. Before any frame both values are 0, so a first keyless frame must
            // start at 0.
            final int expectedOffset = this.offset + this.length;

            // stuff from our parsed protobuf
            int offset = input.readRawVarint32();

            // read the data key if we have one
            String dataKeyString = null;
            int keyLen = input.readRawVarint32();
            if ((keyLen > 1024) || (keyLen < 0)) {
                // this prevents us from trying to allocate something ridiculous and
                // guarentees we are dealing with a reasonable length for keys.
                throw new BadKeyLengthException();
            }
            else if (keyLen > 0) {
                byte[] keyBytes = input.readRawBytes(keyLen);
                dataKeyString = new String(keyBytes, "UTF-8");
            }
            else if (offset != expectedOffset) {
                throw new BadChunkException("Bad chunk found the expected offset of " + expectedOffset + " does not match the chunk offset of " + offset);
            }

            int length = input.readRawVarint32();
            // Negative values and lengths over 524288 bytes are rejected before anything is
            // allocated.
            if ((length > (512 * 1024)) || (length < 0)) {
                // prevent us from allocating something ridiculous for our chunk
                throw new BadChunkLengthException();
            }
            ByteBuffer buffer = null;
            if (length > 0) {
                byte[] bytes = input.readRawBytes(length);
                buffer = ByteBuffer.wrap(bytes);
            }

            // read the padding if we have one
            int paddingLen = input.readRawVarint32();
            this.padding = null;
            if (paddingLen > 0) {
                this.padding = input.readRawBytes(paddingLen);
            }

            int siglen = input.readRawVarint32();
            // With no auth token, ChunkSignature returns an empty signature, so only a zero-length
            // client signature passes compare.
            byte[] clientsig = input.readRawBytes(siglen);

            byte[] serversig = null;
            try {
                serversig = ChunkSignature.calculate(authToken, dataKeyString, offset, (buffer == null) ? EMPTY_BUFFER : buffer.array(), 0, (buffer == null) ? 0 : buffer.limit(), this.padding);
            }
            catch (InvalidKeyException x) {
                // Rewrapped so the read methods declare only IOException.
                throw new IOException(x.toString());
            }

            if (!ChunkSignature.compare(clientsig, serversig)) {
                throw new BadSignatureException("The message signature in chunk with offset=" + offset + " does not match the calculated signature");
            }

            // well we are fully loaded
            this.offset = offset;
            // A frame without a key or data keeps the earlier key and buffer. For an empty end
            // frame the old buffer is never read, because isEndChunk is then true.
            this.dataKey = (dataKeyString == null) ? this.dataKey : dataKeyString;
            this.length = length;
            this.buffer = (buffer == null) ? this.buffer : buffer;
            this.loaded = true;
        }

        public int getOffset() {
            return this.offset;
        }

        private boolean depleted() {
            // True both for the fresh, never-loaded chunk and for a fully read buffer, and either
            // case triggers the next load.
            return (!this.loaded || (this.buffer == null) || !this.buffer.hasRemaining());
        }

        private boolean isEndChunk() {
            // Requiring loaded keeps the initial chunk, whose length is also 0, from being taken
            // as the end.
            return (this.loaded && (this.length == 0));
        }
    }

    private CodedInputStream decoder;
    private Chunk chunk;
    private int initialOffset;
    private int consumed;
    private String authToken;
    private String key;

    /** Reads the signed chunks that arrive on {@code in}, checked with {@code authToken}. */
    public ChunkedInputStream(InputStream in, String authToken) {
        this.decoder = CodedInputStream.newInstance(in);
        this.chunk = new Chunk();
        // -1 means no frame has been loaded yet; the offset of the first loaded frame replaces it.
        this.initialOffset = -1;
        this.authToken = authToken;
    }

    @Override
    public int read() throws IOException {
        // Here the key is captured before a possible load, so it reflects the earlier chunk.
        // read(byte[], int, int) captures it after loading instead.
        if ((chunk.dataKey != null) && (chunk.dataKey.length() > 0)) {
            key = chunk.dataKey;
        }
        if (chunk.depleted() && !chunk.isEndChunk()) {
            chunk.loadFromInputStream(authToken, decoder);
            if (initialOffset < 0) {
                initialOffset = chunk.getOffset();
            }
        }
        if (chunk.isEndChunk()) {
            return -1;
        }
        else {
            // Masking maps the signed byte to 0..255, so a 0xFF byte is not confused with the -1
            // end marker.
            byte byteval = chunk.buffer.get();
            ++consumed;
            return byteval & 0xff;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Stays -1 until a byte is copied, so reaching the end frame before any data returns -1
        // rather than 0.
        int totalRead = -1;
        if (len == 0) {
            return 0;
        }

        // One call can span several frames. For example, asking for 150 bytes from frames of 100
        // copies 100, loads the next frame, copies 50 and returns 150.
        while (!chunk.isEndChunk() && (len > 0)) {
            if (chunk.depleted() && !chunk.isEndChunk()) {
                chunk.loadFromInputStream(authToken, decoder);
                if (initialOffset < 0) {
                    initialOffset = chunk.getOffset();
                }
                if ((chunk.dataKey != null) && (chunk.dataKey.length() > 0)) {
                    key = chunk.dataKey;
                }
            }

            if (!chunk.isEndChunk()) {
                // setup a target size of either what we have remaining or what we have in the buffer.
                int target = chunk.buffer.remaining();
                target = (target > len) ? len : target;
                chunk.buffer.get(b, off, target);
                off += target;
                len -= target;
                if (totalRead < 0) {
                    totalRead = 0;
                }
                totalRead += target;
            }
        }

        if (totalRead > 0) {
            consumed += totalRead;
        }
        return totalRead;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Each of these extends IOException, so it propagates out of read to callers that catch
     * IOException.
     */
    public static class BadChunkException extends IOException {
        public BadChunkException(String msg) {
            super(msg);
        }
    }

    public static class BadSignatureException extends IOException {
        public BadSignatureException() {
            super();
        }

        public BadSignatureException(String msg) {
            super(msg);
        }
    }

    public static class BadChunkLengthException extends IOException {
    }

    public static class BadKeyLengthException extends IOException {
    }
}
