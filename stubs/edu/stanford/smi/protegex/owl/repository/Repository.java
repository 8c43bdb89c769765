/*
 * Stand-in for the Protege-OWL 3 API's Repository: one ontology's location.
 */
package edu.stanford.smi.protegex.owl.repository;

import java.io.File;
import java.net.URI;

public class Repository {

    private final String location;

    public Repository(String location) {
        this.location = location;
    }

    /** For a local file its plain path, else the location as read. */
    public String getOntologyLocationDescription(URI ontology) {
        return location.startsWith("file:") ? new File(URI.create(location)).getPath() : location;
    }
}
