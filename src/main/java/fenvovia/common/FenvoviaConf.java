/*
 * Lists each configuration directive with its value type, whether FenvoviaEnv logs it at startup,
 * its property key and its default text; toString returns the key, so a directive prints as its
 * property name.
 */
package fenvovia.common;

public enum FenvoviaConf {
        IDLETIMEOUT(1,true,"IdleTimeOut","60"),
        CONNTIMEOUT(1,true,"ConnTimeOut","10"),
        PINGHANDLED(2,true,"PingHandled","false"),
        /**
         * The default is computed once, when the enum loads: with 4 available processors it is
         * "8".
         */
        MAXCTHREADS(1,true,"MaxCThreads",String.valueOf(Runtime.getRuntime().availableProcessors() * 2)),
        ENDPOINTSFILE(0,true,"EndPointsFile","etc/endpoints.xml"),
        LISTENPORT(1,true,"ListenPort","8090"),
        SYSLOGSERVER(0,true,"SyslogServer","localhost"),
        SYSLOGFACILITY(1,true,"SyslogFacility","21");
        
        public final boolean visible;
        public final String name ;
        public final String defVal ;
        /**
         * FenvoviaEnv parses each value according to this type; any other value stops startup.
         */
        public final int tipo;      // 0 stringa, 1 intero, 2 booleano
        
        FenvoviaConf(int tipo,boolean visible,String name,String defVal) { this.visible = visible;this.name = name; this.defVal = defVal ; this.tipo = tipo; }
        @Override public String toString() { return name; }            
        
    }
