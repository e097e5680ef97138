/*
 * Handles one accepted local TCP connection. channelActive opens a WebSocket client channel to the
 * server proxy on the same event loop and gives it a handshaker that carries the client's address.
 * channelRead wraps each local chunk in a binary frame for that channel. Reads on the local
 * channel begin only when ClientProxyBackendHandler finishes the handshake, and later resume only
 * once the previous frame has been written. Closing either channel closes the other through the
 * two channelInactive methods.
 */
package fenvovia.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.net.InetSocketAddress;
import java.net.URI;

import org.apache.log4j.Logger;

import fenvovia.common.Utils;
import fenvovia.common.FenvoviaConf;
import fenvovia.common.FenvoviaEnv;

/**
 * Per-connection handler del lato TCP locale: all'attivazione si collega al server proxy, e dopo
 * l'handshake trasporta ogni chunk letto in un frame binario.
 */
public class ClientProxyFrontendHandler extends ChannelInboundHandlerAdapter {

	private final URI uri;
	/**
	 * Assigned in channelActive as soon as connect is called, so it is set before any read on the
	 * local channel can happen.
	 */
	private volatile Channel outboundChannel;
	private final Logger logger;

	ClientProxyFrontendHandler(URI uri) {
		super();
		this.uri = uri;
		logger = FenvoviaEnv.logger;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		final Channel inboundChannel = ctx.channel();
		logger.info(String.format("%s frontend active",
				Utils.infoChannel(inboundChannel)));
		// header letti e registrati dal server proxy
		HttpHeaders headers = new DefaultHttpHeaders();
		headers.add(Utils.CustomHeaders.X_REAL_IP, ((InetSocketAddress) inboundChannel.remoteAddress()).getAddress().getHostAddress());
		headers.add(Utils.CustomHeaders.X_REQ_INFO, Utils.infoChannel(inboundChannel));
		// Protocol version 13, with no subprotocol and extensions off.
		WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(
				uri, WebSocketVersion.V13, null, false, headers);

		// Il canale WebSocket usa lo stesso event loop e la stessa classe del canale locale.
		Bootstrap b = new Bootstrap();
		// Sharing the event loop keeps both channels on one thread, so each handler acts on the
		// other's channel without a cross-thread handoff.
		b.group(inboundChannel.eventLoop());
		b.channel(inboundChannel.getClass()).handler(
				new ClientProxyBackendInitializer(inboundChannel, handshaker));
		b.option(ChannelOption.AUTO_READ, false);
		// CONNTIMEOUT is in seconds, so a value of 3 becomes 3000 ms.
		b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS,
				(Integer) FenvoviaEnv.getInstance().CONFIGURAZIONE.get(FenvoviaConf.CONNTIMEOUT) * 1000);
		ChannelFuture futureConnect = b.connect(uri.getHost(), uri.getPort());
		// The channel exists before the connect finishes. Reads on the local channel stay off
		// until the handshake ends, so no write can race ahead of it.
		outboundChannel = futureConnect.channel();
		futureConnect.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				if (future.isSuccess()) {
					// l'handshake parte dal backend handler; la lettura inizia quando e' completato
					logger.info(String.format("%s frontend connesso a %s",
							Utils.infoChannel(inboundChannel), uri));
				} else {
					logger.error(String.format("%s frontend connect fallita: %s",
							Utils.infoChannel(inboundChannel), future.cause().toString()));
					// A failed connect closes only the local connection, and the client sees end
					// of stream.
					Utils.closeOnFlush(inboundChannel);
				}
			}
		});
	}

	@Override
	public void channelRead(final ChannelHandlerContext ctx, Object msg)
			throws Exception {
		// Ogni chunk letto diventa un frame binario, che prende in carico il buffer.
		outboundChannel.writeAndFlush(new BinaryWebSocketFrame((ByteBuf) msg)).addListener(
				new ChannelFutureListener() {
					@Override
					public void operationComplete(ChannelFuture future)
							throws Exception {
						// If the write fails, the WebSocket channel is closed; its backend
						// handler's channelInactive then closes this local channel.
						if (future.isSuccess()) {
							// was able to flush out data, start to read the
							// next chunk
							ctx.channel().read();
						} else {
							logger.error(String.format(
									"%s frontend fallita write verso il server proxy %s: %s",
									Utils.infoChannel(ctx.channel()),
									Utils.infoChannel(outboundChannel),
									future.cause()));
							Utils.closeOnFlush(future.channel());
						}
					}
				});
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		logger.info(String.format("%s frontend inactive",
				Utils.infoChannel(ctx.channel())));
		// The check covers a channel that goes inactive before channelActive has assigned the
		// field.
		if (outboundChannel != null) {
			Utils.closeOnFlush(outboundChannel);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		logger.error(String.format("%s frontend exception: %s",
				Utils.infoChannel(ctx.channel()), cause));
		// Closing the local channel leads to channelInactive, which closes the WebSocket side.
		Utils.closeOnFlush(ctx.channel());
	}

}
