package zalrino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.jupiter.api.Test;

// program 002: the user picks the converter's port
class MMTest extends JobsTest {

    @Override
    void open() throws Exception {
        MM.main(new String[0]);
        shown();
        // The list entry selected has the same index as the matching comPort element, so the test
        // takes comList and comPort to be in the same order.
        for (int i = 0; i < pane.comPort.length; i++) {
            if (pane.comPort[i].getSystemPortPath().equals("/dev/ttyMC2000")) {
                // A copy of i, since the lambda can capture only an effectively final local.
                int converter = i;
                edt(() -> pane.comList.setSelectedIndex(converter));
            }
        }
    }

    @Override
    List<String> pipeLimitMessages() {
        return List.of("The maximum allowable pipe size is 17 inches.", "The minimum allowable pipe size is 3.4 inches.");
    }

    @Override
    List<String> pulseOnMessages() {
        return List.of();
    }

    @Test
    void startListsThePortsAndReadsTheChosenOne() throws Exception {
        start();
        assertEquals(List.of("Make sure the converter is plugged into this computer via the USB port."), dialogs.taken());
        // The selected item is the pseudo-terminal's description, not its path.
        assertEquals("PTY Device-Pseudo-Terminal Device", pane.comList.getSelectedItem());
        assertTrue(pane.comPort[pane.whichPort].isOpen());
        assertEquals("12.000", pane.pid.getText());
        assertEquals("100", pane.pval.getText());
        assertEquals("Gallons", pane.puom.getSelectedItem());
    }

    @Test
    void configureIsNotConfirmedWhenNoPortTakesTheWrite() throws Exception {
        MM.main(new String[0]);
        shown();
        dialogs.taken();
        // The failure inside the load handler reaches the test wrapped by invokeAndWait in an
        // InvocationTargetException.
        assertThrows(InvocationTargetException.class, () -> click(pane.load));
        assertEquals(List.of(), dialogs.taken());
        assertFalse(pane.configured);
    }
}
