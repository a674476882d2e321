package de.norraren.ikr.base.net;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Changes JVM-wide system properties, so each call affects every later connection in the process,
 * not a single client.
 */
public class ProxyInitializer {

    private static final Logger LOG = Logger.getLogger(ProxyInitializer.class.getName());

    /**
     * Use the proxy configured in the system settings.
     * The system's proxy settings are queried using {@code ProxySelector.getDefault()} and logged
     * for each given hostname.
     */
    public void setProxyFromSystemSettings(String... hostnames) {
        LOG.log(Level.INFO, "Using system proxy settings");
        
        // Set the system property to use system proxies
        System.setProperty("java.net.useSystemProxies", "true");
        
        // Force detection and logging of proxies
        for (String hostname : hostnames) try {
            ProxySelector selector = ProxySelector.getDefault();
            // The hostname goes into the URI as is. Invalid URI syntax throws and is caught below,
            // which only skips the logging; the property set above stays.
            List<Proxy> httpProxies = selector.select(new URI("http://" + hostname));
            logSystemProxySettings(httpProxies, "http", hostname);
            
            List<Proxy> httpsProxies = selector.select(new URI("https://" + hostname));
            logSystemProxySettings(httpsProxies, "https", hostname);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to auto-detect proxy settings", ex);
        }
    }
    
    /**
     * Set individual proxy settings for HTTP(S).
     */
    public void setIndividualProxy(String httpHost, String httpPort, 
            String httpsHost, String httpsPort) {
        LOG.log(Level.INFO, "Using individual proxy settings");
        
        // System proxies are switched off so the explicit host and port properties apply. A null
        // argument makes System.setProperty throw, leaving the properties set before it in place.
        // Ports are passed on as strings without checks.
        System.setProperty("java.net.useSystemProxies", "false");
        System.setProperty("http.proxyHost", httpHost);
        System.setProperty("http.proxyPort", httpPort);
        
        System.setProperty("https.proxyHost", httpsHost);
        System.setProperty("https.proxyPort", httpsPort);
        
        LOG.log(Level.INFO, "{0} proxy for all connections: {1}:{2}", 
                new Object[]{"http", httpHost, httpPort});
        LOG.log(Level.INFO, "{0} proxy for all connections: {1}:{2}", 
                new Object[]{"https", httpsHost, httpsPort});
    }

    /**
     * Use no proxy.
     * A direct connection to the destination is used.
     */
    public void setNoProxy() {
        LOG.log(Level.INFO, "Using direct connection (no proxy)");
        
        // All four properties are cleared so values from an earlier setIndividualProxy call do not
        // linger.
        System.setProperty("java.net.useSystemProxies", "false");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * Logs the given proxy settings.
     *
     * @param options A list of proxies from the proxy selector.
     * @param protocol The protocol for which the proxy settings are logged (e.g., "http", "https").
     * @param hostname The specific hostname for which the proxy settings are being checked.
     */
    private void logSystemProxySettings(List<Proxy> options, String protocol, String hostname) {
        // check for direct connection (no proxy)
        options.stream()
                .filter(proxy -> proxy.type() == Proxy.Type.DIRECT)
                .forEach(proxy -> {
                    // Logged once for each DIRECT entry. SOCKS entries are not logged at all.
                    LOG.log(Level.INFO, "{0} proxy for host {1}: DIRECT (no proxy used)",
                            new Object[]{protocol, hostname});
                });

        // check for HTTP proxy
        options.stream()
                .filter(proxy -> proxy.type() == Proxy.Type.HTTP)
                .map(proxy -> (InetSocketAddress) proxy.address())
                .filter(address -> address != null)
                .findFirst()
                .ifPresent(address -> {
                    // Only the first HTTP proxy with an address is logged. The port is passed as a
                    // string so MessageFormat does not group its digits, e.g. 8080 would otherwise
                    // print as "8,080".
                    LOG.log(Level.INFO, "{0} proxy for host {1}: {2}:{3}",
                            new Object[]{
                                protocol,
                                hostname,
                                address.getHostName(),
                                String.valueOf(address.getPort())
                            });
                });
    }
}
