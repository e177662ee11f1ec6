/*
 * Opens a 560 by 350 window with a configuration title holding one MMPane.
 */
package zalrino;

import javax.swing.JFrame;

public class MM {
    public static void main(String[] args) {
        JFrame frame = new JFrame("Mc2000 Converter Configuration");
        frame.add(new MMPane());
        frame.setSize(560, 350);
        frame.setVisible(true);
    }
}
