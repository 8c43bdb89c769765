/*
 * Stand-in for the Protege-OWL 3 API (edu.stanford.smi.protegex.owl), which no reachable registry
 * serves. Only the members this program calls, doing their work through Apache Jena.
 */
package edu.stanford.smi.protegex.owl;

import edu.stanford.smi.protege.exception.OntologyLoadException;
import edu.stanford.smi.protegex.owl.jena.JenaOWLModel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class ProtegeOWL {

    private static File pluginFolder = new File("plugins");

    public static JenaOWLModel createJenaOWLModel() throws OntologyLoadException {
        return new JenaOWLModel();
    }

    public static JenaOWLModel createJenaOWLModelFromInputStream(InputStream in) throws OntologyLoadException {
        JenaOWLModel model = new JenaOWLModel();
        model.load(in, null);
        return model;
    }

    public static JenaOWLModel createJenaOWLModelFromURI(String uri) throws OntologyLoadException {
        JenaOWLModel model = new JenaOWLModel();
        try (InputStream in = new URL(uri).openStream()) {
            model.load(in, uri);
        } catch (java.io.IOException e) {
            throw new OntologyLoadException(e, "Unable to read " + uri);
        }
        return model;
    }

    public static void setPluginFolder(File folder) {
        pluginFolder = folder;
    }

    public static File getPluginFolder() {
        return pluginFolder;
    }
}
