/*
 * Sends one HTTP request over a fresh Netty channel and passes the aggregated answer, or any
 * failure, to a handler the caller supplies. send builds a Bootstrap whose initializer lays out
 * each channel's pipeline, and converts the request to a FullHttpRequest up front. It then
 * registers the channel and connects it through a promise whose single listener either writes the
 * request or reports the failure down the pipeline. remoteTimeout, in seconds, bounds both the
 * connect and each read.
 */
package dev.selviren.driver8.http;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpObjectDecoder;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.tinylog.Logger;

/**
 * Sends an {@link HttpOutboundRequest} and hands the answer, or the failure, to the given handler.
 */
public class HttpClientSender {

  private static final HttpTrafficLogger httpTrafficLogger = new HttpTrafficLogger();

  public static void send(EventLoopGroup eventLoopGroup, HttpOutboundRequest request, ChannelHandler handler) {
    // The connect timeout is in milliseconds while remoteTimeout is in seconds: 60 becomes 60000.
    Bootstrap bootstrap = new Bootstrap()
        .group(eventLoopGroup)
        .channel(NioSocketChannel.class)
        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, request.remoteTimeout * 1000)
        .handler(new ChannelInitializer<SocketChannel>() {
          @Override
          protected void initChannel(SocketChannel channel) throws SSLException {
            ChannelPipeline pipeline = channel.pipeline();
            // TLS goes first so the codec behind it reads and writes plaintext; the check ignores
            // case, so HTTPS counts too, and any other protocol connects in plain.
            if ("https".equalsIgnoreCase(request.protocol)) {
              pipeline.addLast(newSslHandler(channel, request));
            }
            // failOnMissingResponse: a server that closes without answering reaches the handler as an exception
            pipeline.addLast(new HttpClientCodec(HttpObjectDecoder.DEFAULT_MAX_INITIAL_LINE_LENGTH,
                    HttpObjectDecoder.DEFAULT_MAX_HEADER_SIZE, HttpObjectDecoder.DEFAULT_MAX_CHUNK_SIZE, true),
                new HttpObjectAggregator(20000000), httpTrafficLogger,
                new ReadTimeoutHandler(request.remoteTimeout));
            // The authentication handlers sit between the aggregated response and the caller's
            // handler; a null or unrecognised scheme adds none.
            if ("basic".equalsIgnoreCase(request.httpAuthentication)) {
              pipeline.addLast(new AuthBasicHandler(request.authUser, request.authPassword));
            } else if ("ntlm".equalsIgnoreCase(request.httpAuthentication)) {
              pipeline.addLast(new AuthNtlmHandler(valueOrEmpty(request.authDomain), valueOrEmpty(request.authWorkstation),
                  request.authUser, request.authPassword));
            }
            // The caller's handler is last, so it gets the aggregated FullHttpResponse and any
            // exception raised by the handlers before it.
            pipeline.addLast(handler);
          }
        });

    // Built before registering so that the failure path below has a message to release.
    FullHttpRequest fullHttpRequest = toFullHttpRequest(request);
    Logger.debug("Sending {} {}://{}:{}{}", request.method, request.protocol, request.host, request.port, fullHttpRequest.uri());
    // the listener is on the promise before the connect is tried: a failed connect closes the channel and empties
    // its pipeline, and a listener added after that would no longer reach the given handler
    bootstrap.register().addListener((ChannelFutureListener) registered -> {
      Channel channel = registered.channel();
      ChannelPromise connected = channel.newPromise();
      connected.addListener(future -> {
        if (future.isSuccess()) {
          channel.writeAndFlush(fullHttpRequest);
        } else {
          // A request that was never written is never freed by the encoder, so its buffer is
          // released here.
          fullHttpRequest.release();
          Logger.warn("Could not connect to {}:{}: {}", request.host, request.port, future.cause().getMessage());
          // Fired from the pipeline head, the cause passes through every handler to the caller's
          // exceptionCaught, which is how connect and registration failures reach it.
          channel.pipeline().fireExceptionCaught(future.cause());
        }
      });
      if (registered.isSuccess()) {
        channel.connect(new InetSocketAddress(request.host, request.port), connected);
      } else {
        // Failing the same promise sends a registration failure through the one listener above
        // rather than a second path.
        connected.setFailure(registered.cause());
      }
    });
  }

  private static String valueOrEmpty(String value) {
    return value == null ? "" : value;
  }

  /**
   * With a supplied SSLContext an engine is made for host and port and switched to client mode;
   * without one, a client context is built anew for each channel and also given host and port.
   */
  private static SslHandler newSslHandler(SocketChannel channel, HttpOutboundRequest request) throws SSLException {
    if (request.sslContext == null) {
      return SslContextBuilder.forClient().trustManager(InsecureTrustManagerFactory.INSTANCE).build()
          .newHandler(channel.alloc(), request.host, request.port);
    }
    SSLEngine sslEngine = request.sslContext.createSSLEngine(request.host, request.port);
    sslEngine.setUseClientMode(true);
    return new SslHandler(sslEngine);
  }

  private static FullHttpRequest toFullHttpRequest(HttpOutboundRequest request) {
    // Example: path /a with query x=1 gives /a?x=1, while a null or empty query leaves /a; a null
    // payload becomes zero bytes.
    String uri = request.path + (request.query == null || request.query.isEmpty() ? "" : "?" + request.query);
    byte[] payload = request.payload == null ? new byte[0] : request.payload.getBytes(StandardCharsets.UTF_8);
    FullHttpRequest fullHttpRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
        HttpMethod.valueOf(request.method.toUpperCase()), uri, Unpooled.wrappedBuffer(payload));
    if (request.headers != null) {
      request.headers.forEach((name, value) -> fullHttpRequest.headers().set(name, value));
    }
    // The request's own headers are set first, so the Bearer token, Host and Content-Length set
    // after them replace any of the same name; the token is used only when neither basic nor ntlm
    // is chosen.
    if (request.authToken != null && !"basic".equalsIgnoreCase(request.httpAuthentication)
        && !"ntlm".equalsIgnoreCase(request.httpAuthentication)) {
      fullHttpRequest.headers().set(HttpHeaderNames.AUTHORIZATION, "Bearer " + request.authToken);
    }
    fullHttpRequest.headers().set(HttpHeaderNames.HOST, request.host + ":" + request.port);
    // Content-Length counts UTF-8 bytes, not characters: a payload of é gives 2.
    fullHttpRequest.headers().set(HttpHeaderNames.CONTENT_LENGTH, payload.length);
    return fullHttpRequest;
  }
}
