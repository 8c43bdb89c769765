/*
 * Stand-in for the Protege-OWL 3 API's RepositoryManager: knows where each imported ontology was
 * read from.
 */
package edu.stanford.smi.protegex.owl.repository;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class RepositoryManager {

    private final Map<String, String> locations = new HashMap<String, String>();

    public void register(String ontology, String location) {
        locations.put(ontology, location);
    }

    public Repository getRepository(URI ontology) {
        String location = locations.get(ontology.toString());
        return location == null ? null : new Repository(location);
    }
}
