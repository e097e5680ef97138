package fenvovia.common;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.FileInputStream;
import java.util.HashMap;

/*
 * lista dei backend raggiungibili, letti da un file xml
 */

public class Backends  {
    
     private Backends(){}
     private static volatile HashMap<String,Backend> istanza = null;
     static final Object lock = new Object(); 
     
     
     /**
      * leggo il file di configurazione dei backend
      * se fallisce registro l'errore e ritorno null
      */
     public static HashMap<String,Backend> getInstance()  { 
         // The field is read once into a local so the check and the return use the same value.
         HashMap<String,Backend> r = istanza;        
         if (r == null) {
             synchronized(lock) {    // while we were waiting for the lock, another 
                 r = istanza;        // thread may have instantiated the object
                 if (r == null) {  
                     String path = (String) FenvoviaEnv.getInstance().CONFIGURAZIONE.get(FenvoviaConf.ENDPOINTSFILE);
                     try (FileInputStream in = new FileInputStream(path)) {
                        XStream xstream = new XStream(new StaxDriver());
                        // The path comes from EndPointsFile, default etc/endpoints.xml; its root
                        // must deserialize to a map from name to Backend.
                        r = (HashMap<String,Backend>) xstream.fromXML(in);
                        // Set only after a successful parse; on failure the field stays null, null
                        // is returned and the next call tries the file again.
                        istanza = r ;
                     } catch (Exception ex) {
                        FenvoviaEnv.logger.fatal(String.format("backends file %s",path),ex);
                    } 
                 }
             }
         }    
         return r;     
    }
     // test file XML
    public static void main(String[] args) {
        getInstance().isEmpty();
        Backend backend = getInstance().get("aaa");
    }    
}
