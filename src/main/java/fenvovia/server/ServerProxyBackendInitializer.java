/*
 * Builds the pipeline for each backend connection opened by the frontend handler, in this order:
 * an idle detector, the timeout handler that follows it, an optional trace logger, and the relay
 * handler bound to the client channel.
 */
package fenvovia.server;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;

import fenvovia.common.ProxyTimeOutHandler;
import fenvovia.common.FenvoviaConf;
import fenvovia.common.FenvoviaEnv;

public class ServerProxyBackendInitializer extends
		ChannelInitializer<SocketChannel> {
	private final Channel inboundChannel;

	public ServerProxyBackendInitializer(Channel inboundChannel) {
		this.inboundChannel = inboundChannel;
	}

	@Override
	public void initChannel(SocketChannel ch) throws Exception {
		// handler per la gestione dei TimeOut
		ch.pipeline().addLast("idleStateHandler",
				new IdleStateHandler(0, 0,(Integer)FenvoviaEnv.getInstance().CONFIGURAZIONE.get(FenvoviaConf.IDLETIMEOUT)));
		// The idle detector fires when neither reads nor writes happen for IDLETIMEOUT seconds.
		// This handler sits right after it, so those events reach it before the relay handler.
		ch.pipeline().addLast("timeout", new ProxyTimeOutHandler());
		// The trace level is checked once for each new backend channel, so changing the log level
		// only affects connections opened afterwards.
		if (FenvoviaEnv.logger.isTraceEnabled()) {
			ch.pipeline().addLast("logger", new LoggingHandler(LogLevel.TRACE));
		}
		ch.pipeline().addLast("handler",
				new ServerProxyBackendHandler(inboundChannel));
	}
}
