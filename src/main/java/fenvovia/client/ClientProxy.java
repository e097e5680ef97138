/*
 * Listens on a local TCP port and, for each accepted connection, opens a WebSocket to the server
 * proxy and relays bytes both ways. run binds the listener with a one-thread boss group and a
 * worker group sized from MAXCTHREADS, and installs ClientProxyFrontendInitializer on every
 * accepted child. shutdown undoes this, so run must come first: shutdown closes the channel that
 * run stores.
 */
package fenvovia.client;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;
import java.net.URI;

import org.apache.log4j.Logger;

import fenvovia.common.Utils;
import fenvovia.common.WProxy;
import fenvovia.common.FenvoviaConf;
import fenvovia.common.FenvoviaEnv;

/**
 * Accetta connessioni TCP locali su localPort e trasporta ciascuna, in frame WebSocket binari,
 * verso il server proxy all'URI indicato.
 */
public class ClientProxy implements WProxy {
	private final int localPort;
	private final URI uri;
	private final ServerBootstrap b = new ServerBootstrap();
	private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
	/**
	 * Worker threads come from the MAXCTHREADS setting. The per-connection WebSocket channels also
	 * run on these loops, because the frontend handler reuses the local channel's event loop.
	 */
	private final EventLoopGroup workerGroup = new NioEventLoopGroup(
			(Integer) FenvoviaEnv.getInstance().CONFIGURAZIONE
					.get(FenvoviaConf.MAXCTHREADS));
	private Channel serverChannel;
	private final Logger logger = FenvoviaEnv.logger;

	/**
	 * L'URI viene normalizzato in ws://host:porta/path; uno schema diverso da ws fallisce qui.
	 */
	public ClientProxy(int localPort, URI uri) throws Exception {
		super();
		this.localPort = localPort;
		this.uri = Utils.normalizeUri(uri);
	}

	@Override
	public int run() throws Exception {

		b.group(bossGroup, workerGroup);
		b.channel(NioServerSocketChannel.class).childHandler(
				new ClientProxyFrontendInitializer(uri));
		// Come nel server: ogni lato legge il chunk successivo solo a write completata.
		b.childOption(ChannelOption.AUTO_READ, false);
		// This blocks until the port is bound. With localPort 0 the system picks a free port, and
		// the value returned below is that actual port, which the tests use to connect.
		ChannelFuture future = b.bind(localPort).sync();
		serverChannel = future.channel();
		// InetSocketAddress.toString puts a slash before the address, so the first slash is
		// dropped for the log line.
		logger.info(String.format("proxying %s -> %s", serverChannel
				.localAddress().toString().replaceFirst("/", ""), uri));
		return ((InetSocketAddress) serverChannel.localAddress()).getPort();
	}

	@Override
	public void shutdown() {
		// Closing the listener first stops new accepts; both event loops are then stopped without
		// waiting for them to finish.
		Utils.closeOnFlush(serverChannel);
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();

	}

	public static void main(String[] args) throws Exception {
		// args[0] must hold the server proxy URI, while the listen port comes from LISTENPORT.
		FenvoviaEnv.getInstance().initialize();
		//Start the client on the ListenPort directive, verso l'URI del server proxy
		FenvoviaEnv.getInstance().getClientProxy((Integer) FenvoviaEnv.getInstance().CONFIGURAZIONE.get(FenvoviaConf.LISTENPORT), new URI(args[0])).run();

	}

}
