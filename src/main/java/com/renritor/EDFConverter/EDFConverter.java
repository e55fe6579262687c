/*
 * Starts the desktop GUI: applies the system look and feel, sets macOS menu-bar and dock-icon
 * options, launches edf2ascGUI, then gives its app to a macOS event handler.
 */
package com.renritor.EDFConverter;

import java.awt.Taskbar;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

public final class EDFConverter
{
	public static void main(String[] args)
	{
		try
		{	
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			// These macOS properties are set before edf2ascGUI.main so they are in place before
			// its window and menus are built.
			if (edf2ascGUI.isOSX()==true)
			{
				// take the menu bar off the jframe
				System.setProperty("apple.laf.useScreenMenuBar", "true");
				System.setProperty("apple.awt.showGrowBox", "false");
				Taskbar.getTaskbar().setIconImage(new ImageIcon(edf2ascGUI.class.getResource("/edf2asc.png")).getImage());
			}
			edf2ascGUI.main(args);
			if (edf2ascGUI.isOSX()==true)
			{
				new MacAPPEventHAndler().setApp(edf2ascGUI.getApp());
			}
			
			
		}
		catch (Exception e)
		{
		}
	}
}
