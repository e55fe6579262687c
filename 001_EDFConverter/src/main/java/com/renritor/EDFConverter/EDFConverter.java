/*
 * Starts the converter: it applies the system look and feel and, on macOS, sets the screen menu
 * bar and taskbar icon before the GUI is built. It then launches edf2ascGUI and links desktop
 * About and Quit events to it. Any startup exception is swallowed.
 */
package com.renritor.EDFConverter;

import java.awt.Taskbar;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

public final class EDFConverter {
    public static void main(final String[] argv) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            if (edf2ascGUI.isOSX()) {
                System.setProperty("apple.laf.useScreenMenuBar", "true");
                System.setProperty("apple.awt.showGrowBox", "false");
                Taskbar.getTaskbar().setIconImage(new ImageIcon(edf2ascGUI.class.getResource("/edf2asc.gif")).getImage());
            }
            edf2ascGUI.main(argv);
            // Runs after edf2ascGUI.main, so the handler gets what getApp returns once the GUI has
            // started.
            if (edf2ascGUI.isOSX()) {
                final MacAPPEventHAndler handler = new MacAPPEventHAndler();
                handler.setApp(edf2ascGUI.getApp());
            }
        } catch (final Exception e) {
            // Swallow any startup exceptions
        }

    }
}
