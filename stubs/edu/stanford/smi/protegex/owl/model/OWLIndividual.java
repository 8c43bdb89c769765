/*
 * Stand-in for the Protege-OWL 3 API's OWLIndividual: property values are kept as typed
 * literals, so they come back as the String, Integer or Boolean that was stored.
 */
package edu.stanford.smi.protegex.owl.model;

import edu.stanford.smi.protegex.owl.jena.JenaOWLModel;

import java.util.Collection;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.vocabulary.RDF;

public class OWLIndividual extends RDFResource {

    public OWLIndividual(JenaOWLModel model, Resource resource) {
        super(model, resource);
    }

    public void setPropertyValue(RDFResource property, Object value) {
        Property p = model.base().createProperty(property.getURI());
        model.base().removeAll(resource, p, null);
        if (value instanceof RDFResource) {
            model.base().add(resource, p, ((RDFResource) value).resource);
        } else {
            model.base().add(resource, p, model.base().createTypedLiteral(value));
        }
    }

    public Object getPropertyValue(RDFResource property) {
        Statement statement = model.all().getProperty(resource, model.all().createProperty(property.getURI()));
        if (statement == null) {
            return null;
        }
        RDFNode node = statement.getObject();
        return node.isLiteral() ? node.asLiteral().getValue() : new OWLIndividual(model, node.asResource());
    }

    /** "" for the model's own namespace. */
    public String getNamespacePrefix() {
        String prefix = model.base().getNsURIPrefix(model.getNamespaceForURI(getURI()));
        return prefix == null ? model.getNamespaceForURI(getURI()) : prefix;
    }

    public Collection getRDFTypes() {
        return namedClasses(RDF.type);
    }

    public RDFSClass getRDFType() {
        return (RDFSClass) getRDFTypes().iterator().next();
    }
}
