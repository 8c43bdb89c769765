/*
 * Stand-in for the Protege-OWL 3 API's OWLNamedClass: the members this program calls.
 */
package edu.stanford.smi.protegex.owl.model;

import edu.stanford.smi.protegex.owl.jena.JenaOWLModel;

import java.util.Collection;

import org.apache.jena.rdf.model.Resource;

/**
 * Declares, without bodies, the named-class operations the program calls; DefaultRDFSNamedClass
 * implements them over the Jena model.
 */
public abstract class OWLNamedClass extends RDFSClass {

    protected OWLNamedClass(JenaOWLModel model, Resource resource) {
        super(model, resource);
    }

    public abstract Collection getNamedSubclasses();

    public abstract Collection getNamedSuperclasses();

    public abstract void addSuperclass(RDFSClass superclass);

    public abstract void addDisjointClass(RDFSClass other);

    public abstract OWLIndividual createOWLIndividual(String name);

    public abstract void addSameAs(RDFSClass other);

    public abstract Collection getInstances(boolean includingSubclasses);
}
