// Stand-in for an outside zeroconf library that no registry serves: one mDNS responder for the
// process, handed on to jmdns.
package zeroconf.service;

import java.io.IOException;

import javax.jmdns.JmDNS;

public final class ServiceRegistry {
    private static ServiceRegistry instance;
    private final JmDNS jmdns;

    private ServiceRegistry(JmDNS jmdns) {
        this.jmdns = jmdns;
    }

    public static synchronized ServiceRegistry getInstance() throws IOException {
        if (instance == null) {
            instance = new ServiceRegistry(JmDNS.create());
        }
        return instance;
    }

    public void registerService(ServiceDescription description) throws IOException {
        jmdns.registerService(description.info);
    }
}
