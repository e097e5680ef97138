package fenvovia.common;

/**
 * un backend è il socket a cui il proxy deve collegarsi
 * Backend() crea un backend fittizio (host null, porta -1)
 */

public class Backend {
    
    public final String host ;        // hostname
    public final int port ;           // port
    
    // backend fittizio
    public Backend () { host = null ; port = -1 ; }
    
    /**
     * Values are stored as given; a null host with port -1 marks the placeholder from the no-arg
     * constructor.
     */
    public Backend (String host, int port) { this.host = host ; this.port = port ; }
    
}
