/*
 * Supplies a device certificate and signatures made with a matching private key, both read from
 * the app's raw resources. getCertificate returns the certificate bytes as unwrapped Base64, and
 * sign produces a Base64 SHA256withRSA signature over a MAC address joined with a nonce. The raw
 * certificate and the parsed key are each loaded on first use and cached in fields. Failures
 * surface as GDCException.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.motorola.ccc.cce.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public class GDCertificate {
    private static final String TAG = GDCertificate.class.getSimpleName();
    private final Context mContext;
    private PrivateKey mPrivateKey;
    private byte[] mRawCert;

    /**
     * This is an inner, non-static class, so each instance is tied to an enclosing GDCertificate.
     */
    public class GDCException extends Exception {
        public GDCException(String description) {
            super(description);
        }
    }

    public GDCertificate(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so concurrent first calls read the resource only once. Later calls re-encode
     * the cached bytes on each call.
     */
    public synchronized String getCertificate() throws GDCException {
        if (mRawCert == null) {
            try {
                mRawCert = readRawResource(R.raw.cert);
            } catch (IOException e) {
                throw new GDCException("Failed to read cert from raw resource: " + e.getMessage());
            }
        }
        return Base64.encodeToString(mRawCert, Base64.NO_WRAP);
    }

    public String sign(String macAddress, String nonce) throws GDCException {
        try {
            // Plain concatenation with no separator, e.g. 'aa:bb' plus '123' signs 'aa:bb123'. A
            // verifier must join the two values the same way.
            String data = macAddress + nonce;
            Signature sigAlgo = Signature.getInstance("SHA256withRSA");
            sigAlgo.initSign(getPrivateKey());
            // getBytes with a charset name declares UnsupportedEncodingException, which is an
            // IOException, so the first catch handles it.
            sigAlgo.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(sigAlgo.sign(), Base64.NO_WRAP);
        } catch (IOException e) {
            throw new GDCException("Failed to read key from resource");
        } catch (NoSuchAlgorithmException e) {
            throw new GDCException("No such signing algorithm: " + e.getMessage());
        } catch (InvalidKeyException e) {
            throw new GDCException("Invalid private key: " + e.getMessage());
        } catch (SignatureException e) {
            throw new GDCException("Failed to sign: " + e.getMessage());
        }
    }

    /**
     * The key resource must hold a binary PKCS#8-encoded RSA private key, and a bad encoding
     * becomes GDCException through InvalidKeySpecException. Synchronized so the key is parsed only
     * once.
     */
    private synchronized PrivateKey getPrivateKey() throws GDCException {
        if (mPrivateKey == null) {
            try {
                byte[] rawKey = readRawResource(R.raw.key);
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(rawKey);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                mPrivateKey = keyFactory.generatePrivate(keySpec);
            } catch (IOException e) {
                throw new GDCException("Failed to read key from resource");
            } catch (NoSuchAlgorithmException e) {
                throw new GDCException("No such key algorithm: " + e.getMessage());
            } catch (InvalidKeySpecException e) {
                throw new GDCException("Invalid key spec: " + e.getMessage());
            }
        }
        return mPrivateKey;
    }

    /**
     * Reads the whole resource in 2 KB chunks until read returns -1. The stream is closed in
     * finally even after a read error, and a failure to close is only logged.
     */
    private byte[] readRawResource(int resId) throws IOException {
        InputStream is = mContext.getResources().openRawResource(resId);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        try {
            for (int len; (len = is.read(buffer)) != -1;) {
                baos.write(buffer, 0, len);
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Failed to close raw resource");
            }
        }
        return baos.toByteArray();
    }
}
