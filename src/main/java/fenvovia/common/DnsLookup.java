package fenvovia.common;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * classe di utilità per il lookup DNS di tipo A, SRV
 *
 */
public class DnsLookup {
    
    private DirContext ictx ;
    
    private static DnsLookup istanza = null;
    static {
        // Created once at class load; if the DNS context cannot be built the process exits, so
        // getInstance does not hand out null.
        try { istanza = new DnsLookup(); }
        catch (NamingException ex) { FenvoviaEnv.logger.fatal(ex); System.exit(1); } 
    }
    
    public static DnsLookup getInstance() { 
        return istanza;
    }

//servono solo questi due tipi di record
    public enum DnsRecord { A , SRV } ;
    
    public class DnsEntry {
        
        public final String hostname ;      // hostname
        public final int porta ;            // porta
    
    private DnsEntry () {
        hostname = null; porta = -1 ;
        }   
        
    private DnsEntry (String hostname) {
        this.hostname = hostname; porta = -1 ;
        }
        
    private DnsEntry (String hostname,int porta) {
        this.hostname = hostname; this.porta = porta ;
        }

    }
    
    private DnsLookup () throws NamingException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.dns.DnsContextFactory");
        ictx = new InitialDirContext( env );
    }
   
    // ritorna un array di DnsEntry in base al record nel dominio
    // per SRV porta e hostname sono il terzo e il quarto campo, per A hostname e' il valore (porta==-1)
    // fallisce se si chiede un record inesistente
    public DnsEntry[] lookup(String hostname,DnsRecord tipo) throws NamingException {
        Attributes attrs = ictx.getAttributes(hostname, new String[] { tipo.toString() });
        Attribute attr = attrs.get(tipo.toString());
        NamingEnumeration<?> all = attr.getAll(); 
        // One slot per value of the attribute, so the loop fills the array exactly.
        DnsEntry[] rc = new DnsEntry[attr.size()];
        int x = 0;
        while ( all.hasMore() ) {
            if (tipo == DnsRecord.A) rc[x++] = new DnsEntry((String) all.next()); else {
                StringTokenizer st = new StringTokenizer((String) all.next());
                // An SRV value reads "priority weight port target", e.g. "10 5 8080 host.example."
                // gives port 8080 and hostname "host.example." with the dot kept.
                st.nextToken(); st.nextToken();     // salto priorita' e peso
                // A malformed port field throws NumberFormatException, which is not a
                // NamingException.
                int porta = Integer.parseInt(st.nextToken());
                String name = st.nextToken();
                rc[x++] = new DnsEntry(name,porta);
            }
        }
        return rc;
    }

 
    public static void main(String[] args) throws NamingException {
        DnsEntry[] lookup = getInstance().lookup("_http._tcp.intranet.example",DnsRecord.SRV);
        for (DnsEntry d: lookup) System.out.println(d.hostname+"--------"+d.porta);
    }
}
