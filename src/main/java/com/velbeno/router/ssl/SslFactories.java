/*
 * Builds SSLSocketFactory instances in three ways: with platform-default trust; trusting the
 * system CAs plus three certificates bundled as raw resources; or trusting only the bundled
 * certificates. loadCertificate reads the bundled certificates into a fresh in-memory KeyStore,
 * and findX509TrustManager pulls an X509TrustManager out of a TrustManagerFactory. Apart from
 * createKeyStoreFactory, every builder prints its failures and returns null, so callers must
 * handle a null factory.
 */
package com.velbeno.router.ssl;

import com.velbeno.utility.AppContext;
import com.velbeno.utility.io.IoUtils;
import com.velbeno.router.RouterResources;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslFactories {

    public static SSLSocketFactory createTls1Factory() {
        SSLSocketFactory factory = null;
        try {
            // Null key managers, trust managers and random source make SSLContext fall back to the
            // platform defaults, so this factory trusts only the system CA store.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            factory = sslContext.getSocketFactory();
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return factory;
    }

    public static SSLSocketFactory createTrustAllFactory() {
        SSLSocketFactory sslSocketFactory = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty keystore, which must happen before entries can
            // be set.
            keyStore.load(null, null);
            loadCertificate(keyStore, RouterResources.RawRes.in_ca, "in_ca");
            loadCertificate(keyStore, RouterResources.RawRes.out_ca, "out_ca");
            loadCertificate(keyStore, RouterResources.RawRes.root_ca, "root_ca");
            // A null keystore makes the factory use the platform's default trust store, while the
            // second manager trusts only the bundled certificates.
            final X509TrustManager platformTrustManager = findX509TrustManager(null);
            final X509TrustManager bundledTrustManager = findX509TrustManager(keyStore);
            TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {

                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType)
                                throws CertificateException {
                            // Client certificates are checked only against the platform store.
                            platformTrustManager.checkClientTrusted(chain, authType);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType)
                                throws CertificateException {
                            // The platform check runs first, and the bundled CAs are tried only
                            // when it fails. If both reject the chain, the platform's exception is
                            // rethrown, so the error reflects the system check.
                            try {
                                platformTrustManager.checkServerTrusted(chain, authType);
                            } catch (CertificateException e) {
                                try {
                                    bundledTrustManager.checkServerTrusted(chain, authType);
                                } catch (CertificateException ignored) {
                                    throw e;
                                }
                            }
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            // Joins both issuer lists, platform first. For example, 150 platform
                            // issuers and 3 bundled give an array of 153.
                            X509Certificate[] platformIssuers = platformTrustManager.getAcceptedIssuers();
                            X509Certificate[] bundledIssuers = bundledTrustManager.getAcceptedIssuers();
                            X509Certificate[] issuers =
                                    new X509Certificate[platformIssuers.length + bundledIssuers.length];
                            System.arraycopy(platformIssuers, 0, issuers, 0, platformIssuers.length);
                            System.arraycopy(bundledIssuers, 0, issuers, platformIssuers.length,
                                    bundledIssuers.length);
                            return issuers;
                        }
                    }
            };

            // Install a trust manager accepting the system CAs and our bundled CAs
            final SSLContext sslContext = SSLContext
                    .getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            // Create an ssl socket factory with this trust manager
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any failure, including the IllegalStateException from findX509TrustManager, is
            // printed and the method returns null.
            e.printStackTrace();
        }
        return sslSocketFactory;
    }

    public static SSLSocketFactory createDefaultFactory() {
        SSLSocketFactory sslFactory = null;
        try {
            // Only the listed checked exceptions are caught and turned into a null result; runtime
            // exceptions still propagate.
            sslFactory = SslFactories.createKeyStoreFactory();
        } catch (CertificateException | IOException | KeyStoreException | KeyManagementException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sslFactory;
    }

    public static SSLSocketFactory createKeyStoreFactory() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // Create a KeyStore containing our trusted CAs
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        loadCertificate(keyStore, RouterResources.RawRes.in_ca, "in_ca");
        loadCertificate(keyStore, RouterResources.RawRes.out_ca, "out_ca");
        loadCertificate(keyStore, RouterResources.RawRes.root_ca, "root_ca");
        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
        // Initialising with only the bundled keystore means a server chain must lead to a bundled
        // certificate. System CAs are not consulted.
        trustManagerFactory.init(keyStore);
        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }

    private static X509TrustManager findX509TrustManager(KeyStore keyStore)
            throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // Returns the first X509TrustManager the factory offers, and throws IllegalStateException
        // when there is none.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    private static void loadCertificate(KeyStore keyStore, int certId, String caName) {
        InputStream caInput = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // AppContext.context must be set before any factory that uses the bundled certificates
            // is built.
            caInput = AppContext.context.getResources().openRawResource(certId);
            Certificate ca = cf.generateCertificate(caInput);
            // Setting an entry under an existing alias replaces it. A resource that fails to open
            // or parse is printed and skipped, so the keystore lacks that alias.
            keyStore.setCertificateEntry(caName, ca);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally whether or not parsing succeeded.
            IoUtils.close(caInput);
        }
    }
}
