package annotationtool;

import edu.stanford.smi.protegex.owl.model.OWLModel;
import edu.stanford.smi.protegex.owl.model.OWLNamedClass;
import edu.stanford.smi.protegex.owl.model.impl.DefaultRDFSNamedClass;
import edu.stanford.smi.protegex.owl.ui.OWLLabeledComponent;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Displays the hierarchical structure of ontology classes using <code>JTree</code>.
 * The structure is constructed using the OWL/RDF model passed to the panel.
 */
final class ClassTreePanel extends JPanel implements TreeSelectionListener {
	JTree tree;
	private AnnotationEditor editor;

	/**
	 * Builds one tree level per named subclass of owl:Thing, skipping system classes, and fills
	 * editor.labelMap with a display-text to local-name map used later by selection.
	 */
	ClassTreePanel(AnnotationEditor annotationEditor, OWLModel model) {
		super();

		editor = annotationEditor;

		// Create the root node
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(
				"Classes");

		tree = new JTree(root);

		// Create nodes
		// Fails with a NullPointerException if the model has no owl:Thing class.
		OWLNamedClass parentClass = model.getOWLNamedClass("owl:Thing");

		Collection subclasses = parentClass.getNamedSubclasses();

		Iterator it2 = subclasses.iterator();

		while (it2.hasNext()) {
			DefaultRDFSNamedClass aClass = (DefaultRDFSNamedClass) it2.next();

			if (!aClass.isSystem()) {
				DefaultMutableTreeNode classNode = new DefaultMutableTreeNode(
						aClass.getLocalName());
				Collection labels = aClass.getLabels();

				if (!labels.isEmpty()) {
					// one node per label; subclasses are added under the last one

					Iterator it3 = aClass.getLabels().iterator();

					// Stays null only when the label iterator is empty, which the isEmpty check
					// above rules out.
					DefaultMutableTreeNode childNode = null;

					while (it3.hasNext()) {
						Object name = it3.next();
						childNode = new DefaultMutableTreeNode(name);
						root.add(childNode);

						// Keyed by the label's string form, so two classes sharing a label leave
						// only the later class in the map.
						editor.labelMap.put(childNode.toString(), aClass.getLocalName());
					}
					// Only the last label node receives the subclass nodes; earlier label nodes
					// stay leaves.
					addSubclassNodes(aClass, childNode);

				} else {
					root.add(classNode);

					editor.labelMap.put(aClass.getLocalName(), aClass.getLocalName());

					addSubclassNodes(aClass, classNode);

				}

				// The tree is rebuilt on the same root after each class; only the last JTree gets
				// the listener and is shown.
				tree = new JTree(root);
			}
		}

		tree.addTreeSelectionListener(this);

		OWLLabeledComponent owlTree = new OWLLabeledComponent("Classes",
				new JScrollPane(tree));

		this.setLayout(new BorderLayout());

		this.add(owlTree, BorderLayout.CENTER);

	}

	/**
	 * Adds class nodes to their corresponding parent nodes.
	 * 
	 * @param parent
	 *            class whose named subclasses are added
	 * @param root
	 *            node to which the class nodes are added
	 */

	private void addSubclassNodes(DefaultRDFSNamedClass parent,
			DefaultMutableTreeNode root) {

		Collection subclasses = parent.getNamedSubclasses();

		Iterator it2 = subclasses.iterator();

		while (it2.hasNext()) {
			DefaultRDFSNamedClass aClass = (DefaultRDFSNamedClass) it2.next();

			DefaultMutableTreeNode classNode = new DefaultMutableTreeNode(
					aClass.getLocalName());
			Collection labels = aClass.getLabels();

			if (!labels.isEmpty()) {
				// one node per label, each with its own subclass nodes

				Iterator it3 = aClass.getLabels().iterator();

				DefaultMutableTreeNode childNode = null;

				while (it3.hasNext()) {
					Object name = it3.next();
					childNode = new DefaultMutableTreeNode(name);
					// Each label gets its own copy of the whole subtree, so a class with two
					// labels doubles its descendants.
					root.add(childNode);

					editor.labelMap.put(childNode.toString(), aClass.getLocalName());

					if (aClass.getNamedSubclasses().size() > 0)

						addSubclassNodes(aClass, childNode);
				}

			} else {
				root.add(classNode);
				editor.labelMap.put(aClass.getLocalName(), aClass.getLocalName());

				if (aClass.getNamedSubclasses().size() > 0)
					addSubclassNodes(aClass, classNode);
			}
		}
	}

	/**
	 * Implements the <code>valueChanged</code> event handler for the
	 * <code>TreeSelectionListener</code>.
	 * 
	 * @param e
	 *            <code>TreeSelectionEvent</code>
	 */
	public void valueChanged(TreeSelectionEvent e) {

		// Reads the selection through the editor's panel rather than the event, so it only works
		// while editor.treePanel is this panel.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) this.editor.treePanel.tree
				.getLastSelectedPathComponent();

		if (node == null)
			return;

		Object nodeInfo = node.getUserObject();

		this.editor.selectedLabel = nodeInfo.toString();

		Set set = editor.labelMap.entrySet();
		String searchKey = null;
		String searchValue = null;

		for (Iterator i = set.iterator(); i.hasNext(); ) {
			Map.Entry me = (Map.Entry) i.next();

			String keyValue = (String) me.getKey();

			// The entry whose key is the chosen label is shown.
			if (keyValue.equals(this.editor.selectedLabel)) {
				searchKey = (String) me.getValue();
				searchValue = keyValue;

				this.editor.detailsLabel
						.setText("<html>Class Details:" + "<br>"
								+ "Class Label= " + searchValue + "<br>"
								+ "Class Name= " + searchKey + "</html>");

			}
		}
	}
}
