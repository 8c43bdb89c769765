/*
 * Reads and writes LabelMe-style XML annotations for an AnnotationApp window. The URL constructor
 * prepares loadFromUrl, which streams the document through a SAX parser with external entity and
 * DTD loading turned off; LabelMeXmlHandler writes what it reads into the window's selected image.
 * The File constructor prepares writeXml, which writes the selected image's metadata and
 * annotations as one unindented document. The static tag names are shared by both sides, so
 * renaming a tag here changes both what is written and what is recognised on reading.
 */
package annotationtool;

import java.awt.Cursor;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitorInputStream;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * This class loads and writes LabelMe XML annotations
 */
public final class LabelMeXmlIo 
{
    /**
     * The handler matches these names wherever they appear, so name, x and y are recognised inside
     * any element, not only inside object or pt.
     */
    static String filenameTag = "filename";
    static String folderTag = "folder";
    static String sourceImageTag = "sourceImage";
    static String sourceAnnotationTag = "sourceAnnotation";
    static String nameTag = "name";
    static String deletedTag = "deleted";
    static String verifiedTag = "verified";
    static String dateTag = "date";
    static String idTag = "id";
    static String polygonTag = "polygon";
    static String usernameTag = "username";
    static String pointTag = "pt";
    static String xTag = "x";
    static String yTag = "y";
    static String azimuthTag = "azimuth";
    
    /**
     * The URL constructor sets url, useLocalImages and baseDir; the File constructor sets only
     * annotationFile. An instance therefore has either a null url or a null annotationFile.
     */
    private AnnotationApp window;
    private File annotationFile;
    private boolean useLocalImages;
    private URL url;
    private String baseDir;

    LabelMeXmlIo(URL u, AnnotationApp w, boolean localImages, String base)
    {
        window = w;
        useLocalImages = localImages;
        url = u;
        baseDir = base;
    }

    /**
     * Without a url, loadFromUrl on this instance stops in its outer catch and shows the import
     * error.
     */
    LabelMeXmlIo(File a, AnnotationApp w)
    {
        window = w;
        annotationFile = a;
    }

    /**
     * Content is escaped, so a name containing "<" or "&" parses back as written.
     */
    private static String wrapElement(String tag, String content)
    {
        String tagged;
        // & is replaced first so the ampersands produced by &lt; and &gt; are not escaped a second
        // time; for example, "a<b&c" becomes "a&lt;b&amp;c".
        tagged = "<" + tag + ">" + content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + tag + ">";
        return tagged;
    }

    /**
     * Writes only the image selected in imageList; with no selection, getSelectedIndex returns -1
     * and images.get throws. Returns whether the file was written; a failure is shown.
     */
    public final boolean writeXml()
    {
        // Set true after the closing tag is written; it stays false when no file is set or when
        // writing throws before that point.
        boolean written = false;
        if (annotationFile != null)
        {
            // FileWriter uses the platform default charset and replaces any existing file
            // contents; try-with-resources closes the writer on both the normal and the exception
            // path.
            try (BufferedWriter writeData = new BufferedWriter(new FileWriter(annotationFile.getAbsoluteFile())))
            {
                // The wait cursor set here is restored once the file is written or has failed.
                window.setCursor(Cursor.WAIT_CURSOR);
                writeData.write("<annotation>");
                // filename is written before folder because LabelMeXmlHandler builds the image
                // path when folder's text arrives, using the file name it has already read.
                writeData.write(wrapElement(filenameTag, window.images.get(window.imageList.getSelectedIndex()).metadata.filename));
                writeData.write(wrapElement(folderTag, window.images.get(window.imageList.getSelectedIndex()).metadata.folder));
                writeData.write("<source>");
                writeData.write(wrapElement(sourceImageTag, window.images.get(window.imageList.getSelectedIndex()).metadata.sourceImage));
                writeData.write(wrapElement(sourceAnnotationTag, window.images.get(window.imageList.getSelectedIndex()).metadata.sourceAnnotation));
                writeData.write("</source>");
            
                // Each annotation becomes one object element, written in list order.
                for (int i = 0; i < window.images.get(window.imageList.getSelectedIndex()).annotations.size(); i++)
                {
                    writeData.write("<object>");
                
                    int oldType = window.images.get(window.imageList.getSelectedIndex()).annotations.get(i).type;
                                    
                    // A type 1 annotation is written as a traced polygon. The selection is swapped
                    // only around traceOutline, and the type is 2 only until this object's end tag
                    // is written; after that it goes back to 1.
                    if (oldType == 1)
                    {       
                        //convert annotation to a polygon; traceOutline writes into the selected annotation
                        int selected = window.images.get(window.imageList.getSelectedIndex()).selectedIndex;
                        window.images.get(window.imageList.getSelectedIndex()).selectedIndex = i;
                        window.images.get(window.imageList.getSelectedIndex()).annotations.get(i).shapeData.traceOutline();
                        window.images.get(window.imageList.getSelectedIndex()).selectedIndex = selected;
                        window.images.get(window.imageList.getSelectedIndex()).annotations.get(i).type = 2;                      
                    }
                    
                    writeData.write(wrapElement(nameTag, window.images.get(window.imageList.getSelectedIndex()).annotations.get(i).text));
                    // These fields must stay paired with LabelMeXmlHandler.applyText, which reads
                    // deleted into lineWidth, verified into offsetX, date into date and id into
                    // offsetY.
                    writeData.write(wrapElement(deletedTag, Integer.toString(window.images.get(window.imageList.getSelectedIndex()).annotations.get(i).textData.labels.lineWidth)));
                    writeData.write(wrapElement(verifiedTag, Integer.toString(window.images.get(window.imageList.getSelectedIndex()).annotations.get(i).textData.labels.offsetX)));
                    writeData.write(wrapElement(dateTag, window.images.get(window.imageList.getSelectedIndex()).annotations.get(i).textData.labels.date));
                
                    writeData.write("<polygon>");
                    // username is written inside polygon, before the points; the handler matches
                    // tags by name alone, so its position does not change how it is read.
                    writeData.write(wrapElement(usernameTag, window.images.get(window.imageList.getSelectedIndex()).annotations.get(i).textData.labels.tooltipText));
                    int nPoints = window.images.get(window.imageList.getSelectedIndex()).annotations.get(i).textData.points.size();
                    // Each point becomes a pt element with x then y, and the reader adds a point
                    // when pt closes; an annotation with no points gets an empty polygon.
                    for (int j = 0; j < nPoints; j++)
                    {
                        writeData.write("<pt>");      
                        writeData.write(wrapElement(xTag, Integer.toString(window.images.get(window.imageList.getSelectedIndex()).annotations.get(i).textData.points.get(j).x)));    
                        writeData.write(wrapElement(yTag, Integer.toString(window.images.get(window.imageList.getSelectedIndex()).annotations.get(i).textData.points.get(j).y)));
                        writeData.write("</pt>");
                    }
                    writeData.write("</polygon>");
                
                    // azimuth is not written; whatever the reader put into offsetY, from id or
                    // from azimuth, is written back here as id.
                    writeData.write(wrapElement(idTag, Integer.toString(window.images.get(window.imageList.getSelectedIndex()).annotations.get(i).textData.labels.offsetY)));
                
                    writeData.write("</object>");
                    //restores annotation to mask  
                    if (oldType == 1)
                    {
                        window.images.get(window.imageList.getSelectedIndex()).annotations.get(i).type = 1;
                    }
                }

                writeData.write("</annotation>");
                written = true;
            }
            catch (IOException e)
            {
                System.out.println("Error Writing File: " + annotationFile);
                JOptionPane.showMessageDialog(window, "Unable to write " + annotationFile + " .", "Error", JOptionPane.ERROR_MESSAGE);
            }
            window.setCursor(Cursor.DEFAULT_CURSOR);
        }
        return written;
    }

    /**
     * Needs the URL constructor. It opens the connection and wraps the stream in a
     * ProgressMonitorInputStream, so a progress dialog owned by window can appear during slow
     * reads. It then parses the stream with LabelMeXmlHandler. Failures are shown in dialogs, not
     * thrown: parser setup, SAX and I/O errors during parsing get the XML message, and anything
     * else, such as a failed connection or a NumberFormatException from the handler, gets the
     * import message.
     */
    public final void loadFromUrl() 
    {
        try
        {
            URLConnection connection = url.openConnection();
            connection.connect();
            BufferedInputStream inStream = new BufferedInputStream(connection.getInputStream());
            ProgressMonitorInputStream monitorStream = new ProgressMonitorInputStream(
                    window,
                    "Reading " + url,
                    inStream);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With validation off, the document needs no DTD or schema.
            factory.setValidating(false);
            
            // setFeature throws SAXNotRecognizedException, which is a SAXException, if the parser
            // does not support one of these features; loading then stops at the XML error dialog
            // before anything is parsed.
            try 
            {
                //do not resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                SAXParser parser = factory.newSAXParser();
                // The handler writes into window's selected image as elements end; nothing is
                // rolled back if parsing fails partway.
                parser.parse(monitorStream, new LabelMeXmlHandler(this, window, useLocalImages, baseDir));
            }
            catch (ParserConfigurationException | SAXException e)
            {
                JOptionPane.showMessageDialog(window,
                  "Unable to load XML File.",
                  "Error",
                  JOptionPane.ERROR_MESSAGE);
            }
            catch (IOException e) 
            {
               JOptionPane.showMessageDialog(window,
                  "Unable to load XML File.",
                  "Error",
                  JOptionPane.ERROR_MESSAGE);
            }
            finally
            {
                // closes the connection's stream too
                monitorStream.close();
            }
        }
        catch (Exception e)
        {
            // Also reached if close throws in the finally block, after one of the inner dialogs
            // may already have been shown.
            JOptionPane.showMessageDialog(window,
                    "Unable to import LabelMe Annotation.",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
