package solnotra.helpers;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitResponse;

/**
 * Any code to facilitate for macOS specific behaviour goes here.
 */
public class macOS 
{
	
	/**
	 * Specify what is to happen when "About" is clicked on the macOS menu.
	 * @param r The implementation to facilitate this behaviour
	 */
	public static void addAboutDialog(Runnable r)
	{
		// Desktop.getDesktop throws in headless environments, and each setter throws when the
		// platform does not support that action.
		Desktop d = Desktop.getDesktop();
		d.setAboutHandler(new java.awt.desktop.AboutHandler() 
		{
			@Override
			public void handleAbout(AboutEvent ae) 
			{
				r.run();
			}
		});
	}
	
	/**
	 * Specify what is to happen when "Preferences" is clicked on the macOS menu.
	 * @param r The implementation to facilitate this behaviour
	 */
	public static void addPreferencesDialog(Runnable r)
	{
		Desktop d = Desktop.getDesktop();
		d.setPreferencesHandler(new java.awt.desktop.PreferencesHandler()
		{
			@Override
			public void handlePreferences(PreferencesEvent pe) 
			{
				r.run();
			}			
		});
	}
	
	/**
	 * Specify what is to happen when "Quit" is clicked on the macOS menu.
	 * @param r The implementation to facilitate this behaviour
	 */
	public static void addQuitHandler(Runnable r)
	{
		Desktop d = Desktop.getDesktop();
		d.setQuitHandler(new java.awt.desktop.QuitHandler()
		{

			@Override
			public void handleQuitRequestWith(QuitEvent qe, QuitResponse qr) 
			{
				// Quit only proceeds after r returns normally.
				r.run();
				qr.performQuit();
			}
			
		});
	}
	
	/**
	 * Specify what is to happen when files are opened with the application.
	 * @param r The implementation to facilitate this behaviour
	 */
	public static void addOpenFileHandler(Runnable r)
	{		
		Desktop d = Desktop.getDesktop();
		d.setOpenFileHandler(new OpenFilesHandler() 
		{
			@Override
			public void openFiles(OpenFilesEvent e) 
			{
				// r receives no file list from the event.
				r.run();
			}
		});
	}

	/**
	 * Does nothing off macOS or when JNA or libobjc cannot be loaded.
	 */
	public static void addApplicationMenuItem(String title, Runnable action)
	{
		if(!HelperFunctions.isMac())
		{
			return;
		}

		if(MacApplicationMenuJNA.isAvailable())
		{
			MacApplicationMenuJNA.addApplicationMenuItem(title, action);
		}
	}

	public static void addApplicationMenuSeparator()
	{
		if(!HelperFunctions.isMac())
		{
			return;
		}

		if(MacApplicationMenuJNA.isAvailable())
		{
			MacApplicationMenuJNA.addApplicationMenuSeparator();
		}
	}

	/**
	 * Only sets the flag, with no platform check. Items requested while it is false are never
	 * inserted.
	 */
	public static void setAllowMenuMutation(boolean enabled)
	{
		MacApplicationMenuJNA.setAllowMenuMutation(enabled);
	}
}
