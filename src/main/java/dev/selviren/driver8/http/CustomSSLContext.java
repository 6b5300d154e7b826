/*
 * Builds TLS contexts that present a client key and certificate given as PEM text, and records for
 * each context the PEM pair it came from so that it can be looked up again. The key is parsed with
 * Bouncy Castle and stored with the certificate in an in-memory key store that feeds a key
 * manager. The map holds its contexts weakly, so an entry goes away once its context is no longer
 * referenced elsewhere.
 */
package dev.selviren.driver8.http;

import dev.selviren.driver8.jamulator.api.utils.CertificateUtils;
import dev.selviren.driver8.jamulator.serialization.CertKeyPair;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.StringReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * SSLContexts that present a client key and certificate given as PEM; each remembers what it was made from.
 */
public class CustomSSLContext {

  /**
   * Guards the key entry only inside the in-memory key store; setKeyEntry and
   * keyManagerFactory.init must get the same value, or the key manager cannot recover the key.
   */
  private static final char[] KEY_PASSWORD = "changeit".toCharArray();
  /**
   * Wrapped because WeakHashMap itself is not synchronized and contexts may be created from
   * several threads.
   */
  private static final Map<SSLContext, CertKeyPair> sslValues = Collections.synchronizedMap(new WeakHashMap<>());

  public static SSLContext createCustomSSLContext(String privateKeyPem, String certificatePem) {
    try (PEMParser pemParser = new PEMParser(new StringReader(privateKeyPem))) {
      // Expects the first PEM object to be a PKCS#8 private key.
      PrivateKey privateKey = new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(pemParser.readObject()));
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // load(null) initialises an empty key store; without it, setKeyEntry throws
      // KeyStoreException.
      keyStore.load(null);
      keyStore.setKeyEntry("client", privateKey, KEY_PASSWORD,
          new Certificate[]{CertificateUtils.getX509Certificate(certificatePem)});

      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagerFactory.init(keyStore, KEY_PASSWORD);

      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(keyManagerFactory.getKeyManagers(), InsecureTrustManagerFactory.INSTANCE.getTrustManagers(), null);
      // Stored only after init succeeds, so a failed build leaves no entry.
      sslValues.put(sslContext, new CertKeyPair(certificatePem, privateKeyPem));
      return sslContext;
    } catch (Exception e) {
      // Every failure, from PEM parsing to context init, surfaces as this one unchecked exception
      // with the cause attached.
      throw new IllegalArgumentException("Could not create an SSL context from the given key and certificate", e);
    }
  }

  public static CertKeyPair getSSLValues(SSLContext sslContext) {
    // Null for a context not made by createCustomSSLContext or already collected.
    return sslValues.get(sslContext);
  }
}
