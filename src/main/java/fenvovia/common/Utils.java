package fenvovia.common;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * costanti e funzioni di utilità
 *
 */
public class Utils {
    
    public static final String PACKAGENAME = "fenvovia";
    
    public class Schema {
        
        public static final String WS = "ws";
        public static final String WSS = "wss";
    }
    
    public class ManifestAttrs {
        
        public static final String IMPLEMENTATION_VENDOR = "Implementation-Vendor";
        public static final String IMPLEMENTATION_TITLE = "Implementation-Title";
        public static final String IMPLEMENTATION_VERSION = "Implementation-Version";
    }
    
    public class CustomHeaders {
        
        public static final String X_REAL_IP = "X-Real-IP";
        public static final String X_REQ_INFO = "X-Req-Info";
    }
  
    /**
     * chiude il canale al termine della write in corso
     */
    public static void closeOnFlush(Channel ch) {
        __closeOnFlush(ch,false); 
    }
    
    /**
     * forza la chiusura del canale senza attendere il termine della write
     */
    public static void forceCloseOnFlush(Channel ch) {
        __closeOnFlush(ch,true); 
  }    
  /**
     * chiude il canale; se attivo dopo la write in corso, con force la chiusura e' immediata
     */
    private static void __closeOnFlush(Channel ch,boolean force) {
        // An inactive channel, e.g. one whose connect is still in progress, is closed at once and
        // nothing is logged.
        if (ch.isActive()) {
            // Called first so the log4j configuration is loaded before the logger is used.
            FenvoviaEnv.getInstance();
            FenvoviaEnv.logger.info(String.format("%s chiusura canale",Utils.infoChannel(ch)));
            // The empty write flushes anything queued; the listener closes the channel only when
            // that write completes.
            if (!force) ch.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
            else {
                ch.writeAndFlush(Unpooled.EMPTY_BUFFER);
                // Close is issued right away, not after the flush completes.
                ch.close(); 
            }
        } else ch.close();
    }
    /**
	 * determina se l'applicazione e' in forma di jar (ritorna l'oggetto JarFile) o in forma di .class (ritorna null)
	 */
    public static JarFile getJarFileFromRes(Class clazz) throws MalformedURLException, IOException {
		String className = clazz.getSimpleName() + ".class";
		String classPath = clazz.getResource(className).toString();
		// A class loaded from a directory has a file: URL, meaning there is no jar.
		if (classPath.startsWith("file:")) return null;
		// Keeps everything up to and including "!/", so
		// jar:file:/app/w.jar!/fenvovia/common/Utils.class becomes jar:file:/app/w.jar!/, the URL of
		// the jar itself.
		URL jarURL = new URL(classPath.substring(0,classPath.lastIndexOf("!") + 2 ));
		JarURLConnection conn = (JarURLConnection) jarURL.openConnection();
		// Without caching a fresh JarFile is opened rather than a shared cached one.
		conn.setUseCaches(false);
		return conn.getJarFile() ;
	}

    /**
     * utilizzato solo nella forma jar
     * string nello stile Implementation-Version
     */
    public static String getManifestAttribute(Class clazz,String sectionName,String attrName) {
        Attributes attrs = null;
        try {
	        JarFile jf = getJarFileFromRes(clazz);
	        if (jf != null) {
	            Manifest manifest = jf.getManifest();
	            // Reads the manifest section named sectionName (here "fenvovia"), not the main
	            // attributes; null when that section is absent.
	            if (manifest != null) attrs = manifest.getAttributes(sectionName);
	            jf.close();
	        }
        } catch (MalformedURLException ex) { 
               FenvoviaEnv.getInstance();
               // A bad jar URL or an unreadable jar stops the process.
               FenvoviaEnv.logger.fatal(ex); System.exit(1); 
           } catch (IOException ex) { 
               FenvoviaEnv.getInstance();
               FenvoviaEnv.logger.fatal(ex); System.exit(1); 
        }
        // Falls back to "<non determinabile>" when not run from a jar, or when the section or
        // attribute is missing.
        return (attrs == null || attrs.getValue(attrName) == null ? "<non determinabile>" : attrs.getValue(attrName)) ;
    }
    
    /**
     * con il livello trace aggiunge il nome del thread
     */
    public static String  infoChannel(Channel c) {
        
        FenvoviaEnv.getInstance();
        if (!FenvoviaEnv.logger.isTraceEnabled()) return String.format("%s",c.toString()); else return String.format("%s [thread=%s]",c.toString(),Thread.currentThread().getName());
    }
    
    /**
     * normalizzo e riscrivo ws://hostname:porta/path, porta 80 se non indicata
     */
    public static URI normalizeUri(URI uri) throws Exception {
        if (!uri.getScheme().equals(Schema.WS)) { 
            String msg = String.format("protocollo %s non supportato",uri.getScheme());
            FenvoviaEnv.getInstance();
            FenvoviaEnv.logger.error(msg);
            throw new Exception(msg);
        }
        final int port = uri.getPort() == -1 ? 80 : uri.getPort(); 
        return new URI(String.format("%s://%s:%d%s",uri.getScheme(),uri.getHost(),port,uri.getPath()));
    }   
}
