/*
 * Builds the pipeline of each WebSocket channel to the server proxy and binds it to its local
 * channel and handshaker. ClientProxyBackendHandler needs both from its first event.
 */
package fenvovia.client;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;

import fenvovia.common.ProxyTimeOutHandler;
import fenvovia.common.FenvoviaConf;
import fenvovia.common.FenvoviaEnv;

public class ClientProxyBackendInitializer extends
		ChannelInitializer<SocketChannel> {
	private final Channel inboundChannel;
	private final WebSocketClientHandshaker handshaker;

	public ClientProxyBackendInitializer(Channel inboundChannel, WebSocketClientHandshaker handshaker) {
		this.inboundChannel = inboundChannel;
		this.handshaker = handshaker;
	}

	/**
	 * Lato WebSocket verso il server proxy: il codec HTTP e l'aggregatore servono per la risposta
	 * all'handshake, poi vengono sostituiti dal codec WebSocket.
	 */
	@Override
	public void initChannel(SocketChannel ch) throws Exception {
		// handler per la gestione dei TimeOut
		ch.pipeline().addLast("idleStateHandler",
				new IdleStateHandler(0, 0,(Integer)FenvoviaEnv.getInstance().CONFIGURAZIONE.get(FenvoviaConf.IDLETIMEOUT)));
		// IdleStateHandler, with only the all-idle time set, fires its event after IDLETIMEOUT
		// seconds without reads or writes. The event passes on to this next handler.
		ch.pipeline().addLast("timeout", new ProxyTimeOutHandler());
		if (FenvoviaEnv.logger.isTraceEnabled()) {
			ch.pipeline().addLast("logger", new LoggingHandler(LogLevel.TRACE));
		}
		ch.pipeline().addLast("codec", new HttpClientCodec());
		// Aggregated handshake response content is capped at 65536 bytes.
		ch.pipeline().addLast("aggregator", new HttpObjectAggregator(65536));
		ch.pipeline().addLast("handler",
				new ClientProxyBackendHandler(inboundChannel, handshaker));
	}
}
