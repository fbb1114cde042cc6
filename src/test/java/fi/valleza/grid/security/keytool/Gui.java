package fi.valleza.grid.security.keytool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the real windows as a user does: finds components by their text, waits for windows,
 * clicks and types.
 */
final class Gui {

    /**
     * Each wait gives up after 30000 ms, that is 30 seconds.
     */
    private static final long TIMEOUT_MS = 30000;

    private Gui() {
    }

    /** Runs on the event thread and returns the result. */
    static <T> T onEdt(Callable<T> c) throws Exception {
        // The callable runs on the event thread, so its result and any Exception come back through
        // these references and are rethrown here. An Error is not caught; invokeAndWait wraps it.
        // This must not be called from the event thread itself.
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Waits until the probe, run on the event thread, gives something other than null. */
    static <T> T waitFor(String what, Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // The probe runs at least once, even when the time is already up.
            T t = onEdt(probe);
            if (t != null) {
                return t;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Polls every 50 ms.
            Thread.sleep(50);
        }
    }

    /** All components below root, root first. */
    static List<Component> all(Component root) {
        // Depth first, each parent before its children, in getComponents order. find returns the
        // first match in this order.
        List<Component> list = new ArrayList<Component>();
        list.add(root);
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                list.addAll(all(c));
            }
        }
        return list;
    }

    static <T extends Component> T find(Component root, Class<T> type, Predicate<T> p) {
        for (Component c : all(root)) {
            if (type.isInstance(c) && p.test(type.cast(c))) {
                return type.cast(c);
            }
        }
        return null;
    }

    /** A showing component of this type and test. */
    static <T extends Component> T showing(Class<T> type, Predicate<T> p) {
        // getWindows also returns hidden and disposed windows, so only showing ones are searched.
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                // Hidden pages stay in the component tree, so each component must itself be
                // showing too.
                T t = find(w, type, c -> c.isShowing() && p.test(c));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Waits for a showing button with this text. */
    static AbstractButton button(String text) throws Exception {
        return waitFor("button " + text, () -> showing(AbstractButton.class, b -> text.equals(b.getText())));
    }

    /** Waits for a showing text field that follows a label with this text in its panel. */
    static JTextComponent field(String label) throws Exception {
        return waitFor("field " + label, () -> {
            JLabel l = showing(JLabel.class, x -> label.equals(x.getText()));
            if (l == null) {
                return null;
            }
            // The field must come after its label in the same container. The first text component
            // after the label is taken.
            Component[] siblings = l.getParent().getComponents();
            for (int i = 0; i < siblings.length; i++) {
                if (siblings[i] == l) {
                    for (int j = i + 1; j < siblings.length; j++) {
                        if (siblings[j] instanceof JTextComponent) {
                            return (JTextComponent) siblings[j];
                        }
                    }
                }
            }
            return null;
        });
    }

    /** Clicks when the button is enabled, without waiting for what the click opens. */
    static void click(AbstractButton b) throws Exception {
        // invokeLater is used so that a modal dialog opened by the click does not block the test
        // thread.
        waitFor("enabled " + b.getText(), () -> b.isEnabled() ? b : null);
        SwingUtilities.invokeLater(b::doClick);
    }

    static void click(String text) throws Exception {
        click(button(text));
    }

    /** Types the text into the field: the field gets the text and a key release, as from a keyboard. */
    static void type(JTextComponent field, String text) throws Exception {
        onEdt(() -> {
            field.setText(text);
            // setText alone sends no key event. Listeners that react to a key release, such as the
            // one that fills the alias from the names, need this one. Empty text sends
            // CHAR_UNDEFINED.
            char last = text.isEmpty() ? KeyEvent.CHAR_UNDEFINED : text.charAt(text.length() - 1);
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_UNDEFINED, last));
            return null;
        });
    }

    /** Waits for a file chooser with this title. */
    static JFileChooser chooser(String title) throws Exception {
        // A null title matches any chooser.
        return waitFor("file chooser " + title,
                () -> showing(JFileChooser.class, c -> title == null || title.equals(c.getDialogTitle())));
    }

    /** Picks the file in the chooser, as a click on it does. */
    static void select(JFileChooser chooser, File file) throws Exception {
        onEdt(() -> {
            // This only selects the file. approve() presses the button.
            chooser.setSelectedFile(file);
            return null;
        });
    }

    /** Presses the chooser's approve button, which has this text. */
    static void approve(JFileChooser chooser, String text) throws Exception {
        // The chooser must have a button with exactly this text; otherwise find gives null.
        click(find(chooser, AbstractButton.class, b -> text.equals(b.getText())));
    }

    /** The message on a wizard's last page. */
    static String result() throws Exception {
        return waitFor("the result", () -> {
            // A result is a read-only text area with more than 40 characters. Shorter messages,
            // and messages in editable areas, are not found.
            JTextArea a = showing(JTextArea.class, t -> !t.isEditable() && t.getText().length() > 40);
            return a == null ? null : a.getText();
        });
    }

    /** Waits for a message dialog, closes it with OK, and gives its message. */
    static String message() throws Exception {
        JOptionPane pane = waitFor("a message", () -> showing(JOptionPane.class, p -> true));
        String text = onEdt(() -> String.valueOf(pane.getMessage()));
        click(find(pane, AbstractButton.class, b -> "OK".equals(b.getText())));
        // Waits for the dialog to close, so the next step cannot find the same one.
        waitFor("the message to close", () -> pane.isShowing() ? null : pane);
        return text;
    }

    /** Disposes every window, as closing them would without ending the JVM. */
    static void disposeAll() throws Exception {
        onEdt(() -> {
            // This also reaches windows left over from earlier tests.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }
}
