package solnotra.ui.windows;

import solnotra.helpers.HelperFunctions;
import solnotra.ui.BalfLafManager;
import solnotra.ui.UIUtils;
import solnotra.ui.os.windows.WindowsEffects;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public class BalfSplashScreen extends JWindow {

    /**
     * Base message with no dots; each timer tick rebuilds the label from this, so dots never pile
     * up.
     */
    String loadingText;
    final JLabel loading;

    public BalfSplashScreen(String appName, String name, String copyright, String loadingMessage, ImageIcon logo, Color backgroundColour, ImageIcon appIcon){

        // Sets the macOS application name and appearance properties from the constructor
        // arguments.
        System.setProperty("apple.awt.application.name", appName);
        System.setProperty("apple.awt.application.appearance", "system");

        if(appIcon != null) {
            setIconImage(appIcon.getImage());

            // Setting the taskbar icon can throw where it is unsupported; any exception is
            // swallowed, so the splash still opens with just the window icon set.
            try {
                if (Taskbar.isTaskbarSupported()) {
                    Taskbar taskbar = Taskbar.getTaskbar();
                    taskbar.setIconImage(appIcon.getImage());
                }
            } catch (Exception ignored) {
            }
        }

        int rounding = 30;
        // Same condition that makes windowOpened apply the native Windows effects; in that case
        // the container gets rounding 0 instead of 30.
        if(HelperFunctions.isWindows11() && WindowsEffects.nativeEffectsAvailable()){
            rounding = 0;
        }

        JPanel container = UIUtils.roundFrame(this, rounding, backgroundColour);
        JPanel content = new JPanel();
        content.setOpaque(false);
        content.setLayout(new BorderLayout(10,10));

        add(container);

        loadingText = loadingMessage;

        JLabel logoLabel = null;
        if(logo != null) {
            // Always scaled to exactly 64 by 64, so a non-square logo is stretched.
            Image scaledImage = logo.getImage().getScaledInstance(64, 64, Image.SCALE_SMOOTH);
            logoLabel = new JLabel(new ImageIcon(scaledImage), SwingConstants.CENTER);
            logoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        }

        JLabel title = new JLabel(name, SwingConstants.CENTER);
        title.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 14));
        title.setForeground(Color.WHITE);
        title.setBorder(new EmptyBorder(8, 0, 8 ,0));

        loading = new JLabel(loadingMessage, SwingConstants.CENTER);
        loading.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 14));
        loading.setForeground(Color.LIGHT_GRAY);

        content.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        if(logo != null){
            content.add(logoLabel, BorderLayout.NORTH);
        }

        JPanel mainContent = new JPanel(new BorderLayout());
        JLabel copyrightLbl = new JLabel(copyright,  SwingConstants.CENTER);
        copyrightLbl.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 14));
        copyrightLbl.setForeground(Color.WHITE);
        copyrightLbl.setBorder(new EmptyBorder(0,0,20,0));

        mainContent.add( title, BorderLayout.NORTH);
        mainContent.add(copyrightLbl, BorderLayout.CENTER);
        mainContent.setOpaque(false);

        content.add(mainContent, BorderLayout.CENTER);
        content.add(loading, BorderLayout.SOUTH);
        container.add(content, BorderLayout.CENTER);
        setContentPane(container);


        setSize(350, 220);
        // A null argument centres the 350 by 220 window on the screen.
        setLocationRelativeTo(null);

        // Cycles the trailing dots of the loading message
        Timer timer = new Timer(600, e -> {
            // Checks run from longest suffix to shortest, so "..." is matched before "..". With
            // message "Loading" the ticks every 600 ms go Loading, Loading., Loading..,
            // Loading..., then back to Loading.
            if(loading.getText().endsWith("...")){
                loading.setText(loadingText);
            }
            else if(loading.getText().endsWith("..")){
                loading.setText(loadingText + "...");
            }
            else if(loading.getText().endsWith(".")){
                loading.setText(loadingText + "..");
            }
            else{
                loading.setText(loadingText + ".");
            }
        });
        timer.start();

        addWindowListener(new WindowAdapter() {
            // Runs once the window is first shown, so the effects are applied to a realised native
            // window.
            public void windowOpened(WindowEvent e) {
                // Apply native window effects on Windows 11 when available.
                if(HelperFunctions.isWindows11()) {
                    if (WindowsEffects.nativeEffectsAvailable()) {
                        WindowsEffects.applyModernWindowsEffects(BalfSplashScreen.this, false);
                    }
                }
            }

            public void windowClosed(WindowEvent e) {
                // dispose in showFor fires windowClosed, which stops the timer so it no longer
                // updates the disposed label.
                timer.stop();
            }
        });

    }


    /**
     * Blocks the calling thread for the given milliseconds. If interrupted, it prints the trace
     * and closes early.
     */
    public void showFor(int milliseconds){
        setVisible(true);
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        setVisible(false);
        dispose();
    }
}
