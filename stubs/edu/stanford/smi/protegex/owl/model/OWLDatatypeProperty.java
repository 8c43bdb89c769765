/*
 * Stand-in for the Protege-OWL 3 API's OWLDatatypeProperty.
 */
package edu.stanford.smi.protegex.owl.model;

import edu.stanford.smi.protegex.owl.jena.JenaOWLModel;

import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDFS;

public class OWLDatatypeProperty extends RDFResource {

    public OWLDatatypeProperty(JenaOWLModel model, Resource resource) {
        super(model, resource);
    }

    public void setRange(RDFResource range) {
        model.base().add(resource, RDFS.range, range.resource);
    }
}
