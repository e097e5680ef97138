/*
 * Starts a Netty TCP server that accepts client connections on a configured port and hands each
 * accepted channel to ServerProxyFrontendInitializer, with automatic reading turned off so the
 * handlers pull data themselves. run must be called before shutdown, which closes the listening
 * channel and stops both thread pools. main loads the environment and the backend table first,
 * then gets the proxy from the environment and runs it on the LISTENPORT setting.
 */
package fenvovia.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

import fenvovia.common.Backends;
import fenvovia.common.Utils;
import fenvovia.common.WProxy;
import fenvovia.common.FenvoviaConf;
import fenvovia.common.FenvoviaEnv;

public class ServerProxy implements WProxy {
	private final int localPort;
	private final ServerBootstrap b = new ServerBootstrap();
	/**
	 * One thread accepts connections, while the worker pool size comes from MAXCTHREADS, which
	 * must be stored as an Integer or the cast fails while the object is being constructed.
	 */
	private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
	private final EventLoopGroup workerGroup = new NioEventLoopGroup(
			(Integer) FenvoviaEnv.getInstance().CONFIGURAZIONE
					.get(FenvoviaConf.MAXCTHREADS));
	private Channel serverChannel;
	private final Logger logger = FenvoviaEnv.logger;

	public ServerProxy(int localPort) {
		super();
		this.localPort = localPort;
	}

	@Override
	public int run() throws Exception {

		b.group(bossGroup, workerGroup);
		b.channel(NioServerSocketChannel.class).childHandler(
				new ServerProxyFrontendInitializer());
		// Each accepted channel reads only when a handler calls read, which lets the frontend
		// handler wait for the backend connection before it consumes any WebSocket frames.
		b.childOption(ChannelOption.AUTO_READ, false);// <-- turn auto-read
														// off too
		ChannelFuture future = b.bind(localPort).sync();
		serverChannel = future.channel();
		future.addListener(new ChannelFutureListener() {// <-- add a future
														// listener to
														// determine the
														// success of the
														// bind operation
					@Override
					public void operationComplete(ChannelFuture future)
							throws Exception {
						if (future.isSuccess()) {
							logger.info(String.format("proxying %s", future
									.channel().localAddress().toString()
									.replaceFirst("/", "")));
						} else {
							logger.fatal(future.cause());
							shutdown();

						}
					}
				});
		// Returns the port that was actually bound, which differs from localPort when a port of 0
		// lets the operating system pick a free one.
		return ((InetSocketAddress) serverChannel.localAddress()).getPort();
	}

	@Override
	public void shutdown() {
		Utils.closeOnFlush(serverChannel);
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();

	}
	public static void main(String[] args) throws Exception {
		// The result of Backends is discarded; initialize logs manifest, system and configuration,
		// and the backend table is loaded before the server starts.
		FenvoviaEnv.getInstance().initialize();
		//inizializziamo i backend
		Backends.getInstance().isEmpty();
		//Start the server on the ListenPort directive
		FenvoviaEnv.getInstance().getServerProxy((Integer) FenvoviaEnv.getInstance().CONFIGURAZIONE.get(FenvoviaConf.LISTENPORT)).run();

	}

}
