package annotationtool;

import java.awt.Color;
import java.io.File;

// this class is used to represent an annotation
public class Annotation {

    public MaskLayer shapeData;        // stores the masks 
    public AnnotationShape textData;   // stores the text positions
    public int type;            // mask or text
    public int originalType;    // the type the annotation was created with
    public String text;         // text labels
    public String termId;       // the attached ontology term id
    public String ontologyName; // the attached ontology's name
    public ImageItem owner;     // the corresponding ImageItem
    public Color color;
    Annotation parent;

    Annotation(int type, String text, Color color, ImageItem owner) {

        // The ontology fields start as the literal string "Null", not null, so they always hold a
        // string after this constructor.
        this.ontologyName = "Null";
        this.termId = "Null";
        this.type = type;
        this.owner = owner;
        this.text = text;
        this.color = color;
        this.originalType = type;
        // type 1 is a mask annotation
        if (type == 1) {
            shapeData = new MaskLayer(color, owner);
        }
        // Every type gets a textData. shapeData stays null unless type is 1.
        textData = new AnnotationShape(color, owner);
    }

    public Annotation() {
    }

    // returns a copy of this annotation
    public final Annotation copy() {

        Annotation a;
        // The copy's originalType becomes this annotation's current type, and parent is left null.
        // A mask copy gets a copied shapeData and a fresh textData from the constructor.
        if (this.type == 1) {
            a = new Annotation(this.type, this.text, this.color, this.owner);
            a.shapeData = this.shapeData.copy();
        } else {
            a = new Annotation(this.type, this.text, this.color, this.owner);
            a.textData = this.textData.copy();
        }
        a.termId = this.termId;
        a.ontologyName = this.ontologyName;
        return a;
    }
    
    public static String getExtension(File f) {
        String ext = null;
        String s = f.getName();
        // Example: "Photo.PNG" gives "png". ".hidden", "name." and "name" give null, because the
        // dot may be neither first nor last.
        int i = s.lastIndexOf('.');

        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }
}
