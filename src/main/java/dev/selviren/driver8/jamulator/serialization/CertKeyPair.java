/*
 * Holds a certificate and a private key as two immutable strings.
 */
package dev.selviren.driver8.jamulator.serialization;

public class CertKeyPair {
  public final String certificate;
  public final String privateKey;

  public CertKeyPair(String certificate, String privateKey) {
    this.certificate = certificate;
    this.privateKey = privateKey;
  }
}
