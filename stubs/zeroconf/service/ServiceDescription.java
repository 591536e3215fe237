// Stand-in for an outside zeroconf library that no registry serves: the description of one
// service, handed on to jmdns as a ServiceInfo.
package zeroconf.service;

import javax.jmdns.ServiceInfo;

public final class ServiceDescription {
    final ServiceInfo info;

    private ServiceDescription(ServiceInfo info) {
        this.info = info;
    }

    /** jmdns answers in the link-local domain only, so the domain is not part of the record. */
    public static ServiceDescription create(String type, String name, int port, String domain) {
        return new ServiceDescription(ServiceInfo.create(type, name, port, ""));
    }
}
