/*
 * Builds the pipeline of each connection accepted by the server proxy, ending in a fresh
 * ServerProxyFrontendHandler.
 */
package fenvovia.server;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;

import fenvovia.common.ProxyTimeOutHandler;
import fenvovia.common.FenvoviaConf;
import fenvovia.common.FenvoviaEnv;

public class ServerProxyFrontendInitializer extends
		ChannelInitializer<SocketChannel> {

	/**
	 * Il codec HTTP e l'aggregatore servono per la richiesta di upgrade (FullHttpRequest); dopo
	 * l'handshake il codec viene sostituito da quello WebSocket. Un handler nuovo per ogni canale,
	 * perche' mantiene lo stato della connessione.
	 */
	@Override
	public void initChannel(SocketChannel ch) throws Exception {
		// handler per la gestione dei TimeOut
		ch.pipeline().addLast("idleStateHandler",
				new IdleStateHandler(0, 0,(Integer)FenvoviaEnv.getInstance().CONFIGURAZIONE.get(FenvoviaConf.IDLETIMEOUT)));
		// IdleStateHandler fires after IDLETIMEOUT seconds with neither a read nor a write, and
		// the event continues to ProxyTimeOutHandler, the next handler in the pipeline.
		ch.pipeline().addLast("timeout", new ProxyTimeOutHandler());
		if (FenvoviaEnv.logger.isTraceEnabled()) {
			ch.pipeline().addLast("logger", new LoggingHandler(LogLevel.TRACE));
		}
		ch.pipeline().addLast("codec", new HttpServerCodec());
		// The upgrade request is aggregated into one FullHttpRequest whose content may be at most
		// 65536 bytes.
		ch.pipeline().addLast("aggregator", new HttpObjectAggregator(65536));
		// The handler is added last so it sees decoded requests, and later sees frames once the
		// codec has been replaced.
		ch.pipeline().addLast("handler", new ServerProxyFrontendHandler());
	}
}
