/*
 * Writes one image's annotations to an OWL model built with Protege, and reads such a file back
 * into the main frame. Unless it is told to load, the constructor creates a core schema: an Images
 * class, and a ROI-Annotations class with polygon and grid subclasses, plus the data and object
 * properties that link them. saveAnnotations adds restrictions to that schema and gives each
 * annotation its own subclass and individual. It imports the ontology each label was picked from,
 * links the two by sameAs and writes RDF/XML. loadAnnotations opens a saved file, loads its image,
 * rebuilds polygon and grid annotations from the stored properties, and follows the sameAs links
 * to reopen the source ontologies in AnnotationEditor windows.
 */
package annotationtool;

import edu.stanford.smi.protege.exception.OntologyLoadException;
import edu.stanford.smi.protege.util.URIUtilities;
import edu.stanford.smi.protegex.owl.ProtegeOWL;
import edu.stanford.smi.protegex.owl.jena.JenaOWLModel;
import edu.stanford.smi.protegex.owl.model.OWLDatatypeProperty;
import edu.stanford.smi.protegex.owl.model.OWLIndividual;
import edu.stanford.smi.protegex.owl.model.OWLModel;
import edu.stanford.smi.protegex.owl.model.OWLNamedClass;
import edu.stanford.smi.protegex.owl.model.OWLObjectProperty;
import edu.stanford.smi.protegex.owl.model.RDFSClass;
import edu.stanford.smi.protegex.owl.model.util.ImportHelper;
import edu.stanford.smi.protegex.owl.repository.Repository;

import java.awt.Color;
import java.awt.Point;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class OwlAnnotationStore
{
    /**
     * Same object as jenaModel when built here. It is used for schema work, while jenaModel is
     * used for saving.
     */
    private OWLModel owlModel;
    private JenaOWLModel jenaModel;
    /* The image URL data property */
    private OWLDatatypeProperty imageUrlProperty;
    /* The ROI annotations class */
    private OWLNamedClass roiAnnotationsClass;
    private OWLNamedClass coreElementsClass;
    private OWLNamedClass imagesClass;
    private OWLNamedClass polygonAnnotationsClass;
    private OWLNamedClass gridAnnotationsClass;
    /* The object property hasAnnotation */
    private OWLObjectProperty hasAnnotationProperty;
    /* The data property imageIndex */
    private OWLDatatypeProperty imageIndexProperty;
    /* The initial label of an annotation */
    private OWLDatatypeProperty initialLabelProperty;
    /* Defines if spline interpolation is used for the ROI*/
    private OWLDatatypeProperty usesSplineProperty;
    /* Vertices of the ROI */
    private OWLDatatypeProperty verticesProperty;
    /* Number of vertices of ROI */
    private OWLDatatypeProperty numberOfVerticesProperty;
    /* The belongsToImage object property*/
    private OWLObjectProperty belongsToImageProperty;
    /* Number of tiles across */
    private OWLDatatypeProperty gridWidthProperty;
    /* Number of tiles down */
    private OWLDatatypeProperty gridHeightProperty;
    /* Space separated string of the grid values */
    private OWLDatatypeProperty gridValuesProperty;
    /* Counts the annotations that were saved */
    private int annotationCount;
    /* The import helper that imports the term ontologies*/
    private ImportHelper importHelper;

    /**
     * Holds the import URI of the annotation handled last during a save.
     */
    private URI ontologyUri;

    private AnnotationApp mainFrame;

    /**
     * Creates the OWL annotation store. Unless loadFromFile is set,
     * a new model with the core classes and properties is built.
     */
    OwlAnnotationStore(String corePath, AnnotationApp mainFrame, boolean loadFromFile)
    {
        // With loadFromFile set, no model is built, and every class and property field stays null
        // until loadAnnotations assigns it from the file it opens.
        try
        {
            this.mainFrame=mainFrame;
            if(!loadFromFile)
            {
                jenaModel=ProtegeOWL.createJenaOWLModel();
                owlModel=jenaModel;
                importHelper=new ImportHelper(jenaModel);

                //Create the core classes, datatype properties and object properties
                coreElementsClass = owlModel.createOWLNamedClass("RatsnakeCoreElements");
                // Images and ROI-Annotations both sit under RatsnakeCoreElements. Polygon and grid
                // annotation classes hang below ROI-Annotations.
                imagesClass= owlModel.createOWLNamedSubclass("Images", coreElementsClass);
                imageUrlProperty = owlModel.createOWLDatatypeProperty("imageURL");
                imageUrlProperty.setRange(owlModel.getXSDstring());
                
                roiAnnotationsClass = owlModel.createOWLNamedSubclass("ROI-Annotations", coreElementsClass);

                polygonAnnotationsClass= owlModel.createOWLNamedSubclass("PolygonAnnotations", roiAnnotationsClass);
                gridAnnotationsClass=owlModel.createOWLNamedSubclass("GridAnnotations", roiAnnotationsClass);
                hasAnnotationProperty = owlModel.createOWLObjectProperty("hasAnnotation");
                imageIndexProperty = owlModel.createOWLDatatypeProperty("imageIndex");
                imageIndexProperty.setRange(owlModel.getXSDint());
                initialLabelProperty= owlModel.createOWLDatatypeProperty("hasInitialLabel");
                initialLabelProperty.setRange(owlModel.getXSDstring());
                usesSplineProperty= owlModel.createOWLDatatypeProperty("usesSplineInterpolation");
                usesSplineProperty.setRange(owlModel.getXSDboolean());
                numberOfVerticesProperty=owlModel.createOWLDatatypeProperty("numberOfVertices");
                numberOfVerticesProperty.setRange(owlModel.getXSDint());
                verticesProperty=owlModel.createOWLDatatypeProperty("hasVertices");
                verticesProperty.setRange(owlModel.getXSDstring());
                belongsToImageProperty=owlModel.createOWLObjectProperty("belongsToImage");
                // Declaring belongsToImage the inverse of hasAnnotation lets a single value on the
                // annotation individual relate it to its image in both directions.
                belongsToImageProperty.setInverseProperty(hasAnnotationProperty);
                gridWidthProperty=owlModel.createOWLDatatypeProperty("hasGridWidth");
                gridWidthProperty.setRange(owlModel.getXSDint());
                gridHeightProperty=owlModel.createOWLDatatypeProperty("hasGridHeight");
                gridHeightProperty.setRange(owlModel.getXSDint());
                gridValuesProperty=owlModel.createOWLDatatypeProperty("hasGridValues");
                gridValuesProperty.setRange(owlModel.getXSDstring());

            }
        }
        catch (OntologyLoadException e)
        {
            // A failed model build is only printed, so the store's fields stay null.
            System.out.println(e);
           
        }
    }


    public final void saveAnnotations(String filename, ImageItem img)
    {
        // A store's model holds one save; a store that has saved before hands on to a new one.
        if(imagesClass.getInstances(false).size()>0)
        {
            new OwlAnnotationStore(null, mainFrame, false).saveAnnotations(filename, img);
            return;
        }
        //Add some-values and all-values restrictions for the properties
        imagesClass.addSuperclass(owlModel.createOWLSomeValuesFrom(imageUrlProperty, owlModel.getXSDstring()));
        imagesClass.addSuperclass(owlModel.createOWLAllValuesFrom(imageUrlProperty, owlModel.getXSDstring()));
        imagesClass.addSuperclass(owlModel.createOWLSomeValuesFrom(hasAnnotationProperty, roiAnnotationsClass));
        imagesClass.addSuperclass(owlModel.createOWLAllValuesFrom(hasAnnotationProperty, roiAnnotationsClass));

        roiAnnotationsClass.addSuperclass(owlModel.createOWLSomeValuesFrom(initialLabelProperty, owlModel.getXSDstring()));
        roiAnnotationsClass.addSuperclass(owlModel.createOWLAllValuesFrom(initialLabelProperty, owlModel.getXSDstring()));
        roiAnnotationsClass.addSuperclass(owlModel.createOWLSomeValuesFrom(belongsToImageProperty, imagesClass));
        roiAnnotationsClass.addSuperclass(owlModel.createOWLAllValuesFrom(belongsToImageProperty, imagesClass));

        polygonAnnotationsClass.addSuperclass(owlModel.createOWLSomeValuesFrom(verticesProperty, owlModel.getXSDstring()));
        polygonAnnotationsClass.addSuperclass(owlModel.createOWLAllValuesFrom(verticesProperty, owlModel.getXSDstring()));
        polygonAnnotationsClass.addSuperclass(owlModel.createOWLSomeValuesFrom(usesSplineProperty, owlModel.getXSDboolean()));
        polygonAnnotationsClass.addSuperclass(owlModel.createOWLAllValuesFrom(usesSplineProperty, owlModel.getXSDboolean()));
        polygonAnnotationsClass.addSuperclass(owlModel.createOWLSomeValuesFrom(numberOfVerticesProperty, owlModel.getXSDint()));
        polygonAnnotationsClass.addSuperclass(owlModel.createOWLAllValuesFrom(numberOfVerticesProperty, owlModel.getXSDint()));

        gridAnnotationsClass.addSuperclass(owlModel.createOWLSomeValuesFrom(gridWidthProperty, owlModel.getXSDint()));
        gridAnnotationsClass.addSuperclass(owlModel.createOWLAllValuesFrom(gridWidthProperty, owlModel.getXSDint()));
        gridAnnotationsClass.addSuperclass(owlModel.createOWLSomeValuesFrom(gridHeightProperty, owlModel.getXSDint()));
        gridAnnotationsClass.addSuperclass(owlModel.createOWLAllValuesFrom(gridHeightProperty, owlModel.getXSDint()));
        gridAnnotationsClass.addSuperclass(owlModel.createOWLSomeValuesFrom(gridValuesProperty, owlModel.getXSDstring()));
        gridAnnotationsClass.addSuperclass(owlModel.createOWLAllValuesFrom(gridValuesProperty, owlModel.getXSDstring()));

        // Disjointness is stated from both sides.
        imagesClass.addDisjointClass(roiAnnotationsClass);
        roiAnnotationsClass.addDisjointClass(imagesClass);

        OWLNamedClass instClass;
        //Create an individual of the class Images
        OWLIndividual imagesInstance=imagesClass.createOWLIndividual("Image");
        imagesInstance.setPropertyValue(imageUrlProperty, img.imageUrl.toString());

        OWLIndividual tooltextInstance=null;
        int importCount=1;
        boolean termNotFound=false;
        // answer stays YES_OPTION until the dialog is shown. termNotFound limits the dialog to
        // once per save, and its answer then applies to every later annotation. On NO the method
        // returns before saving, but classes and individuals already created for earlier
        // annotations stay in the model.
        int answer=JOptionPane.YES_OPTION;
        for(int i=0; i<img.annotations.size(); i++)
        {
            // The count grows once per annotation across every save made through this store.
            annotationCount++;
            // Refreshes the polygon before its points are counted and written below.
            img.annotations.get(i).textData.updatePolygon();
            // type 2 is a polygon annotation, anything else a grid annotation; the class name
            // carries the index, so annotations sharing a label keep classes of their own
            if(img.annotations.get(i).type==2)
            {
                // For label "Liver" at index 3 this creates class "Liver-Annotation3", and below
                // the individual "Liver-Individual3-img".
                instClass=owlModel.createOWLNamedSubclass(img.annotations.get(i).text+"-Annotation"+i,polygonAnnotationsClass);
            }
            else  {
                instClass=owlModel.createOWLNamedSubclass(img.annotations.get(i).text+"-Annotation"+i,gridAnnotationsClass);
            }
            
            //Link the annotation class to the ontology class it was chosen from
            if(img.annotations.get(i).termId!=null)
            {
                // A termId containing "Null" is skipped silently. It gets no import, no sameAs
                // link and no warning dialog.
                if(!img.annotations.get(i).termId.contains("Null"))
                {
                    //Create URI from file path (file:/)
                    importCount++;
                    // termId is the ontology location that AnnotationEditor stored when the label
                    // was chosen.
                    ontologyUri= URIUtilities.createURI(img.annotations.get(i).termId);
                    importHelper.addImport(ontologyUri);
                    try
                    {
                        // A failed import is only printed. The class lookup below then finds
                        // nothing, and no link is made.
                        importHelper.importOntologies(false);
                    }
                    catch (OntologyLoadException e)
                    {
                        System.out.println("Unable to import Ontology");
                    }
                    // ontologyName holds the full class URI from AnnotationEditor and is used here
                    // to find the imported class.
                    OWLNamedClass aux=owlModel.getOWLNamedClass(img.annotations.get(i).ontologyName);
                    System.out.println("p"+importCount+":"+img.annotations.get(i).ontologyName);
                    // loadAnnotations reads this sameAs link back through getRDFType().getSameAs()
                    // to recover the ontology class name and its location. A class whose ontology
                    // could not be imported gets no link.
                    if(aux!=null)
                        instClass.addSameAs(aux);
                }
            }
            else
            {
                if(!termNotFound)
                {
                    answer=JOptionPane.showConfirmDialog(null, "The Ontologies that were used to annotate could not be found ,\n therefore they will not be included in the final OWL file.\n Do you still want to continue ?" ,"Warning !" ,JOptionPane.YES_NO_OPTION ,JOptionPane.WARNING_MESSAGE);
                    termNotFound=true;
                }
                
            }
            if(answer==JOptionPane.NO_OPTION)
                return;
             tooltextInstance=instClass.createOWLIndividual(img.annotations.get(i).text+"-Individual"+i+"-img");
             tooltextInstance.setPropertyValue(initialLabelProperty,img.annotations.get(i).text);

             if(img.annotations.get(i).text.contains("Heart"))
                 System.out.println("Reference found");
             tooltextInstance.setPropertyValue(belongsToImageProperty, imagesInstance);
             // The vertex count is written for grid annotations too, from their textData points.
             tooltextInstance.setPropertyValue(numberOfVerticesProperty,img.annotations.get(i).textData.points.size());

             if(img.annotations.get(i).type==2)
             {
                 // Polygons store the spline flag and their coordinate string.
                 tooltextInstance.setPropertyValue(usesSplineProperty,img.annotations.get(i).textData.smooth);
                 tooltextInstance.setPropertyValue(verticesProperty,img.annotations.get(i).textData.toCoordinateString());
             }
             else
             {
                // Grids store their tile counts and the encoded cell values in place of vertices.
                tooltextInstance.setPropertyValue(gridWidthProperty, img.annotations.get(i).shapeData.tilesAcross);
                tooltextInstance.setPropertyValue(gridHeightProperty, img.annotations.get(i).shapeData.tilesDown);
                tooltextInstance.setPropertyValue(gridValuesProperty,img.annotations.get(i).shapeData.encode());
             }
         }
        // Collects the errors that the save reports. A bad URI is added to it as well, so the
        // dialog below shows failure.
        Collection output=new ArrayList();
        
        try
        {
            // "RDF/XML-ABBREV" selects Jena's abbreviated RDF/XML writer. Save problems are
            // collected into output instead of thrown, and any of them is reported instead of
            // success. filename has to be a URI string such as a file: URI.
            jenaModel.save(new URI(filename), "RDF/XML-ABBREV", output);
        }
        catch (URISyntaxException ex) {
            Logger.getLogger(OwlAnnotationStore.class.getName()).log(Level.SEVERE, null, ex);
            output.add(ex);
        }
        // Any collected problem, even one, selects the error dialog instead of the success
        // message.
        System.out.println("File saved with "+output.size()+ " errors.");
        if(output.isEmpty())
            JOptionPane.showMessageDialog(null, "Annotations succesfully saved as OWL Ontology in "+filename+" .", "Info", JOptionPane.INFORMATION_MESSAGE);
        else
            JOptionPane.showMessageDialog(null, "Unable to save the annotations in "+filename+" .", "Error", JOptionPane.ERROR_MESSAGE);


    }


    public final void loadAnnotations(String filename, boolean open)
   {
       try
       {
           boolean termResolutionFailed=false;
           ImageItem tempImg = null;

           OWLModel ontModel;
           // The file name is given to Protege as a URI. A load failure ends in the catch at the
           // bottom with an error dialog.
           ontModel= ProtegeOWL.createJenaOWLModelFromURI(filename);
           imagesClass=ontModel.getOWLNamedClass("Images");
           // Each Images individual loads its image through the main frame. tempImg ends up as the
           // last image loaded, and a malformed URL only shows a dialog.
           for(int k=0; k<imagesClass.getInstances(true).size();k++)
           {
               imageUrlProperty=ontModel.getOWLDatatypeProperty("imageURL");
               String imageName=(String) (((OWLIndividual)imagesClass.getInstances(false).toArray()[k])).getPropertyValue(imageUrlProperty);
               try
                {
                    tempImg=mainFrame.loadImage(new URL(imageName));
                }
               catch(MalformedURLException ex)
                {
                   JOptionPane.showMessageDialog(mainFrame, "Unable to locate Image File. File "+imageName+" does not exist"+"2", "Error", JOptionPane.ERROR_MESSAGE);
                }

              }
            // With no image loaded the annotations have nothing to go on.
            if(tempImg==null)
                return;
            // Every annotation found below is added to that one image.
            roiAnnotationsClass=ontModel.getOWLNamedClass("ROI-Annotations");
            System.out.println("ROI-Annotations:"+roiAnnotationsClass.getInstances(true).size());
            for(int k=0; k<roiAnnotationsClass.getInstances(true).size();k++)
            {
                // Only individuals with an empty namespace prefix are read as annotations.
                if(((OWLIndividual)roiAnnotationsClass.getInstances(true).toArray()[k]).getNamespacePrefix().equals(""))
                {
                    initialLabelProperty=ontModel.getOWLDatatypeProperty("hasInitialLabel");
                    imageUrlProperty=ontModel.getOWLDatatypeProperty("hasInitialLabel");
                     String label=(String) (((OWLIndividual)roiAnnotationsClass.getInstances(true).toArray()[k])).getPropertyValue(initialLabelProperty);
                     // 2 = polygon annotation, 1 = grid annotation
                     int type=0;
                     // Each RDF type of the individual is scanned for a named superclass whose
                     // name contains "Polygon" or "Grid". The break leaves only the inner loop, so
                     // a later type can still change the result.
                     Object[] aux=((OWLIndividual)roiAnnotationsClass.getInstances(true).toArray()[k]).getRDFTypes().toArray();
                     for(int i=0; i<aux.length; i++)
                     {
                         Object[] aux2=((OWLNamedClass)aux[i]).getNamedSuperclasses().toArray();
                         for(int j=0; j<aux2.length; j++)
                            if(((OWLNamedClass)aux2[j]).getName().contains("Polygon"))
                            {
                                type=2;
                                System.out.println(((OWLNamedClass)aux2[j]).getName());
                                break;
                            }
                            else if(((OWLNamedClass)aux2[j]).getName().contains("Grid"))
                            {
                                type=1;
                                System.out.println(((OWLNamedClass)aux2[j]).getName());
                                break;
                            }
                     }
                     
                     // A type still 0 after the scan adds the annotation with its label alone and
                     // builds no shape for it.
                     tempImg.annotations.add(new Annotation(type,label, new Color(128,9,9), tempImg));
                     if(type==2)
                     {
                        usesSplineProperty= ontModel.getOWLDatatypeProperty("usesSplineInterpolation");
                        Boolean splineFlag=(Boolean) (((OWLIndividual)roiAnnotationsClass.getInstances(true).toArray()[k])).getPropertyValue(usesSplineProperty);
                        numberOfVerticesProperty=ontModel.getOWLDatatypeProperty("numberOfVertices");
                        Integer numOfVerts=(Integer) (((OWLIndividual)roiAnnotationsClass.getInstances(true).toArray()[k])).getPropertyValue(numberOfVerticesProperty);
                        System.out.println("numOfVerts"+numOfVerts);
                        Random rgen=new Random();
                        // nextInt(255) gives channel values from 0 to 254.
                        int r=rgen.nextInt(255); int g=rgen.nextInt(255); int b=rgen.nextInt(255);
                        AnnotationShape shape =new AnnotationShape(new Color(r,g,b),tempImg);
                        // The stored value is unboxed here, so the spline flag has to be present
                        // for polygon annotations.
                        if(splineFlag)
                           shape.smooth=true;
                        else
                            shape.smooth=false;
                        verticesProperty=ontModel.getOWLDatatypeProperty("hasVertices");
                        String xyVertices=(String) (((OWLIndividual)roiAnnotationsClass.getInstances(true).toArray()[k])).getPropertyValue(verticesProperty);
                        // Coordinates come in space-separated x y pairs: "10 20 30 40" gives the
                        // points (10,20) and (30,40).
                        String[] coordArray=xyVertices.split("[ ]");
                        for(int i=0; i<coordArray.length;i+=2)
                        {
                            int x=Integer.parseInt(coordArray[i]);
                            int y=Integer.parseInt(coordArray[i+1]);
                            java.awt.Point p = new Point(x,y);
                            shape.points.add(p);
                        }
                        
                        // The shape goes to the annotation just added and is marked closed.
                        tempImg.annotations.get(tempImg.annotations.size()-1).textData=shape;
                        tempImg.annotations.get(tempImg.annotations.size()-1).textData.closed=true;
                      }
                     else if(type==1)
                     {
                         gridWidthProperty=ontModel.getOWLDatatypeProperty("hasGridWidth");
                         // Unboxing requires both grid dimensions to be stored.
                         int gridWidth=(Integer) (((OWLIndividual)roiAnnotationsClass.getInstances(true).toArray()[k])).getPropertyValue(gridWidthProperty);
                         gridHeightProperty=ontModel.getOWLDatatypeProperty("hasGridHeight");
                         int gridHeight=(Integer) (((OWLIndividual)roiAnnotationsClass.getInstances(true).toArray()[k])).getPropertyValue(gridHeightProperty);

                        // The grid is updated first, then its tile counts and sizes are
                        // overwritten from the file.
                        mainFrame.updateGrid();

                        tempImg.grid.tilesAcross=gridWidth;
                        tempImg.grid.tilesDown=gridHeight;
                        // The image size is divided as integers before rounding, so 640 pixels
                        // across 3 tiles gives 213.
                        tempImg.grid.tileWidth=Math.round(tempImg.image.getWidth()/gridWidth);
                        tempImg.grid.tileHeight=Math.round(tempImg.image.getHeight()/gridHeight);

                         int[][] values=new int [gridWidth][gridHeight];
                         int x=0;
                         int y=0;
                         gridValuesProperty=ontModel.getOWLDatatypeProperty("hasGridValues");
                         String cellVal=(String) (((OWLIndividual)roiAnnotationsClass.getInstances(true).toArray()[k])).getPropertyValue(gridValuesProperty);
                         // Values fill the grid column by column. With gridHeight 2, "1 0 1 1"
                         // sets [0][0]=1, [0][1]=0, [1][0]=1 and [1][1]=1.
                         String[] coordArray=cellVal.split("[ ]");
                         for(int i=0; i<coordArray.length;i++)
                         {
                             values[x][y]=Integer.parseInt(coordArray[i]);
                             y++;
                             if(y==gridHeight)
                             {
                                 y=0;
                                 x++;
                             }
                         }
                         Random rgen=new Random();
                         int r=rgen.nextInt(255);int g=rgen.nextInt(255);int b=rgen.nextInt(255);
                         MaskLayer mask=new MaskLayer(new Color(r,g,b),tempImg,gridWidth,gridHeight,values);
                         tempImg.annotations.get(tempImg.annotations.size()-1).shapeData=mask;
                     }

                    // The label list and the selection are updated here only while exactly one
                    // image is open.
                    if(mainFrame.images.size()==1)
                    {
                        mainFrame.labelListModel.addElement(tempImg.annotations.get(tempImg.annotations.size()-1).text);
                        mainFrame.list.setSelectedIndex(tempImg.annotations.size()-1);
                        tempImg.selectedIndex=tempImg.annotations.size()-1;
                    }
                   //Find the underlying ontology (URI) of a class
                   if(((OWLIndividual)roiAnnotationsClass.getInstances(true).toArray()[k]).getRDFType().getSameAs().size()>0)
                   {
                       Object[] concepts=((OWLIndividual)roiAnnotationsClass.getInstances(true).toArray()[k]).getRDFType().getSameAs().toArray();
                       RDFSClass cls=(RDFSClass)concepts[0];
                       tempImg.annotations.get(tempImg.annotations.size()-1).ontologyName=cls.getName();
                       String u1=cls.getURI();
                       String u2=ontModel.getNamespaceForURI(u1);
                       // Dropping "#" turns the class namespace into the ontology URI under which
                       // the repository is searched.
                       u2=u2.replace("#","");
                       System.out.println(u2);
                       String path=null;
                       try
                       {
                           Repository repo;
                           // A URI with no repository leaves path null, which later sets
                           // termResolutionFailed.
                           if((repo=ontModel.getRepositoryManager().getRepository(new URI(u2)))!=null)
                           {
                               path=repo.getOntologyLocationDescription(new URI(u2));
                               System.out.println(repo.getOntologyLocationDescription(new URI(u2)));
                           }
                       }
                       catch (URISyntaxException ex) {
                            Logger.getLogger(OwlAnnotationStore.class.getName()).log(Level.SEVERE, null, ex);
                       }
                         // termId and the main frame's ontologyLocation both take the resolved
                         // location, even when it is null.
                         tempImg.annotations.get(tempImg.annotations.size()-1).termId=path;
                         mainFrame.ontologyLocation=path;
                         if(path!=null)
                         {
                            if(mainFrame.ontologyLocation.contains("http://")==false)
                            {
                             mainFrame.ontologyLocation=("file:///")+mainFrame.ontologyLocation;
                             mainFrame.ontologyLocation=mainFrame.ontologyLocation.replace(" ", "%20");
                            }
                            if(!mainFrame.ontologyLocation.equals("Null"))
                            {
                            boolean contains=false;
                            for(int l=0; l<mainFrame.openOntologies.size();l++)
                            {
                               if(mainFrame.ontologyLocation.equals(mainFrame.openOntologies.get(l)))
                                   contains= true;
                            }
                            // Each location opens at most one editor, which is given its position
                            // at the end of openOntologies.
                            if(!contains)
                            {
                                mainFrame.openOntologies.add(mainFrame.ontologyLocation);
                                new AnnotationEditor(mainFrame, mainFrame.ontologyLocation,mainFrame.openOntologies.size()-1);
                             }
                            }
                         }
                         else
                             termResolutionFailed=true;
               }
            }
            }
           // After every annotation has been read, the list is rebuilt and its first entry is
           // selected.
           mainFrame.refreshAnnotationList();
           mainFrame.list.setSelectedIndex(0);
           // Skipped when no image is selected in imageList.
           if(mainFrame.imageList.getSelectedIndex()>=0)
           {
           mainFrame.images.get(mainFrame.imageList.getSelectedIndex()).selectedIndex=0;
                      
           }
           
           mainFrame.annotationControls.setEnabled(true);
           // One error dialog covers every annotation whose ontology location could not be found.
           if(termResolutionFailed==true)
               JOptionPane.showMessageDialog(null, "Unable to load the Ontologies that were used to annotate." , "Error",JOptionPane.ERROR_MESSAGE);

       }
       catch (OntologyLoadException ex)
       {
                    Logger.getLogger(OwlAnnotationStore.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(mainFrame, "Unable to load the annotations from "+filename+" .", "Error", JOptionPane.ERROR_MESSAGE);
       }

  }


}
