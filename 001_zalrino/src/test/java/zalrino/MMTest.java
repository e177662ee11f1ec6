/*
 * Runs the shared jobs of JobsTest against program 001, which finds the converter port on its own,
 * so open only launches MM.main and picks up the shown pane. Its expected messages add a note with
 * minimum gal/pulse settings after each pipe-size limit and when pulse output is turned on. Its
 * own tests cover the start-up reading, the raising of a pulse value of 0 and the firmware check
 * on vanes.
 */
package zalrino;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

// program 001: it finds the converter itself
class MMTest extends JobsTest {

    @Override
    void open() throws Exception {
        MM.main(new String[0]);
        shown();
    }

    static String pulseNote(int dc, int battery) {
        return "Note: at this diameter the minimum recommended gal/pulse setting is " + dc + " if DC powered, and " + battery + " if battery powered.";
    }

    @Override
    List<String> pipeLimitMessages() {
        // Ordered as the shared test enters them: the 17-inch cap for 20 and its note with 35 and
        // 173, then the 3.4-inch floor for 3.2 and its note with 1 and 7.
        return List.of("The maximum allowable pipe size is 17 inches.", pulseNote(35, 173),
                "The minimum allowable pipe size is 3.4 inches.", pulseNote(1, 7));
    }

    @Override
    List<String> pulseOnMessages() {
        // Pulses are turned on at the starting 12.000 pipe, where the note gives 17 and 86.
        return List.of(pulseNote(17, 86));
    }

    @Test
    void startFindsTheConverterAndReadsItsSettings() throws Exception {
        start();
        // Program 001 shows two prompts at start: the USB reminder and the lid check.
        assertEquals(List.of("Make sure the converter is plugged into this computer via the USB port.",
                "Cycle the converter lid and verify the converter is reading before proceeding."), dialogs.taken());
        assertEquals("/dev/ttyMC2000", pane.comPort[pane.whichPort].getSystemPortPath());
        assertEquals("Mc2000 1.9", pane.deviceLabel.getText());
        assertEquals(10f, pane.KA);
        assertEquals("12.000", pane.pid.getText());
        assertEquals("Gallons per Minute", pane.rate.getSelectedItem());
        assertEquals("100", pane.pval.getText());
        assertEquals("Gallons", pane.puom.getSelectedItem());
    }

    @Test
    void configureRaisesAPulseValueUnderOneToOne() throws Exception {
        start();
        edt(() -> pane.pval.setText("0"));
        click(pane.load);
        assertEquals("1", pane.pval.getText());
        // Reading replaces the typed 7 with what configure wrote, so the expected 1 shows that the
        // raised value reached the converter.
        edt(() -> pane.pval.setText("7"));
        click(pane.read);
        assertEquals("1", pane.pval.getText());
    }

    @Test
    void vanesAreRefusedBelowFirmware18() throws Exception {
        // Firmware 1.70 is below 1.8, so the vane button gives only the refusal message.
        start("1.70");
        unlock();
        dialogs.taken();
        click(pane.vane);
        assertEquals(List.of("The upstream vane adjustment setting is only available on versions 1.8 or higher."), dialogs.taken());
        assertEquals("none", pane.vane.getText());
    }
}
