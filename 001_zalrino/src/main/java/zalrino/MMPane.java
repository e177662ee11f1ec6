/*
 * Swing panel that finds a serial device answering a firmware query, reads its settings into
 * buttons, combo boxes and fields, and writes the edited settings back as text commands. The
 * constructor scans the ports, keeps the index of the matching one in whichPort and loads the
 * current values; actionPerformed then routes each button to its handler. Every exchange goes
 * through sendCommand, and query replies are cut down to their value by readCommand. Read, write
 * and save wrap their commands in STOP and GO. The diameter and vane handlers keep the factor KA
 * rescaled through the KAmult table, so the next write sends the adjusted value.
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

/**
 * Acts as its own listener for every button; the fields below are shared by the constructor, the
 * handlers and the serial helpers.
 */
class MMPane extends JPanel implements ActionListener{
    /**
     * The button text doubles as the lock state: the diameter, vane and totalizer handlers refuse
     * to act while it reads exactly LOCKED, and once set to unlocked nothing sets it back.
     */
    JButton lock = new JButton("LOCKED");
    JLabel pidLabel = new JLabel("pipe ID (inches):",JLabel.RIGHT);
    JButton pid = new JButton("12.000");
    /**
     * Lower bounds in inches of the diameter columns of KAmult. A diameter maps to the index of
     * the last bound it strictly exceeds, so 12.000 maps to 4 and 5.0 maps to 0.
     */
    float[] pids = {0, 5, 7, 9, 11, 13, 15};
    /**
     * Column of KAmult for the current diameter, recomputed from pids whenever the diameter is
     * read or changed.
     */
    int whichID = 2;
    
    JLabel totLabel = new JLabel("totalizer preset:",JLabel.RIGHT);
    JButton tot = new JButton("0");
    JLabel snLabel = new JLabel("serial #:",JLabel.RIGHT);
    JTextField serial = new JTextField(14);
    JLabel rateLabel = new JLabel("flowrate UOM:",JLabel.RIGHT);
    
    /**
     * Display names for the rate combo. Index i here, in ratecodes and in rateserial describes the
     * same unit, so the three arrays must keep the same length (22) and order.
     */
    String[] rates = {"Gallons per Minute", "MegaGallons per Day", "Cubic Feet per Second",
                    "Megaliters per Day", "Liters per Second", "Cubic Meters per Hour",
                    "Liters per Minute", "Gallons per Hour","Imperial Gallons per Minute",
                    "Miners Inch - 9 Gallon", "Miners Inch - 11.22 Gallon", "Acre Feet per Day",
                    "Kiloliters per Hour", "Liters per Hour", "Cubic Meters per Minute", "Cubic Feet per Minute",
                    "Barrels per Minute - 55 Gallon", "Barrels per Hour - 55 Gallon", "Barrels per Day - 55 Gallon",
                    "Barrels per Minute - 42 Gallon", "Barrels per Hour - 42 Gallon", "Barrels per Day - 42 Gallon"};
    /**
     * Codes returned for the RU? query; the reply is matched against these to select the combo
     * entry.
     */
    String[] ratecodes = {"GPM", "MGD", "CFS","MLD", "LPS", "CMH", "LPM", "GPH", "IGM", "MI9", "MI1", "APD", "KLH",
                        "LPH", "CMM","CFM", "B5M", "B5H", "B5D", "B4M", "B4H", "B4D"};
    /**
     * Command sent as-is when writing the selected rate unit.
     */
    String[] rateserial = {"RU00", "RU01", "RU02", "RU03", "RU04", "RU05", "RU06", "RU07", "RU08", "RU09",
                        "RU10", "RU11", "RU12", "RU13", "RU14", "RU15", "RU16", "RU17", "RU18", "RU19", "RU20", "RU21"};   
    
    JComboBox rate = new JComboBox(rates);
    JLabel tuomLabel = new JLabel("totalizer UOM:",JLabel.RIGHT);
    
    /**
     * Shared by the totalizer and pulse combos; its 20 entries line up by index with uomcodes,
     * tuomserial and puomserial.
     */
    String[] uoms = {"Gallons", "Cubic Feet", "Acre Feet", "Cubic Meters", "Liters", "Megaliters", 
                     "Metric Ton - Kiloliters", "Barrel - 31 Gallon", "Barrel - 42 Gallon", 
                     "Barrel - 46 Gallon", "Barrel - 55 Gallon", "Imperial Gallon", "Acre Inch", 
                     "Ton - Short", "Miner Inch Minute - 11.22 Gallon", "Miner Inch Minute - 9 Gallon",
                     "Miner Inch Hour - 11.2 Gallon", "Miner Inch Day - 11.2 Gallon", "Miner Inch Hour - 9 Gallon",
                     "Miner Inch Day - 9 Gallon"};
    /**
     * Matched against the TU? reply and the unit part of the PVAL? reply, and appended to the POUT
     * command when writing.
     */
    String[] uomcodes = {"GAL", "CUF", "AFT", "CUM","LIT", "MML", "MTT", "B31", "B42", "B46", "B55", "IMG", "AIN",
                         "TON", "MM1", "MM9", "MH1", "MD1", "MH9", "MD9"};
    /**
     * Totalizer unit commands, picked by the tuom index.
     */
    String[] tuomserial = {"TU00", "TU01", "TU02", "TU03", "TU04" ,"TU05", "TU06", "TU07", "TU08", "TU09",
                          "TU10", "TU11", "TU12", "TU13", "TU14", "TU15", "TU16", "TU17", "TU18", "TU19"};
    JComboBox tuom = new JComboBox(uoms);
    
    /**
     * Multiplier choices; tmcodes and tmultserial follow the same nine-entry order.
     */
    String[] tmults = {"x 1", "x 10", "x 100", "x 1000", "x 1000000", "x 0.1", "x 0.01", "x 0.001", "x 0.0001"};
    String[] tmcodes = {"X1", "X10", "X100", "X1000", "XMEGA", "X0.1", "X0.01", "X0.001", "X0.0001"};
    String[] tmultserial = {"TM00", "TM01", "TM02", "TM03", "TM04", "TM05", "TM06", "TM07", "TM08"};
    JComboBox tmult = new JComboBox(tmults);

    /**
     * Toggle button; its text and the visibility of pval and puom mirror pulseset.
     */
    JButton pulse = new JButton("pulse enabled - 1 pulse per");
    /**
     * Pulse unit commands, picked by the puom index; they share their order with uoms.
     */
    String[] puomserial = {"PU00", "PU01", "PU02", "PU03", "PU04" ,"PU05", "PU06", "PU07", "PU08", "PU09",
                          "PU10", "PU11", "PU12", "PU13", "PU14", "PU15", "PU16", "PU17", "PU18", "PU19"};
    JComboBox puom = new JComboBox(uoms);

    JLabel vaneLabel = new JLabel("vanes upstream:",JLabel.RIGHT);
    /**
     * Names shown on the vane button, indexed by whichVane.
     */
    String[] vanes = {"none", "FS100","hex","tri"};
    JButton vane = new JButton("none");
    /**
     * Vane index, also the row of KAmult and the value written with EPPP=.
     */
    int whichVane = 0;
    //none FS hex tri
    float[][] KAmult = { 
       {.9696f, 1.0077f, 1, 1.0345f, 1.0447f, 1.0547f, 1.0597f}, //none    
       {0,      1.1490f, 1.3342f, 1.2714f, 1.1803f, 0, 0},                //FS    
       {1.1788f, 1.0777f, 1.12f, 1.1338f, 1.1506f, 1.1663f, 1.1718f},    //hex    
       {1.0065f, 1.0460f, 1.0380f, 1.0738f, 1.0844f, 1.0948f, 1.1000f} };//tri
    
    /**
     * Pulse amount as text; the write handler parses it with Integer.valueOf, so it must hold a
     * whole number.
     */
    JTextField pval = new JTextField(7);
    
    /**
     * Queried again in the constructor; whichPort indexes this array for every later command.
     */
    SerialPort[] comPort = SerialPort.getCommPorts();
    JLabel deviceLabel = new JLabel("no device available");
    JButton load = new JButton("CONFIGURE CONVERTER");
    JButton read = new JButton("read configuration");
    JButton save = new JButton("save config file");
    JButton quit = new JButton("QUIT");
    JLabel inst2 = new JLabel("NOTE: to exit, use the QUIT button to ensure the converter is configured properly.");   
    /**
     * Values gathered by the write and save handlers just before use; comName only holds the label
     * of the port being tried.
     */
    String rcode;
    String rserial;
    String tcode;
    String tserial;
    String tmserial;
    String pserial;
    String pipe;
    String pulses;
    String pulsesetval;
    String comName;
    String ual;
    String sn;
    String total;
    
    /**
     * Whether pulse output will be written as enabled; replaced from the PE? reply whenever
     * settings are read.
     */
    boolean pulseset = true;
    /**
     * Set only by the write handler; while it is false the quit handler asks for confirmation.
     */
    boolean configured = false;
    
    /**
     * Shared by the diameter handler's column search and the quit handler's dialog result; the
     * constructor and the read handler declare their own local i.
     */
    int i = 0;
    /**
     * Index into comPort of the port every command goes to.
     */
    int whichPort = 0;
    int user = 2;
    /**
     * Factor read with KHGH? and written with KHGH=; the diameter and vane handlers rescale it in
     * place.
     */
    float KA = 10f;
    /**
     * Factors before and after a diameter or vane change, used to rescale KA.
     */
    float oldMult = 1;
    float newMult = 1;

    /**
     * Shows two notices, then probes each port until one answers the firmware query with the
     * expected name, and loads that device's settings before laying out the widgets.
     */
    MMPane(){
        // No layout manager, so every widget below is placed with an explicit rectangle.
        setLayout(null);

        JOptionPane.showMessageDialog(null, 
        "Make sure the converter is plugged into this computer via the USB port.", 
        "Plug in Converter",JOptionPane.INFORMATION_MESSAGE);
        JOptionPane.showMessageDialog(null, 
        "Cycle the converter lid and verify the converter is reading before proceeding.",
        "Activate Converter",JOptionPane.INFORMATION_MESSAGE);


        // whichPort is set to each port that opens, so if none matches it ends on the last one
        // opened.
        comPort = SerialPort.getCommPorts();
        int ports = comPort.length;
        for(int j=0; j<ports; j++){
            comName = comPort[j].getDescriptivePortName()+"-"+comPort[j].toString();
            System.out.println(comName);
            System.out.println(j);
            // Each candidate is set to 230400 baud, 8 data bits, one stop bit and no parity;
            // nonblocking reads mean sendCommand returns whatever bytes have arrived.
            comPort[j].setComPortParameters(230400, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            comPort[j].setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 5000, 5000);                  
            if (comPort[j].openPort()) {
                System.out.println("Port is opened");
                whichPort=j;
                // An access command and its query go out first, then a one-second pause before
                // STOP.
                sendCommand("UAL=2:MC3255");
                sendCommand("UAL?");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(MMPane.class.getName()).log(Level.SEVERE, null, ex);
                }
                
                // STOP comes before the reads and GO at the end of this block follows them, the
                // same pairing the read, write and save handlers use.
                sendCommand("STOP");
                System.out.println("...");
                
                String version = sendCommand("FIRM?");
                System.out.println(version);
                // Accepted only if the reply from offset 3 starts with Mc2000. The label keeps
                // offset 3 up to four characters before the first capital O, and the vane handler
                // later parses label characters 7 to 9 as a version number.
                if (version.startsWith("Mc2000", 3)){
                    int end = version.indexOf('O')-4;
                    deviceLabel.setText(version.substring(3, end));
                    System.out.println("...");
                    // Setting j to ports ends the scan after this port, leaving whichPort on it.
                    j=ports; //get out of loop
                    
                    //read initial configuration
                    System.out.println("read");
                    String response = "";
                    String pulseCode = "";
                    int i = 0;

                    // KHGH? and EPPP? are read first so KA and whichVane match the device before
                    // the diameter column is found.
                    KA = Float.parseFloat(readCommand(sendCommand("KHGH?")));
                    System.out.println(KA);
                    response = readCommand(sendCommand("EPPP?"));
                    // The reply is used directly as an index into vanes, so it must be 0 to 3.
                    whichVane = Integer.parseInt(response);
                    vane.setText(vanes[whichVane]);
                    
                    pid.setText(readCommand(sendCommand("DMTR?")));
                    // Column search: 12.000 exceeds 0, 5, 7, 9 and 11 but not 13, giving 4.
                    for (i=0;i<pids.length;i++){
                        if(Float.valueOf(pid.getText())>pids[i]){
                            whichID=i;
                        }
                    }
                    
                    tot.setText(readCommand(sendCommand("TOT?")));

                    response = readCommand(sendCommand("RU?"));
                    System.out.println(response);
                    // A reply with no matching code leaves the combo's current selection
                    // unchanged.
                    for (i=0;i<ratecodes.length;i++){
                        if(ratecodes[i].equals(response)){
                            rate.setSelectedIndex(i);
                            System.out.println(i+" "+response);
                        }
                    }
                    response = readCommand(sendCommand("TU?"));
                    for (i=0;i<uomcodes.length;i++){
                        if(uomcodes[i].equals(response)){
                            tuom.setSelectedIndex(i);
                            System.out.println(i+" "+response);
                        }
                    }                    
                    // This reply is trimmed before matching, unlike the RU? and TU? replies.
                    response = (readCommand(sendCommand("TM?"))).trim();
                    for (i=0;i<tmcodes.length;i++){
                        if(tmcodes[i].equals(response)){
                            tmult.setSelectedIndex(i);
                            System.out.println(i+" "+response);
                        }
                    }                      
                    // A PE? reply of 0 disables pulse output and hides its fields; any other reply
                    // enables them.
                    if((readCommand(sendCommand("PE?"))).equals("0")){
                        pulseset = false;
                        pulse.setText("pulse output disabled");
                        pval.setVisible(false);
                        puom.setVisible(false);
                    }
                    else{
                        pulseset = true;
                        pulse.setText("pulse enabled - 1 pulse per");
                        pval.setVisible(true);
                        puom.setVisible(true);
                    }
                    response = readCommand(sendCommand("PVAL?"));
                    // The reply must hold a space followed by at least three characters: for 25
                    // GAL the field gets 25 and the unit code is GAL.
                    pval.setText(response.substring(0,response.indexOf(' ')));
                    pulseCode = response.substring(response.indexOf(' ')+1,(response.indexOf(' ')+4));
                    for (i=0;i<uomcodes.length;i++){
                        if(uomcodes[i].equals(pulseCode)){
                            puom.setSelectedIndex(i);
                            System.out.println(i+" "+pulseCode);
                        }
                    }                      

                    sendCommand("GO");
               }
            }
            else {
                System.out.println("Port is not opened");
            }
        }

        inst2.setBounds(new Rectangle(50, 41, 500, 24));
        add(inst2);

        pidLabel.setBounds(new Rectangle(10,220,100,24));
        add(pidLabel);
        pid.setBounds(new Rectangle(120,217,80,30));
        // Only buttons register this panel as listener; the combos and text fields are read when
        // writing or saving.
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
        
        load.setBackground(Color.BLACK);
        load.setForeground(Color.WHITE);
        load.setBounds(new Rectangle(210,247,200,60));
        load.addActionListener(this);
        add(load);
        quit.setBackground(Color.RED);
        quit.setForeground(Color.WHITE);
        quit.setBounds(new Rectangle(410, 247, 120, 30));
        quit.addActionListener(this);
        add(quit);        
        read.setBounds(new Rectangle(375, 106, 155, 30));
        read.addActionListener(this);
        add(read);       
        deviceLabel.setBounds(new Rectangle(10, 110, 363, 24));
        add(deviceLabel);
        save.setBounds(new Rectangle(210, 217, 120, 30));
        save.addActionListener(this);
        add(save);        
        lock.setBounds(new Rectangle(410, 277, 120, 30));
        lock.addActionListener(this);
        add(lock);
        vaneLabel.setBounds(new Rectangle(10,277,100,24));
        add(vaneLabel);
        vane.setBounds(new Rectangle(120,277,80,30));
        vane.addActionListener(this);
        add(vane);        
        totLabel.setBounds(new Rectangle(10, 250, 100, 24));
        add(totLabel);
        tot.setBounds(new Rectangle(120, 247, 80, 30));
        tot.addActionListener(this);
        add(tot);
   }
    
    
    /**
     * Each source is tested with its own if, so one handler runs per event, and repaint runs after
     * any of them.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if(source == lock){
            // The typed text is compared with a fixed string; a match only changes the button
            // text, which is the lock state.
            String pw = JOptionPane.showInputDialog(null, "Enter the password to unlock the converter (to change line size, vane setting, or totalizer).");
            if(!pw.equals("MC3255")){
                JOptionPane.showMessageDialog(null, "The password is incorrect.", 
                        "Password Incorrect",JOptionPane.WARNING_MESSAGE);
            }
            else{
                lock.setText("unlocked");
            }
        }

        if(source == pid){
            if(lock.getText().equals("LOCKED")){
                JOptionPane.showMessageDialog(null,"You must unlock the converter (press button on the lower right) to change the line size.",
                    "Converter Locked",JOptionPane.WARNING_MESSAGE);                  
            }
            else{
                // The old diameter is kept to find the column whose factor KA currently includes.
                float oldID = Float.parseFloat(pid.getText());
                
                String newID = JOptionPane.showInputDialog(null, "Enter the new inside diameter in inches (was "+pid.getText()+"):");
                float ID = Float.parseFloat(newID);
                // Out-of-range entries are replaced by the limit, and in-range entries keep the
                // typed text, so 20 becomes 17.0 while 12 stays as typed.
                if(ID > 17){
                    JOptionPane.showMessageDialog(null, "The maximum allowable pipe size is 17 inches.",
                            "Pipe Too Large",JOptionPane.WARNING_MESSAGE);
                    newID = "17.0";
                }
                if(ID < 3.4){
                    JOptionPane.showMessageDialog(null, "The minimum allowable pipe size is 3.4 inches.",
                            "Pipe Too Small",JOptionPane.WARNING_MESSAGE);
                    newID = "3.4";
                }  
                ID = Float.parseFloat(newID);
                
                // Advisory pulse minimums grow with the square of the diameter: at 12 inches, 144
                // × 0.6 rounds to 86 for battery and 144 × 0.12 rounds to 17 for DC.
                String batID = String.valueOf(Math.round(ID*ID*.6));
                String pwrID = String.valueOf(Math.round(ID*ID*.12));
                JOptionPane.showMessageDialog(null, "Note: at this diameter the minimum recommended gal/pulse setting is " + pwrID + " if DC powered, and " +batID +" if battery powered.",
                    "Pulse Warning",JOptionPane.WARNING_MESSAGE);
               
                pid.setText(newID);
                
                //kluge to adjust KA
                i=0;
                // Same column search as in the constructor, applied to the old diameter.
                while (i<pids.length) {
                    if(oldID>pids[i]){
                        whichID=i;
                    }
                    i++;
                }
                oldMult = KAmult[whichVane][whichID];

                i=0;
                while (i<pids.length) {
                    if(ID>pids[i]){
                        whichID=i;
                    }
                    i++;
                }
                newMult = KAmult[whichVane][whichID];
                // A zero cell marks a vane not offered at that column, so the vane falls back to
                // none and that row's factor is used; FS100 at column 4 moving to 16 inches
                // (column 6) switches to none with 1.0597.
                if(newMult == 0){
                    whichVane = 0;
                    System.out.println(whichVane);                             
                    vane.setText(vanes[whichVane]);
                    newMult = KAmult[whichVane][whichID];
                } 
                // Divides out the old factor and applies the new one: KA 10 with no vanes going
                // from 12 inches (1.0447) to 14 inches (1.0547) becomes about 10.0957. The device
                // receives it only on the next write.
                KA = (KA / oldMult) * newMult; 
                System.out.println(KA);
            }
        }
        if(source == vane){
            
            // Characters 7 to 9 of the device label are parsed as a version; below 1.8 the vane
            // cannot be changed.
            String fwVersion = deviceLabel.getText().substring(7,10);
            if(Float.valueOf(fwVersion)<1.8){
                System.out.println(fwVersion);
                System.out.println(Float.valueOf(fwVersion));                
                JOptionPane.showMessageDialog(null, "The upstream vane adjustment setting is only available on versions 1.8 or higher.",
                    "Vane Adjustment not Available",JOptionPane.WARNING_MESSAGE);
            }            
            else if(lock.getText().equals("LOCKED")){
                JOptionPane.showMessageDialog(null,"You must unlock the converter (press button on the lower right) to change the vane setting.",
                    "Converter Locked",JOptionPane.WARNING_MESSAGE);                  
            }
            else{
                //kluge to adjust KA
                oldMult = KAmult[whichVane][whichID];
                
                //change vane and skip cells with zero.
                whichVane++;
                // Cycles none, FS100, hex, tri and back to none. A zero cell is skipped once,
                // which is enough because only the FS100 row has zeros; from none at column 0 the
                // next press lands on hex.
                if(whichVane > 3){
                    whichVane = 0;
                }
                if(KAmult[whichVane][whichID] == 0){
                    whichVane++;
                }
                if(whichVane > 3){
                    whichVane = 0;
                } 
                System.out.println(whichVane);
                vane.setText(vanes[whichVane]);
                
                newMult = KAmult[whichVane][whichID];
                // Same rescaling as for the diameter, with oldMult taken before the vane changed.
                KA = (KA / oldMult)*newMult; 
                System.out.println(KA);                
            }
        }
        if(source == tot){
            if(lock.getText().equals("LOCKED")){
                JOptionPane.showMessageDialog(null,"You must unlock the converter (press button on the lower right) to reset the totalizer.",
                    "Converter Locked",JOptionPane.WARNING_MESSAGE);                
            }
            else{
                // Limits are 0 to 999999999; in-range text is kept as typed, and the value is sent
                // with TOT= on the next write.
                String newTotal = JOptionPane.showInputDialog(null, "Enter the new totalizer value (was "+tot.getText()+").");
                double total = Double.parseDouble(newTotal);
                if(total > 999999999){
                    JOptionPane.showMessageDialog(null, "The maximum allowable totalizer preset is 999,999,999.",
                        "Totalizer Too Large",JOptionPane.WARNING_MESSAGE);
                    newTotal = "999999999";
                }
                if(total < 0){
                    JOptionPane.showMessageDialog(null, "The minimum allowable totalizer preset is 0.",
                        "Totalizer Negative",JOptionPane.WARNING_MESSAGE);
                    newTotal = "0";
                }            
                tot.setText(newTotal);
            }
        }        
        if(source == load) {
            // Collects the widget values; each combo index picks both the code and the command
            // string from the parallel arrays.
            pipe = pid.getText();
            total = tot.getText();
            rcode = ratecodes[rate.getSelectedIndex()];
            rserial = rateserial[rate.getSelectedIndex()];
            tcode = uomcodes[tuom.getSelectedIndex()];
            tserial = tuomserial[tuom.getSelectedIndex()];
            tmserial = tmultserial[tmult.getSelectedIndex()];

            // Pulse amounts below 1 are raised to 1 before use.
            if(Integer.valueOf(pval.getText()) < 1) {
                pval.setText("1");
            }
            
            // With pulse output off, a fixed set is sent instead: PE00, PU00 and a zero pulse
            // amount in gallons.
            if(pulseset){
                pulsesetval = "PE01";
                pserial = puomserial[puom.getSelectedIndex()];
                // For example, 25 with Gallons selected gives POUT=25 GAL.
                pulses = "POUT="+pval.getText()+" "+uomcodes[puom.getSelectedIndex()];
            }
            else{
                pulsesetval = "PE00";
                pserial = "PU00";
                pulses = "POUT=0 GAL";
            }
            
//write                
            System.out.println("write");
            System.out.println(pipe+" "+rcode+" "+rserial+" "+tcode+" "+tserial+" "+tmserial+" "+pserial+" "+pulses+" "+pulsesetval);
            
            // Order between STOP and GO: diameter, totalizer, factor, vane, rate unit, totalizer
            // unit, multiplier, pulse unit, pulse enable, pulse amount. Replies are only printed.
            sendCommand("STOP");
            System.out.println(sendCommand("DMTR="+pipe));
            System.out.println(sendCommand("TOT="+total));
            System.out.println(sendCommand("KHGH="+KA));
            System.out.println(sendCommand("EPPP="+whichVane));
            System.out.println(rserial);
            System.out.println(sendCommand(rserial));
            System.out.println(sendCommand(tserial));
            System.out.println(sendCommand(tmserial));            
            System.out.println(sendCommand(pserial));
            System.out.println(sendCommand(pulsesetval));
            System.out.println(sendCommand(pulses));
            
            // Set once the commands are sent; after this, quit no longer asks for confirmation.
            configured = true;
            
            JOptionPane.showMessageDialog(null, "The converter had been successfully configured.",
                        "Converter Configuration Confirmation",JOptionPane.INFORMATION_MESSAGE);        
            // GO goes out only after the confirmation dialog is dismissed, since showMessageDialog
            // blocks until then.
            sendCommand("GO");
        }

        if(source == read) {
//read
            System.out.println("read");
            // Repeats the constructor's read sequence so the widgets match the device; KA and
            // whichVane are replaced too, dropping any rescaling not yet written.
            sendCommand("STOP");
            
            String response = "";
            String pulseCode = "";
            int i = 0;

            KA = Float.parseFloat(readCommand(sendCommand("KHGH?")));
            System.out.println(KA);
            response = readCommand(sendCommand("EPPP?"));
            whichVane = Integer.parseInt(response);
            vane.setText(vanes[whichVane]);

            pid.setText(readCommand(sendCommand("DMTR?")));
            for (i=0;i<pids.length;i++){
                if(Float.valueOf(pid.getText())>pids[i]){
                    whichID=i;
                }
            }

            tot.setText(readCommand(sendCommand("TOT?")));

            response = readCommand(sendCommand("RU?"));
            System.out.println(response);
            for (i=0;i<ratecodes.length;i++){
                if(ratecodes[i].equals(response)){
                    rate.setSelectedIndex(i);
                    System.out.println(i+" "+response);
                }
            }
            response = readCommand(sendCommand("TU?"));
            for (i=0;i<uomcodes.length;i++){
                if(uomcodes[i].equals(response)){
                    tuom.setSelectedIndex(i);
                    System.out.println(i+" "+response);
                }
            }                    
            response = (readCommand(sendCommand("TM?"))).trim();
            for (i=0;i<tmcodes.length;i++){
                if(tmcodes[i].equals(response)){
                    tmult.setSelectedIndex(i);
                    System.out.println(i+" "+response);
                }
            }                      
            if((readCommand(sendCommand("PE?"))).equals("0")){
                pulseset = false;
                pulse.setText("pulse output disabled");
                pval.setVisible(false);
                puom.setVisible(false);
            }
            else{
                pulseset = true;
                pulse.setText("pulse enabled - 1 pulse per");
                pval.setVisible(true);
                puom.setVisible(true);
            }
            response = readCommand(sendCommand("PVAL?"));
            pval.setText(response.substring(0,response.indexOf(' ')));
            pulseCode = response.substring(response.indexOf(' ')+1,(response.indexOf(' ')+4));
            for (i=0;i<uomcodes.length;i++){
                if(uomcodes[i].equals(pulseCode)){
                    puom.setSelectedIndex(i);
                    System.out.println(i+" "+pulseCode);
                }
            }            
            
            sendCommand("GO");
        }

        
        if(source == save) {
//save
            System.out.println("save");
            // The file is named after the serial number plus .txt inside the chosen directory; its
            // content is the serial number, the date as yyyy/MM/dd and the raw CPRT reply.
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd");        
            LocalDateTime now = LocalDateTime.now(); 
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setCurrentDirectory(new File(System.getProperty("user.home")));
            sn = serial.getText();
            // An empty serial number stops the save before any dialog or command.
            if (sn.equals("")){
                JOptionPane.showMessageDialog(null, "You must enter a serial number to save a confguration file.",
                        "Missing Serial Number",JOptionPane.WARNING_MESSAGE);
            }
            else{
                fileChooser.setDialogTitle("Save Configuration File "+sn);
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                int res = fileChooser.showSaveDialog(this);

                if (res == JFileChooser.APPROVE_OPTION) {
                    File selectedFile = fileChooser.getSelectedFile();
                    System.out.println("Selected file: " + selectedFile.getAbsolutePath());
                    Path rootPath = Paths.get(selectedFile.getAbsolutePath());
                    System.out.println(rootPath);
                    Path partialPath = Paths.get(sn+".txt");
                    System.out.println(partialPath);
                    Path resolvedPath = rootPath.resolve(partialPath);   
                    System.out.println(resolvedPath);      
                    File saveFile = new File(resolvedPath.toString());
                    // STOP and GO bracket the CPRT exchange even when writing the file fails,
                    // since the catch only logs.
                    sendCommand("STOP");
                    try {
                        BufferedWriter outText = new BufferedWriter(new FileWriter(saveFile));
                        outText.write(sn+" - "+dtf.format(now)+sendCommand("CPRT"));
                        outText.close();
                    } catch (IOException ioe) {
                        Logger.getLogger(MMPane.class.getName()).log(Level.SEVERE, null, ioe);
                    }
                    sendCommand("GO");
                }
            }
        }

        if(source == pulse) {
//pulse
            //toggles pulse output and shows or hides the pulse settings
            if(pulseset){
                pulseset = false;
                pulse.setText("pulse output disabled");
                pval.setVisible(false);
                puom.setVisible(false);
            }
            else {
                pulseset = true;
                pulse.setText("pulse enabled - 1 pulse per");
                pval.setVisible(true);
                puom.setVisible(true);
                
                double ID = Double.valueOf(pid.getText());
                String batID = String.valueOf(Math.round(ID*ID*.6));
                String pwrID = String.valueOf(Math.round(ID*ID*.12));
                JOptionPane.showMessageDialog(null, "Note: at this diameter the minimum recommended gal/pulse setting is " + pwrID + " if DC powered, and " +batID +" if battery powered.",
                    "Pulse Warning",JOptionPane.WARNING_MESSAGE);                
            }
        }
        if(source == quit) {
//quit
            i=0;
            if(!configured){
                i = JOptionPane.showConfirmDialog(
                   null, "The converter has not been configured.  Do you still want to quit?", "Converter Not Configured", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
            }
            if(i==JOptionPane.YES_OPTION){
                
                // Closes only the port in whichPort before ending the process.
                if (comPort[whichPort].closePort()) {
                    System.out.println("Port is closed");
                }
                else {
                    System.out.println("Port is not closed");
                }       
                System.exit(0);
            }
        }
        
        
        repaint();
    }
    
    /**
     * Sends the command with a trailing carriage return and returns whatever the device has sent
     * back by the time the pauses end, one character per byte.
     */
    public String sendCommand(String command){
        command = command+'\r';
        byte[] b = command.getBytes();

        try {
            // Pauses are 100 ms before, 60 ms after each byte, 20 ms before reading and 100 ms
            // after; a four-letter command plus carriage return takes about 100 + 5 × 60 + 20 +
            // 100 = 520 ms.
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            Logger.getLogger(MMPane.class.getName()).log(Level.SEVERE, null, ex);
        }      
        try{
            // Bytes are written one at a time; the loop bound is the string length, which equals
            // the byte count for ASCII commands.
            for(int i=0; i<command.length(); i++) {
                comPort[whichPort].getOutputStream().write(b[i]);
                System.out.println(b[i]+" "+(char) b[i]);
                try {
                    Thread.sleep(60);
                } catch (InterruptedException ex) {
                    Logger.getLogger(MMPane.class.getName()).log(Level.SEVERE, null, ex);
                }                
            }
            comPort[whichPort].getOutputStream().flush();
         }catch(IOException ioe){
             ioe.printStackTrace();
         }
        try {
            Thread.sleep(20);
        } catch (InterruptedException ex) {
            Logger.getLogger(MMPane.class.getName()).log(Level.SEVERE, null, ex);
        }

        String reply = "";
        InputStream in = comPort[whichPort].getInputStream();    
        try {
            // Reads only bytes already available, so any part of a reply arriving after the 20 ms
            // pause is not included.
            while(in.available() > 0){
                reply = reply+(char)in.read();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        try {
            in.close();
        } catch (IOException ex) {
            Logger.getLogger(MMPane.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            Logger.getLogger(MMPane.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println(reply);
        return reply;
    }

    /**
     * Returns the text after the first = up to, but not including, the character just before the
     * next carriage return. For K=12.5 followed by a space and a carriage return, i is 1, j is 7
     * and the result is 12.5.
     */
    public String readCommand(String reply){
        int i = reply.indexOf('=');
        int j = reply.indexOf('\r', i);
        return reply.substring(i+1, j-1);
    }
}
