/*
 * Stand-in for the Protege-OWL 3 API's JenaOWLModel, built on an Apache Jena model. Its own
 * statements are kept apart from those of the ontologies it imports: lookups see both, a save
 * writes only its own, with an owl:imports for each imported ontology.
 */
package edu.stanford.smi.protegex.owl.jena;

import edu.stanford.smi.protege.exception.OntologyLoadException;
import edu.stanford.smi.protegex.owl.model.OWLDatatypeProperty;
import edu.stanford.smi.protegex.owl.model.OWLModel;
import edu.stanford.smi.protegex.owl.model.OWLNamedClass;
import edu.stanford.smi.protegex.owl.model.OWLObjectProperty;
import edu.stanford.smi.protegex.owl.model.RDFResource;
import edu.stanford.smi.protegex.owl.model.RDFSClass;
import edu.stanford.smi.protegex.owl.model.impl.DefaultRDFSNamedClass;
import edu.stanford.smi.protegex.owl.repository.RepositoryManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.shared.PrefixMapping;
import org.apache.jena.vocabulary.OWL;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;
import org.apache.jena.vocabulary.XSD;

public class JenaOWLModel implements OWLModel {

    private final Model base = ModelFactory.createDefaultModel();
    private final Model imports = ModelFactory.createDefaultModel();
    private final Model all = ModelFactory.createUnion(base, imports);
    private final RepositoryManager repositories = new RepositoryManager();
    private final Set<String> imported = new HashSet<String>();
    private String namespace = "urn:x-annotations:" + System.currentTimeMillis() + "#";

    public JenaOWLModel() {
        base.setNsPrefixes(PrefixMapping.Standard);
        base.setNsPrefix("", namespace);
        base.add(base.createResource(namespace.substring(0, namespace.length() - 1)), RDF.type, OWL.Ontology);
    }

    public Model base() {
        return base;
    }

    public Model all() {
        return all;
    }

    /**
     * Replaces this model's statements with a document's, then reads the ontologies it imports;
     * one that can't be read is skipped, and its classes stay unresolved.
     */
    public void load(InputStream in, String baseUri) throws OntologyLoadException {
        base.removeAll();
        base.clearNsPrefixMap();
        try {
            base.read(in, baseUri == null ? "" : baseUri);
        } catch (RuntimeException e) {
            throw new OntologyLoadException(e, "Unable to read the ontology");
        }
        if (base.getNsPrefixURI("") != null) {
            namespace = base.getNsPrefixURI("");
        } else if (ontology() != null) {
            namespace = ontology().getURI() + "#";
        }
        for (RDFNode uri : base.listObjectsOfProperty(OWL.imports).toList()) {
            try {
                addImport(uri.asResource().getURI());
            } catch (OntologyLoadException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    private Resource ontology() {
        for (Resource r : base.listSubjectsWithProperty(RDF.type, OWL.Ontology).toList()) {
            if (r.isURIResource()) {
                return r;
            }
        }
        return null;
    }

    /** Imports the ontology at a location, and records it under its own and its classes' names. */
    public void addImport(String location) throws OntologyLoadException {
        if (ontology() != null) {
            base.add(ontology(), OWL.imports, base.createResource(location));
        }
        if (!imported.add(location)) {
            return;
        }
        Model model = ModelFactory.createDefaultModel();
        try (InputStream in = new URL(location).openStream()) {
            model.read(in, location);
        } catch (IOException | RuntimeException e) {
            imported.remove(location);
            throw new OntologyLoadException(e, "Unable to import " + location);
        }
        imports.add(model);
        repositories.register(location, location);
        for (Resource r : model.listSubjectsWithProperty(RDF.type, OWL.Ontology).toList()) {
            if (r.isURIResource()) {
                repositories.register(r.getURI(), location);
            }
        }
        for (Resource r : model.listSubjectsWithProperty(RDF.type, OWL.Class).toList()) {
            if (r.isURIResource()) {
                repositories.register(getNamespaceForURI(r.getURI()).replace("#", ""), location);
            }
        }
    }

    public void save(URI file, String language, Collection errors) {
        try (OutputStream out = new FileOutputStream(new File(file))) {
            base.write(out, language);
        } catch (IOException | RuntimeException e) {
            errors.add(e);
        }
    }

    /** A name in this model's namespace; characters a URI can't hold are percent-escaped. */
    public String createURI(String name) {
        StringBuilder uri = new StringBuilder(namespace);
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
                uri.append(c);
            } else {
                uri.append(String.format("%%%02X", b & 0xff));
            }
        }
        return uri.toString();
    }

    public String getResourceName(String uri) {
        if (uri == null) {
            return null;
        }
        String ns = getNamespaceForURI(uri);
        String prefix = base.getNsURIPrefix(ns);
        if (prefix == null) {
            return uri;
        }
        return prefix.isEmpty() ? uri.substring(ns.length()) : prefix + ":" + uri.substring(ns.length());
    }

    /** A URI, a prefixed name, or a local name: this model's own first, else any resource's. */
    public String getURIForResourceName(String name) {
        if (name.contains(":")) {
            String expanded = base.expandPrefix(name);
            return expanded.equals(name) ? PrefixMapping.Standard.expandPrefix(name) : expanded;
        }
        String own = createURI(name);
        if (all.containsResource(all.getResource(own))) {
            return own;
        }
        String local = own.substring(namespace.length());
        for (Resource r : all.listSubjects().toList()) {
            if (r.isURIResource() && r.getURI().equals(getNamespaceForURI(r.getURI()) + local)) {
                return r.getURI();
            }
        }
        return own;
    }

    public Collection getUserDefinedOWLNamedClasses() {
        Set result = new LinkedHashSet();
        for (Resource r : all.listSubjectsWithProperty(RDF.type, OWL.Class).toList()) {
            DefaultRDFSNamedClass c = new DefaultRDFSNamedClass(this, r);
            if (r.isURIResource() && !c.isSystem()) {
                result.add(c);
            }
        }
        return result;
    }

    public OWLNamedClass getOWLNamedClass(String name) {
        Resource r = all.getResource(getURIForResourceName(name));
        if (r.equals(OWL.Thing) || all.contains(r, RDF.type, OWL.Class) || all.contains(r, RDF.type, RDFS.Class)) {
            return new DefaultRDFSNamedClass(this, r);
        }
        return null;
    }

    public OWLNamedClass createOWLNamedClass(String name) {
        Resource r = base.createResource(createURI(name));
        base.add(r, RDF.type, OWL.Class);
        return new DefaultRDFSNamedClass(this, r);
    }

    public OWLNamedClass createOWLNamedSubclass(String name, OWLNamedClass superclass) {
        DefaultRDFSNamedClass c = (DefaultRDFSNamedClass) createOWLNamedClass(name);
        c.addSuperclass(superclass);
        return c;
    }

    public OWLDatatypeProperty createOWLDatatypeProperty(String name) {
        Resource r = base.createResource(createURI(name));
        base.add(r, RDF.type, OWL.DatatypeProperty);
        return new OWLDatatypeProperty(this, r);
    }

    public OWLObjectProperty createOWLObjectProperty(String name) {
        Resource r = base.createResource(createURI(name));
        base.add(r, RDF.type, OWL.ObjectProperty);
        return new OWLObjectProperty(this, r);
    }

    public OWLDatatypeProperty getOWLDatatypeProperty(String name) {
        Resource r = all.getResource(getURIForResourceName(name));
        return all.contains(r, RDF.type, OWL.DatatypeProperty) ? new OWLDatatypeProperty(this, r) : null;
    }

    public RDFResource getXSDstring() {
        return new RDFResource(this, XSD.xstring);
    }

    public RDFResource getXSDint() {
        return new RDFResource(this, XSD.xint);
    }

    public RDFResource getXSDboolean() {
        return new RDFResource(this, XSD.xboolean);
    }

    public RDFSClass createOWLSomeValuesFrom(RDFResource property, RDFResource filler) {
        return restriction(property, OWL.someValuesFrom, filler);
    }

    public RDFSClass createOWLAllValuesFrom(RDFResource property, RDFResource filler) {
        return restriction(property, OWL.allValuesFrom, filler);
    }

    private RDFSClass restriction(RDFResource property, org.apache.jena.rdf.model.Property kind, RDFResource filler) {
        Resource r = base.createResource();
        base.add(r, RDF.type, OWL.Restriction);
        base.add(r, OWL.onProperty, property.resource);
        base.add(r, kind, filler.resource);
        return new RDFSClass(this, r);
    }

    public String getNamespaceForURI(String uri) {
        int end = Math.max(uri.lastIndexOf('#'), uri.lastIndexOf('/'));
        return uri.substring(0, Math.max(end, uri.lastIndexOf(':')) + 1);
    }

    public RepositoryManager getRepositoryManager() {
        return repositories;
    }
}
