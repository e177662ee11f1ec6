package zalrino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fazecast.jSerialComm.SerialPort;

// the jobs that both programs do alike, each against a converter stand-in of its own
abstract class JobsTest {
    Process converter;
    Dialogs dialogs = new Dialogs();
    /**
     * Set by shown; close skips the pane cleanup while it is null.
     */
    MMPane pane;

    // the program's start, up to a pane that shows the converter's settings
    abstract void open() throws Exception;

    // the messages while a pipe ID of 20, then of 3.2, is entered
    abstract List<String> pipeLimitMessages();

    // the messages while pulse output is turned on
    abstract List<String> pulseOnMessages();

    void start() throws Exception {
        start("1.90");
    }

    void start(String firmware) throws Exception {
        converter = Converter.start(firmware);
        open();
    }

    // the MMPane in the window that MM.main showed last
    void shown() {
        // Keeps the last showing JFrame in the order getFrames gives; its first component is the
        // MMPane that MM.main adds, and a showing JFrame holding anything else would fail the
        // cast.
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof JFrame && frame.isShowing()) {
                pane = (MMPane) ((JFrame) frame).getContentPane().getComponent(0);
            }
        }
    }

    @AfterEach
    void close() throws Exception {
        dialogs.interrupt();
        if (pane != null) {
            // Every port of the pane is closed, not only the chosen one, and the window is then
            // disposed so the next test's shown sees only its own frame.
            for (SerialPort port : pane.comPort) {
                port.closePort();
            }
            SwingUtilities.getWindowAncestor(pane).dispose();
        }
        if (converter != null) {
            Converter.stop(converter);
        }
    }

    /**
     * invokeAndWait runs r on the event thread and blocks until it finishes; anything r throws
     * comes back wrapped in InvocationTargetException, which some tests expect.
     */
    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * The button's listeners run on the event thread, so any state they change is already set when
     * click returns.
     */
    static void click(AbstractButton button) throws Exception {
        edt(button::doClick);
    }

    /**
     * MC3255 is the password the pane accepts; taken then puts the unlock messages aside so tests
     * compare only their own.
     */
    void unlock() throws Exception {
        dialogs.answers.add("MC3255");
        click(pane.lock);
        dialogs.taken();
    }

    // enters a new pipe ID through its dialog
    void pipe(String id) throws Exception {
        // The answer has to be queued before the click, because the pid button asks for the new ID
        // in a dialog while the click runs.
        dialogs.answers.add(id);
        click(pane.pid);
    }

    @Test
    void unlockTakesOnlyThePassword() throws Exception {
        start();
        dialogs.taken();
        // MC3000 is refused with a message and leaves the lock text at LOCKED; unlock with MC3255
        // then shows unlocked.
        dialogs.answers.add("MC3000");
        click(pane.lock);
        assertEquals(List.of("The password is incorrect."), dialogs.taken());
        assertEquals("LOCKED", pane.lock.getText());

        unlock();
        assertEquals("unlocked", pane.lock.getText());
    }

    @Test
    void lockedRefusesPipeVanesAndTotalizer() throws Exception {
        start();
        dialogs.taken();
        // Without unlocking, each of the three buttons gives its refusal and the fields keep the
        // values read at start.
        click(pane.pid);
        click(pane.vane);
        click(pane.tot);
        assertEquals(List.of(
                "You must unlock the converter (press button on the lower right) to change the line size.",
                "You must unlock the converter (press button on the lower right) to change the vane setting.",
                "You must unlock the converter (press button on the lower right) to reset the totalizer."), dialogs.taken());
        assertEquals("12.000", pane.pid.getText());
        assertEquals("none", pane.vane.getText());
        assertEquals("0", pane.tot.getText());
    }

    @Test
    void totalizerPresetKeepsWithinItsLimits() throws Exception {
        start();
        unlock();
        dialogs.answers.add("5000");
        click(pane.tot);
        assertEquals("5000", pane.tot.getText());

        // 1000000000 is over the cap, so it becomes 999999999 with the maximum message, and -5
        // becomes 0 with the minimum message; 5000 lies within the limits and adds no message.
        dialogs.answers.add("1000000000");
        click(pane.tot);
        assertEquals("999999999", pane.tot.getText());
        dialogs.answers.add("-5");
        click(pane.tot);
        assertEquals("0", pane.tot.getText());
        assertEquals(List.of("The maximum allowable totalizer preset is 999,999,999.", "The minimum allowable totalizer preset is 0."),
                dialogs.taken());
    }

    @Test
    void pipeIdAdjustsTheKFactorAndDropsFS100WhereItCannotGo() throws Exception {
        start();
        unlock();
        pipe("8");
        assertEquals("8", pane.pid.getText());
        // From the starting KA of 10 at 12.000 inches, an 8-inch pipe is expected to give 10 /
        // 1.0447, about 9.572.
        assertEquals(10 / 1.0447f, pane.KA, 1e-4);

        // At 8 inches one vane click reaches FS100, and changing the pipe to 14 sets the vane back
        // to none.
        click(pane.vane);
        assertEquals("FS100", pane.vane.getText());
        pipe("14");
        assertEquals("14", pane.pid.getText());
        assertEquals("none", pane.vane.getText());
        // At 14 inches the expected KA is 10 / 1.0447 * 1.0547, about 10.096.
        assertEquals(10 / 1.0447f * 1.0547f, pane.KA, 1e-4);
    }

    @Test
    void pipeIdKeepsWithinItsLimits() throws Exception {
        start();
        unlock();
        // 20 is over the 17-inch cap and 3.2 is under the 3.4-inch floor, so both are clamped;
        // pipeLimitMessages gives what each program shows along the way.
        pipe("20");
        assertEquals("17.0", pane.pid.getText());
        // At the clamped 17 inches, 10 / 1.0447 * 1.0597 is about 10.144.
        assertEquals(10 / 1.0447f * 1.0597f, pane.KA, 1e-4);
        pipe("3.2");
        assertEquals("3.4", pane.pid.getText());
        // At the clamped 3.4 inches, 10 / 1.0447 * .9696 is about 9.281.
        assertEquals(10 / 1.0447f * .9696f, pane.KA, 1e-4);
        assertEquals(pipeLimitMessages(), dialogs.taken());
    }

    @Test
    void vanesStepPastFS100WhereTheTableHoldsZero() throws Exception {
        start();
        unlock();
        pipe("14");
        // At 14 inches the first click is expected to land on hex, passing over FS100.
        click(pane.vane);
        assertEquals("hex", pane.vane.getText());
        // With hex at 14 inches, 10 / 1.0447 * 1.1663 is about 11.164.
        assertEquals(10 / 1.0447f * 1.1663f, pane.KA, 1e-4);
        click(pane.vane);
        assertEquals("tri", pane.vane.getText());
        click(pane.vane);
        assertEquals("none", pane.vane.getText());
        // Back at none, KA returns to the plain 14-inch value, so no vane factor is carried over.
        assertEquals(10 / 1.0447f * 1.0547f, pane.KA, 1e-4);
    }

    @Test
    void pulseOutputTogglesThePulseSettings() throws Exception {
        start();
        dialogs.taken();
        // Pulse output is enabled after the start-up reading, so the first click turns it off and
        // hides the value and unit fields, and the second click turns it back on and shows them.
        click(pane.pulse);
        assertEquals("pulse output disabled", pane.pulse.getText());
        assertFalse(pane.pval.isVisible() || pane.puom.isVisible());
        click(pane.pulse);
        assertEquals("pulse enabled - 1 pulse per", pane.pulse.getText());
        assertTrue(pane.pval.isVisible() && pane.puom.isVisible());
        // Turning pulses off adds no message; turning them on gives each program's own list.
        assertEquals(pulseOnMessages(), dialogs.taken());
    }

    @Test
    void configureWritesTheFormThatReadBringsBack() throws Exception {
        start();
        unlock();
        dialogs.answers.add("777");
        click(pane.tot);
        // Choices away from the start-up values, for load to write.
        edt(() -> {
            pane.rate.setSelectedIndex(5);
            pane.tuom.setSelectedIndex(3);
            pane.tmult.setSelectedIndex(2);
            pane.puom.setSelectedIndex(4);
            pane.pval.setText("25");
        });
        dialogs.taken();
        click(pane.load);
        assertEquals(List.of("The converter had been successfully configured."), dialogs.taken());

        // The fields are scrambled so that each expected value below can come only from read.
        edt(() -> {
            pane.rate.setSelectedIndex(0);
            pane.tuom.setSelectedIndex(0);
            pane.tmult.setSelectedIndex(0);
            pane.puom.setSelectedIndex(0);
            pane.pval.setText("1");
            pane.tot.setText("1");
        });
        click(pane.read);
        assertEquals("Cubic Meters per Hour", pane.rate.getSelectedItem());
        assertEquals("Cubic Meters", pane.tuom.getSelectedItem());
        assertEquals("x 100", pane.tmult.getSelectedItem());
        assertEquals("Liters", pane.puom.getSelectedItem());
        assertEquals("25", pane.pval.getText());
        assertEquals("777", pane.tot.getText());

        // The pulse state also makes the round trip: disabled, configured and read back, it stays
        // disabled.
        click(pane.pulse);
        click(pane.load);
        click(pane.read);
        assertEquals("pulse output disabled", pane.pulse.getText());
        assertFalse(pane.pval.isVisible());
    }

    @Test
    void readBringsBackTheConverterSettings() throws Exception {
        start();
        // The pane is edited with no load in between, so read has to put back the values the
        // converter holds.
        edt(() -> {
            pane.pid.setText("3.4");
            pane.vane.setText("tri");
            pane.rate.setSelectedIndex(3);
            pane.tmult.setSelectedIndex(1);
            pane.pval.setText("9");
            pane.puom.setSelectedIndex(2);
        });
        click(pane.read);
        assertEquals("12.000", pane.pid.getText());
        assertEquals("none", pane.vane.getText());
        assertEquals("Gallons per Minute", pane.rate.getSelectedItem());
        assertEquals("x 1", pane.tmult.getSelectedItem());
        assertEquals("100", pane.pval.getText());
        assertEquals("Gallons", pane.puom.getSelectedItem());
    }

    @Test
    void saveWritesSerialDateAndPrintout(@TempDir File folder) throws Exception {
        start();
        dialogs.taken();
        // With the serial field empty, save only shows the message, and nothing appears in folder.
        click(pane.save);
        assertEquals(List.of("You must enter a serial number to save a confguration file."), dialogs.taken());
        assertEquals(0, folder.list().length);

        // Pointed at the temporary folder so the saved file can be read back below.
        dialogs.folder = folder;
        edt(() -> pane.serial.setText("A123"));
        click(pane.save);
        String saved = Files.readString(Path.of(folder.getPath(), "A123.txt"));
        // The file starts with the serial and today's date as yyyy/MM/dd, holds lines of the
        // converter's settings and ends with an OK line.
        assertTrue(saved.startsWith("A123 - " + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))), saved);
        assertTrue(saved.contains("DMTR=12.000") && saved.contains("PVAL=100 GAL") && saved.endsWith("OK\r\n"), saved);
    }

    @Test
    void quitAsksWhenNotConfigured() throws Exception {
        start();
        dialogs.taken();
        // Answering No keeps the program running with its port open.
        dialogs.answers.add("No");
        click(pane.quit);
        assertEquals(List.of("The converter has not been configured.  Do you still want to quit?"), dialogs.taken());
        assertTrue(pane.comPort[pane.whichPort].isOpen());

        dialogs.answers.add("Yes");
        // System.exit would end the test JVM, so this security manager turns exit into a
        // SecurityException carrying the status; the empty checkPermission lets every other check
        // pass, including removing the manager again.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The exception from the quit handler comes back wrapped by invokeAndWait, and its
            // message shows that exit was called with 0.
            InvocationTargetException exit = assertThrows(InvocationTargetException.class, () -> click(pane.quit));
            assertEquals("exit 0", exit.getCause().getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The port is already closed here, so quit closed it before calling exit.
        assertFalse(pane.comPort[pane.whichPort].isOpen());
    }
}
