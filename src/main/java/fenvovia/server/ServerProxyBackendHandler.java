/*
 * Relays bytes that arrive on a backend TCP connection to the WebSocket client, wrapping each
 * chunk that is read as one binary frame. Reads are pulled one at a time: the next backend read is
 * requested only after the previous frame has been flushed to the client. When the backend
 * connection goes inactive, the client channel is closed too.
 */
package fenvovia.server;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import org.apache.log4j.Logger;

import fenvovia.common.Utils;
import fenvovia.common.FenvoviaEnv;

public class ServerProxyBackendHandler extends ChannelInboundHandlerAdapter {

	private final Channel inboundChannel;

	private final Logger logger;

	public ServerProxyBackendHandler(Channel inboundChannel) {
		this.inboundChannel = inboundChannel;
		logger = FenvoviaEnv.logger;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		// No read is requested here. The first backend read is issued by the frontend handler once
		// the WebSocket handshake has succeeded.
		logger.info(String.format("%s backend active",
				Utils.infoChannel(ctx.channel())));
		// empty write on activation
		ctx.write(Unpooled.EMPTY_BUFFER);

	}

	@Override
	public void channelRead(final ChannelHandlerContext ctx, Object msg)
			throws Exception {		
		// The frame wraps the received buffer without copying it, and writing the frame hands the
		// buffer's release over to the client pipeline.
		BinaryWebSocketFrame frame = new BinaryWebSocketFrame((ByteBuf) msg);
		inboundChannel.writeAndFlush(frame).addListener(
				new ChannelFutureListener() {
					@Override
					public void operationComplete(ChannelFuture future)
							throws Exception {
						if (future.isSuccess()) {
							// was able to flush out data, start to read the
							// next
							// chunk
							ctx.channel().read();
						} else {
							logger.error(String.format(
									"%s backend fallita write",
									Utils.infoChannel(ctx.channel())),
									future.cause());
							// future.channel() is the client channel here, so a failed write
							// closes the client side and no further backend read is made.
							Utils.closeOnFlush(future.channel());
						}
					}
				});
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		logger.info(String.format("%s backend inactive",
				Utils.infoChannel(ctx.channel())));
		Utils.closeOnFlush(inboundChannel);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		logger.error(String.format("%s backend exception: %s",
				Utils.infoChannel(ctx.channel()), cause), cause);
		Utils.closeOnFlush(ctx.channel());
	}

}
