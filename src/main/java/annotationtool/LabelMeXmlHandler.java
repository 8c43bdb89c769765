/*
 * Receives SAX events for a LabelMe-style annotation document and copies its values into the
 * window's selected image and that image's selected annotation. startElement records which known
 * tag is open and clears the text buffer. characters collects the text. endElement passes the
 * collected text to applyText, then acts when a folder, pt or polygon element closes. Values that
 * must be combined are kept in fields across callbacks: the latest file name and folder build the
 * image path, and the latest x and y make up a point. Document order therefore matters: filename
 * must come before folder, and x and y must come before their closing pt.
 */
package annotationtool;

import java.awt.Cursor;
import java.awt.Point;
import java.net.URL;

import javax.swing.JOptionPane;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class parses a LabelMe XML annotation file.
 */
final class LabelMeXmlHandler extends DefaultHandler 
{
    /**
     * Every write goes to the image at imageList's selected index, so values land in whichever
     * image is selected when each element ends.
     */
    private AnnotationApp window;
    /**
     * startElement sets this to the matching tag constant, or to empty for any other element, so
     * text inside unknown elements matches no branch in applyText.
     */
    private String currentTag = null;
    /**
     * Holds the last text passed to applyText; it stays null until the first element with
     * non-empty text ends, and endElement checks that before loading an image.
     */
    private String value;
    private StringBuilder text = new StringBuilder();
    /**
     * These are kept across elements: the folder branch builds path from the file name read so
     * far, and endElement opens path when folder closes.
     */
    private String imageFileName = "";
    private String folderName = "";
    private String path = "";
    /**
     * One Point is reused for every pt: x and y overwrite its fields, and endElement adds the
     * current pair when pt closes.
     */
    private Point currentPoint = new Point();
    /**
     * Counts the remote paths built; it is used only in the console message.
     */
    private int emptyPathCount = 0;
    /**
     * When true, images are read from the Images directory under baseDir; otherwise they come from
     * a fixed remote host.
     */
    private boolean useLocalImages;
    private String baseDir;

    LabelMeXmlHandler(LabelMeXmlIo io, AnnotationApp w, boolean localImages, String base) 
    {
        window = w;
        useLocalImages = localImages;
        baseDir = base;
    }

    /**
     * Decodes percent-encoded dots, slashes and backslashes and turns backslashes into slashes,
     * then walks the segments with a depth count. A plain name adds one, '.' and empty segments
     * add nothing, and '..' subtracts one; going below zero rejects the path. For example,
     * "x/../../a.jpg" goes 1, 0, -1 and returns false, while "x/../a.jpg" ends at 1 and returns
     * true. "%2E%2E/a.jpg" decodes to "../a.jpg" and is rejected at the first segment.
     */
    private static boolean staysInsideImages(String relative)
    {
        String normalized = relative.replaceAll("(?i)%2e", ".")
                .replaceAll("(?i)%2f|%5c", "/")
                .replace("\\", "/");
        int depth = 0;
        for (String segment : normalized.split("/"))
        {
            if (segment.equals(".."))
            {
                depth--;
                if (depth < 0)
                {
                    return false;
                }
            }
            else if (!segment.isEmpty() && !segment.equals("."))
            {
                depth++;
            }
        }
        return true;
    }

    //Event Handlers
    @Override
    public final void startElement(String namespaceURI,
            String lName, // local name
            String qName, // qualified name
            Attributes attrs)
    {
        // Each start tag resets the tag and clears the buffer, so whitespace between a parent's
        // start and its first child is dropped and only the innermost element's text is applied.
        currentTag = ""; //reset tag
        text.setLength(0);
        
        // Qualified names are compared exactly, so a prefixed tag is not recognised. pt and
        // polygon are not tracked here because endElement matches them by qName. A tag such as
        // name is matched wherever it appears in the document.
        if (qName.equals(LabelMeXmlIo.filenameTag))
        {
            currentTag = LabelMeXmlIo.filenameTag; 
        }
        if (qName.equals(LabelMeXmlIo.folderTag))
        {
            currentTag = LabelMeXmlIo.folderTag;
        }
        if (qName.equals(LabelMeXmlIo.nameTag))
        {
            currentTag = LabelMeXmlIo.nameTag;
        }
        if (qName.equals(LabelMeXmlIo.xTag))
        {
            currentTag = LabelMeXmlIo.xTag;
        }
        if (qName.equals(LabelMeXmlIo.yTag))
        {
            currentTag = LabelMeXmlIo.yTag;
        }
        if (qName.equals(LabelMeXmlIo.sourceImageTag))
        {
            currentTag = LabelMeXmlIo.sourceImageTag;
        }
        if (qName.equals(LabelMeXmlIo.sourceAnnotationTag))
        {
            currentTag = LabelMeXmlIo.sourceAnnotationTag;
        }
        if (qName.equals(LabelMeXmlIo.deletedTag))
        {
            currentTag = LabelMeXmlIo.deletedTag;
        }
        if (qName.equals(LabelMeXmlIo.verifiedTag))
        {
            currentTag = LabelMeXmlIo.verifiedTag;
        }
        if (qName.equals(LabelMeXmlIo.usernameTag))
        {
            currentTag = LabelMeXmlIo.usernameTag;
        }
        if (qName.equals(LabelMeXmlIo.dateTag))
        {
            currentTag = LabelMeXmlIo.dateTag;
        }
        if (qName.equals(LabelMeXmlIo.idTag))
        {
            currentTag = LabelMeXmlIo.idTag;
        }
        if (qName.equals(LabelMeXmlIo.azimuthTag))
        {
            currentTag = LabelMeXmlIo.azimuthTag;
        }
    }

    @Override
    public final void characters(char[] ch, int start, int length) 
    {
        // SAX may split one text node across several calls; the chunks are joined and applied
        // once the element ends.
        text.append(ch, start, length);
    }

    /**
     * Called once per element with that element's whole non-empty text; it matches currentTag
     * against each tag constant and stores the value in the matching place. Numeric tags go
     * through Integer.parseInt, so text such as " 12" or "3.5" throws NumberFormatException. That
     * exception leaves the parser and reaches the general catch in LabelMeXmlIo.loadFromUrl.
     */
    private void applyText(String chars) 
    {
        value = chars;

        if (currentTag.equals(LabelMeXmlIo.filenameTag) && !value.isEmpty()) 
        {
            imageFileName = value;
        }
        if (currentTag.equals(LabelMeXmlIo.folderTag)) 
        {
            if (!value.isEmpty()) 
            {
                folderName = value;
                // Spaces and backslashes are removed from the folder name, so "my folder" becomes
                // "myfolder" before it is joined to the path.
                folderName = folderName.replace(" ", "");
                folderName = folderName.replace("\\", "");

                if (useLocalImages) 
                {
                    //LOAD FROM LOCAL IMAGE DIRECTORY
                    if (staysInsideImages(folderName + "/" + imageFileName))
                    {
                        String location = "file:///" + baseDir + "/Images" + "/" + folderName + "/" + imageFileName;
                        path = location.replace("\\", "/");
                    }
                    else
                    {
                        // A rejected path is left empty; building a URL from it when folder closes
                        // then fails, and the error dialog is shown.
                        path = "";
                        System.out.println("ERROR IN IMAGE PATH");
                    }
                } 
                else 
                {
                    //LOAD IMAGES FROM EXTERNAL WEBSITE
                    path = "http://labelme.csail.mit.edu/Images/" + folderName + "/" + imageFileName;
                    // The remote path uses the file name read so far; with no filename element
                    // before folder, it ends in a bare slash.
                    emptyPathCount++;
                    System.out.println(folderName + "     --->Empty" + emptyPathCount);
                }
            } 
            else 
            {
                System.out.println("ERROR IN IMAGE PATH");
            }
        }
        if (currentTag.equals(LabelMeXmlIo.xTag) && !value.isEmpty()) 
        {
            String target = value;
            // x and y are stored separately and combined only when pt closes; a pt with no y keeps
            // the previous point's y.
            currentPoint.x = Integer.parseInt(target);
        }
        if (currentTag.equals(LabelMeXmlIo.yTag) && !value.isEmpty())
        {
            String target = value;
            currentPoint.y = Integer.parseInt(target);
        }
        if (currentTag.equals(LabelMeXmlIo.nameTag) && !value.isEmpty()) 
        {
            //set the annotation name
            String target = value;       
            // Unlike the other per-annotation fields, the name is set through the window rather
            // than directly on the selected annotation's textData.
            window.setShapeProperty(2, AnnotationApp.decodeString(target));
        }
        if (currentTag.equals(LabelMeXmlIo.sourceImageTag) && !value.isEmpty()) 
        {
            // The source fields belong to the image's metadata, not to an annotation.
            window.images.get(window.imageList.getSelectedIndex()).metadata.sourceImage = value;
        }
         if (currentTag.equals(LabelMeXmlIo.sourceAnnotationTag) && !value.isEmpty())
        {
            window.images.get(window.imageList.getSelectedIndex()).metadata.sourceAnnotation = value;
        }
        if (currentTag.equals(LabelMeXmlIo.deletedTag) && !value.isEmpty()) 
        {
            
            String target = value;
            // These tag-to-field pairs match LabelMeXmlIo.writeXml: deleted to lineWidth, verified
            // to offsetX, username to tooltipText, date to date and id to offsetY, so a written
            // file reads back into the same fields. Each one writes into the annotation at the
            // image's selectedIndex, which this handler never changes.
            window.images.get(window.imageList.getSelectedIndex()).annotations.get(window.images.get(window.imageList.getSelectedIndex()).selectedIndex).textData.labels.lineWidth = Integer.parseInt(target);
        }
        if (currentTag.equals(LabelMeXmlIo.verifiedTag) && !value.isEmpty()) 
        {            
            String target = value;
            window.images.get(window.imageList.getSelectedIndex()).annotations.get(window.images.get(window.imageList.getSelectedIndex()).selectedIndex).textData.labels.offsetX = Integer.parseInt(target);
        }
        if (currentTag.equals(LabelMeXmlIo.usernameTag) && !value.isEmpty()) 
        {            
            window.images.get(window.imageList.getSelectedIndex()).annotations.get(window.images.get(window.imageList.getSelectedIndex()).selectedIndex).textData.labels.tooltipText = value;
        }
         if (currentTag.equals(LabelMeXmlIo.dateTag) && !value.isEmpty())
        {       
            window.images.get(window.imageList.getSelectedIndex()).annotations.get(window.images.get(window.imageList.getSelectedIndex()).selectedIndex).textData.labels.date = value;
        }
         if (currentTag.equals(LabelMeXmlIo.idTag) && !value.isEmpty())
        {
            int id = Integer.parseInt(value);
             window.images.get(window.imageList.getSelectedIndex()).annotations.get(window.images.get(window.imageList.getSelectedIndex()).selectedIndex).textData.labels.offsetY = id;
        }
          if (currentTag.equals(LabelMeXmlIo.azimuthTag) && !value.isEmpty()) 
        {
            int id = Integer.parseInt(value);
             // azimuth also goes into offsetY, so whichever of id and azimuth comes later in an
             // object wins.
             window.images.get(window.imageList.getSelectedIndex()).annotations.get(window.images.get(window.imageList.getSelectedIndex()).selectedIndex).textData.labels.offsetY = id;
        }
    }

    /**
     * The buffered text is applied first, so the folder branch below sees the path that applyText
     * has just built from this element's text.
     */
    @Override
    public final void endElement(String namespaceURI, String lName, String qName) 
    {
        // The element's whole text goes to its field; text after it belongs to no field.
        if (text.length() > 0)
        {
            applyText(text.toString());
        }
        text.setLength(0);
        currentTag = "";
        if (qName.equals(LabelMeXmlIo.folderTag)) 
        {
            // value is null only if no element text has been applied yet; in that case no load is
            // tried.
            if (value != null) 
            {
                try 
                {
                    // Any exception from building the URL or loading the image skips the metadata
                    // lines and shows the dialog, and parsing then continues with the next
                    // element.
                    window.loadImage(new URL(path));
                    // Folder and file name are stored only after a successful load, on the image
                    // selected at that moment.
                    window.images.get(window.imageList.getSelectedIndex()).metadata.folder = folderName;
                    window.images.get(window.imageList.getSelectedIndex()).metadata.filename = imageFileName;
                    System.out.println(window.images.get(window.imageList.getSelectedIndex()).metadata.filename);
                    System.out.println("boom");
                } 
                catch (Exception e) 
                {
                    JOptionPane.showMessageDialog(window,
                            "Unable to locate Image File. File " + path + " does not exist",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                    System.out.println("endelement");
                    window.setCursor(Cursor.DEFAULT_CURSOR);
                }
            } 
            else 
            {
                System.out.println("boom");
            }
        }
        // value holds the last text applied: the y before a compact </pt>, or the whitespace
        // before it in a pretty-printed file; a point is added with the most recent x and y.
        if (qName.equals(LabelMeXmlIo.pointTag) && !value.isEmpty()) 
        {
            window.images.get(window.imageList.getSelectedIndex()).annotations.get(window.images.get(window.imageList.getSelectedIndex()).selectedIndex).textData.addPoint(currentPoint.x, currentPoint.y);           
        }
        if (qName.equals(LabelMeXmlIo.polygonTag) && !value.isEmpty()) 
        {
            // Marks the selected annotation's outline as closed once its polygon element ends.
            window.images.get(window.imageList.getSelectedIndex()).annotations.get(window.images.get(window.imageList.getSelectedIndex()).selectedIndex).textData.closed = true;   
        }
    }
}
