/*
 * Builds the pipeline of each accepted local TCP connection: idle detection, timeout handling,
 * optional trace logging, and then a fresh ClientProxyFrontendHandler for the configured server
 * proxy URI.
 */
package fenvovia.client;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.URI;

import fenvovia.common.ProxyTimeOutHandler;
import fenvovia.common.FenvoviaConf;
import fenvovia.common.FenvoviaEnv;

public class ClientProxyFrontendInitializer extends
		ChannelInitializer<SocketChannel> {
	private final URI uri;

	public ClientProxyFrontendInitializer(URI uri) {
		this.uri = uri;
	}

	/**
	 * Lato TCP locale: un handler nuovo per ogni canale, perche' mantiene lo stato della
	 * connessione.
	 */
	@Override
	public void initChannel(SocketChannel ch) throws Exception {
		// handler per la gestione dei TimeOut
		ch.pipeline().addLast("idleStateHandler",
				new IdleStateHandler(0, 0,(Integer)FenvoviaEnv.getInstance().CONFIGURAZIONE.get(FenvoviaConf.IDLETIMEOUT)));
		// This pipeline has no codec, so the handler receives raw ByteBuf chunks exactly as read
		// from the socket.
		ch.pipeline().addLast("timeout", new ProxyTimeOutHandler());
		if (FenvoviaEnv.logger.isTraceEnabled()) {
			// Trace logging of every event is added only when the logger is at TRACE level.
			ch.pipeline().addLast("logger", new LoggingHandler(LogLevel.TRACE));
		}
		ch.pipeline().addLast("handler", new ClientProxyFrontendHandler(uri));
	}
}
