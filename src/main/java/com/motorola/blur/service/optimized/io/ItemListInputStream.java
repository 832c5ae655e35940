/*
 * Adapts a protobuf CodedInputStream to the InputStream API, reading one raw byte per call and
 * counting the bytes consumed.
 */
package com.motorola.blur.service.optimized.io;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.io.InputStream;

public class ItemListInputStream extends InputStream {
    private CodedInputStream input;
    private int consumed;
    
    public ItemListInputStream(InputStream in) {
        input = CodedInputStream.newInstance(in);
    }

    @Override
    public int read() throws IOException {
        byte val = input.readRawByte();
        consumed++;
        // The two masks together equal val & 0xff, so a byte 0xFF comes back as 255, not -1.
        return (val & 0x7f) | (val & 0x80);
    }

    public static class IllegalLengthException extends IOException {}
}
