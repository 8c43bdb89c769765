/*
 * Stand-in for the Protege-OWL 3 API's ImportHelper: collects ontology URIs, then has the model
 * import them.
 */
package edu.stanford.smi.protegex.owl.model.util;

import edu.stanford.smi.protege.exception.OntologyLoadException;
import edu.stanford.smi.protegex.owl.jena.JenaOWLModel;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Queues ontology URIs, then passes each to the model's addImport in order, emptying the queue
 * even when one fails.
 */
public class ImportHelper {

    private final JenaOWLModel model;
    private final List<URI> pending = new ArrayList<URI>();

    public ImportHelper(JenaOWLModel model) {
        this.model = model;
    }

    public void addImport(URI uri) {
        pending.add(uri);
    }

    public void importOntologies(boolean reload) throws OntologyLoadException {
        try {
            for (URI uri : pending) {
                model.addImport(uri.toString());
            }
        } finally {
            pending.clear();
        }
    }
}
