/*
 * Starts the emulator's HTTP listener on a given port using WebDriverServer's shared event loop
 * groups. Each accepted connection gets an HTTP codec, an aggregator, the shared JamRequestHandler
 * on the business logic group, and an idle handler. run() blocks until the server channel closes,
 * so startOnBackground runs it on its own thread.
 */
package dev.selviren.driver8.jamulator.http;

import dev.selviren.driver8.base.bootstrap.WebDriverServer;
import dev.selviren.driver8.jamulator.engine.Workers;
import dev.selviren.driver8.netty.CombinedIdleStateHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import org.tinylog.Logger;

public class JamServer implements Runnable {

    private final JamRequestHandler jamRequestHandler;
    private final int port;

    public JamServer(JamRequestHandler jamRequestHandler, int port) {
        this.jamRequestHandler = jamRequestHandler;
        this.port = port;
    }

    @Override
    public void run() {
        try {
            ServerBootstrap serverBootstrap = new ServerBootstrap();
            // Requested length of the queue of connections waiting to be accepted.
            serverBootstrap.option(ChannelOption.SO_BACKLOG, 1024);
            serverBootstrap.group(WebDriverServer.bossGroup, WebDriverServer.workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel socketChannel) {
                            ChannelPipeline pipeline = socketChannel.pipeline();
                            Logger.debug("[{}] New channel with {} on {}", pipeline.channel().id(), pipeline.channel().remoteAddress(), socketChannel.localAddress());
                            // The aggregator joins a request's parts into the single
                            // FullHttpRequest JamRequestHandler expects, up to 20,000,000 bytes;
                            // larger bodies are answered by the aggregator and never reach the
                            // handler.
                            pipeline.addLast(
                                    new HttpServerCodec(),
                                    new HttpObjectAggregator(20000000) // 20MB
                            );

                            // Running the handler on the business logic group keeps its work off
                            // the I/O threads.
                            pipeline.addLast(WebDriverServer.businessLogicGroup, jamRequestHandler);
                            pipeline.addLast("idleStateHandler", new CombinedIdleStateHandler(0, 0, 60));
                        }
                    })
            ;
            Channel channel = serverBootstrap.bind(port).sync().channel();
            Logger.debug("Server started and listening on port " + port);
            // Workers are initialized only after the bind has succeeded.
            Workers.initialize();
            // Blocks this thread until the server channel is closed.
            channel.closeFuture().sync();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void startOnBackground() {
        Logger.info("Starting emulator on port {}", port);
        Thread t = new Thread(this, "J-init");
        t.start();
    }
}
