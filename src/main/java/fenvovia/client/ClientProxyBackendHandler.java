/*
 * Runs on the WebSocket channel to the server proxy and pairs it with one local TCP channel.
 * channelActive sends the handshake request, and the first message read is the HTTP response that
 * completes it. After that, reads are enabled on both channels, and binary and continuation frames
 * are written as raw bytes to the local channel. Because auto-read is off, each channel reads its
 * next chunk only after the previous one has been written to the other side, so at most one chunk
 * per direction is in flight. Closing either side closes the pair.
 */
package fenvovia.client;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import org.apache.log4j.Logger;

import fenvovia.common.Utils;
import fenvovia.common.FenvoviaConf;
import fenvovia.common.FenvoviaEnv;

/**
 * Lato WebSocket verso il server proxy: completa l'handshake, poi passa il contenuto dei frame
 * binari alla connessione locale su inboundChannel, e la chiude quando il server proxy se ne va.
 */
public class ClientProxyBackendHandler extends
		SimpleChannelInboundHandler<Object> {

	private final Channel inboundChannel;
	private final WebSocketClientHandshaker handshaker;
	private final Logger logger;

	public ClientProxyBackendHandler(Channel inboundChannel, WebSocketClientHandshaker handshaker) {
		this.inboundChannel = inboundChannel;
		this.handshaker = handshaker;
		logger = FenvoviaEnv.logger;
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		// invia le pong scritte senza flush
		ctx.flush();
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		logger.info(String.format("%s backend active",
				Utils.infoChannel(ctx.channel())));
		// Auto-read e' spento: una read per la risposta all'handshake.
		handshaker.handshake(ctx.channel());
		ctx.read();
	}

	@Override
	public void channelRead0(ChannelHandlerContext ctx, Object msg)
			throws Exception {
		if (!handshaker.isHandshakeComplete()) {
			try {
				// Until the handshake completes, the aggregator delivers whole HTTP responses, so
				// the cast holds. A status other than 101, such as 404 for an unmapped path, makes
				// finishHandshake throw.
				handshaker.finishHandshake(ctx.channel(), (FullHttpResponse) msg);
			} catch (Exception ex) {
				logger.error(String.format("%s backend handshake fallito (%s %s): %s",
						Utils.infoChannel(ctx.channel()), handshaker.version(), handshaker.uri(), ex.toString()));
				// Both channels are closed, so the local client sees end of stream.
				Utils.closeOnFlush(inboundChannel);
				Utils.closeOnFlush(ctx.channel());
				return;
			}
			logger.info(String.format("%s backend handshake completato (%s %s), attivazione lettura %s",
					Utils.infoChannel(ctx.channel()), handshaker.version(), handshaker.uri(),
					Utils.infoChannel(inboundChannel)));
			// Da qui ogni lato legge di nuovo solo dopo la write verso l'altro.
			inboundChannel.read();
			ctx.channel().read();
			return;
		}
		WebSocketFrame frame = (WebSocketFrame) msg;
		if (frame instanceof CloseWebSocketFrame) {
			// Only the WebSocket channel is closed here; channelInactive then closes the local
			// one.
			Utils.closeOnFlush(ctx.channel());
			return;
		}
		// When PINGHANDLED is false, a ping falls through to the unhandled case below and closes
		// the channel.
		if (frame instanceof PingWebSocketFrame && (Boolean) FenvoviaEnv.getInstance().CONFIGURAZIONE.get(FenvoviaConf.PINGHANDLED)) {
			// la pong parte in channelReadComplete; scritta, si legge il chunk successivo
			ctx.channel().write(new PongWebSocketFrame(frame.content().retain())).addListener(
					(ChannelFutureListener) future -> ctx.channel().read());
			return;
		}
		if (frame instanceof BinaryWebSocketFrame || frame instanceof ContinuationWebSocketFrame) {
			// Trattenuto perche' il frame viene rilasciato al ritorno; la write lo consuma.
			inboundChannel.writeAndFlush(frame.content().retain()).addListener(
					new ChannelFutureListener() {
						@Override
						public void operationComplete(ChannelFuture future)
								throws Exception {
							// Success reads the next frame. A failure means the write to the local
							// channel failed, so closing that channel triggers the frontend's
							// channelInactive, which closes this channel too.
							if (future.isSuccess()) {
								ctx.channel().read();
							} else {
								logger.error(String.format(
										"%s backend fallita write",
										Utils.infoChannel(ctx.channel())),
										future.cause());
								Utils.closeOnFlush(future.channel());
							}
						}
					});
			return;
		}
		// Text frames, pong frames and, when not handled, ping frames all end up here and close
		// the connection.
		logger.error(String.format("%s backend frame %s non gestito",
				Utils.infoChannel(ctx.channel()), frame.getClass().getName()));
		Utils.closeOnFlush(ctx.channel());
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		logger.info(String.format("%s backend inactive",
				Utils.infoChannel(ctx.channel())));
		// la chiusura del server proxy chiude anche la connessione locale
		Utils.closeOnFlush(inboundChannel);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		logger.error(String.format("%s backend exception: %s",
				Utils.infoChannel(ctx.channel()), cause), cause);
		// Closing this channel also closes the local one through channelInactive.
		Utils.closeOnFlush(ctx.channel());
	}

}
