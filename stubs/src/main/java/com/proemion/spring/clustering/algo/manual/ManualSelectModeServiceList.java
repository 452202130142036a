/*
 * Stand-in for the clustered-remoting library's manually managed service list: hands out the live
 * service URIs round robin; a URI can be marked dead and brought back.
 */
package com.proemion.spring.clustering.algo.manual;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ManualSelectModeServiceList {

    private final List<RoundRobinWeightEntry> live = new ArrayList<RoundRobinWeightEntry>();

    private final Set<RoundRobinWeightEntry> dead = new LinkedHashSet<RoundRobinWeightEntry>();

    private int next = 0;

    public synchronized void setServiceURIs(String serviceURIs) throws URISyntaxException {
        live.clear();
        dead.clear();
        for (String uri : serviceURIs.split(",")) {
            if (uri.trim().length() > 0) {
                addUri(uri.trim());
            }
        }
    }

    public synchronized void addUri(String uri) throws URISyntaxException {
        RoundRobinWeightEntry entry = new RoundRobinWeightEntry(new URI(uri));
        if (!live.contains(entry) && !dead.contains(entry)) {
            live.add(entry);
        }
    }

    public synchronized void removeUri(String uri) throws URISyntaxException {
        RoundRobinWeightEntry entry = new RoundRobinWeightEntry(new URI(uri));
        live.remove(entry);
        dead.remove(entry);
    }

    /** The next live entry, round robin; null when none is live. */
    public synchronized RoundRobinWeightEntry next() {
        if (live.isEmpty()) {
            return null;
        }
        next = next % live.size();
        return live.get(next++);
    }

    public synchronized void markDead(RoundRobinWeightEntry entry) {
        if (live.remove(entry)) {
            entry.deadSince = System.currentTimeMillis();
            dead.add(entry);
        }
    }

    public synchronized void reactivate(RoundRobinWeightEntry entry) {
        if (dead.remove(entry)) {
            live.add(entry);
        }
    }

    public synchronized Set<RoundRobinWeightEntry> getDeadServices() {
        return new LinkedHashSet<RoundRobinWeightEntry>(dead);
    }

    public synchronized String toString() {
        return "live " + live + ", dead " + dead;
    }

    public static class RoundRobinWeightEntry {

        private final URI uri;

        long deadSince;

        RoundRobinWeightEntry(URI uri) {
            this.uri = uri;
        }

        public URI getURI() {
            return uri;
        }

        public long getDeadSince() {
            return deadSince;
        }

        public void setDeadSince(long deadSince) {
            this.deadSince = deadSince;
        }

        public boolean equals(Object o) {
            return o instanceof RoundRobinWeightEntry && ((RoundRobinWeightEntry) o).uri.equals(uri);
        }

        public int hashCode() {
            return uri.hashCode();
        }

        public String toString() {
            return uri.toString();
        }
    }
}
