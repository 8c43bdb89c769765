/*
 * Stand-in for the Protege-OWL 3 API's OWLLabeledComponent, on the real Protege LabeledComponent.
 */
package edu.stanford.smi.protegex.owl.ui;

import edu.stanford.smi.protege.util.LabeledComponent;

import java.awt.Component;

public class OWLLabeledComponent extends LabeledComponent {

    public OWLLabeledComponent(String label, Component component) {
        super(label, component);
    }
}
