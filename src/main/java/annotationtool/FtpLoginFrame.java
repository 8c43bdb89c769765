/*
 * Shows a small always-on-top log-in window that collects an FTP server name, user name and
 * password, and hands a working connection to the transfer window. Pressing OK hides the window,
 * asks its own FtpSession to connect, then relies on checkConnection to decide success, because
 * connect only logs its failures. On success it opens an FtpTransferFrame in the save or load mode
 * given to the constructor and copies the three field values into the owning AnnotationApp. The
 * static recursive delete helper is also used by the transfer window to clear local temporary
 * files.
 */
package annotationtool;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.Border;

public final class FtpLoginFrame extends JFrame implements ActionListener {

    // text fields
    public JTextField serverField = new JTextField();
    private JLabel serverLabel = new JLabel("Server Name:");
    public JTextField usernameField = new JTextField();
    private JLabel usernameLabel = new JLabel("Username:");
    public JPasswordField passwordField = new JPasswordField();
    private JLabel passwordLabel = new JLabel("Password:");
    
    // buttons
    private JButton okButton = new JButton("OK");
    private JButton cancelButton = new JButton("Cancel");
    private JButton resetButton = new JButton("Reset");
    
    // FTP connection and owning window
    private FtpSession ftp = new FtpSession();
    private AnnotationApp parent;
    private boolean saveMode;

    /**
     * toSave is only stored here and passed on to FtpTransferFrame after a successful log-in; when
     * parent is null the icon is not copied and the parent field stays unset.
     */
    FtpLoginFrame(AnnotationApp parent, boolean toSave) {

        this.saveMode = toSave;
        if (parent != null) {
            this.parent = parent;
            this.setIconImage(parent.getIconImage());
        }
        this.setAlwaysOnTop(true);
        JPanel main = new JPanel();
        main.setLayout(new BorderLayout());

        // add object labels and text fields (south panel)
        JPanel south = new JPanel();
        // With a nonzero row count GridLayout derives the column count from the number of
        // components, so the six components form three rows of label and field.
        south.setLayout(new GridLayout(3, 3));
        south.add(serverLabel);
        south.add(serverField);
        south.add(usernameLabel);
        south.add(usernameField);
        south.add(passwordLabel);
        south.add(passwordField);
        
        Border inner = BorderFactory.createTitledBorder("Account Info:");
        Border outer = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        south.setBorder(BorderFactory.createCompoundBorder(inner, outer));

        // add buttons (center panel)
        JPanel center = new JPanel();
        center.setLayout(new FlowLayout());
        center.add(okButton);
        okButton.addActionListener(this);
        center.add(cancelButton);
        cancelButton.addActionListener(this);
        center.add(resetButton);
        resetButton.addActionListener(this);

        main.add(south, BorderLayout.CENTER);
        main.add(center, BorderLayout.SOUTH);
        this.add(main);
        this.setSize(250, 150);
        this.setResizable(false);
        this.setLocationRelativeTo(null);
        this.setVisible(true);
        this.setTitle("FTP Log-In");
        this.setVisible(true);

    }

    public final void actionPerformed(ActionEvent ae) {

        if (ae.getSource() == okButton) {

            // The wait cursor is set on the owning window rather than on this one, because this
            // frame is hidden just below.
            parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));

            try {
                this.setVisible(false);
                // connect logs and swallows its own exceptions, so a failed log-in shows up only
                // as checkConnection returning false; the catch below handles exceptions thrown by
                // the other calls.
                ftp.connect(serverField.getText(), usernameField.getText(), passwordField.getText());
                boolean connected = ftp.checkConnection();

                if (connected) {
                    new FtpTransferFrame(parent, ftp, usernameField.getText(),
                            passwordField.getText(), serverField.getText(), saveMode);
                    // The values are stored on the owning window only after the transfer window
                    // has been created.
                    parent.ftpServer = serverField.getText();
                    parent.ftpUsername = usernameField.getText();
                    parent.ftpPassword = passwordField.getText();

                } else {
                    JOptionPane.showMessageDialog(this, "Unable to connect to " + serverField.getText() + " .",
                            "Connection Failed", JOptionPane.WARNING_MESSAGE);
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Unable to connect to " + serverField.getText() + " .",
                        "Connection Failed", JOptionPane.WARNING_MESSAGE);
            }
            parent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        if (ae.getSource() == cancelButton) {
            try {
                // The frame is hidden whether or not disconnecting throws.
                ftp.disconnect();
                this.setVisible(false);
            } catch (Exception e) {
                this.setVisible(false);
            }
        }
        if (ae.getSource() == resetButton) {
            // Reset fills the three fields with fixed preset values instead of clearing them.
            serverField.setText("ftp.annotations.example");
            usernameField.setText("demo-user");
            passwordField.setText("PASSWORD_PLACEHOLDER");
        }
    }

    // Deletes folder recursively, used to delete temp folder
    public static boolean deleteRecursively(File item) {
        // Children are deleted before the item itself so each directory is empty when delete is
        // called on it; the result reports only whether item was removed, and is false when it did
        // not exist.
        if (item.exists()) {
            File[] files = item.listFiles();
            for (int i = 0; i < files.length; ++i) {
                if (files[i].isDirectory()) {
                    deleteRecursively(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return item.delete();
    }
}
