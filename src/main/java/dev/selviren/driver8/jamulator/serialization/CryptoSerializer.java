/*
 * Kryo serializer that stores a WSS4J Crypto as its private key and certificate strings and
 * rebuilds it through SoapSigner on read.
 */
package dev.selviren.driver8.jamulator.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import dev.selviren.driver8.jamulator.api.SoapSigner;

import org.apache.wss4j.common.crypto.Crypto;

class CryptoSerializer extends Serializer<Crypto> {
  @Override
  public void write(Kryo kryo, Output output, Crypto crypto) {
    var values = SoapSigner.getCertKeyPair(crypto);
    // Only a Crypto for which SoapSigner can return its key pair can be written; for any other,
    // the write fails.
    if (values == null) {
      throw new RuntimeException("Crypto not created using 'jam.getMerlinCrypto'");
    }
    // Key first, then certificate; read must consume them in this same order.
    output.writeString(values.privateKey);
    output.writeString(values.certificate);
  }

  @Override
  public Crypto read(Kryo kryo, Input input, Class<? extends Crypto> type) {
    String privateKey = input.readString();
    String certificate = input.readString();
    return SoapSigner.getMerlinCrypto(privateKey, certificate);
  }
}
