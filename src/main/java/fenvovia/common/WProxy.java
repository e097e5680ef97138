package fenvovia.common;

/**
 * definisce i due proxy
 */
public interface WProxy {

	/**
	 * Both FenvoviaEnv factories return this type, implemented by ClientProxy and ServerProxy.
	 */
	public int run() throws Exception ;
	public void shutdown() ;
}
