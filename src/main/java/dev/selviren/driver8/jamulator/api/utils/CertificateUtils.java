/*
 * Parses certificate text into an X509Certificate with the standard X.509 factory, after encoding
 * the text as UTF-8 bytes.
 */
package dev.selviren.driver8.jamulator.api.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateUtils {

  public static X509Certificate getX509Certificate(String pem) throws CertificateException {
    return (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)));
  }
}
