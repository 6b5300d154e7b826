/*
 * Starts the Netty HTTP server on one port and blocks the calling thread until the listening
 * channel closes. One acceptor thread hands connections to four I/O threads. Each connection gets
 * an HTTP codec, an aggregator that joins a request into one full message, and the shared
 * HttpUpgradeHandler, whose events run on a separate four-thread executor group. The groups are
 * static, so every instance of this class shares them.
 */
package dev.selviren.driver8.base.bootstrap;

import dev.selviren.driver8.base.http.HttpUpgradeHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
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

public class WebDriverServer implements Runnable {

  private final int port;

  public static final EventLoopGroup bossGroup =
      new NioEventLoopGroup(1, new PumpThreadFactory("WB"));

  public static final EventLoopGroup workerGroup =
      new NioEventLoopGroup(4, new PumpThreadFactory("WW"));


  /**
   * Runs the HttpUpgradeHandler callbacks so slow request handling does not hold up the I/O
   * threads of workerGroup.
   */
  public static final EventExecutorGroup businessLogicGroup =
      new DefaultEventExecutorGroup(4, new PumpThreadFactory("WL"));

  //There should only be one instance of this class
  private static final HttpUpgradeHandler httpUpgradeHandler =
      new HttpUpgradeHandler(workerGroup, businessLogicGroup);

  public WebDriverServer(int port) {
    this.port = port;
  }

  @Override
  public void run() {
    try {
      ServerBootstrap serverBootstrap = new ServerBootstrap();
      serverBootstrap
          .group(bossGroup, workerGroup)
          .channel(NioServerSocketChannel.class)
          .childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel socketChannel) {
              ChannelPipeline pipeline = socketChannel.pipeline();
              Logger.debug("[{}] New channel with {} on {}", pipeline.channel().id(),
                  pipeline.channel().remoteAddress(), socketChannel.localAddress());

                // The aggregator refuses requests whose body exceeds 20,000,000 bytes instead of
                // passing them on.
                pipeline.addLast(
                        new HttpServerCodec(),
                        new HttpObjectAggregator(20000000));
              // Adding the handler with businessLogicGroup makes Netty call it on that executor;
              // the same instance goes into every pipeline, which Netty only accepts for handlers
              // marked Sharable.
              pipeline.addLast(businessLogicGroup ,httpUpgradeHandler);
            }
          });
      // The first sync waits for the bind and rethrows a bind failure.
      Channel ch = serverBootstrap.bind(port).sync().channel();
      Logger.debug("Server started and listening on port " + port);
      ch.closeFuture().sync();
    } catch (InterruptedException e) {
      e.printStackTrace();
    } finally {
      bossGroup.shutdownGracefully();
      workerGroup.shutdownGracefully();
    }
  }
}
