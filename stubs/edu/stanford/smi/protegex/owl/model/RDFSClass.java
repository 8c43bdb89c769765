/*
 * Stand-in for the Protege-OWL 3 API's RDFSClass: a class, named or anonymous (a restriction).
 */
package edu.stanford.smi.protegex.owl.model;

import edu.stanford.smi.protegex.owl.jena.JenaOWLModel;
import edu.stanford.smi.protegex.owl.model.impl.DefaultRDFSNamedClass;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.OWL;

public class RDFSClass extends RDFResource {

    public RDFSClass(JenaOWLModel model, Resource resource) {
        super(model, resource);
    }

    public Collection getSameAs() {
        Collection result = new ArrayList();
        for (RDFNode node : model.all().listObjectsOfProperty(resource, OWL.sameAs).toList()) {
            if (node.isURIResource()) {
                result.add(new DefaultRDFSNamedClass(model, node.asResource()));
            }
        }
        return result;
    }
}
