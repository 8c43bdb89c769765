/*
 * Stand-in for the Protege-OWL 3 API's RDFSClass: a class, named or anonymous (a restriction).
 */
package edu.stanford.smi.protegex.owl.model;

import edu.stanford.smi.protegex.owl.jena.JenaOWLModel;

import java.util.Collection;

import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.OWL;

public class RDFSClass extends RDFResource {

    public RDFSClass(JenaOWLModel model, Resource resource) {
        super(model, resource);
    }

    public Collection getSameAs() {
        return namedClasses(OWL.sameAs);
    }
}
