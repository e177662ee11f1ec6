/*
 * A daemon thread polls every 100 ms and, on the Swing event thread, answers each showing dialog:
 * file choosers get the set folder, and option panes get queued answers or OK. Callers read
 * recorded messages through taken, which shares the object lock with answer so the list is never
 * read mid-update.
 */
package zalrino;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

// answers the program's dialogs as a user would: types the next answer into an input dialog, records any
// other message and clicks the next answer ("Yes"/"No") of a question, else OK; gives the folder chooser a folder
class Dialogs extends Thread {
    final List<String> messages = new ArrayList<>();
    /**
     * Holds input text and yes/no button labels, consumed in the order dialogs appear; an empty
     * queue yields null.
     */
    final Queue<String> answers = new ConcurrentLinkedQueue<>();
    File folder;

    Dialogs() {
        setDaemon(true);
        start();
    }

    // the messages shown since the last call
    synchronized List<String> taken() {
        List<String> shown = new ArrayList<>(messages);
        messages.clear();
        return shown;
    }

    @Override
    public void run() {
        try {
            while (true) {
                Thread.sleep(100);
                // invokeAndWait runs answer on the event thread, where Swing components must be
                // touched; interrupting this thread ends the loop through the catch.
                SwingUtilities.invokeAndWait(this::answer);
            }
        } catch (Exception stopped) {
        }
    }

    synchronized void answer() {
        for (Window window : Window.getWindows()) {
            if (!(window instanceof JDialog) || !window.isShowing()) {
                continue;
            }
            JFileChooser chooser = find(window, JFileChooser.class, null);
            JOptionPane pane = find(window, JOptionPane.class, null);
            if (chooser != null) {
                chooser.setSelectedFile(folder);
                chooser.approveSelection();
            } else if (pane != null) {
                String button = "OK";
                if (pane.getWantsInput()) {
                    // Input dialogs record no message; their text is the next queued answer.
                    find(pane, JTextField.class, null).setText(answers.poll());
                } else {
                    messages.add(String.valueOf(pane.getMessage()));
                }
                if (pane.getOptionType() == JOptionPane.YES_NO_OPTION) {
                    // A null from an empty queue makes find match any button, so the first button
                    // found is clicked.
                    button = answers.poll();
                }
                find(pane, AbstractButton.class, button).doClick();
            }
        }
    }

    static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component c : container.getComponents()) {
            // The cast to AbstractButton assumes text is passed only when searching for buttons.
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
