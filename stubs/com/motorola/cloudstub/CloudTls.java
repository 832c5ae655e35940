/*
 * Stand-in for the cloud server's TLS identity and for the phone's system CA store
 * ("AndroidCAStore"), which trusts it: the stand-in server answers https on 127.0.0.1 with this
 * self-signed certificate (for 127.0.0.1 and localhost), and a JCA provider gives the program
 * an AndroidCAStore key store holding it, as a phone would hold the real cloud's CA.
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

final class CloudTls {
    private static final char[] PASSWORD = "cloudstub".toCharArray();
    private static final String ALIAS = "cloudstub";

    /** PKCS12 key store with the server's key and certificate. */
    private static final String KEYSTORE = ""
            + "MIIKGgIBAzCCCcQGCSqGSIb3DQEHAaCCCbUEggmxMIIJrTCCBaQGCSqGSIb3DQEHAaCCBZUEggWRMIIFjTCCBYkGCyqGSIb3"
            + "DQEMCgECoIIFMDCCBSwwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFM0X755nj2nW3jLNH8904bcELocjAgInEAIB"
            + "IDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQwV4eI9apLMi0VxJ6ngbjwASCBMDfjBAUJFzb6hrNkVgq7fE9J3NVhGyv"
            + "IG31C8nS9jBDimBVgIdAkkPctImWfYee7nMlfzpmBTLtd03Zpu5TiT6QMRXoUb89D8eZ4Q+rB0d52cYNziBFyeT+WNnK3o7c"
            + "zSqmfmBOAuEYPiD6OoT3AVcyoWirf2pog0smOYFZ/soJuXxpXdFoaYV2jExfeK918biMGhJstglsw8mUOBi0Pn5Dv9PON0gQ"
            + "Mvl7oXrPSBuAJvN+7lrHyuu/rMkOHg/SZUytf8Kk5c9VqB96O0RdzEMjjQKmPYcT817m0yS98W05jLekbXw/ZzgOSfe8MdVr"
            + "t2n7R96DVSKgW1b5U+3WTkGPJpXsoQGZai8T/RU8JOmqiX6VfnoJmlVtS2m9g1fY7rtd5mnPODd/LVzIB5f2ahCtl6ca2Fah"
            + "ZSjt4vm7Z64M2XCu6VRz/qWfMMSLARhRDRQP4KbMoybQwClfdCB4e3yC+uyJ5eqEUdd+Yr0y/vbdM8F5ha5l7WXF6sSLQK67"
            + "Y91diyFS7WBq2vEbiD+b11xXMM2fo9QAvZRio7FlnUgcShGm524Tv4MwZBHsVIYiWE+UFxp3EoreSD7CRkjAcpihud1/oacB"
            + "uXYWmfWkHFkjnyJQX5i4KQhYpZ9+CQAYfjvEBgZuhduszBqrD620kYQ+cIm2qblBOcBzWgODx0tDIuhkPuCKi1vEeEZdNDND"
            + "EwGa6/wXL2NjIA/tf7XE4iGN3L0b16G5GZ3oodVJr1+mFvb6N6sdHBeX2b/0HOjPAl+QWdtLpsXCuvcIPmIMIE9mwuy8ZBvZ"
            + "zWXdyV+Nz+JZ5CKVC14HHGuPHr6AJ0i8KQ9gBY5vNFD1LBdu/6zAtUx02yWhAFVATTkrcIEf/Q2nx2Qsw280QLtEhV6qltMV"
            + "ucnAcy0nLqeZxethpjE00O1C5dGF1uNysbHleIESFfUqNL2ertGxgwJ/KePSh9heazDlPIK9S6gnJL98//nz3/4M12ZyBjwv"
            + "YQHfBqy9cHpEC4yLJgeSPMuoeblpCakO7KDgtEXoZwekItDBjMY96Ew7KlBzkM+uecYcAfU5VY/eu08gy4chbx7yjQH2B8HT"
            + "1arZEmDBD5od9wasDn+odtH+PSpWKAIBTFuYz/HddoXryf7ankaTnrDkTTkkLh/XfNqlhR4i/wMrVfVgTs9EgbPvy3x77DBO"
            + "jELYdnRWLtBZsbGmIabU3KoH2BnGrncDiNTi0Uzr37F6hXRP82Vz8UvDm0jT8ZcMzIzotVPfUvCu65bfvKxpN+Hpx77FgT9y"
            + "cA7nfPmH9E0Xy+xZFOmyI2XMCsbrF5osRh/YC9WtPkR2wq5Qb88fNnWPDeDaUTV35pmhfmASyXMSgcTtR8r44/p9a4llXKVj"
            + "lEjL6nhP3sHNQ0odOIXMf6FXlHr3jODEY1SwzBhzIDjGC+BDktxuzzb1VlVWJtetisABXgOhc53te9hk9DioihgAhcRBMbu0"
            + "lGDJjGhJq1wYTzopMEmNMSTaGXU/5su1lkuKIw56Zg5oHGHqSzhkh/8wGtVy2s+watSNr9DCGgdoLC9OdvgL+TBFPQl93X/Y"
            + "bAfkn2iQUZQPGyozBLEIxOyN9NtYEfHSbRNDBoxa3ZTs0tW9QLOBBEU/MUYwIQYJKoZIhvcNAQkUMRQeEgBjAGwAbwB1AGQA"
            + "cwB0AHUAYjAhBgkqhkiG9w0BCRUxFAQSVGltZSAxNzk3MzcyNDE4MDgyMIIEAQYJKoZIhvcNAQcGoIID8jCCA+4CAQAwggPn"
            + "BgkqhkiG9w0BBwEwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFPZ+fvDfHoIt5xrZDvxVEFJNVrfjAgInEAIBIDAM"
            + "BggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQBtwKT2dszWzIq0ihZZcnuoCCA3CFSKZFJV5iwUndbRv/bAskquL5xJ8kLE8S"
            + "/RD23asbBS32jVqd2qNYUTLdHPTz5HLJFvw2sIV+A2se5gQro3SgpTVSfn97HuhbIi3caWvTiVEWRjG7z/FzxgjpHIOHIGDk"
            + "ILrSePkFKJjc7Oh3pHZiHtABeIAt5EORgqnZ0IPyrulJ5ZdzGz8p8jsv+WZflekfubZq9+2NC/pV+lDMIMPRh73QVwEbjbgV"
            + "arx3LS+OXttQ7TsNe7KPq486lwgb8EZnVGNEY4I/QRaqeultlgZbhUKVzuumN379bPid6kZzVsJU34Z5AJaFXV+4BfqlFl8+"
            + "ZlRW9DmdsAMkbCeTrNdT/Xg1fq8KItZ85T7grhUU56/YeVk0AQTujBNJioEpSUG5+RA/YE/ACwzs1pVqRn5zgC7cE42YAKSi"
            + "Uo8QdYh2LF+BboMSIvriJ9pTmlT23exW4VIzt4vXx8KO1C1w8+XsUeCqbMKikhT9/ILp08KBZAhFC9r03MH8LLqEL17215no"
            + "wS7eBRVKX0EdzJdpy4WSwi+W67Kf+SLBH4NtXhwjPiuST/INLxYRR7eISZg5XujTIpqtIwk91NqLnj5jBUFzi5rVIZ3/JtO7"
            + "7R403moClqq4YzFPSVgSMA47OEWJeJdbgiF80R9IHogdoMSQkiP4Z+fOeTLPoFoU70TgTKOJAPkfTZzV1HLl7qRJ0KVXLLhE"
            + "Sql00/TjF/VKQW1ikJc7iUkotHcp3a40tOEairOl1H/ocSBR/mgZtzRfLe1GYhOhyF1Xs3y/LFEdFlgazSgJiDOdcopozge8"
            + "Kj0nE23kvymSOGyyytfL4a8VnzzsUl0qtwEp83FdbnYqqOyVmYceeoPGCYNN2eUeaJz9n1/n9PJpSVwcXGk8zeZjknG+50DS"
            + "D5Q5Kw527nLlZW1trN9x6B3RH8jGhqdA0Jorx35AopFaxcWY2TLBzvzupqwxZgWfMEznOFqbZVX59DuCVwp/fsTYWlsI/YDD"
            + "eaR7mRPa+OvADBA/eKOzgpOYzfnQ33UFsfGHenQ9+L7VXAh3Nobx2NpnCyhyErg1PfzQAWVPs+IPJ4AudZUs0ugXegIlD/28"
            + "A4QHBENffDa9vhYkq2e8OvXENl85kItt1fMhPsS1iazmSV//s3mtJnjlRG27w/HCjAHkj7ltYKbCKX7aSARxME0wMTANBglg"
            + "hkgBZQMEAgEFAAQgHktz6n0t/zTdMNASSJAnlxlA87p9Ow4d2fCAETIx+2kEFMp4Y8lEZm38CUOGZAwHMdDM6F6JAgInEA==";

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
