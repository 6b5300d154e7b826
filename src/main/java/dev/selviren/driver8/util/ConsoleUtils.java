/*
 * Renders headers, or any other value, as indented lines for the debug and trace logs, hiding
 * credentials.
 */
package dev.selviren.driver8.util;

import dev.selviren.driver8.base.Utils;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.Map;

/**
 * Formats headers and payloads for the debug and trace logs.
 */
public class ConsoleUtils {

  public static String forConsole(Object object) {
    StringBuilder result = new StringBuilder();
    if (object instanceof HttpHeaders headers) {
      for (Map.Entry<String, String> header : headers) {
        // The whole lower-cased name must match, so Authorization, Proxy-Authorization, Cookie and
        // Set-Cookie print as *****, but X-Authorization does not.
        boolean secret = header.getKey().toLowerCase().matches("(proxy-)?authorization|(set-)?cookie");
        result.append("\n  ").append(header.getKey()).append(": ").append(secret ? "*****" : header.getValue());
      }
      return result.toString();
    }
    return result.append("\n").append(Utils.maskSecretsInJsonValues(String.valueOf(object))).toString();
  }
}
