/*
 * Runs the HTTP server that feeds whole requests to a JamulatorNettyInterface. run binds the port
 * and blocks until the server channel closes, then shuts down its three thread groups. Callers
 * that must keep going use startOnBackground instead. Each accepted connection gets a pipeline
 * that decodes and aggregates HTTP before passing requests to one shared
 * EmulatorHttpRequestHandler.
 */
package dev.selviren.driver8.emulator;

import dev.selviren.driver8.base.bootstrap.PumpThreadFactory;
import dev.selviren.driver8.base.http.JamulatorNettyInterface;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import org.tinylog.Logger;

public class EmulatorServer implements Runnable {

  private final int port;
  private final JamulatorNettyInterface processor;

  public EmulatorServer(int port, JamulatorNettyInterface processor) {
    this.port = port;
    this.processor = processor;
  }

  @Override
  public void run() {
    // One thread accepts connections and one thread does all socket I/O; the 16-thread group below
    // runs the request handler, so slow processing does not stall reads and writes on other
    // channels.
    EventLoopGroup bossGroup = new NioEventLoopGroup(1, new PumpThreadFactory("EB"));
    EventLoopGroup workerGroup = new NioEventLoopGroup(1, new PumpThreadFactory("EW"));
    EventExecutorGroup businessLogicGroup = new DefaultEventExecutorGroup(16, new PumpThreadFactory("EL"));

    EmulatorHttpRequestHandler emulatorHttpHandler = new EmulatorHttpRequestHandler(processor);
    try {
      ServerBootstrap serverBootstrap = new ServerBootstrap();
      // SO_BACKLOG lets the operating system queue up to 1024 connections that have not yet been
      // accepted.
      serverBootstrap.option(ChannelOption.SO_BACKLOG, 1024)
                     .group(bossGroup, workerGroup)
                     .channel(NioServerSocketChannel.class)
                     .childHandler(new ChannelInitializer<SocketChannel>() {
                       @Override
                       public void initChannel(SocketChannel socketChannel) {
                         ChannelPipeline pipeline = socketChannel.pipeline();
                         Logger.debug("[{}] New channel with {} on {}", pipeline.channel().id(), pipeline.channel().remoteAddress(), socketChannel.localAddress());
                         // The aggregator joins request parts into one FullHttpRequest with at
                         // most 5,000,000 body bytes; larger requests do not reach the handler.
                         pipeline.addLast(new HttpServerCodec(), new HttpObjectAggregator(5_000_000));
                         pipeline.addLast(businessLogicGroup, emulatorHttpHandler);
                       }
                     });

      // sync blocks until the bind finishes; a bind failure is thrown out of run after the finally
      // block has shut the groups down.
      Channel channel = serverBootstrap.bind(port).sync().channel();
      Logger.debug("Server started and listening on port " + port);
      channel.closeFuture().sync();
    }
    catch (InterruptedException e) {
      e.printStackTrace();
    }
    finally {
      bossGroup.shutdownGracefully();
      workerGroup.shutdownGracefully();
      businessLogicGroup.shutdownGracefully();
    }
  }

  public void startOnBackground() {
    Thread t = new Thread(this, "J-init");
    t.start();
  }
}
