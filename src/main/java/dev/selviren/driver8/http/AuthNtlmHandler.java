/*
 * Client-side NTLM handshake for one channel. It keeps a reference-counted copy of the last
 * outbound FullHttpRequest, and on a 401 resends that copy with a Type 1 and then a Type 3
 * Authorization header. It swallows the 401s it answers. Resends use the same channel because NTLM
 * authenticates the connection. Each branch that does not resend removes the handler and releases
 * the stored copy, and the response is passed on.
 */
package dev.selviren.driver8.http;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.util.Base64;
import java.util.Locale;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.tinylog.Logger;

/**
 * Implementation of the 3 Type NTLM Protocol (HTTP Exchange, Authorization Header)
 * Automatically handles the NTLM protocol if server advertises the NTLM capability (401 codes MUST appear during the flow)
 * <p>
 *   Once the initial request hits the 401 code:
 *   - First, the NTLM protocol must be advertised by the server
 *   - Once it is, the request is resent with the Type 1 message
 *   - The Type 2 message from the following 401 response is used to resend the request with the Type 3 message
 *   - Any other response code removes this handler from the pipeline
 *   <p>
 */
public class AuthNtlmHandler extends ChannelDuplexHandler {

  private final String domain;
  private final String workstation;
  private final String username;
  private final String password;

  /**
   * Retained duplicate of the last written request, kept for resending; null when nothing is
   * stored, and this handler owns one reference to it until releaseRequest.
   */
  private FullHttpRequest request;

  private enum STATE {initial, message1sent, message3sent}
  /**
   * Moves from initial to message1sent on the Type 1 resend and to message3sent on the Type 3
   * resend; a further 401 in message3sent ends the handshake.
   */
  private STATE state = STATE.initial;

  public AuthNtlmHandler(String domain, String workstation, String username, String password) {
    this.domain = domain;
    this.workstation = workstation;
    this.username = username;
    this.password = password;
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    // Releases the stored copy when the connection closes before any response has ended the
    // handshake, so its reference does not leak.
    releaseRequest();
    super.channelInactive(ctx);
  }

  @Override
  public void channelRead(ChannelHandlerContext channelHandlerContext, Object msg) throws Exception {
    if (msg instanceof FullHttpResponse) {
      String channelId = channelHandlerContext.channel().id().toString();
      FullHttpResponse httpResponse = (FullHttpResponse) msg;
      HttpResponseStatus status = httpResponse.status();

      if (status.equals(HttpResponseStatus.UNAUTHORIZED)) {
        if (state == STATE.initial) {
          if (ntlmAuthenticationAdvertised(httpResponse)) {
            HttpForwardClientHandler.logFullHttpResponse(channelId, httpResponse);
            if (channelHandlerContext.channel().isOpen()) {
              request.headers().set(HttpHeaderNames.AUTHORIZATION, "NTLM " + generateType1Message(domain, workstation));
              sendRequest(channelHandlerContext);
              // The 401 is released and the method returns, so the next handler never sees this
              // challenge.
              httpResponse.release();
              state = STATE.message1sent;
              return;
            }
            Logger.warn("[{}] Channel closed before NTLM Message Type 1 could be sent", channelId);
            // Falls through to super.channelRead below, so this 401 reaches the next handler after
            // this one has left the pipeline.
            removeSelfAndReleaseRequest(channelHandlerContext);
          }
          else {
            Logger.warn("[{}] NTLM Authentication not advertised in the response", channelId);
            removeSelfAndReleaseRequest(channelHandlerContext);
          }
        }
        else if (state == STATE.message1sent) {
          String ntlmMessage2 = getNtlmMessage2FromHeaderValue(httpResponse);
          if (ntlmMessage2 != null) {
            HttpForwardClientHandler.logFullHttpResponse(channelId, httpResponse);
            if (channelHandlerContext.channel().isOpen()) {
              try {
                // An unparsable Type 2 message lands in the catch below, which gives up on NTLM
                // and lets the 401 continue.
                request.headers().set(HttpHeaderNames.AUTHORIZATION, "NTLM " + generateType3Message(ntlmMessage2, domain, workstation, username, password));
                sendRequest(channelHandlerContext);
                httpResponse.release();
                state = STATE.message3sent;
                // The handler stays in the pipeline to process the response to the Type 3 message
                return;
              }
              catch (IOException e) {
                Logger.warn("[{}] Could not parse NTLM Type 2 message", channelId);
                removeSelfAndReleaseRequest(channelHandlerContext);
              }
            }
            else {
              Logger.warn("[{}] Channel closed before NTLM Message Type 3 could be sent", channelId);
              removeSelfAndReleaseRequest(channelHandlerContext);
            }
          }
          else {
            Logger.warn("[{}] NTLM Message Type 2 not in response after sending NTLM Message Type 1", channelId);
            removeSelfAndReleaseRequest(channelHandlerContext);
          }
        }
        else if (state == STATE.message3sent) {
          Logger.warn("[{}] Still getting 401 response code after sending NTLM Message Type 3", channelId);
          removeSelfAndReleaseRequest(channelHandlerContext);
        }
      }
      else {
        // No need to react, let the response flow
        Logger.debug("[{}] Received a {} response code which does not indicate any NTLM authentication needs to be done", channelId, status);
        removeSelfAndReleaseRequest(channelHandlerContext);
      }
    }
    // Forwards every message not answered with a resend: non-response messages, non-401 responses
    // and the 401s that ended the handshake.
    super.channelRead(channelHandlerContext, msg);
  }

  /* ---------------------------------
     NTLM AUTHENTICATION JCIFS METHODS
     --------------------------------- */
  public static String generateType1Message(String domain, String workstation) {
    // Starts from the jcifs default Type 1 flags and marks domain and workstation as supplied;
    // both are upper-cased with Locale.ROOT so the result does not depend on the default locale.
    int flags = Type1Message.getDefaultFlags();
    flags |= NtlmFlags.NTLMSSP_NEGOTIATE_OEM_DOMAIN_SUPPLIED;
    flags |= NtlmFlags.NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED;
    Type1Message t1 = new Type1Message(flags, domain.toUpperCase(Locale.ROOT), workstation.toUpperCase(Locale.ROOT));
    return Base64.getEncoder().encodeToString(t1.toByteArray());
  }

  /**
   * Builds a Type 2 challenge from the given bytes and target, with flags requesting target info
   * and always-sign, and returns it Base64-encoded.
   */
  public static String generateType2Message(byte[] challenge, String target) throws IOException {
    int flags = Type1Message.getDefaultFlags();
    flags |= NtlmFlags.NTLMSSP_REQUEST_TARGET;
    flags |= NtlmFlags.NTLMSSP_NEGOTIATE_TARGET_INFO;
    flags |= NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN;
    flags |= NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN;
    Type2Message t2 = new Type2Message(flags, challenge, target);
    return Base64.getEncoder().encodeToString(t2.toByteArray());
  }

  public static String generateType3Message(String ntlmMessage2, String domain, String workstation, String username, String password) throws IOException {
    // ntlmMessage2 is the Base64 text taken from WWW-Authenticate; it is decoded and parsed before
    // the reply is built.
    Type2Message t2 = new Type2Message(Base64.getDecoder().decode(ntlmMessage2));
    // Adds Unicode and extended session security to the flags of the Type 2 message
    int flags = t2.getFlags() | NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2;
    // Domain and workstation are upper-cased as in the Type 1 message, while the username is used
    // as given.
    Type3Message t3 = new Type3Message(t2, password, domain.toUpperCase(Locale.ROOT), username, workstation.toUpperCase(Locale.ROOT), flags);
    return Base64.getEncoder().encodeToString(t3.toByteArray());
  }

  /* ---------------------------------
            NTLM AUTHENTICATION
     --------------------------------- */
  private void removeSelfAndReleaseRequest(ChannelHandlerContext channelHandlerContext) {
    Logger.debug("[{}] Removing self from the channel pipeline and continuing flow without further authentication on this channel", channelHandlerContext.channel().id());
    channelHandlerContext.pipeline().remove(this);
    releaseRequest();
  }

  /**
   * Read the WWW_AUTHENTICATE header value and extract the part for NTLM type 2 message
   * @param httpResponse FullHttpResponse response
   * @return extracted headerValue
   */
  public static String getNtlmMessage2FromHeaderValue(FullHttpResponse httpResponse) {
    return getNtlmMessage2FromHeaderValue(httpResponse.headers().get(HttpHeaderNames.WWW_AUTHENTICATE));
  }

  /**
   * Read the WWW_AUTHENTICATE header value and extract the part for NTLM type 2 message
   * @param httpHeaderValue WWW_AUTHENTICATE header string
   * @return extracted headerValue
   */
  public static String getNtlmMessage2FromHeaderValue(String httpHeaderValue) {
    if (httpHeaderValue == null) {
      return null;
    }
    // Exactly two space-separated parts are required: NTLM abc yields abc, while a bare NTLM or a
    // value with more spaces yields null.
    String[] parts = httpHeaderValue.split(" ");
    if (parts.length != 2) {
      return null;
    }
    return parts[1];
  }

  private static boolean ntlmAuthenticationAdvertised(FullHttpResponse httpResponse) {
    // Looks across all WWW-Authenticate headers for a value that is exactly NTLM in any case; NTLM
    // followed by data does not count.
    return httpResponse.headers().getAll(HttpHeaderNames.WWW_AUTHENTICATE).stream().anyMatch(value -> "ntlm".equalsIgnoreCase(value));
  }

  /* ---------------------------------
                   REQUEST
     --------------------------------- */
  @Override
  public void write(ChannelHandlerContext channelHandlerContext, Object msg, ChannelPromise promise) throws Exception {
    if (msg instanceof FullHttpRequest) {
      // A request still stored here means a new request was written before the previous handshake
      // ended; the old copy is released so only one reference is held.
      if (this.request != null) {
        Logger.warn("[{}] Releasing previous request... this indicates that the previous flow has not completed and new request was triggered to the same channel", channelHandlerContext.channel().id());
        releaseRequest();
      }
      // duplicate shares the content buffer, and retain adds a reference so the content stays
      // readable after the original passes down the pipeline and is released.
      this.request = ((FullHttpRequest) msg).duplicate();
      this.request.retain();
    }
    super.write(channelHandlerContext, msg, promise);
  }

  private void sendRequest(ChannelHandlerContext channelHandlerContext) {
    // The extra retain pays for the reference the write consumes, so the stored copy keeps its
    // own. Writing from ctx starts below this handler, so the resend skips write and does not
    // replace request.
    request.retain();
    channelHandlerContext.writeAndFlush(request.duplicate());
  }

  private void releaseRequest() {
    // The null check and reset mean a later call after removal or close releases nothing twice.
    if (request != null) {
      request.release();
      request = null;
    }
  }
}
