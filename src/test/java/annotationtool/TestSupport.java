/*
 * Static harness shared by the tests. A daemon thread looks for showing JDialogs every 100 ms and,
 * on the event thread, answers each one with the next queued answer, recording option-pane texts.
 * Tests queue answers with answer(...) before the action that opens a dialog; reset() empties both
 * queues and disposes every frame. The other helpers find components, send synthetic mouse events
 * on the event thread, poll conditions with a deadline and write PNG test images.
 */
package annotationtool;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: answers the modal dialogs the program shows (in the order the answers were queued;
 * a file for a chooser, a text for an input, an option's text for a question), records their
 * messages, runs code on the event thread and makes test images.
 */
final class TestSupport {

    /**
     * Synchronized because the event thread adds to it while test threads read it.
     */
    static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled by test threads and polled on the event thread, so a concurrent queue is used.
     */
    private static final ConcurrentLinkedQueue<Object> answers = new ConcurrentLinkedQueue<Object>();

    static {
        // Started once, by the static initializer, when the class is first used.
        Thread watcher = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the watcher.
                    return;
                }
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        SwingUtilities.invokeLater(() -> answer((JDialog) window));
                    }
                }
            }
        });
        // A daemon thread does not keep the JVM running after the tests finish.
        watcher.setDaemon(true);
        watcher.start();
    }

    private TestSupport() {
    }

    static void answer(Object... next) {
        answers.addAll(Arrays.asList(next));
    }

    static void reset() {
        messages.clear();
        answers.clear();
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }

    private static void answer(JDialog dialog) {
        // A dialog seen by the watcher may have closed before this task runs.
        if (!dialog.isShowing()) {
            return;
        }
        JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
        JOptionPane pane = find(dialog, JOptionPane.class, c -> true);
        // Each dialog handled takes one answer from the queue, used or not; an empty queue gives
        // null.
        Object answer = answers.poll();
        if (chooser != null) {
            // Anything but a File, null included, cancels the chooser.
            if (answer instanceof File) {
                chooser.setSelectedFile((File) answer);
                chooser.approveSelection();
            } else {
                chooser.cancelSelection();
            }
        } else if (pane != null) {
            // Every option pane's message is recorded as text before it is answered, for
            // lastMessage.
            messages.add(String.valueOf(pane.getMessage()));
            if (pane.getWantsInput()) {
                pane.setInputValue(answer);
                // An input pane gets the answer as its input, and a null answer counts as Cancel.
                pane.setValue(answer == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
            } else if (pane.getOptions() != null && answer != null) {
                // With custom options, the answer is matched by equals; no match sets the value to
                // null.
                pane.setValue(Arrays.stream(pane.getOptions()).filter(answer::equals).findFirst().orElse(null));
            } else {
                // Otherwise "Yes" and "No" map to those options; any other answer closes the pane.
                pane.setValue("Yes".equals(answer) ? JOptionPane.YES_OPTION
                        : "No".equals(answer) ? JOptionPane.NO_OPTION : JOptionPane.CLOSED_OPTION);
            }
        }
    }

    /** The first component of a type that passes a test, searched through the containers within. */
    static <T> T find(java.awt.Container container, Class<T> type, java.util.function.Predicate<T> test) {
        // Depth-first: a matching container is returned before any of its children are searched.
        for (java.awt.Component c : container.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof java.awt.Container) {
                T found = find((java.awt.Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static javax.swing.AbstractButton button(java.awt.Container container, String text) {
        return find(container, javax.swing.AbstractButton.class, b -> text.equals(b.getText()));
    }

    static String lastMessage() {
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    static void onEdt(Runnable action) {
        try {
            SwingUtilities.invokeAndWait(action);
        } catch (Exception e) {
            // invokeAndWait wraps the action's exception in InvocationTargetException; the cause
            // is unwrapped so the assertion shows the real failure.
            throw new AssertionError(e.getCause() == null ? e : e.getCause());
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // A 20 s deadline, checked every 50 ms; the condition runs on the calling thread, not the
        // event thread.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T extends Window> T window(Class<T> type) {
        // The first showing window of the type, in Window.getWindows order, or null.
        for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing()) {
                return type.cast(window);
            }
        }
        return null;
    }

    /** Sends a mouse event to a component, as the event queue would. */
    static void mouse(java.awt.Component target, int id, int x, int y, int button, int clicks) {
        // The modifier mask is the held button: BUTTON1 or BUTTON3, 0 for other buttons.
        int modifiers = button == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK
                : button == MouseEvent.BUTTON3 ? MouseEvent.BUTTON3_DOWN_MASK : 0;
        if (id == MouseEvent.MOUSE_RELEASED) {
            // No button is held once it is released, so a release event carries no down mask.
            modifiers = 0;
        }
        MouseEvent event = new MouseEvent(target, id, System.currentTimeMillis(), modifiers, x, y, clicks, false,
                id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : button);
        onEdt(() -> target.dispatchEvent(event));
    }

    static void click(java.awt.Component target, int x, int y, int button, int clicks) {
        mouse(target, MouseEvent.MOUSE_PRESSED, x, y, button, clicks);
        mouse(target, MouseEvent.MOUSE_RELEASED, x, y, button, clicks);
    }

    /** A white image with a dark disc, or plain blue when the disc radius is 0. */
    static File image(File dir, String name, int width, int height, int discRadius) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(discRadius == 0 ? Color.BLUE : Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        // For 200, 200, 40 the disc's bounding square starts at (60, 60) and is 80 wide, so its
        // edge lies 40 px from (100, 100). A radius of 0 draws nothing, leaving the image plain
        // blue.
        g.fillOval(width / 2 - discRadius, height / 2 - discRadius, 2 * discRadius, 2 * discRadius);
        g.dispose();
        File file = new File(dir, name);
        ImageIO.write(image, "png", file);
        return file;
    }

    static AnnotationApp app() {
        return new AnnotationApp("Test v1.0", null);
    }
}
