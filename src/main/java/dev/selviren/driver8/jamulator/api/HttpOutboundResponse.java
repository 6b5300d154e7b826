/*
 * Plain holder for a status code and a text body, with public fields.
 */
package dev.selviren.driver8.jamulator.api;

@SuppressWarnings("unused")
public class HttpOutboundResponse {

  public int code;
  public String body;

  public HttpOutboundResponse(int code, String body) {
    this.code = code;
    this.body = body;
  }
}
