package com.motorola.blur.chunking.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ChunkSignature {
    private static final byte[] EMPTY_SIGNATURE = new byte[0];

    public static byte[] calculate(final String authToken, final String dataKey, final int offset, final byte[] data, final int dataOffset, final int length, final byte[] padding) throws InvalidKeyException {
        // if we don't have an authToken then we return an empty signature.
        if ((authToken == null) || (authToken.length() <= 0)) {
            return EMPTY_SIGNATURE;
        }

        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA1");
        }
        catch (NoSuchAlgorithmException x) {
            throw new RuntimeException(x);
        }
        try {
            SecretKey key = new SecretKeySpec(authToken.getBytes("UTF-8"), "HmacSHA1");
            mac.init(key);
        }
        catch (UnsupportedEncodingException x) {
            throw new RuntimeException(x);
        }

        int scratch = 0;
        final ByteBuffer intBytes = ByteBuffer.allocate(4);
        final int dataKeyLength = (dataKey != null) ? dataKey.length() : 0;

        // update our HMAC with the dataKey length and the dataKey
        scratch = dataKeyLength;
        mac.update(intBytes.putInt(0, scratch).array());
        if (dataKeyLength > 0) {
            try {
                mac.update(dataKey.getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException x) {
                throw new RuntimeException(x);
            }
        }

        // update our HMAC with the offset
        scratch = offset;
        mac.update(intBytes.putInt(0, scratch).array());

        // update our HMAC with the length
        scratch = length;
        mac.update(intBytes.putInt(0, scratch).array());

        // update our HMAC with the data
        if (length > 0) {
            mac.update(data, dataOffset, length);
        }

        // update our HMAC with the padding length and, if we have one, the padding
        scratch = (padding != null) ? padding.length : 0;
        mac.update(intBytes.putInt(scratch).array());
        if (scratch > 0) {
            mac.update(padding);
        }

        return mac.doFinal();
    }

    public static boolean compare(final byte[] sigone, final byte[] sigtwo) {
        boolean retval = false;

        if (sigone.length == sigtwo.length) {
            retval = true;
            for (int i = 0; i < sigone.length; ++i) {
                if (sigone[i] != sigtwo[i]) {
                    retval = false;
                    break;
                }
            }
        }

        return retval;
    }
}
