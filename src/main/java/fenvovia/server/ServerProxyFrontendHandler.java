/*
 * Handles the client side of the proxy: it accepts a WebSocket upgrade request, picks a backend by
 * the request URI, opens a TCP connection to it, and only then completes the handshake. After
 * that, the payloads of binary and continuation frames go to the backend as raw bytes, while
 * ServerProxyBackendHandler carries the replies back as binary frames. The handshaker and
 * outboundChannel fields hold per-connection state that is set during the upgrade and used by the
 * frame handling that follows. Because auto-read is off, each read on either channel is requested
 * only after the previous message has been written, so one message per direction is in flight.
 */
package fenvovia.server;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.CharsetUtil;

import org.apache.log4j.Logger;

import fenvovia.common.Backend;
import fenvovia.common.Backends;
import fenvovia.common.Utils;
import fenvovia.common.FenvoviaEnv;

public class ServerProxyFrontendHandler extends
		SimpleChannelInboundHandler<Object> {

	/**
	 * Assigned when the backend connect is started rather than when it completes, so
	 * channelInactive can close a connection that is still in progress.
	 */
	private volatile Channel outboundChannel;
	/**
	 * Stays null until a valid upgrade request has been processed. Close frames are answered
	 * through it.
	 */
	private WebSocketServerHandshaker handshaker = null;
	private final Logger logger;

	ServerProxyFrontendHandler() {
		super();
		logger = FenvoviaEnv.logger;
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		// Flushes writes that were left unflushed during the read, such as the pong reply and the
		// empty activation buffer.
		ctx.flush();
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {

		logger.info(String.format("%s frontend active",
				Utils.infoChannel(ctx.channel())));
		// With auto-read off, this single read is what lets the upgrade request arrive.
		ctx.read();
		ctx.write(Unpooled.EMPTY_BUFFER);// trigger active di traffico da backend
	}

	/**
	 * SimpleChannelInboundHandler releases msg when this method returns, so any payload kept
	 * beyond that point is retained first.
	 */
	@Override
	public void channelRead0(ChannelHandlerContext ctx, Object msg)
			throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("%s frontend ricevuto frame %s",
					Utils.infoChannel(ctx.channel()), msg.getClass().getName()));
		}
		// solo per frame gestiti
		if (msg instanceof FullHttpRequest) {
			handleHttpRequest(ctx, (FullHttpRequest) msg);
		} else if (msg instanceof WebSocketFrame) {
			handleWebSocketFrame(ctx, (WebSocketFrame) msg);
		} else {
			logger.error(String.format("%s frontend frame %s non gestito",
					Utils.infoChannel(ctx.channel()), msg.getClass().getName()));
			// chiudo la connessione frame non gestito o inatteso
			Utils.closeOnFlush(ctx.channel());
		}

	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		logger.info(String.format("%s frontend inactive",
				Utils.infoChannel(ctx.channel())));
		if (outboundChannel != null) { // puo' capitare essendo side asincroni
										// che venga chiamato il metodo
			// prima del che evento Connection Active della Backed (e
			// outboundChannel sia null
			Utils.closeOnFlush(outboundChannel);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		logger.error(String.format("%s frontend exception: %s",
				Utils.infoChannel(ctx.channel()), cause));
		Utils.closeOnFlush(ctx.channel());
	}

	private void handleHttpRequest(ChannelHandlerContext ctx,
			FullHttpRequest req) throws Exception {

		final Channel inboundChannel = ctx.channel();
		 // A request the decoder could not parse gets 400, and a parsed request with any method
		 // other than GET gets 403. For example, POST /chat gives 403 Forbidden.
		 if (!req.getDecoderResult().isSuccess()||req.getMethod() != HttpMethod.GET) {
			 sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
			 (req.getDecoderResult().isSuccess())?HttpResponseStatus.FORBIDDEN:HttpResponseStatus.BAD_REQUEST));
		          return;
		     }
		// The lookup key is the full request URI, query string included. If no backend matches,
		// the client gets 404.
		Backend backend = Backends.getInstance().get(req.getUri());
		if (backend == null) {
			FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
			sendHttpResponse(ctx, req, res);
			return;
		}
		

		// Handshake
		WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(
				getWebSocketLocation(req), null, false);
		// Subprotocols are null and extensions are disabled. newHandshaker returns null when the
		// client's WebSocket version is not supported, and that case is answered with the standard
		// unsupported-version response.
		handshaker = wsFactory.newHandshaker(req);
		if (handshaker == null) {
			logger.error(String.format("%s frontend versione handshake",
					Utils.infoChannel(inboundChannel)));
			WebSocketServerHandshakerFactory
					.sendUnsupportedVersionResponse(inboundChannel);
		} else {

			// These header values are used only in log lines, with a placeholder when a header is
			// absent.
			String realIp = (req.headers().get(Utils.CustomHeaders.X_REAL_IP) == null) ? "<non definito>"
					: req.headers().get(Utils.CustomHeaders.X_REAL_IP);
			String reqInfo = (req.headers().get(Utils.CustomHeaders.X_REQ_INFO) == null) ? "<non definito>"
					: req.headers().get(Utils.CustomHeaders.X_REQ_INFO);

			Bootstrap b = new Bootstrap();
			// The backend channel shares the client's event loop, so the callbacks of both
			// handlers run on the same thread. It also uses the same channel class as the client
			// connection.
			b.group(inboundChannel.eventLoop());
			b.channel(inboundChannel.getClass()).handler(
					new ServerProxyBackendInitializer(inboundChannel));
			// Auto-read is off on the backend too, so nothing is read from it until the handshake
			// succeeds.
			b.option(ChannelOption.AUTO_READ, false);
			ChannelFuture futureConnect = b.connect(backend.host,backend.port);
			outboundChannel = futureConnect.channel();
			futureConnect.addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					if (future.isSuccess()) {
						ChannelFuture futureHandshake;
						try {
							// The handshake is answered only after the backend connect succeeds. A
							// client whose backend is unreachable never gets an upgrade response
							// and is closed.
							futureHandshake = handshaker.handshake(inboundChannel, req);
						} catch (Exception ex) {
							logger.error(String.format("%s frontend handshake fallito (%s %s %s=%s %s=%s) exception: %s",
									Utils.infoChannel(inboundChannel),
									handshaker.version(), handshaker.uri().toString(), 
									Utils.CustomHeaders.X_REQ_INFO, reqInfo, Utils.CustomHeaders.X_REAL_IP,realIp, ex.toString()));
							Utils.closeOnFlush(inboundChannel);
							return;
						}
						futureHandshake.addListener(new ChannelFutureListener() {
							@Override
							public void operationComplete(ChannelFuture future) throws Exception {
								if (future.isSuccess()) {
									logger.info(String.format("%s frontend handshake completato (%s %s %s=%s %s=%s)",
											Utils.infoChannel(inboundChannel),
											handshaker.version(),handshaker.uri().toString(),Utils.CustomHeaders.X_REQ_INFO, reqInfo,  Utils.CustomHeaders.X_REAL_IP,realIp));
									logger.info(String.format("%s frontend attivazione lettura backend %s",
											Utils.infoChannel(inboundChannel),Utils.infoChannel(outboundChannel)));
									// connection complete start to read first
									// data
									inboundChannel.read();
									//serve per il back.Active e ferma l'active event
									outboundChannel.read();
								} else {
									logger.error(String.format("%s frontend handshake fallito (%s %s %s=%s %s=%s): %s",
											Utils.infoChannel(inboundChannel),
											handshaker.version(),handshaker.uri().toString()
											,Utils.CustomHeaders.X_REQ_INFO, reqInfo,  Utils.CustomHeaders.X_REAL_IP,realIp,future.cause().toString()));
									// Close the connection if the handshake
									// fails.
									Utils.closeOnFlush(inboundChannel);
								}
							}
						});
					} else {
						logger.error(String.format("%s frontend connect fallita: %s",
								Utils.infoChannel(inboundChannel), future.cause().toString()));
						// Close the connection if the connection attempt has
						// failed.
						Utils.closeOnFlush(inboundChannel);
					}
				}
			});
		}

	}

	/*
	 * La gestione dei frames per il proxing sono gestibili nella modalita' non
	 * bufferizzata
	 */
	private void handleWebSocketFrame(
			ChannelHandlerContext ctx, WebSocketFrame frame) {
		
		if (frame instanceof CloseWebSocketFrame) {
			// handshaker.close writes the close frame back to the client and then closes the
			// channel. The frame is retained because the inbound message is released on return.
			handshaker.close(ctx.channel(),(CloseWebSocketFrame) frame.retain());
		return;
		}
		if (frame instanceof PingWebSocketFrame) {
			// The payload is retained because the incoming frame is released on return. The pong
			// is only written here and goes out in channelReadComplete; once written, the next
			// chunk is read.
			ctx.channel().write(
					new PongWebSocketFrame(frame.content().retain())).addListener(
					(ChannelFutureListener) future -> ctx.channel().read());
			return;
		}
		// Text frames are not proxied, and receiving one closes the connection.
		if (frame instanceof TextWebSocketFrame) {
			logger.error(String.format("%s frontend frame %s non gestito",
					Utils.infoChannel(ctx.channel()), frame.getClass().getName()));
			Utils.closeOnFlush(ctx.channel());
			return;
		}
		// Both frame types are forwarded the same way, so a fragmented message reaches the backend
		// as its payloads joined together, with the WebSocket framing removed.
		if (frame instanceof BinaryWebSocketFrame || frame instanceof ContinuationWebSocketFrame) {
			// Binary and continuation frames that arrive while the backend is not active are discarded.
			if (outboundChannel.isActive()) {
				// Retained because the frame is released on return while the write completes
				// later. The write then releases the buffer.
				final ByteBuf msg = frame.content()
						.retain();
				outboundChannel.writeAndFlush(msg).addListener(
						new ChannelFutureListener() {
							@Override
							public void operationComplete(ChannelFuture future)
									throws Exception {
								if (future.isSuccess()) {
									// was able to flush out data, start to read
									// next
									// chunk
									ctx.channel().read();
								} else {
									logger.error(String
											.format("%s frontend fallita write verso il backend %s: %s",
													Utils.infoChannel(ctx
															.channel()),
													Utils.infoChannel(outboundChannel),
													future.cause()));
									// future.channel() is the backend channel here. The client
									// side closes when the backend handler sees that channel go
									// inactive.
									Utils.closeOnFlush(future.channel());
								}
							}
						});
			}
			// When the backend is not active no read is requested, so nothing more is read from
			// the client after that.
			return;
		}
		// Any other frame type, such as a pong, closes the connection.
		logger.error(String.format("%s frontend frame %s non gestito",
				Utils.infoChannel(ctx.channel()), frame.getClass().getName()));
		Utils.closeOnFlush(ctx.channel());
	}

	private void sendHttpResponse(//
			ChannelHandlerContext ctx, //
			FullHttpRequest req, //
			FullHttpResponse res) {
		
		// Generate an error page if response getStatus code is not OK (200).
		if (res.getStatus().code() != 200) {
            // A non-200 response gets its status text as the body, e.g. "404 Not Found", which
            // sets Content-Length to 13.
            ByteBuf buf = Unpooled.copiedBuffer(res.getStatus().toString(), CharsetUtil.UTF_8);
            res.content().writeBytes(buf);
            buf.release();
            HttpHeaders.setContentLength(res, res.content().readableBytes());
        }
		// The length is read back from the header for logging only, and an absent header counts as
		// 0.
		final int contentLength = (res.headers().get(HttpHeaders.Names.CONTENT_LENGTH)==null)?0:Integer.parseInt(res.headers().get(HttpHeaders.Names.CONTENT_LENGTH));
		ChannelFuture f = ctx.channel().writeAndFlush(res);
		
		// Close the connection if the client has asked NOT for keep-alive or if	 
		// the status != of 200 ok.
		f.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				if (future.isSuccess()) {
					logger.info(String.format("%s frontend response %s %s %s (%d) %s",
							// listener lanciata prima del canale.close
							Utils.infoChannel(future.channel()), req.getMethod().toString(),
							req.getUri(), //
							res.getStatus().toString(),
							contentLength,
							req.headers().get(HttpHeaders.Names.USER_AGENT)));
					// Every response sent from this class is 400, 403 or 404, so the connection is
					// always closed after a successful write.
					if ((!HttpHeaders.isKeepAlive(req)) || (res.getStatus().code() != 200)) {
						Utils.closeOnFlush(future.channel());
					}
				} else {
					logger.error(String.format("%s frontend response %s %s %s (%d) %s",
							// listener lanciata prima del canale.close
							Utils.infoChannel(future.channel()), req.getMethod().toString(),
							req.getUri(), //
							res.getStatus().toString(),
							contentLength,
							req.headers().get(HttpHeaders.Names.USER_AGENT)));
					Utils.closeOnFlush(future.channel());
				}
			}
		});

	}

	private static String getWebSocketLocation(FullHttpRequest req) {
		return "ws://" + req.headers().get(HttpHeaders.Names.HOST) + req.getUri();
	}

}
