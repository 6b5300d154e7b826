/*
 * Receives each fully aggregated HTTP request and routes it by method and Content-Type. HEAD and
 * OPTIONS get an empty 200, GET and DELETE go to the REST handler, POST is split into SOAP,
 * JSON/REST or url-encoded form handling, and other methods get a 400. Query parameters are
 * reduced to one value each before routing. Every response written here, including those from
 * exceptionCaught, closes the connection after the write, and sendBack does the same for responses
 * produced by other code.
 */
package dev.selviren.driver8.base.http;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.selviren.driver8.base.rest.RestHandler;
import dev.selviren.driver8.base.soap.SoapHandler;
import dev.selviren.driver8.util.ConsoleUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.CharsetUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tinylog.Logger;

/**
 * One instance can sit in many pipelines at once because it keeps no per-connection fields; the
 * shared ObjectMapper and TypeReference are only read.
 */
@ChannelHandler.Sharable //it has a "stateless-ness"
public class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

  /**
   * Tells Jackson to build a HashMap<String, Object> from a JSON object; nested objects and arrays
   * become maps and lists.
   */
  private static final TypeReference<HashMap<String, Object>> mapTypeReference = new TypeReference<HashMap<String, Object>>(){};
  private static final ObjectMapper MAPPER = new ObjectMapper();


  @Override
  protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) {
    //method of interface ChannelInboundHandler which uses the inferred
    //generic used for SimpleChannelInboundHandler<T> at compile time

    DecoderResult decoderResult = msg.decoderResult();
    // A malformed request is answered with 400 and the decoder's cause in the body, and the
    // connection is closed before any routing.
    if(!decoderResult.isSuccess()) {
      ctx.writeAndFlush(HttpResponseHelper.newErrorResponse(
          "Http decoder could not decode the message: " + decoderResult.cause()
      ))
      .addListener(ChannelFutureListener.CLOSE);

      Logger.trace("[{}] HTTP request could not be decoded > ignoring", ctx.channel().id());

      return;
    }
    // Splits the URI into path and decoded query parameters, e.g. /session?id=5 gives path
    // /session and id=5.
    QueryStringDecoder queryStringDecoder = new QueryStringDecoder(msg.uri());

    Logger.debug("[{}] === Request === {} {} length {}",
        ctx.channel().id(), msg.method(), msg.uri(), msg.content().readableBytes());
    Logger.trace("[{}] Headers:{}",
        ctx.channel().id(), ConsoleUtils.forConsole(msg.headers()));
    Logger.trace("[{}] Payload (modified){}",
        ctx.channel().id(), ConsoleUtils.forConsole(msg.content().toString(CharsetUtil.UTF_8)));

    Map<String, String> queryParams = new HashMap<>();
    // Only the first value of a repeated parameter survives, so ?a=1&a=2 yields a=1.
    for (Map.Entry<String, List<String>> entry : queryStringDecoder.parameters().entrySet()) {
      queryParams.put(entry.getKey(), entry.getValue().get(0));
    }

    if (msg.method() == HttpMethod.HEAD) {
      Logger.debug("[{}] HTTP HEAD request received > sending Ok response", ctx.channel().id());
      ctx.writeAndFlush(HttpResponseHelper.newOkResponse())
          .addListener(ChannelFutureListener.CLOSE);
    } else if (msg.method() != HttpMethod.GET && msg.method() != HttpMethod.DELETE) {
      // OPTIONS gets the same empty 200 as HEAD; newOkResponse still adds the Access-Control
      // headers that a browser preflight reads.
      if (msg.method() == HttpMethod.OPTIONS) {
        Logger.debug("[{}] HTTP OPTIONS request received > sending Ok response", ctx.channel().id());
        ctx.writeAndFlush(HttpResponseHelper.newOkResponse())
            .addListener(ChannelFutureListener.CLOSE);
      } else if (msg.method() == HttpMethod.POST) {

        String contentType = msg.headers().get("Content-Type");
        // Drops everything after the first semicolon, so application/json; charset=utf-8 compares
        // as application/json; a missing header leaves mimeType null.
        String mimeType = contentType == null ? null : contentType.split(";")[0].trim();

        if ("application/soap+xml".equalsIgnoreCase(mimeType)) {
          //should be soap request
          handleSoap(ctx, msg, queryStringDecoder.path(), queryParams, msg.method());
        } else if ("application/json".equalsIgnoreCase(mimeType) || msg.headers().get("Content-Type") == null) {
          //should be json / rest request or default curl request without any headers
          handleRest(ctx, msg, queryStringDecoder.path(), queryParams, msg.method());
        } else {
          // Url-encoded form posts go to handleHttpPost; any other type, such as
          // multipart/form-data, gets a 400 naming the type.
          if (HttpResponseHelper.URL_ENCODED.equalsIgnoreCase(mimeType)) {
            handleHttpPost(ctx, msg, queryStringDecoder.path(), queryParams, msg.method());
          } else {
            //request method that is not yet implemented
            Logger.trace("[{}] HTTP Content-type " + contentType +
                " not implemented > sending badRequest response", ctx.channel().id());
            ctx.writeAndFlush(HttpResponseHelper
                    .newErrorResponse("Http content type not implemented: " + contentType))
                    .addListener(ChannelFutureListener.CLOSE);
          }
        }
      } else {
        //request method that is not yet implemented
        Logger.trace("[{}] HTTP request method " + msg.method().name() +
            " not implemented > sending badRequest response", ctx.channel().id());
        // Methods other than HEAD, OPTIONS, POST, GET and DELETE, e.g. PUT or PATCH, get a 400.
        ctx.writeAndFlush(HttpResponseHelper
                .newErrorResponse("Http method not implemented: " + msg.method().name()))
                .addListener(ChannelFutureListener.CLOSE);
      }
    } else {
      // GET and DELETE end up with an empty postParams map in handleRest.
      handleRest(ctx, msg, queryStringDecoder.path(), queryParams, msg.method());
    }
  }

  /**
   * Passes the body as a UTF-8 string to SoapHandler, which builds the full response; it is
   * written and the connection closed here.
   */
  private void handleSoap(ChannelHandlerContext ctx, FullHttpRequest msg, String path,
      Map<String, String> queryParams, HttpMethod httpMethod) {

    Logger.trace("[{}] Routing a soap request to the general soap handler", ctx.channel().id());
    DefaultFullHttpResponse httpResponse = SoapHandler
        .handleRequest(ctx, httpMethod, msg.headers(), path, queryParams, msg.content().toString(
                StandardCharsets.UTF_8));

    ctx.writeAndFlush(httpResponse).addListener(ChannelFutureListener.CLOSE);

  }

  private void handleRest(ChannelHandlerContext ctx, FullHttpRequest msg, String path,
      Map<String, String> queryParams, HttpMethod httpMethod) {

    Logger.trace("[{}] Routing a possibly rest request to the general rest handler", ctx.channel().id());

    HashMap<String, Object> postParams;
    // Only POST bodies are parsed; other methods, an empty POST body, or a body that is not a JSON
    // object all reach RestHandler with an empty map rather than an error response.
    if (httpMethod == HttpMethod.POST) {

      if(msg.content().readableBytes() > 0) {
        //request has json body on post
        try {
          postParams = MAPPER.readValue(msg.content().toString(StandardCharsets.UTF_8), mapTypeReference);
        } catch (JacksonException e) {
          Logger.error("The received payload of the POST request could not be decoded as a JSON Map<String,Object>");
          postParams = new HashMap<>();
        }
      } else {
        //request does not have json body on post
        postParams = new HashMap<>();
      }
    } else {
      postParams = new HashMap<>();
    }
    //returned response is already send by the rest handler
    RestHandler.handleRequest(ctx.channel(), httpMethod, msg.headers(), path, queryParams, postParams);
  }

  // http post which is different from a json or soap (=body) request.
  // The post parameters (or post param) are the extra parameters next to
  // the get-like parameters in the url.
  private void handleHttpPost(ChannelHandlerContext ctx, FullHttpRequest msg, String path,
      Map<String, String> queryParams, HttpMethod httpMethod) {

    Logger.trace("[{}] Routing a possibly rest request to the general rest handler", ctx.channel().id());

    Map<String, String> postParams = new HashMap<>();

    // Parses the url-encoded body of the aggregated request into data items; the decoder must be
    // destroyed afterwards, which the finally block does on both the success and the failure path.
    HttpPostRequestDecoder postRequestDecoder = new HttpPostRequestDecoder(msg);

    try {
      // detect params vs files
      List<InterfaceHttpData> datas = postRequestDecoder.getBodyHttpDatas();

      // Only Attribute items, meaning plain form fields, are kept; uploaded files are skipped, and
      // a later field with the same name overwrites an earlier one.
      for (InterfaceHttpData data : datas) {
        // files are ignored, only http params are collected
        if (data.getHttpDataType() == InterfaceHttpData.HttpDataType.Attribute) {
          Attribute attribute = (Attribute) data;
          postParams.put(attribute.getName(), attribute.getValue());
        }
      }
    } catch (Exception e){
      // A decoding failure answers with a 400 carrying the stack trace and returns before
      // HttpPostHandler is called.
      ctx.writeAndFlush(
              HttpResponseHelper.newErrorResponse(e)).addListener(ChannelFutureListener.CLOSE);
      return;
    } finally {
      postRequestDecoder.destroy();
    }
    Logger.trace("[{}] HTTP postParams: {}", ctx.channel().id(), postParams);
    // Here the response is built by HttpPostHandler and written by this class, while handleRest
    // passes only the channel to RestHandler.
    DefaultFullHttpResponse httpResponse = HttpPostHandler
        .handleRequest(ctx, httpMethod, msg.headers(), path, queryParams, postParams);

    Logger.trace("[{}] = CLIENT Response = Sending back a response with status {} and content length {}",
        ctx.channel().id(), httpResponse.status(), httpResponse.content().readableBytes());

    ctx.writeAndFlush(httpResponse).addListener(ChannelFutureListener.CLOSE);
  }

  /**
   * Any exception reaching this handler is logged with its message and answered with a 400 whose
   * body is the stack trace, then the connection is closed.
   */
  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    //method of interface ChannelInboundHandler
    Logger.error("[{}] Error caught: {}", ctx.channel().id(), cause.getMessage());
    ctx.writeAndFlush(HttpResponseHelper.newErrorResponse(cause)).addListener(ChannelFutureListener.CLOSE);
  }


  /**
   * Lets code holding only a Channel send a finished response with the same logging as incoming
   * requests, closing the connection after the write.
   */
  public static void sendBack(Channel channel, DefaultFullHttpResponse httpResponse){
    Logger.debug("[{}] === Response === status {} length {}", channel.id(),
        httpResponse.status().code(), httpResponse.content().readableBytes());

    Logger.trace("[{}] Headers:{}", channel.id(),
        ConsoleUtils.forConsole(httpResponse.headers()));
    Logger.trace("[{}] Payload (modified):{}", channel.id(),
        ConsoleUtils.forConsole(httpResponse.content().toString(CharsetUtil.UTF_8)));

    channel.writeAndFlush(httpResponse).addListener(ChannelFutureListener.CLOSE);
  }
}
