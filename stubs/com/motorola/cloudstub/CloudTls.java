/*
 * Stand-in for the cloud server's TLS identity and for the phone's system CA store
 * ("AndroidCAStore"), which trusts it: the stand-in server answers https on 127.0.0.1 with this
 * self-signed certificate (for 127.0.0.1, localhost and the cloud's hosts of stubs/hosts), and a
 * JCA provider gives the program an AndroidCAStore key store holding it, as a phone would hold the
 * real cloud's CA.
 */
package com.motorola.cloudstub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Decodes the embedded PKCS12 key store anew on each serverKeys call. serverContext turns its key
 * and certificate into the https listener's TLS context. trustOnThisDevice registers
 * CaStoreProvider at most once per JVM, and from then on KeyStore.getInstance("AndroidCAStore")
 * yields a CaStore whose engineLoad reads the certificate from that same key store, so the client
 * trusts exactly what the server presents.
 */
final class CloudTls {
    private static final char[] PASSWORD = "cloudstub".toCharArray();
    private static final String ALIAS = "cloudstub";

    /** PKCS12 key store with the server's key and certificate. */
    private static final String KEYSTORE = ""
            + "MIIKagIBAzCCChQGCSqGSIb3DQEHAaCCCgUEggoBMIIJ/TCCBbQGCSqGSIb3DQEHAaCCBaUEggWhMIIFnTCCBZkGCyqGSIb3"
            + "DQEMCgECoIIFQDCCBTwwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFCLfxpdIJrqvcM1LpJ/PgjQI6NdCAgInEAIB"
            + "IDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQld+alTtgnZZ1m0epLLTQnASCBNAz8SsTEmgMwm9mPgfCpPpHEgpNA/+x"
            + "FDW4/uer6nupuoODVbY0/rP77PMsERN8zTnBJfVx2yzZWjQknxNGhChjXvob65/LieyMXY8akD9OwtF2b/F3OiRBcR0u5rAl"
            + "kt3puSODx8USS5ZUenYSBWgH6RU9OyJCT/x0tjUPTS+4OgHmKtUGR7oz7D1vWbBLXhH5Iy1NRT3mAI95AIYKg0KgdOFgf9iA"
            + "PEPabLdqKy4JaZ2VkamUIALcGZtrOuCHVrqxpo6Y3Y7qSAQUmgF0GPkE95Q8E+4PPiYOl6N34nDnuw4u47gV92PZTUpP+bOR"
            + "Gxgh4gxjf8mVQM5L5Z5QRN58zIazpkcx5G49sOSK6RITRn2zt+Q8ZpRs3QtbrSxmytKyvNApHpN9Pqro2UUAscg5Ycgw1mQR"
            + "UHH13ND1ZbsPDwWmz0eBgl+JI1QyBz0XfypbhqDhKDweOJZa5zU+35jIy58m6Se/8QeUIHnuqkbzGP0DHZ5N9Cew2KDsNVba"
            + "hySwL49qFYURgdXKKS2nsNv/IaWV5fkijD4i7R2bFlt3qKS83C4JuxfjbRN7gPpiFjawX+XYaQ79DBuUqJtpi/6yhNd5WfgH"
            + "umK14XphAmoMPp7td1E7UcKCJw2ce6uGg5x8+JNeqOrYjh17vWr/a6YM0OV7x1YNwKM5w42VTbH7LLz1IE4eNiJFoMCSK2rX"
            + "rwSbH6fBDxHs1LfkwmUHO+m99DEKMupMsw1oNkNAQI+G0lORGtXBKa9FrbghPO9n+SHSjbACJPJOoJDwN3JGsmioxTy7ypM2"
            + "6MRIHKXJ8QqflXg6RnKONuigvNBQPMw9O29vUSpgi9YiyHsQd1Ic6NKNjjDE7lcoANpYlkuAqoxOCMbBq/mgY44SAa0FNIkY"
            + "Sb8HlZiDKQusxJCVvtQJSKtMb3/6Lu0+ZPWX0ELmplEyz9jsp2FRtNJfbIGhlwpccOl0PidLpt5kE5D1Qi5DiMU77AH6RmU2"
            + "d8xZrs1o61rZNrEKDxOV+ZgACkyJfoufVpW9uyetVcIA7SZhlmG5T+THGyv4mtU8DSlc1OXYr6Hb1s5S40SmMfn7RsXa9Rve"
            + "+MR44Uo4BZPCJU47vfYBG4ze4zDQPiienu3SMqIGwkxzjE43ppYzH29YsBbLcNPTmYidWTyB22m+Botmd9BiZrKKm6JBpr5E"
            + "TQS7nJ2DO6vSFYj+UPHtt75i5xfvRkUb8i2jxqjxpEEcZ6pPtH0bmYk8hWA2kOARoaxsatDPkXjkPx1JzVePgFlKQCt56KXU"
            + "z5YzAs+Py299LkQmxbwoJkuH0RoWEIEgBrN9J4T2QNRijR3FdiY5Rgoxjlozb1Gkcmm59r3+TQDzyeMFIYQrHgk8RjNqd7wh"
            + "VCjv3xOH1t28UPSolpbooLEj6q2VUQegYd9yDfwMBUNIslIoYiWVrlSKf4cBqEBeGfT7yRdMxgBUjvXGSLAq4BwWL/njg7Ot"
            + "i8dVWFysHOFnxU7DkeOXgSzRvdzB4RQCqO9YI8YcVqg78SnLiXZR4I3xKZ3Vqy5rRpzyCqNCIv2d96PUibvNRDz5weWbIdlj"
            + "45COHWD+BXM2aGyPUXLAc8jKv195aH9MMWZAB0ZnXkCzksdTTT7R8RW+GXHlo6z+/0d/bkeOtK3dSTFGMCEGCSqGSIb3DQEJ"
            + "FDEUHhIAYwBsAG8AdQBkAHMAdAB1AGIwIQYJKoZIhvcNAQkVMRQEElRpbWUgMTc5NzM4NjU0NTE2MTCCBEEGCSqGSIb3DQEH"
            + "BqCCBDIwggQuAgEAMIIEJwYJKoZIhvcNAQcBMGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBQRj+CnGAE/g8IhVrY4"
            + "loZYd0cQugICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEENWo9u6gI/zKtgDhpepv/lSAggOw4HdrXrG4JqlL"
            + "epwWhQ0XA1XwclsaDxToGFrZ9zbVWh6pk+Apjbh5K6af1WbLVMArHsUCR3p5m0qiUPiT1PE1DaIS7mPCsc6tVTk40ZUpuP4D"
            + "pjA3CGDx5plAvM8wT/ADv/EPn1rH3SMm/qmylHVZEJByKKCu9kxvVas0djK5sGZJgtBRPOMRW0uErYC0wjztOOP+w1DRASAL"
            + "3dBnvlXjDiLXn12Uu7X40OGiurJpBMLy1rnNlbZhlT2GqhLboTgHoei1t1GpEbt+ME+BBdk829KSrkkK3M6zAcTpbLTezH6e"
            + "RC/JJujsvDWpmLABXG8n2pQXuAuuzZNwsX5QsQbPpDM8AT12ETWRY9myQaUdrUsGQd1tA8ubTYFb5Ek5KlyvBpwi7M+GTKLt"
            + "4gmVB2uCfH/J2k5U+cArqYM/MmT+8pDo/SG6Va1KAlf+Nvk38BCKn1iOoAR8nvfQGLT8ITWipnTt4nPaqbFl60BHph1rY1ii"
            + "+TbAr/uBy24+fQF2fIMIUjadEqt9UQy+Tmz6dEoyCzkIoY7rO4glfTzKMBv/vL4Bd40M+f2KNv4x7jyO/pg+xFLKwhljxioi"
            + "GPPKrgOSQtUv/RjNt/n068BBkXWXjYaoPr7qy74x7YpcOqGP3UaTyBrKild5c+nT5lE2CE3xs07DdnDqRNvYkElumvg+DeNS"
            + "iT17Y/oy/fPqvu18h0d5FlV2BCAuxWX1YAoeXG0ZF61APc/0fhkH1dd3YItnAB9aWStOISi6BneJ5fLfTT0KiI11pSw27jmX"
            + "0xDeXBwi6/Tse/DBOCmeOjVBo6oqBmkys1s3oLuilhQIsp+2kBF1Z1jsJ01bl3UOrRU4Gmt5o/dY4fgirvTx0oUp/Q2+LvWh"
            + "ZtnenKhhcZeIz5913qFlgBxKuDpeQnFpiJSkaqp28ekU9cVIebkPqtF0/yJSoZ1BXsiqncB6Vyvd5qRx3XtjFAr1gDMfx4WO"
            + "DeS9bwDSZvaCL/wqt7kpc9D9GctbdW3Xl36+G/19mV8U+BQXnKne5+uK3yFLkb7b62ewsrh9oQB6Y0m9JtkXrkPk/v8D53kG"
            + "wXUHh6q6LzCwWK/cS/yRkAx6Avj0uc51aivhHKwp94uWquSfqILv5JK0NBPG3DjGIBTHeEX3GzEXUQKHl6NGTNYD0YxtPaB2"
            + "LrotjOnabdUC8YoIjZT/gnm355SErAJgQL7OnO/KvBE9tPHZZHBcpfrZNaQDtw3Hk3e6UDQllwD7Y5CMfwzPqTdbGaJsorQw"
            + "TTAxMA0GCWCGSAFlAwQCAQUABCBxr3kUkKw/Iwj5kIv6p3vgMPw5mVtGZ2KpCi3RICAdzQQUthXTHPUF4wBD/WhMhQLwcrMZ"
            + "GMwCAicQ";

    private CloudTls() {
    }

    private static KeyStore serverKeys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new ByteArrayInputStream(Base64.getDecoder().decode(KEYSTORE)), PASSWORD);
        return keys;
    }

    /** The server side of the stand-in's TLS. */
    static SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeys(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Gives this JVM the phone's "AndroidCAStore", trusting the stand-in's certificate. */
    static synchronized void trustOnThisDevice() {
        if (Security.getProvider(CaStoreProvider.NAME) == null) {
            Security.addProvider(new CaStoreProvider());
        }
    }

    /** Offers the key store type AndroidCAStore. */
    public static final class CaStoreProvider extends Provider {
        static final String NAME = "CloudStubCaStore";

        CaStoreProvider() {
            super(NAME, "1.0", "the phone's system CA store, trusting the cloud stand-in");
            put("KeyStore.AndroidCAStore", CaStore.class.getName());
        }
    }

    /** A read-only store with the stand-in's certificate as its one trusted entry. */
    public static final class CaStore extends KeyStoreSpi {
        private Certificate mCertificate;

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            try {
                mCertificate = serverKeys().getCertificate(ALIAS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(Collections.singletonList(ALIAS));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ALIAS.equals(alias);
        }

        @Override
        public int engineSize() {
            // A fixed count of one, unlike Android's store, whose size is the number of CA
            // certificates on the device.
            return 1;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return ALIAS.equals(alias) ? mCertificate : null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return ALIAS.equals(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return mCertificate.equals(cert) ? ALIAS : null;
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
