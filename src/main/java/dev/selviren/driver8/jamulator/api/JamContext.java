/*
 * Holds per-invocation state and helpers for rule scripts. setup binds the current rule, request
 * and channel context; send, reply and schedule hand that binding to JamExecutor; cleanup clears
 * it. The other methods build responses and outbound requests, parse XML, and create crypto or SSL
 * objects by delegating to helper classes. Values from scripts such as code, port and delay may be
 * of any type and are parsed from their string form.
 */
package dev.selviren.driver8.jamulator.api;

import dev.selviren.driver8.base.http.HttpResponseHelper;
import dev.selviren.driver8.http.CustomSSLContext;
import dev.selviren.driver8.http.HttpOutboundRequest;
import dev.selviren.driver8.jamulator.api.utils.FunctionSerializationUtils;
import dev.selviren.driver8.jamulator.persistance.entity.JamulatorRule;
import dev.selviren.driver8.jamulator.serialization.SerializationUtils;
import dev.selviren.driver8.jamulator.service.GlobalContextService;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;

import org.apache.wss4j.common.crypto.Merlin;
import org.dom4j.Document;
import org.dom4j.Node;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyObject;

/**
 * Context passed to Javascript transformations.<br>
 * This is the API accessible in the "global" Javascript context. Public methods can be accessed from JS scripts.
 */
@SuppressWarnings("unused")
public class JamContext {

  private final JamExecutor jamExecutor;
  /**
   * Bound by setup and set to null by cleanup.
   */
  public HttpRequest request;
  /**
   * Taken from the rule's resources in setup.
   */
  public Map<String, String> resources;

  @Deprecated
  public Object flowPersisted = new HashMap<String, Object>();
  /**
   * A map-backed proxy created once per context, so its entries survive setup and cleanup.
   */
  public ProxyObject ruleGlobals = ProxyObject.fromMap(new HashMap<String, Object>());

  public SerializationUtils serializationUtils = new SerializationUtils();

  public ProxyObject db;

  /**
   * Replaced only when setup receives a non-null rule.
   */
  private JamulatorRule rule;
  private ChannelHandlerContext ctx;
  public final GlobalContextService dbBackend;

  public JamContext(JamExecutor jamExecutor, GlobalContextService globalContextService) {
    this.jamExecutor = jamExecutor;
    this.dbBackend = globalContextService;
  }

  /**
   * Uses the rule and ctx bound by setup; after cleanup, both are passed as null.
   */
  public void send(HttpOutboundRequest httpOutboundRequest, Value callback) {
    jamExecutor.send(httpOutboundRequest, callback, rule, ctx);
  }

  public void reply(FullHttpResponse fullHttpResponse) {
    reply(fullHttpResponse, false);
  }

  public void reply(FullHttpResponse fullHttpResponse, Object keepAliveObj) {
    // Only a string form equal to "true", ignoring case, enables keep-alive; null, "1" and "yes"
    // all give false.
    boolean keepAlive = Boolean.parseBoolean(String.valueOf(keepAliveObj));
    jamExecutor.reply(request, fullHttpResponse, keepAlive, ctx, rule);
  }

  public void schedule(Value callback, Object delayObj) {
    // The string form must be a whole number such as "1500"; a form like "1.5" throws
    // NumberFormatException.
    long delay = Long.parseLong(String.valueOf(delayObj)); // accepts any value type coming from JS
    jamExecutor.schedule(callback, delay, rule, request, ctx);
  }

  /**
   * Delayed responses are not supported; always returns null.
   * @return null
   */
  public Void createDelayedResponse() {
    return null;
  }

  public FullHttpResponse createResponse(Object codeObj, Map<String, String> headers, Object body) {
    // Same parsing rule as delay: "404" gives 404, while "404.0" throws NumberFormatException.
    int code = Integer.parseInt(String.valueOf(codeObj));  // accepts any value type coming from JS
    FullHttpResponse response;
    if (body != null) {
      if (headers == null) {
        // Body and no headers? respond with sensible headers
        headers = new HashMap<>();
        headers.put("Content-Type", HttpResponseHelper.TEXT_PLAIN);
      } else {
        // Body and headers, copy headers to make them editable in subsequent javascript parts
        headers = new HashMap<>(headers);
      }
      response = HttpResponseHelper.newResponse(HttpResponseStatus.valueOf(code), headers, body.toString());
    } else {
      // No body? create empty basic response with the given headers and return it to allow header modification
      response = HttpResponseHelper.newResponse(code);
      if (headers != null) {
        headers.forEach(response.headers()::add);
      }
    }

    return response;
  }

  public HttpOutboundRequest createOutboundRequest(String method, String protocol, String host, Object port, String path,
      String query, Map<String, String> headers, String payload, SSLContext sslContext
      ) {
    // Fills in no authentication fields and a remote timeout of 60. Here payload comes last, while
    // in the full overload it comes before remoteTimeout.
    return createOutboundRequest(method, protocol, host, port, path, query, headers, sslContext, null, null, null, null,
        null, null, payload, 60
    );
  }

  public HttpOutboundRequest createOutboundRequest(String method, String protocol, String host, Object port, String path,
      String query, Map<String, String> headers, SSLContext sslContext, String httpAuthentication, String authUser,
      String authPassword, String authToken, String authDomain, String authWorkstation, String payload,
      Object remoteTimeout
      ) {
    // Headers are copied into a new map, so later changes to the script's map do not reach the
    // request. Port and timeout must have whole-number string forms.
    return new HttpOutboundRequest(method, protocol, host, Integer.parseInt(String.valueOf(port)), path, query,
        headers == null ? null : new HashMap<>(headers), payload, sslContext, httpAuthentication, authUser,
        authPassword, authToken, authDomain, authWorkstation, Integer.parseInt(String.valueOf(remoteTimeout))
    );
  }

  public Document getDomFromXml(String xml) {
    return DomParser.getDomFromXml(xml);
  }

  public List<Node> selectNodes(Document document, String xpath, String namespacePrefix, String namespaceUri) {
    return DomParser.selectNodes(document, xpath, namespacePrefix, namespaceUri);
  }

  public Node selectSingleNode(Document document, String xpath, String namespacePrefix, String namespaceUri) {
    return DomParser.selectSingleNode(document, xpath, namespacePrefix, namespaceUri);
  }

  public Merlin getMerlinCrypto(String privateKey, String certificate) {
    return SoapSigner.getMerlinCrypto(privateKey, certificate);
  }

  public SSLContext getCustomSSLContext(String privateKey, String certificate) {
    return CustomSSLContext.createCustomSSLContext(privateKey, certificate);
  }

  public String getSoapSignature(String content, Merlin crypto) {
    return SoapSigner.getSignature(content, crypto);
  }

  public String fun2source(Value function) {
    return FunctionSerializationUtils.fun2source(function);
  }

  /*
   * Internal management methods
   */
  public void setup(@Nullable JamulatorRule rule, @Nullable HttpRequest request, @Nullable ChannelHandlerContext ctx) {
    // A null rule leaves rule and resources as they were. request and ctx, however, are always
    // overwritten, even with null.
    if (rule != null) {
      this.rule = rule;
      this.resources = rule.getResources();
    }
    this.request = request;
    this.ctx = ctx;
  }

  /**
   * Clears the binding set by setup; ruleGlobals, db and flowPersisted are left untouched.
   */
  public void cleanup() {
    this.rule = null;
    this.resources = null;
    this.request = null;
    this.ctx = null;
  }

}
