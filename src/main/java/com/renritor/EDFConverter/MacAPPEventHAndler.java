/*
 * Routes java.awt.Desktop About, Quit and open-files events to an edf2ascGUI instance. The
 * constructor registers the object for all three events, and setApp supplies the GUI afterwards.
 * Until then, About and Quit requests do nothing, because each checks gui for null. Open-files
 * events are accepted but ignored.
 */
package com.renritor.EDFConverter;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;

class MacAPPEventHAndler implements
        AboutHandler, OpenFilesHandler, QuitHandler, QuitResponse {
   
    edf2ascGUI gui;
    public MacAPPEventHAndler() {
        final Desktop desktop = java.awt.Desktop.getDesktop();
        desktop.setAboutHandler(this);
        desktop.setQuitHandler(this);
        desktop.setOpenFileHandler(this);
    }

    
    public void setApp(final edf2ascGUI gui) {
        this.gui = gui;
    }
    
    @Override
    public void handleAbout(final AboutEvent e) {
        if (this.gui != null) {
            // Passes null in place of an action event.
            this.gui.aboutMenuItemActionPerformed(null);
        }            

    }
    
    @Override
    public void openFiles(final OpenFilesEvent e) {
    }

    @Override
    public void handleQuitRequestWith(final QuitEvent e,
            final QuitResponse response) {
        if (this.gui != null) {
            // The given QuitResponse is left untouched; exiting depends on exitForm.
            this.gui.exitForm();
        }
    }

    @Override
    public void performQuit() {
        
    }

    @Override
    public void cancelQuit() {
        
    }
}
