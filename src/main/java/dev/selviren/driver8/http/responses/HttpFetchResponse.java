/*
 * Turns a Netty full response into a plain value object for a JSON reply: the status code, the
 * headers as a flat map, and the body as text or, when it looks binary, as Base64. The constructor
 * calls isBinary once before reading the body, and that call also sets the binary flag.
 */
package dev.selviren.driver8.http.responses;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class HttpFetchResponse extends ResponseWithValue<HttpFetchResponse.HttpHttpResponse> {

  public HttpFetchResponse(FullHttpResponse fullHttpResponse) {
    value = new HttpHttpResponse(fullHttpResponse);
  }

  public static class HttpHttpResponse {

    public int status;
    public Map<String, String> headers;
    public String payload;
    public boolean binary;

    public HttpHttpResponse(FullHttpResponse fullHttpResponse) {
      this.status = fullHttpResponse.status().code();

      // When a header name repeats, only its last value is kept, because later puts overwrite
      // earlier ones.
      headers = new HashMap<>();
      fullHttpResponse.headers().entries()
          .forEach(entry -> headers.put(entry.getKey(), entry.getValue()));

      if (isBinary(fullHttpResponse)) {
        byte[] bytes = new byte[fullHttpResponse.content().readableBytes()];
        // readBytes advances the reader index, so this buffer's content is consumed after this
        // point.
        fullHttpResponse.content().readBytes(bytes);
        payload = Base64.getEncoder().encodeToString(bytes);
      } else {
        payload = fullHttpResponse.content().toString(StandardCharsets.UTF_8);
      }
    }

    /**
     * Content-Type decides first; only when it is missing or not listed are the body bytes
     * scanned. The result is also stored in binary.
     */
    public boolean isBinary(FullHttpResponse fullHttpResponse) {
      ByteBuf content = fullHttpResponse.content();

      String contentType = fullHttpResponse.headers().get(HttpHeaderNames.CONTENT_TYPE);
      if (contentType != null) {
        String lowercaseContentType = contentType.toLowerCase();
        if (lowercaseContentType.startsWith("text") || lowercaseContentType.startsWith("application/json")
            || lowercaseContentType.startsWith("application/xml")
            || lowercaseContentType.startsWith("application/xhtml+xml")) {
          binary = false;
          return false;
        }
        if (lowercaseContentType.startsWith("image") || lowercaseContentType.startsWith(
            "application/octet-stream") || lowercaseContentType.startsWith(
            "application/pdf")) {
          binary = true;
          return true;
        }
      }

      // getByte leaves the reader index alone. Java bytes are signed, so any byte at 0x80 or above
      // reads as negative and fails the b < 32 test. As a result, UTF-8 text containing a
      // character such as an accented e counts as binary here.
      for (int i = content.readerIndex(); i < content.writerIndex(); i++) {
        byte b = content.getByte(i);
        if ((b < 32 || b > 126) && b != 9 && b != 10 && b != 13) {
          binary = true;
          return true;
        }
      }

      binary = false;
      return false;
    }

  }
}
