/*
 * Stand-in for the Protege-OWL 3 API's OWLModel: the members this program calls.
 */
package edu.stanford.smi.protegex.owl.model;

import edu.stanford.smi.protegex.owl.repository.RepositoryManager;

import java.util.Collection;

public interface OWLModel {

    Collection getUserDefinedOWLNamedClasses();

    OWLNamedClass getOWLNamedClass(String name);

    String getURIForResourceName(String name);

    OWLNamedClass createOWLNamedClass(String name);

    OWLNamedClass createOWLNamedSubclass(String name, OWLNamedClass superclass);

    OWLDatatypeProperty createOWLDatatypeProperty(String name);

    OWLObjectProperty createOWLObjectProperty(String name);

    OWLDatatypeProperty getOWLDatatypeProperty(String name);

    RDFResource getXSDstring();

    RDFResource getXSDint();

    RDFResource getXSDboolean();

    RDFSClass createOWLSomeValuesFrom(RDFResource property, RDFResource filler);

    RDFSClass createOWLAllValuesFrom(RDFResource property, RDFResource filler);

    String getNamespaceForURI(String uri);

    RepositoryManager getRepositoryManager();
}
