package com.nordania.spatialManager;

/**
 * Strips HTTP-style chunked transfer framing (hex size, optional extension, CRLF, data, CRLF) from
 * a byte stream that may arrive split across calls.
 */
public class ChunkedTransferDecoder {
    private static final int HEXADECIMAL_SIZE_STATE = 1;
    private static final int CHUNK_EXTENSION_STATE = 2;
    private static final int END_HEADER_STATE = 3;
    private static final int DATA_STATE = 4;
    private static final int END_DATA_STATE = 5;

    private byte[] buffer;
    private int bufferLength;

    private String chunkSizeHexString;
    private int chunkSize;

    private int state;

    public ChunkedTransferDecoder() {
        // Holds undecoded bytes between calls; at most 4096 are kept.
        buffer = new byte[4096];
        bufferLength = 0;

        chunkSizeHexString = new String("");
        chunkSize = 0;

        state = HEXADECIMAL_SIZE_STATE;
    }

    private void initialise() {
        chunkSizeHexString = "";
        chunkSize = 0;
        state = HEXADECIMAL_SIZE_STATE;
    }

    /**
     * Returns the number of payload bytes written to destinationBuffer; bytes of an incomplete
     * chunk stay buffered for the next call.
     */
    public int decode(byte[] sourceBuffer, int sourceSize, byte[] destinationBuffer, int destinationSize)  {
        int processedDataLength = 0;
        int i, j;
        int lastProcessedIndex;

        // Only the most recent data can be kept when the source is larger than the buffer
        int sourceStart = 0;
        // For example a 5000-byte source keeps only its last 4096 bytes.
        if (sourceSize > buffer.length) {
            sourceStart = sourceSize - buffer.length;
        }

        // Check if source size exceeds buffer capcity
        if ((bufferLength + sourceSize - sourceStart) > 4096) {
            // If the new data would overflow, older buffered bytes are dropped rather than the new
            // ones.
            bufferLength = 0;
        }

        // Append the new data to the buffer
        for (i = sourceStart; i < sourceSize; i++) {
            buffer[bufferLength++] = sourceBuffer[i];
        }

        // Reset the decoding parameters
        initialise();

        // Reset the index of the last processed byte
        lastProcessedIndex = -1;

        for (i = 0; i < bufferLength; ) {
            if (state == HEXADECIMAL_SIZE_STATE) {
                while (true) {
                    // Check there is data in the buffer
                    if (i >= bufferLength) {
                        break;
                    }

                    // Check if the chunk size string is larger than it should be
                    if (chunkSizeHexString.length() >= 3) {
                        break;
                    }

                    // Check for end of chunk size string
                    if (buffer[i] == ';') {
                        break;
                    }
                    if (buffer[i] == '\r') {
                        break;
                    }
                    if (buffer[i] == '\n') {
                        break;
                    }

                    // Check if this character is part of a hexadecimal string
                    if (((((char)buffer[i]) >= 'a') && (((char)buffer[i]) <= 'f'))
                            || ((((char)buffer[i]) >= 'A') && (((char)buffer[i]) <= 'F'))
                            || ((((char)buffer[i]) >= '0') && (((char)buffer[i]) <= '9'))) {
                        chunkSizeHexString += ((char)buffer[i]);
                    } else {
                        // Incorrectly formatted header so reset the decoder
                        lastProcessedIndex = i;
                        initialise();
                    }

                    // Process the next header byte
                    i += 1;
                }

                // Stopping at the end of the buffer is not an error; stopping on a non-delimiter
                // means a size longer than three digits.
                if ((i >= bufferLength) || ((buffer[i] != ';') && (buffer[i] != '\r') && (buffer[i] != '\n'))) {
                    if (i != bufferLength) {
                        // Incorrectly formatted header so reset the decoder
                        lastProcessedIndex = i - 1;
                        initialise();
                    }
                } else if (chunkSizeHexString.length() == 0) {
                    // Missing chunk size so skip this byte and reset the decoder
                    lastProcessedIndex = i;
                    i += 1;
                    initialise();
                } else {
                    // Convert the hexadecimal string to its equivalent integer value
                    chunkSize = Integer.valueOf(chunkSizeHexString, 16);

                    // Finished with hexadecimal string so enter the chunk extension state
                    state = CHUNK_EXTENSION_STATE;
                }
            } else if (state == CHUNK_EXTENSION_STATE) {
                // Skip over any extra chunk extension data
                if (buffer[i] == ';') {
                    // Skip over the semicolon
                    i += 1;

                    // Skip until carriage return or end of data buffer
                    while ((i < bufferLength) && (buffer[i] != '\r')) {
                        i += 1;
                    }
                }

                // Check for carriage return
                if ((i < bufferLength) && (buffer[i] == '\r')) {
                    state = END_HEADER_STATE;
                } else {
                    if (i != bufferLength) {
                        // Incorrectly formatted header so reset the decoder
                        lastProcessedIndex = i - 1;
                        initialise();
                    }
                }
            } else if (state == END_HEADER_STATE) {
                if (buffer[i] == '\r') {
                    i += 1;
                }
                if ((i < bufferLength) && (buffer[i] == '\n')) {
                    // Go to next state (data state)
                    i += 1;
                    state = DATA_STATE;
                } else {
                    if (i != bufferLength) {
                        // Incorrectly formatted header so reset the decoder
                        lastProcessedIndex = i - 1;
                        initialise();
                    }
                }
            } else if (state == DATA_STATE) {
                // Check there is enough data in buffer and user output buffer
                if ((i + chunkSize) > bufferLength) {
                    break;
                }
                // A chunk that does not fit the caller's space stays buffered for a later call.
                if (((processedDataLength + chunkSize) > destinationSize)
                        || ((processedDataLength + chunkSize) > destinationBuffer.length)) {
                    break;
                }

                // Copy the chunk data to the output buffer
                while ((i < bufferLength) && (chunkSize > 0)) {
                    destinationBuffer[processedDataLength++] = buffer[i++];

                    // Reduce the size of the current chunk remaining
                    chunkSize -= 1;
                }

                // Check if the full chunk has been read
                lastProcessedIndex = i - 1;
                if (chunkSize == 0) {
                    // Check for correct data chunk footer
                    if ((i < bufferLength) && (buffer[i] == '\r')) {
                        // Go to next state (footer state)
                        state = END_DATA_STATE;
                    } else {
                        if (i != bufferLength) {
                            // Incorrectly formatted footer so reset the decoder
                            lastProcessedIndex = i;
                            initialise();
                        }
                    }
                }
            } else if (state == END_DATA_STATE) {
                if (buffer[i] == '\r') {
                    i += 1;
                }
                if ((i < bufferLength) && (buffer[i] == '\n')) {
                    // Skip over the line feed
                    i += 1;

                    // Reset decoder ready for next chunk and set last processed byte
                    lastProcessedIndex = i - 1;
                    initialise();
                } else {
                    if (i != bufferLength) {
                        // Incorrectly formatted footer so reset the decoder
                        lastProcessedIndex = i - 1;
                        initialise();
                    }
                }
            }
        }

        // Move any unprocessed data to the start of the buffer
        j = 0;
        // lastProcessedIndex is at most bufferLength - 1, so this branch never runs and the shift
        // below handles every case, including -1 where nothing is removed.
        if (lastProcessedIndex == bufferLength) {
            bufferLength = 0;
        } else {
            for (i = lastProcessedIndex + 1; i < bufferLength; i++) {
                buffer[j] = buffer[i];
                j += 1;
            }
            bufferLength -= (lastProcessedIndex + 1);
        }

        return processedDataLength;
    }
}
