package fenvovia.common;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * Gestione del time out di inattivita dei canali
 */
public class ProxyTimeOutHandler extends ChannelDuplexHandler {
     
    
    @Override
    public void userEventTriggered( final ChannelHandlerContext ctx, final Object evt ) throws Exception {
        // Events that are not IdleStateEvent are not forwarded to later handlers.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            // Whichever idle state is reported, it is logged and the channel is closed without
            // waiting for pending writes.
            if (e.state() == IdleState.READER_IDLE) {                   // si e' passato troppo tempo senza READ
                FenvoviaEnv.logger.error(String.format("%s read timeout",Utils.infoChannel(ctx.channel())));
                Utils.forceCloseOnFlush(ctx.channel());
            } else if (e.state() == IdleState.WRITER_IDLE) {            // si e' passato troppo tempo senza WRITE
                FenvoviaEnv.logger.error(String.format("%s write timeout",Utils.infoChannel(ctx.channel())));
                Utils.forceCloseOnFlush(ctx.channel());
            } else if (e.state() == IdleState.ALL_IDLE) {               // si e' passato troppo tempo senza READ/WRITE
                FenvoviaEnv.logger.error(String.format("%s read/write timeout",Utils.infoChannel(ctx.channel())));
                Utils.forceCloseOnFlush(ctx.channel());
             }
        }
    }
}
