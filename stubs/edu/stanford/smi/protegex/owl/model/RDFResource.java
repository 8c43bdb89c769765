/*
 * Stand-in for the Protege-OWL 3 API's RDFResource: a resource of a JenaOWLModel.
 */
package edu.stanford.smi.protegex.owl.model;

import edu.stanford.smi.protegex.owl.jena.JenaOWLModel;
import edu.stanford.smi.protegex.owl.model.impl.DefaultRDFSNamedClass;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;

public class RDFResource {

    protected final JenaOWLModel model;
    public final Resource resource;

    public RDFResource(JenaOWLModel model, Resource resource) {
        this.model = model;
        this.resource = resource;
    }

    /** The local name in the model's own namespace, prefix:local in a known one, else the URI. */
    public String getName() {
        return model.getResourceName(resource.getURI());
    }

    /** The values of a property of this resource that are named classes. */
    protected Collection namedClasses(Property property) {
        Collection result = new ArrayList();
        for (RDFNode node : model.all().listObjectsOfProperty(resource, property).toList()) {
            if (node.isURIResource()) {
                result.add(new DefaultRDFSNamedClass(model, node.asResource()));
            }
        }
        return result;
    }

    public String getURI() {
        return resource.getURI();
    }

    public boolean equals(Object other) {
        return other instanceof RDFResource && ((RDFResource) other).resource.equals(resource);
    }

    public int hashCode() {
        return resource.hashCode();
    }

    public String toString() {
        return getName();
    }
}
