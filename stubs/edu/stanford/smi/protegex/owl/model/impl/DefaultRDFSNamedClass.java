/*
 * Stand-in for the Protege-OWL 3 API's named class implementation: the members this program
 * calls, over the classes of a JenaOWLModel.
 */
package edu.stanford.smi.protegex.owl.model.impl;

import edu.stanford.smi.protegex.owl.jena.JenaOWLModel;
import edu.stanford.smi.protegex.owl.model.OWLIndividual;
import edu.stanford.smi.protegex.owl.model.OWLNamedClass;
import edu.stanford.smi.protegex.owl.model.RDFSClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.OWL;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;

/**
 * Reads class facts from the model's all() graph and writes new triples into its base() graph. A
 * class with no named superclass is reported under owl:Thing, and owl:Thing's subclasses are found
 * through that same rule.
 */
public class DefaultRDFSNamedClass extends OWLNamedClass {

    public DefaultRDFSNamedClass(JenaOWLModel model, Resource resource) {
        super(model, resource);
    }

    /** owl:Thing's named subclasses are the classes with no named superclass. */
    public Collection getNamedSubclasses() {
        Collection result = new ArrayList();
        // For owl:Thing, the subclasses are the user-defined classes whose getNamedSuperclasses()
        // contains it, which is the owl:Thing fallback added when a class has no named superclass,
        // rather than explicit rdfs:subClassOf triples.
        if (resource.equals(OWL.Thing)) {
            for (Object c : model.getUserDefinedOWLNamedClasses()) {
                if (((DefaultRDFSNamedClass) c).getNamedSuperclasses().contains(this)) {
                    result.add(c);
                }
            }
            return result;
        }
        for (Resource r : model.all().listSubjectsWithProperty(RDFS.subClassOf, resource).toList()) {
            if (r.isURIResource()) {
                result.add(new DefaultRDFSNamedClass(model, r));
            }
        }
        return result;
    }

    public Collection getNamedSuperclasses() {
        Collection result = namedClasses(RDFS.subClassOf);
        if (result.isEmpty() && !resource.equals(OWL.Thing)) {
            result.add(new DefaultRDFSNamedClass(model, OWL.Thing));
        }
        return result;
    }

    public void addSuperclass(RDFSClass superclass) {
        model.base().add(resource, RDFS.subClassOf, superclass.resource);
    }

    public void addDisjointClass(RDFSClass other) {
        model.base().add(resource, OWL.disjointWith, other.resource);
    }

    public void addSameAs(RDFSClass other) {
        model.base().add(resource, OWL.sameAs, other.resource);
    }

    public OWLIndividual createOWLIndividual(String name) {
        Resource individual = model.base().createResource(model.createURI(name));
        model.base().add(individual, RDF.type, resource);
        return new OWLIndividual(model, individual);
    }

    public Collection getInstances(boolean includingSubclasses) {
        Set result = new LinkedHashSet();
        for (Resource r : model.all().listSubjectsWithProperty(RDF.type, resource).toList()) {
            result.add(new OWLIndividual(model, r));
        }
        if (includingSubclasses) {
            for (Object c : getNamedSubclasses()) {
                result.addAll(((DefaultRDFSNamedClass) c).getInstances(true));
            }
        }
        return result;
    }

    /** A class of the RDF, RDFS, OWL or XML Schema vocabularies. */
    public boolean isSystem() {
        String ns = model.getNamespaceForURI(getURI());
        return ns.equals(RDF.getURI()) || ns.equals(RDFS.getURI()) || ns.equals(OWL.getURI())
                || ns.equals("http://www.w3.org/2001/XMLSchema#");
    }

    public String getLocalName() {
        return getURI().substring(model.getNamespaceForURI(getURI()).length());
    }

    public Collection getLabels() {
        return literals(RDFS.label);
    }

    private Collection literals(org.apache.jena.rdf.model.Property property) {
        Collection result = new ArrayList();
        for (RDFNode node : model.all().listObjectsOfProperty(resource, property).toList()) {
            if (node.isLiteral()) {
                result.add(node.asLiteral().getLexicalForm());
            }
        }
        return result;
    }
}
