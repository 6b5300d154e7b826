/*
 * Kryo serializer that stores an SSLContext as its private key and certificate strings and
 * recreates it with CustomSSLContext on read.
 */
package dev.selviren.driver8.jamulator.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import dev.selviren.driver8.http.CustomSSLContext;

import javax.net.ssl.SSLContext;

public class SSLSerializer extends Serializer<SSLContext> {
  @Override
  public void write(Kryo kryo, Output output, SSLContext sslContext) {
    var values = CustomSSLContext.getSSLValues(sslContext);
    // Only contexts whose key and certificate CustomSSLContext can look up are writable; any other
    // SSLContext makes the write fail.
    if (values == null) {
      throw new RuntimeException("SSLContext not created using 'CustomSSLContext.createCustomSSLContext()'");
    }
    // Key first, then certificate, matching the order read uses.
    output.writeString(values.privateKey);
    output.writeString(values.certificate);
  }

  @Override
  public SSLContext read(Kryo kryo, Input input, Class<? extends SSLContext> type) {
    String privateKey = input.readString();
    String certificate = input.readString();
    return CustomSSLContext.createCustomSSLContext(privateKey, certificate);
  }
}
