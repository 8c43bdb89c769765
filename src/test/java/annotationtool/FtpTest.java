/*
 * Drives the main window's FTP save and load against a live server, and checks the results by
 * listing the server with a separate Commons Net client. save() builds one image with an
 * ontology-labelled polygon and a grid annotation, then uploads it to a directory whose name is
 * unique to the test instance. The load tests reset the UI and read that same directory back,
 * either through the menu or through a command-line argument. checkLoaded holds the expectations
 * that both load paths share.
 */
package annotationtool;

import static annotationtool.AnnotationAppTest.*;
import static annotationtool.OntologyTest.*;
import static annotationtool.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.JList;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Against the FTP server that ftp/start.sh starts on this machine. */
public class FtpTest {

    /**
     * Host name that logIn types and that list connects to; after a successful save the app also
     * keeps it in ftpServer.
     */
    static final String SERVER = "ftp.annotations.example";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test method, so this millisecond suffix gives each test
     * its own remote directory, and uploads from earlier runs on the same server do not show up in
     * the listings.
     */
    private final String dir = "job" + System.currentTimeMillis();

    @After
    public void tearDown() {
        // Runs the shared reset after every test, including tests that fail.
        reset();
    }

    /**
     * Opens the login frame from the given menu item and checks that its password field masks
     * input. It then submits the server, the user "test" and the given password. When the app
     * already holds a server from an earlier save, the frame must come up prefilled, and the two
     * asserts under the null check verify that.
     */
    static void logIn(AnnotationApp app, String item, String password) {
        menu(app, item);
        FtpLoginFrame login = window(FtpLoginFrame.class);
        assertTrue(login.passwordField instanceof javax.swing.JPasswordField);
        if (app.ftpServer != null) {
            assertEquals(SERVER, login.serverField.getText());
            assertEquals("<password>", login.passwordField.getText());
        }
        // The field edits and the OK click run together on the event dispatch thread, so the click
        // sees the new values.
        onEdt(() -> {
            login.serverField.setText(SERVER);
            login.usernameField.setText("test");
            login.passwordField.setText(password);
            button(login, "OK").doClick();
        });
    }

    /**
     * Lists names under a remote path using a fresh client logged in as the same test user. The
     * names carry the path prefix, as the asserted strings such as dir/photo.png show.
     */
    static String[] list(String path) throws Exception {
        FTPClient client = new FTPClient();
        client.connect(SERVER);
        client.login("test", "<password>");
        // In passive mode the client opens the data connection itself, so listNames does not
        // depend on the server connecting back.
        client.enterLocalPassiveMode();
        String[] names = client.listNames(path);
        client.logout();
        // Sorting gives the fixed order mask_annotations, photo.png, text_annotations that the
        // tests compare against.
        Arrays.sort(names);
        return names;
    }

    /** Saves an image with a closed polygon labelled from an ontology and a grid annotation. */
    AnnotationApp save() throws Exception {
        AnnotationApp app = app();
        ImageView view = annotate(app, image(folder.getRoot(), "photo.png", 200, 200, 40), "heart", false);
        // checkLoaded expects these vertices back as "20 20 80 20 50 70".
        closedPolygon(view, 20, 20, 80, 20, 50, 70);
        // Choosing the labelled class relabels the polygon, which checkLoaded expects as
        // "Heart_muscle" with the class IRI in ontologyName.
        select(openOntology(app, ontology(folder.getRoot())), "Heart muscle");
        pressSelect(window(AnnotationEditor.class));
        onEdt(() -> window(AnnotationEditor.class).dispose());
        onEdt(app.toolButtons[6]::doClick);
        answer("tissue");
        onEdt(app.toolButtons[0]::doClick);
        // A press and release at one point (150,150) marks a single grid tile, which checkLoaded
        // finds as a "1" in the encoded shape data.
        mouse(view, MouseEvent.MOUSE_PRESSED, 150, 150, MouseEvent.BUTTON1, 1);
        mouse(view, MouseEvent.MOUSE_RELEASED, 150, 150, MouseEvent.BUTTON1, 1);
        saveTo(app, dir);
        return app;
    }

    /** File > FTP save... of the selected image to a directory. */
    static void saveTo(AnnotationApp app, String dir) {
        logIn(app, "FTP save...", "<password>");
        FtpTransferFrame transfer = window(FtpTransferFrame.class);
        onEdt(() -> {
            // Of the frame's text fields, only the editable one is picked, so the directory name
            // goes there.
            find(transfer, javax.swing.JTextField.class, javax.swing.JTextField::isEditable).setText(dir);
            button(transfer, "OK").doClick();
        });
    }

    @Test
    public void saveUploadsTheImageTextsAndMasksAndAsksBeforeReplacing() throws Exception {
        AnnotationApp app = save();
        // The upload holds the image under its own name plus two folders with two entries each.
        assertEquals("[" + dir + "/mask_annotations, " + dir + "/photo.png, " + dir + "/text_annotations]",
                Arrays.toString(list(dir)));
        assertEquals(2, list(dir + "/text_annotations").length);
        assertEquals(2, list(dir + "/mask_annotations").length);
        // Recording the server here is what makes logIn expect prefilled fields on the next save.
        assertEquals(SERVER, app.ftpServer);

        // After tool button 1 is confirmed with Yes, saving over the same directory must first ask
        // before deleting it, and afterwards text_annotations holds one entry.
        onEdt(app.toolButtons[1]::doClick);
        answer("Yes");
        saveTo(app, dir);
        assertEquals("Directory contents will be deleted. Do you want to continue?", lastMessage());
        assertEquals(1, list(dir + "/text_annotations").length);
    }

    @Test
    public void loadShowsTheDirectorysImageAndAnnotationsAndTheirOntology() throws Exception {
        save();
        reset();
        AnnotationApp app = app();
        logIn(app, "FTP load...", "<password>");
        FtpTransferFrame transfer = window(FtpTransferFrame.class);
        // The transfer frame is searched for its only list, the one holding the remote directory
        // names.
        JList directories = find(transfer, JList.class, l -> true);
        onEdt(() -> {
            directories.setSelectedValue(dir, false);
            // Pressing this before OK makes the load also open the ontologies recorded with the
            // annotations, which is why an AnnotationEditor window exists afterwards.
            button(transfer, "Load the Ontologies that were used to annotate").doClick();
            button(transfer, "OK").doClick();
        });
        checkLoaded(app);
        assertNotNull(window(AnnotationEditor.class));
        // No Tmp directory may remain in the working directory once the load ends.
        assertFalse(new File("Tmp").exists());

        // saved again, to a second directory, though its downloaded file is gone
        saveTo(app, dir + "b");
        // Here the image is listed as tmpImage.png rather than photo.png, while the two annotation
        // folders keep their names.
        assertEquals("[" + dir + "b/mask_annotations, " + dir + "b/text_annotations, " + dir + "b/tmpImage.png]",
                Arrays.toString(list(dir + "b")));
        assertEquals(2, list(dir + "b/text_annotations").length);
    }

    /**
     * Checks the state that save() produces, in order: a 200-pixel-wide image, then the
     * ontology-labelled polygon (type 2), then the grid (type 1) labelled "tissue" with at least
     * one marked tile.
     */
    static void checkLoaded(AnnotationApp app) {
        ImageItem image = app.images.get(0);
        assertEquals(200, image.image.getWidth());
        assertEquals(2, image.annotations.size());
        Annotation polygon = image.annotations.get(0);
        assertEquals("Heart_muscle", polygon.text);
        assertEquals(2, polygon.type);
        assertEquals("20 20 80 20 50 70", polygon.textData.toCoordinateString());
        assertEquals("http://example.org/anatomy#Heart", polygon.ontologyName);
        Annotation grid = image.annotations.get(1);
        assertEquals("tissue", grid.text);
        assertEquals(1, grid.type);
        assertTrue(grid.shapeData.encode().contains("1"));
    }

    @Test
    public void anFtpArgumentReadsTheFolderOntoTheImageBeforeIt() throws Exception {
        save();
        reset();
        // the image named relative to the working directory
        File image = new File(folder.getRoot(), "photo.png");
        // The path is made relative to user.dir; for example, a working directory /w and a
        // temporary folder /w/t/x give t/x/photo.png. The ftp argument after it names the server
        // directory to read onto that image.
        String relative = new File(System.getProperty("user.dir")).toPath().relativize(image.toPath()).toString();
        Main.main(new String[]{relative, "ftp://" + SERVER + "/" + dir});
        checkLoaded(window(AnnotationApp.class));
        // The per-directory download folder must also be gone after startup.
        assertFalse(new File("Tmp/" + dir).exists());
    }

    @Test
    public void aWrongPasswordEndsInUnableToConnect() {
        AnnotationApp app = app();
        logIn(app, "FTP load...", "wrong");
        // A rejected login surfaces as this message, with a space before the full stop.
        assertEquals("Unable to connect to " + SERVER + " .", lastMessage());

        // a session whose folders can't be listed shows none
        onEdt(() -> new FtpTransferFrame(app, new FtpSession(), "test", "wrong", SERVER, false));
        // A model size of 0 means that no folder names were added to the list.
        assertEquals(0, find(window(FtpTransferFrame.class), JList.class, l -> true).getModel().getSize());
    }
}
