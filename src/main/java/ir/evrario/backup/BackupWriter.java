/*
 * Serializes a backup document either into a byte array or straight onto a caller's stream. Writes
 * to the stream pass through a wrapper that caps how many bytes may reach the destination.
 */
package ir.evrario.backup;

import java.io.IOException;
import java.io.OutputStream;

public final class BackupWriter {
    private final BackupSerializer serializer;
    private final int maxBytes;

    /**
     * Sets the default cap to 32 MiB (33554432 = 32 × 1024 × 1024).
     */
    public BackupWriter(BackupSerializer serializer) {
        this(serializer, 33554432);
    }

    /**
     * A cap of 0 refuses any write that is not empty.
     */
    BackupWriter(BackupSerializer serializer, int maxBytes) {
        if (serializer == null) throw new IllegalArgumentException("Backup serializer is required.");
        this.serializer = serializer;
        this.maxBytes = maxBytes;
    }

    /** Returns the serialized document as UTF-8 bytes. */
    public byte[] createUtf8Bytes(BackupDocument document) {
        return serializer.serializeUtf8(document);
    }

    /** Writes the document to the destination, failing once more than maxBytes would be written. */
    public String write(BackupDocument document, OutputStream destination) throws IOException {
        if (destination == null) throw new IOException("Backup destination could not be opened.");
        return serializer.writeUtf8(document, new OutputStream() {
            // Counts down from maxBytes and reserves before each write, so an oversized chunk is
            // refused whole. With a cap of 10, writes of 6 then 5 leave 4, and the 5-byte write
            // throws TOO_LARGE with none of it written; the first 6 bytes have already gone out.
            private int remaining = maxBytes;
            @Override public void write(int value) throws IOException { reserve(1); destination.write(value); }
            @Override public void write(byte[] bytes, int offset, int length) throws IOException {
                reserve(length); destination.write(bytes, offset, length);
            }
            // close is not overridden, so closing the wrapper leaves the destination open for the
            // caller.
            @Override public void flush() throws IOException { destination.flush(); }
            private void reserve(int bytes) throws IOException {
                if (bytes > remaining) {
                    throw new BackupReadException(
                            BackupReadException.Error.TOO_LARGE,
                            "Backup exceeds the maximum supported size.");
                }
                remaining -= bytes;
            }
        });
    }
}
