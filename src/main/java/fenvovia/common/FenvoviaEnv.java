package fenvovia.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.net.SyslogAppender;

import fenvovia.client.ClientProxy;
import fenvovia.server.ServerProxy;

/**
 * configurazione degli applicativi fenvovia e log
 * singleton
 */
public class FenvoviaEnv {
    
    public final EnumMap<FenvoviaConf,Object> CONFIGURAZIONE = new EnumMap<>(FenvoviaConf.class);
    private static FenvoviaEnv istanza = null;
    public static final Logger logger = Logger.getRootLogger();
    static final Object lock = new Object();
    private String configPath;
    
    // inizializzo le info di base
    public void initialize() {
        infoManifest();
        infoSystem();
        infoConfig();
    }
    
    /**
     * init lazy, legge la configurazione e aggiunge l'appender syslog
     */
    private FenvoviaEnv() {
        // Must run first: the syslog setup below reads SyslogServer and SyslogFacility from it.
        configurazione(); 
        String syslog = (String) CONFIGURAZIONE.get(FenvoviaConf.SYSLOGSERVER);
        // The default SyslogServer is localhost, so the appender is added unless the directive is
        // set empty.
        if (syslog != null && !syslog.isEmpty()) {
           Layout layout = new PatternLayout("fenvovia: %p - %m"); 
           // log4j's SyslogAppender takes the facility already shifted into the priority bits, so
           // 21 << 3 = 168 is passed, not 21.
           SyslogAppender appender = new SyslogAppender(layout,syslog,((Integer) CONFIGURAZIONE.get(FenvoviaConf.SYSLOGFACILITY)) << 3 );
           appender.setFacilityPrinting(false);
           appender.setHeader(true);
           appender.activateOptions();
           logger.addAppender(appender);
           appender.activateOptions();
        }
    }
    // singleton
     public static  FenvoviaEnv getInstance()  {       
         // Read once into a local so the check and the return agree.
         FenvoviaEnv r = istanza;        
         if (r == null) {
             synchronized(lock) {    // while we were waiting for the lock, another 
                 r = istanza;        // thread may have instantiated the object
                 if (r == null) {  
                     r = new FenvoviaEnv();
                     istanza = r ;
                 }
             }
         }    
         return r;     
     }     
    // factory client
    public WProxy getClientProxy(int localPort,URI uri) throws Exception {
    	return new ClientProxy(localPort,uri);
    }
    // factory server
    public WProxy getServerProxy(int localPort) throws Exception {
	    return new ServerProxy(localPort);
    }
    /**
     * utilizzato SOLO nella forma jar
     */
    private void infoManifest() {
        String[] attributes = new String[]{Utils.ManifestAttrs.IMPLEMENTATION_VENDOR,Utils.ManifestAttrs.IMPLEMENTATION_TITLE,Utils.ManifestAttrs.IMPLEMENTATION_VERSION};
        // Each attribute is read from the manifest section named "fenvovia".
        for (String attr : attributes) logger.info(String.format("%s %s: %s",Utils.PACKAGENAME ,attr , Utils.getManifestAttribute(Utils.class, Utils.PACKAGENAME , attr) ));
    }
    // visualizzo la configurazione
    private void infoConfig() {
        logger.info(String.format("caricata configurazione %s",configPath != null ? configPath : "<none>")) ;
        for(Map.Entry<FenvoviaConf,Object> thisEntry : CONFIGURAZIONE.entrySet()) {
            FenvoviaConf key = thisEntry.getKey();
            // Every directive is stored by configurazione, so no value here is null.
            String value =  thisEntry.getValue().toString();
            if (key.visible) logger.info("direttiva=" + key.name +  " valore=" + value + " tipo=" + thisEntry.getValue().getClass().getName()); 
           
        }         
    }
     // leggo la configurazione ed eseguo la configurazione log4j
    private void configurazione() {
        Properties configuration = new Properties();
        // Without -DFenvovia.config no file is read, log4j is not configured here, and every
        // directive comes from system properties or defaults.
        configPath= System.getProperty("Fenvovia.config");   
        if (configPath != null) {
            try (FileInputStream in = new FileInputStream(configPath)) {
                configuration.load(in);
                // The same file holds both log4j settings and the Fenvovia directives.
                PropertyConfigurator.configure(configuration);		// ora posso usare i logger
            } catch (IOException ex) {
                logger.fatal(String.format("caricamento configurazione %s" , configPath),ex);
                System.exit(1);
            }
        }
        // leggo la configurazione
        Object typedValue = null;
        for (FenvoviaConf directive : FenvoviaConf.values()) {
            // A value in the config file wins, then the system property Fenvovia.<name>, then the
            // default; e.g. -DFenvovia.ListenPort=9000 applies only if the file has no ListenPort.
            // Surrounding spaces are trimmed.
            String value = configuration.getProperty(directive.name, System.getProperty("Fenvovia." + directive.name, directive.defVal)).trim();
            switch (directive.tipo) {
                case 0: typedValue = value; break;
                // A non-numeric value throws NumberFormatException out of the constructor; it is
                // not caught here.
                case 1: typedValue = Integer.parseInt(value, 10); break;
                // Only true or false, in any case, is accepted; anything else stops the process.
                case 2: if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))  { logger.fatal(String.format("errore configurazione direttiva=%s valore=%s",directive.name,value)); System.exit(1); }
                         typedValue = value.equalsIgnoreCase("true");
                         break;
                default: logger.fatal("errore interno configurazione"); System.exit(1);
            }
            CONFIGURAZIONE.put(directive,typedValue);          
        }
    }
    /**
     * visualizza le properties java di sistema se il livello e di debug
     */
    private void infoSystem() {
        if (logger.isDebugEnabled()) {
            Properties props=System.getProperties();
            Enumeration e=props.propertyNames();
            while(e.hasMoreElements()) {
                String key=(String)e.nextElement();
                // With debug enabled every system property is logged, at info level.
                logger.info(String.format("property di sistema %s=%s" , key,props.getProperty(key)));
            }
        }  else {
            String[] properties = new String[] {"os.name","os.version","os.arch","user.name","java.version","sun.arch.data.model"};
            for (String key : properties) { logger.info(String.format("property di sistema %s=%s" , key,System.getProperty(key,"<non definita>"))); }
        }
    }
    
   // test manifest 
   public static void main(String[] args) {
        getInstance().infoManifest();
    }
}
