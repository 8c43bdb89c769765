/*
 * Stand-in for the Protege-OWL 3 API's OWLObjectProperty.
 */
package edu.stanford.smi.protegex.owl.model;

import edu.stanford.smi.protegex.owl.jena.JenaOWLModel;

import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.OWL;

/**
 * Sets an inverse by adding one owl:inverseOf triple to the base model.
 */
public class OWLObjectProperty extends RDFResource {

    public OWLObjectProperty(JenaOWLModel model, Resource resource) {
        super(model, resource);
    }

    public void setInverseProperty(OWLObjectProperty inverse) {
        model.base().add(resource, OWL.inverseOf, inverse.resource);
    }
}
