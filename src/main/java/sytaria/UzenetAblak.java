/*
 * Only for code 7, opens a non-modal Swing warning titled UF200 that asks for a firmware update,
 * followed by the given text; other codes do nothing.
 */
package sytaria;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class UzenetAblak {
    public UzenetAblak() {
    }

    public void Uzenet(String szoveg, int kod) {
        if (kod == 7) {
            JDialog ablak = new JOptionPane("A UF200 régi FTP firmware-rel fut: firmware frissítés szükséges. " + szoveg,
                    JOptionPane.WARNING_MESSAGE).createDialog("UF200");
            ablak.setModal(false);
            ablak.setVisible(true);
        }
    }
}
