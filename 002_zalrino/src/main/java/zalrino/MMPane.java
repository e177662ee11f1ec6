/*
 * A single Swing panel that connects to a flow converter over a serial port, reads its settings
 * into on-screen controls, lets the user change them, and writes them back as text commands.
 * Choosing a port in the combo box opens it, logs in, and fills the controls by querying the
 * device; the read button repeats that query. The load button builds and sends the write commands,
 * and the save button stores the device's CPRT reply to a text file. Each device exchange goes
 * through sendCommand, and query replies are trimmed by readCommand. Pipe-size and vane edits
 * rescale the shared KA value through the KAmult table, so the pipe-band and vane indices must
 * stay in step with the displayed values.
 */
package zalrino;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * One actionPerformed method serves every button and the port combo box, picking its branch by
 * comparing the event source with each component field, so only the matching block runs for a
 * given event.
 */
class MMPane extends JPanel implements ActionListener {

    // Display variables
    JButton lock = new JButton("LOCKED");
    JLabel pidLabel = new JLabel("pipe ID (inches):", SwingConstants.RIGHT);
    JButton pid = new JButton("12.000");
    /**
     * Lower bounds of the pipe-diameter bands that index the columns of KAmult; a diameter maps to
     * the last entry it strictly exceeds, so 12.0 gives index 4 and 3.4 gives index 0.
     */
    float[] pids = {0, 5, 7, 9, 11, 13, 15};
    int whichID = 2; // selects correct index for vane multiplier table
    JLabel totLabel = new JLabel("totalizer preset:", SwingConstants.RIGHT);
    JButton tot = new JButton("0");
    JLabel snLabel = new JLabel("serial #:", SwingConstants.RIGHT);
    JTextField serial = new JTextField(14);
    JLabel rateLabel = new JLabel("flowrate UOM:", SwingConstants.RIGHT);
    /**
     * The rates, ratecodes and rateserial arrays are parallel, 22 entries each, and share the
     * combo box index: index 2 pairs "Cubic Feet per Second" with reply code "CFS" and write
     * command "RU02".
     */
    String[] rates = {"Gallons per Minute", "MegaGallons per Day", "Cubic Feet per Second", "Megaliters per Day",
        "Liters per Second", "Cubic Meters per Hour", "Liters per Minute", "Gallons per Hour",
        "Imperial Gallons per Minute", "Miners Inch - 9 Gallon", "Miners Inch - 11.22 Gallon", "Acre Feet per Day",
        "Kiloliters per Hour", "Liters per Hour", "Cubic Meters per Minute", "Cubic Feet per Minute", "Barrels per Minute - 55 Gallon",
        "Barrels per Hour - 55 Gallon", "Barrels per Day - 55 Gallon", "Barrels per Minute - 42 Gallon", "Barrels per Hour - 42 Gallon",
        "Barrels per Day - 42 Gallon"};
    /**
     * Codes the device returns to "RU?"; a reply is matched against these to set the rate combo
     * box.
     */
    String[] ratecodes = {"GPM", "MGD", "CFS", "MLD", "LPS", "CMH", "LPM", "GPH",
        "IGM", "MI9", "MI1", "APD", "KLH", "LPH", "CMM", "CFM", "B5M", "B5H", "B5D", "B4M", "B4H", "B4D"};
    String[] rateserial = {"RU00", "RU01", "RU02", "RU03", "RU04", "RU05", "RU06", "RU07", "RU08", "RU09", "RU10",
        "RU11", "RU12", "RU13", "RU14", "RU15", "RU16", "RU17", "RU18", "RU19", "RU20", "RU21"};
    JComboBox rate = new JComboBox(rates);
    JLabel tuomLabel = new JLabel("totalizer UOM:", SwingConstants.RIGHT);
    /**
     * The uoms list feeds both the totalizer and pulse combo boxes, so its 20 entries line up by
     * index with uomcodes, tuomserial and puomserial.
     */
    String[] uoms = {"Gallons", "Cubic Feet", "Acre Feet", "Cubic Meters", "Liters", "Megaliters",
        "Metric Ton - Kiloliters", "Barrel - 31 Gallon", "Barrel - 42 Gallon", "Barrel - 46 Gallon", 
        "Barrel - 55 Gallon", "Imperial Gallon", "Acre Inch", "Ton - Short", 
        "Miner Inch Minute - 11.22 Gallon", "Miner Inch Minute - 9 Gallon", "Miner Inch Hour - 11.2 Gallon", 
        "Miner Inch Day - 11.2 Gallon", "Miner Inch Hour - 9 Gallon", "Miner Inch Day - 9 Gallon"};
    String[] uomcodes = {"GAL", "CUF", "AFT", "CUM", "LIT", "MML", "MTT",
        "B31", "B42", "B46", "B55", "IMG", "AIN", "TON", "MM1", "MM9", "MH1", "MD1", "MH9", "MD9"};
    String[] tuomserial = {"TU00", "TU01", "TU02", "TU03", "TU04", "TU05", "TU06", "TU07", "TU08", "TU09", "TU10",
        "TU11", "TU12", "TU13", "TU14", "TU15", "TU16", "TU17", "TU18", "TU19"};
    JComboBox tuom = new JComboBox(uoms);
    /**
     * The tmults, tmcodes and tmultserial arrays are parallel, 8 entries each, indexed by the
     * tmult combo box selection.
     */
    String[] tmults = {"x 1", "x 10", "x 100", "x 1000", "x 1000000", "x 0.1", "x 0.01", "x 0.001"};
    String[] tmcodes = {"X1", "X10", "X100", "X1000", "XMEGA", "X0.1", "X0.01", "X0.001"};
    String[] tmultserial = {"TM00", "TM01", "TM02", "TM03", "TM04", "TM05", "TM06", "TM07"};
    JComboBox tmult = new JComboBox(tmults);
    JButton pulse = new JButton("pulse enabled - 1 pulse per");
    /**
     * Write commands for the pulse unit, indexed by the puom selection, which uses the same uoms
     * list as the totalizer.
     */
    String[] puomserial = {"PU00", "PU01", "PU02", "PU03", "PU04", "PU05", "PU06", "PU07", "PU08", "PU09", "PU10",
        "PU11", "PU12", "PU13", "PU14", "PU15", "PU16", "PU17", "PU18", "PU19"};
    JComboBox puom = new JComboBox(uoms);
    JLabel vaneLabel = new JLabel("vanes upstream:", SwingConstants.RIGHT);
    /**
     * Display names indexed by whichVane; the number read with "EPPP?" and written with "EPPP=" is
     * this index.
     */
    String[] vanes = {"none", "FS100", "hex", "tri"};
    JButton vane = new JButton("none");
    int whichVane = 0; // selects correct vane for vane multiplier table
    /**
     * Multipliers indexed first by vane (rows none, FS100, hex, tri, matching vanes) and then by
     * pipe band (the pids index). A 0 marks a band where the FS100 vane is not allowed: bands 0, 5
     * and 6.
     */
    float[][] KAmult = {{0.9696f, 1.0077f, 1.0f, 1.0345f, 1.0447f, 1.0547f, 1.0597f},
    {0, 1.1490f, 1.3342f, 1.2714f, 1.1803f, 0, 0},
    {1.1788f, 1.0777f, 1.12f, 1.1338f, 1.1506f, 1.1663f, 1.1718f},
    {1.0065f, 1.0460f, 1.0380f, 1.0738f, 1.0844f, 1.0948f, 1.1000f}};

    JTextField pval = new JTextField(7);
    /**
     * Filled once here and again in the constructor; the constructor adds names to comList in this
     * array's order, so a comList index is also a comPort index.
     */
    SerialPort comPort[] = SerialPort.getCommPorts();
    JComboBox comList = new JComboBox();
    JButton load = new JButton("CONFIGURE CONVERTER");
    JButton read = new JButton("read configuration");
    JButton save = new JButton("save config file");
    JButton quit = new JButton("QUIT");
    JLabel inst1 = new JLabel("BEFORE PROCEEDING:");
    JLabel inst2 = new JLabel("1) Cycle the converter lid and verify the display is active and displaying readings.");
    JLabel inst3 = new JLabel("2) Select the converter labeled FT232R USB UART from the combo box below.");
    JLabel inst4 = new JLabel("NOTE: to exit, use the QUIT button to ensure the converter is configured properly.");
    
    // Function variables
    String rcode, rserial, tcode, tserial, tmserial, pserial, pipe, pulses, pulsesetval, comName, ual, sn, total;
    /**
     * pulseset mirrors the pulse button text and the visibility of pval and puom. configured turns
     * true only after a load, and quit reads it to decide whether to ask first.
     */
    boolean pulseset = true, configured = false;
    /**
     * The field i is a shared scratch counter for the pipe-size loops and holds the dialog result
     * in quit. whichPort chooses the port that sendCommand uses.
     */
    int i = 0, whichPort = 0, user = 2;
    /**
     * KA starts at 10 until a port is selected or read is pressed, which replace it with the
     * device value; the pipe and vane handlers rescale it, and load writes it back.
     */
    float KA = 10, oldMult = 1, newMult = 1;


    /**
     * Uses a null layout, so every component is placed by the absolute Rectangle bounds below. The
     * plug-in dialog blocks until dismissed, so it appears before the ports are listed.
     */
    MMPane() {
        setLayout(null);

        // make sure they have their cable plugged into the appropriate port
        JOptionPane.showMessageDialog(null, "Make sure the converter is plugged into this computer via the USB port.", "Plug in Converter", JOptionPane.INFORMATION_MESSAGE);

        // find commport connections and add to comList
        comPort = SerialPort.getCommPorts();
        // Each entry is the descriptive name and the toString form joined by "-". With no ports
        // attached the combo box stays empty.
        for (int j = 0; j < comPort.length; j++) {
            comName = comPort[j].getDescriptivePortName() + "-" + comPort[j].toString();
            comList.addItem(comName);
        }

        // panel placement
        inst1.setBounds(new Rectangle(10, 1, 500, 24));
        add(inst1);
        inst2.setBounds(new Rectangle(10, 21, 500, 24));
        add(inst2);
        inst3.setBounds(new Rectangle(10, 41, 500, 24));
        add(inst3);
        inst4.setBounds(new Rectangle(10, 61, 500, 24));
        add(inst4);
        pidLabel.setBounds(new Rectangle(10, 220, 100, 24));
        add(pidLabel);
        pid.setBounds(new Rectangle(120, 217, 80, 30));
        pid.addActionListener(this);
        add(pid);
        snLabel.setBounds(new Rectangle(320, 220, 80, 24));
        add(snLabel);
        serial.setBounds(new Rectangle(410, 220, 120, 24));
        add(serial);
        rateLabel.setBounds(new Rectangle(10, 140, 190, 24));
        add(rateLabel);
        rate.setBounds(new Rectangle(210, 140, 220, 24));
        add(rate);
        tuomLabel.setBounds(new Rectangle(10, 160, 190, 24));
        add(tuomLabel);
        tuom.setBounds(new Rectangle(210, 160, 220, 24));
        add(tuom);
        tmult.setBounds(new Rectangle(430, 160, 100, 24));
        add(tmult);
        pulse.setBounds(new Rectangle(10, 186, 190, 30));
        pulse.addActionListener(this);
        add(pulse);
        pval.setBounds(new Rectangle(210, 190, 100, 24));
        add(pval);
        puom.setBounds(new Rectangle(310, 190, 220, 24));
        add(puom);
        load.setBackground(Color.black);
        load.setForeground(Color.white);
        load.setBounds(new Rectangle(210, 247, 200, 60));
        load.addActionListener(this);
        add(load);
        quit.setBackground(Color.red);
        quit.setForeground(Color.white);
        quit.setBounds(new Rectangle(410, 247, 120, 30));
        quit.addActionListener(this);
        add(quit);
        read.setBounds(new Rectangle(375, 106, 155, 30));
        read.addActionListener(this);
        add(read);
        comList.setBounds(new Rectangle(10, 110, 363, 24));
        comList.addActionListener(this);
        add(comList);
        save.setBounds(new Rectangle(210, 217, 120, 30));
        save.addActionListener(this);
        add(save);
        lock.setBounds(new Rectangle(410, 277, 120, 30));
        lock.addActionListener(this);
        add(lock);
        vaneLabel.setBounds(new Rectangle(10, 277, 100, 24));
        add(vaneLabel);
        vane.setBounds(new Rectangle(120, 277, 80, 30));
        vane.addActionListener(this);
        add(vane);
        totLabel.setBounds(new Rectangle(10, 250, 100, 24));
        add(totLabel);
        tot.setBounds(new Rectangle(120, 247, 80, 30));
        tot.addActionListener(this);
        add(tot);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Identity comparison against each component decides which of the independent blocks below
        // runs.
        Object source = e.getSource();

        // Selecting a port sets it up, logs in, pauses the device with STOP, reads every setting
        // into the controls, then resumes it with GO.
        if (source == comList) {
            whichPort = comList.getSelectedIndex();
            // 230400 baud, 8 data bits, one stop bit, no parity. Non-blocking reads mean
            // sendCommand gets back only the bytes already waiting.
            comPort[whichPort].setComPortParameters(230400, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY); // default connection settings for the converter
            comPort[whichPort].setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 5000, 5000); // non-blocking port access
            // If the port fails to open, the method returns before any command is sent and before
            // repaint.
            if (comPort[whichPort].openPort()) {
                System.out.println("Port is opened");
            } else {
                System.out.println("Port is not opened");
                return;
            }

            // log in with the access password upon initial connection
            int i = 0;
            // The login command runs first because it is what gives access to the settings queried
            // and written later.
            sendCommand("UAL=2:MC3255");
            sendCommand("UAL?");
            try {
                // Waits one second after logging in before sending STOP.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Logger.getLogger(MMPane.class.getName()).log(Level.SEVERE, null, ex);
            }
            sendCommand("STOP");

            System.out.println("read");
            // Every query below is trimmed by readCommand down to its value; the "KHGH?" value is
            // parsed as the float KA.
            String response = "";
            String pulseUom = "";

            // read configuration settings to display in program
            KA = Float.parseFloat(readCommand(sendCommand("KHGH?")));
            System.out.println(KA);

            response = readCommand(sendCommand("EPPP?"));
            // The vane reply must be an integer from 0 to 3, because it indexes vanes directly.
            whichVane = Integer.parseInt(response);
            vane.setText(vanes[whichVane]);

            pid.setText(readCommand(sendCommand("DMTR?")));
            // Sets whichID to the last band the diameter exceeds, keeping the KAmult column in
            // step with the diameter shown. For example, 8.0 exceeds 0, 5 and 7, giving index 2.
            for (i = 0; i < pids.length; i++) {
                if (Float.valueOf(pid.getText()) > pids[i]) {
                    whichID = i;
                }
            }

            tot.setText(readCommand(sendCommand("TOT?")));

            response = readCommand(sendCommand("RU?"));
            System.out.println(response);
            // If no code matches the reply, the combo box keeps its previous selection; the same
            // holds for the TU and TM lookups.
            for (i = 0; i < ratecodes.length; i++) {
                if (ratecodes[i].equals(response)) {
                    rate.setSelectedIndex(i);
                    System.out.println(i + " " + response);
                }
            }

            response = readCommand(sendCommand("TU?"));
            for (i = 0; i < uomcodes.length; i++) {
                if (uomcodes[i].equals(response)) {
                    tuom.setSelectedIndex(i);
                    System.out.println(i + " " + response);
                }
            }

            // Only the TM reply is trimmed before matching, so stray whitespace around the
            // multiplier code does not stop a match.
            response = readCommand(sendCommand("TM?")).trim();
            for (i = 0; i < tmcodes.length; i++) {
                if (tmcodes[i].equals(response)) {
                    tmult.setSelectedIndex(i);
                    System.out.println(i + " " + response);
                }
            }

            // A reply of "0" means pulse output is off; any other value turns it on and shows the
            // pulse value and unit controls.
            if (readCommand(sendCommand("PE?")).equals("0")) {
                pulseset = false;
                pulse.setText("pulse output disabled");
                pval.setVisible(false);
                puom.setVisible(false);
            } else {
                pulseset = true;
                pulse.setText("pulse enabled - 1 pulse per");
                pval.setVisible(true);
                puom.setVisible(true);
            }

            response = readCommand(sendCommand("PVAL?"));
            // The PVAL reply must contain a space: the text before the first space becomes the
            // pulse value, so "5 GAL" gives "5".
            pval.setText(response.substring(0, response.indexOf(' ')));
            // Takes the three characters after the first space as the unit code, "GAL" in the "5
            // GAL" example, and matches it against uomcodes.
            pulseUom = response.substring(response.indexOf(' ') + 1, response.indexOf(' ') + 4);
            for (i = 0; i < uomcodes.length; i++) {
                if (uomcodes[i].equals(pulseUom)) {
                    puom.setSelectedIndex(i);
                    System.out.println(i + " " + pulseUom);
                }
            }

            // Resumes the device after the STOP sent before reading.
            sendCommand("GO");
        }

        // password button function
        if (source == lock) {
            String pw = JOptionPane.showInputDialog(null, "Enter the password to unlock the converter (to change line size, vane setting, or totalizer).");
            // Compares the entered text with the fixed access password. A match only changes the
            // lock button text, which the pipe, vane and totalizer handlers check; nothing shown
            // locks it again.
            if (!pw.equals("MC3255")) {
                JOptionPane.showMessageDialog(null, "The password is incorrect.", "Password Incorrect", JOptionPane.WARNING_MESSAGE);
            } else {
                lock.setText("unlocked");
            }
        }

        // pipe size button function
        if (source == pid) {
            // The lock state is read from the button text itself.
            if (lock.getText().equals("LOCKED")) {
                JOptionPane.showMessageDialog(null, "You must unlock the converter (press button on the lower right) to change the line size.", "Converter Locked", JOptionPane.WARNING_MESSAGE);
            } else {
                // The old diameter is captured before the button text changes, because the old
                // multiplier is looked up from it.
                float oldID = Float.parseFloat(pid.getText());
                String newID = JOptionPane.showInputDialog(null, "Enter the new inside diameter in inches (was " + pid.getText() + "):");
                float ID = Float.parseFloat(newID);
                // Out-of-range entries are clamped in the displayed text only; ID keeps the typed
                // value and still picks the new band below.
                if (ID > 17) {
                    JOptionPane.showMessageDialog(null, "The maximum allowable pipe size is 17 inches.", "Pipe Too Large", JOptionPane.WARNING_MESSAGE);
                    newID = "17.0";
                }
                if (ID < 3.4) {
                    JOptionPane.showMessageDialog(null, "The minimum allowable pipe size is 3.4 inches.", "Pipe Too Small", JOptionPane.WARNING_MESSAGE);
                    newID = "3.4";
                }
                pid.setText(newID);

                // identifies the correct vane multiplier for the pipe size and vane configuration
                // and then multiplies that value by the current KA value to eliminate KA adjustment
                // due to changing pipe size or vane that is built in to the converter
                i = 0;
                // Finds the band for the old diameter so that its multiplier can be divided out of
                // KA.
                while (i < pids.length) {
                    if (oldID > pids[i]) {
                        whichID = i;
                    }
                    i++;
                }
                // Uses the current vane row, so this is the multiplier already in KA.
                oldMult = KAmult[whichVane][whichID];

                i = 0;
                while (i < pids.length) {
                    if (ID > pids[i]) {
                        whichID = i;
                    }
                    i++;
                }
                // For example, moving from 12.0 to 8.0 with no vane goes from band 4 (1.0447) to
                // band 2 (1.0).
                newMult = KAmult[whichVane][whichID];

                // the FS100 vane can't be used with some pipe sizes, so the multiplier table has 0 instead of a value
                if (newMult == 0) {
                    // reset to 'no vane' if customer had an improper vane selected when changing pipe size
                    whichVane = 0;
                    System.out.println(whichVane);
                    vane.setText(vanes[whichVane]);
                    newMult = KAmult[whichVane][whichID];
                }
                // Dividing by the old multiplier and multiplying by the new one moves KA between
                // table entries. In the 12.0 to 8.0 example, 10 / 1.0447 * 1.0 gives about 9.572.
                KA = KA / oldMult * newMult;
                System.out.println(KA);
            }
        }

        // vane button function
        if (source == vane) {
            // The vane button cycles none, FS100, hex, tri and back, skipping FS100 where the
            // current pipe band does not allow it.
            if (lock.getText().equals("LOCKED")) {
                JOptionPane.showMessageDialog(null, "You must unlock the converter (press button on the lower right) to change the vane setting.", "Converter Locked", JOptionPane.WARNING_MESSAGE);
            } else {
                // similar function to that of the pipe size function
                oldMult = KAmult[whichVane][whichID];
                
                // iterate vane selection
                whichVane++;
                // Wraps past the last vane (tri, index 3) back to none.
                if (whichVane > 3) {
                    whichVane = 0;
                }
                // Only the FS100 row has zeros, so one step forward is enough. For example, at
                // band 0 moving from none lands on FS100 (0), then skips to hex.
                if (KAmult[whichVane][whichID] == 0) {
                    whichVane++;
                }
                // A second wrap check in case the skip moved past the end.
                if (whichVane > 3) {
                    whichVane = 0;
                }
                System.out.println(whichVane);

                vane.setText(vanes[whichVane]);
                newMult = KAmult[whichVane][whichID];
                // Rescales KA by the ratio of the new vane's multiplier to the old one in the same
                // pipe band. For example, none to hex at band 2 multiplies KA by 1.12.
                KA = KA / oldMult * newMult;
                System.out.println(KA);
            }
        }

        // totalizer button function
        if (source == tot) {
            if(lock.getText().equals("LOCKED")){
                JOptionPane.showMessageDialog(null, "You must unlock the converter (press button on the lower right) to reset the totalizer.",
                        "Converter Locked", JOptionPane.WARNING_MESSAGE);
            }else{
                String newTotal = JOptionPane.showInputDialog(null, "Enter the new totalizer value (was "+tot.getText()+").");
                // The entry must parse as a number or parsing throws. The clamp replaces only the
                // displayed text, capping it at 999999999 and raising negatives to 0.
                double total = Double.parseDouble(newTotal);
                if(total > 999999999){
                    JOptionPane.showMessageDialog(null, "The maximum allowable totalizer preset is 999,999,999.",
                            "Totalizer Too Large", JOptionPane.WARNING_MESSAGE);
                    newTotal = "999999999";
                }
                if(total < 0){
                    JOptionPane.showMessageDialog(null, "The minimum allowable totalizer preset is 0.",
                            "Totalizer Negative", JOptionPane.WARNING_MESSAGE);
                    newTotal = "0";
                }
                tot.setText(newTotal);
            }
        }

        // configure converter button function
        if (source == load) {
            // The load button gathers every setting from the controls and the fields KA and
            // whichVane, then writes them between STOP and GO.
            pipe = pid.getText();
            
            total = tot.getText();
            
            //resolve rate selection
            rcode = ratecodes[rate.getSelectedIndex()];
            // The same combo box index picks both the reply code and the write command, relying on
            // the parallel arrays.
            rserial = rateserial[rate.getSelectedIndex()];
            
            //resolve totalized UOM selection
            tcode = uomcodes[tuom.getSelectedIndex()];
            tserial = tuomserial[tuom.getSelectedIndex()];
            
            //resolve totalized multiplier selection
            tmserial = tmultserial[tmult.getSelectedIndex()];

            //resolve pulsed commands
            if (pulseset) {
                // With pulses on, the value and unit go in a POUT command built from the text
                // field and the unit code, for example "POUT=5 GAL".
                pulsesetval = "PE01";
                pserial = puomserial[puom.getSelectedIndex()];
                pulses = "POUT=" + pval.getText() + " " + uomcodes[puom.getSelectedIndex()];
            } else {
                // With pulses off, fixed values are sent: unit command PU00 and "POUT=0 GAL".
                pulsesetval = "PE00";
                pserial = "PU00";
                pulses = "POUT=0 GAL";
            }

            // send commands to the converter
            System.out.println("write");
            System.out.println(pipe + " " + rcode + " " + rserial + " " + tcode + " " + tserial + " " + tmserial + " " + pserial + " " + pulses + " " + pulsesetval);
            // Pauses the device before the settings are written.
            sendCommand("STOP");
            System.out.println(sendCommand("DMTR=" + pipe));
            System.out.println(sendCommand("TOT=" + total));
            // KA is sent as Java's float text, for example "KHGH=9.572", and the vane as its index
            // 0 to 3.
            System.out.println(sendCommand("KHGH=" + KA));
            System.out.println(sendCommand("EPPP=" + whichVane));
            System.out.println(rserial);
            // The unit and multiplier selections are sent as their coded commands such as "RU02",
            // not as assignment strings.
            System.out.println(sendCommand(rserial));
            System.out.println(sendCommand(tserial));
            System.out.println(sendCommand(tmserial));
            System.out.println(sendCommand(pserial));
            System.out.println(sendCommand(pulsesetval));
            System.out.println(sendCommand(pulses));

            // event occurs following converter programming
            configured = true;
            // This confirmation is shown without checking the command replies, and configured is
            // already true by now.
            JOptionPane.showMessageDialog(null, "The converter had been successfully configured.", "Converter Configuration Confirmation", JOptionPane.INFORMATION_MESSAGE);
            // Resumes the device after the writes.
            sendCommand("GO");
        }

        // refresh converter button
        if (source == read) {
            // The read button repeats the query sequence used on port selection, but without
            // opening the port or logging in, so it relies on a port already opened by that step.
            System.out.println("read");
            sendCommand("STOP");
            String response = "";
            String pulseUom = "";
            int i = 0;

            // This local i shadows the field i, so the pipe-size loops' counter is untouched here.
            KA = Float.parseFloat(readCommand(sendCommand("KHGH?")));
            System.out.println(KA);

            response = readCommand(sendCommand("EPPP?"));
            // Each read also resets whichVane and whichID, so later pipe or vane edits rescale
            // from the device's values.
            whichVane = Integer.parseInt(response);
            vane.setText(vanes[whichVane]);

            pid.setText(readCommand(sendCommand("DMTR?")));
            for (i = 0; i < pids.length; i++) {
                if (Float.valueOf(pid.getText()) > pids[i]) {
                    whichID = i;
                }
            }

            tot.setText(readCommand(sendCommand("TOT?")));

            response = readCommand(sendCommand("RU?"));
            System.out.println(response);
            for (i = 0; i < ratecodes.length; i++) {
                if (ratecodes[i].equals(response)) {
                    rate.setSelectedIndex(i);
                    System.out.println(i + " " + response);
                }
            }

            response = readCommand(sendCommand("TU?"));
            for (i = 0; i < uomcodes.length; i++) {
                if (uomcodes[i].equals(response)) {
                    tuom.setSelectedIndex(i);
                    System.out.println(i + " " + response);
                }
            }

            response = readCommand(sendCommand("TM?")).trim();
            for (i = 0; i < tmcodes.length; i++) {
                if (tmcodes[i].equals(response)) {
                    tmult.setSelectedIndex(i);
                    System.out.println(i + " " + response);
                }
            }

            if (readCommand(sendCommand("PE?")).equals("0")) {
                pulseset = false;
                pulse.setText("pulse output disabled");
                pval.setVisible(false);
                puom.setVisible(false);
            } else {
                pulseset = true;
                pulse.setText("pulse enabled - 1 pulse per");
                pval.setVisible(true);
                puom.setVisible(true);
            }

            // Same parsing as in the port-selection branch: the value before the first space and a
            // three-character unit code after it.
            response = readCommand(sendCommand("PVAL?"));
            pval.setText(response.substring(0, response.indexOf(' ')));
            pulseUom = response.substring(response.indexOf(' ') + 1, response.indexOf(' ') + 4);
            for (i = 0; i < uomcodes.length; i++) {
                if (uomcodes[i].equals(pulseUom)) {
                    puom.setSelectedIndex(i);
                    System.out.println(i + " " + pulseUom);
                }
            }

            // Resumes the device after reading.
            sendCommand("GO");
        }

        // save configuration file button function
        if (source == save) {
            System.out.println("save");
            // The date uses year/month/day with slashes, such as 2023/04/05 in that form; it is
            // written into the file text, not the file name.
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd"); // set date format
            LocalDateTime now = LocalDateTime.now();
            JFileChooser fileChooser = new JFileChooser(); // set file chooser instance
            fileChooser.setCurrentDirectory(new File(System.getProperty("user.home")));

            sn = serial.getText();
            
            // validate that customer has entered serial number
            if(sn.equals("")){
                // An empty serial-number field stops the save before any dialog or device command.
                JOptionPane.showMessageDialog(null, "You must enter a serial number to save a confguration file.", "Missing Serial Number", JOptionPane.WARNING_MESSAGE);
            }else{
                // set dialog title
                fileChooser.setDialogTitle("Save Configuration File " + sn);
    
                // only directories can be selected; the file name comes from the serial number
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // With directory-only mode, the chosen path is a folder and the file is named
                // after the serial number inside it.
                int res = fileChooser.showSaveDialog(this);
    
                // if customer selects a directory
                if (res == JFileChooser.APPROVE_OPTION) {
                    File selectedFile = fileChooser.getSelectedFile();
                    System.out.println("Selected file: " + selectedFile.getAbsolutePath()); // print path for debug
                    Path rootPath = Paths.get(selectedFile.getAbsolutePath());
                    System.out.println(rootPath); // print path for debug
                    // For example, serial "A12" in the chosen folder gives a file named A12.txt
                    // there; an existing file of that name is overwritten by FileWriter.
                    Path partialPath = Paths.get(sn + ".txt"); // filename is serial number
                    System.out.println(partialPath); // print path for debug
                    Path resolvedPath = rootPath.resolve(partialPath); // join paths
                    System.out.println(resolvedPath); // print path for debug
    
                    File saveFile = new File(resolvedPath.toString()); // create file
    
                    // The device is paused around the CPRT request and resumed with GO even when
                    // writing the file fails, because the IOException is caught and logged.
                    sendCommand("STOP");
                    try {
                        // The file holds one line of text: serial, " - ", the date, then the raw,
                        // untrimmed CPRT reply.
                        BufferedWriter outText = new BufferedWriter(new FileWriter(saveFile));
                        // file will contain serial number, date, and the converter's CPRT reply
                        outText.write(sn + " - " + dtf.format(now) + sendCommand("CPRT"));
                        outText.close();
                    } catch (IOException ioe) {
                        Logger.getLogger(MMPane.class.getName()).log(Level.SEVERE, null, ioe);
                    }
                    sendCommand("GO");
                }
            }
        }

        // pulse enabled/disabled button
        if (source == pulse) {
            // Toggles pulseset and keeps the button text and the visibility of the value and unit
            // controls in step with it; load reads pulseset to choose its pulse commands.
            if (pulseset) {
                pulseset = false;
                pulse.setText("pulse output disabled");
                pval.setVisible(false);
                puom.setVisible(false);
            } else {
                pulseset = true;
                pulse.setText("pulse enabled - 1 pulse per");
                pval.setVisible(true);
                puom.setVisible(true);
            }
        }

        // quit button function (verifies disconnect is okay)
        if (source == quit) {
            // i is reused as the dialog result. It starts at 0, which equals YES_OPTION, so after
            // a load the program quits without asking.
            i = 0;
            if (!configured) {
                i = JOptionPane.showConfirmDialog(null, "The converter has not been configured.  Do you still want to quit?", "Converter Not Configured", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
            }
            if (i == JOptionPane.YES_OPTION) {
                // Closes only the port at whichPort before exiting the JVM.
                if (comPort[whichPort].closePort()) {
                    System.out.println("Port is closed");
                } else {
                    System.out.println("Port is not closed");
                }

                // Ends the whole process, not just this panel.
                System.exit(0);
            }
        }
        // Runs after every handled event except a failed port open, which returns early.
        repaint();
    }

    // sends commands to the converter (using specific bytes and incremental pacing)
    public String sendCommand(String command) {
        // Each command ends with a carriage return before it is converted to bytes.
        command += "\r";
        // getBytes uses the platform default charset; for the ASCII commands used here each
        // character is one byte, so the loop below over command.length() covers every byte.
        byte[] b = command.getBytes();
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            Logger.getLogger(MMPane.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            // Bytes go out one at a time with a 60 ms gap. With the 100 ms lead, the 20 ms settle
            // and the 100 ms tail, an 11-byte command such as "KHGH?" plus padding takes at least
            // 880 ms.
            for (int i = 0; i < command.length(); i++) {
                comPort[whichPort].getOutputStream().write(b[i]);
                System.out.println(b[i] +" "+ (char) b[i]);
                try {
                    Thread.sleep(60);
                } catch (InterruptedException ex) {
                    Logger.getLogger(MMPane.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            comPort[whichPort].getOutputStream().flush();
        } catch (IOException ioe) {throw new UncheckedIOException(ioe);}

        try {
            // A short wait after flushing so the reply has time to start arriving before the
            // non-blocking read.
            Thread.sleep(20);
        } catch (InterruptedException ex) {
            Logger.getLogger(MMPane.class.getName()).log(Level.SEVERE, null, ex);
        }
        String reply = "";
        InputStream in = comPort[whichPort].getInputStream();
        try {
            // Collects only the bytes already buffered; anything arriving after available()
            // returns 0 is left for the next call. The result can be empty.
            while (in.available() > 0) {
                reply += (char) in.read();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        try {
            // The input stream is closed after each exchange; the next call gets it again from the
            // port.
            in.close();
        } catch (IOException ex) {
            Logger.getLogger(MMPane.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            // A trailing pause spacing this exchange from the next command.
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            Logger.getLogger(MMPane.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println(reply);
        return reply;
    }

    // read a reply from the coverter and reformat it to show minimal text for easier readability
    public String readCommand(String reply) {
        // The value starts after the first '='; with no '=' present, i is -1 and the slice starts
        // at index 0.
        int i = reply.indexOf('=');
        int j = reply.indexOf('\r', i);
        // Needs a carriage return after the '=', or the substring call throws. For example,
        // "ABC=12.3x\r" returns "12.3", dropping the one character before the return.
        return reply.substring(i + 1, j - 1); // strip leading command, the character before the carriage return, and the carriage return
    }
}
