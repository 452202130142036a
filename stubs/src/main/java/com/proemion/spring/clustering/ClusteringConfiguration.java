/*
 * Stand-in for the clustered-remoting library's configuration: the clustered service interface
 * (and a codebase URL that the stand-in does not use).
 */
package com.proemion.spring.clustering;

public class ClusteringConfiguration {

    private String codebaseUrl;

    private Class<?> serviceInterface;

    public void setCodebaseUrl(String codebaseUrl) {
        this.codebaseUrl = codebaseUrl;
    }

    public Class<?> getServiceInterface() {
        return serviceInterface;
    }

    public void setServiceInterface(Class<?> serviceInterface) {
        this.serviceInterface = serviceInterface;
    }
}
