package solnotra.ui;

import solnotra.helpers.HelperFunctions;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Single shared instance holding dark mode, theme, dark colours and listeners. Its name is
 * "BalfLafManager" and its class name is "balflaf".
 */
public class BalfLafManager extends UIManager.LookAndFeelInfo {

    private BalfLafManager() {
        super("BalfLafManager", "balflaf");
    }

    boolean darkMode = false;
    private Color darkColorForeground = new Color(214, 216, 220);
    private Color darkColorBackground = new Color(43, 45, 48);
    private Color darkColorComponentBackground = new Color(60, 60, 60);
    private Color darkColorInputBackground = new Color(81, 81, 81);
    private Color darkColorMenuHoverBackground = new Color(120, 120, 120);

    private boolean systemUI = false;
    private boolean useExperimentalFeatures = false;
    
    /**
     * Static, and filled on the first getHighlightColor call. After that it is never refreshed.
     */
    private static Color accentColour = null;

    private MacWindowControls windowControlStyle = MacWindowControls.SYSTEM;

    static String version = "1.1";

    static BalfLafManager instance;

    private UITheme theme = null;

    private final List<DarkModeListener> darkModeListeners = new ArrayList<>();
    private final List<ThemeChangeListener> themeChangeListeners = new ArrayList<>();

    public enum MacWindowControls {
        SYSTEM, CUSTOM
    }

    public interface DarkModeListener {

        void onDarkModeChanged(boolean enabled);
    }

    public interface ThemeChangeListener {

        void onThemeChanged();
    }

    /**
     * Created on the first call. Every later call returns the same instance.
     */
    public static BalfLafManager getInstance() {
        if (instance == null) {
            instance = new BalfLafManager();
        }
        return instance;
    }

    public void setSystemUI(boolean systemUI){
        this.systemUI = systemUI;
    }
    
    public boolean isSystemUI(){
        return systemUI;
    }
    
    public void setWindowControlStyle(MacWindowControls style) {
        windowControlStyle = style;
    }

    public MacWindowControls getWindowControlStyle() {
        return windowControlStyle;
    }

    public void setUseExperimentalFeatures(boolean useExperimentalFeatures) {
        this.useExperimentalFeatures = useExperimentalFeatures;
    }

    public boolean isUsingExperimentalFeatures() {
        return useExperimentalFeatures;
    }

    /**
     * The new listener is called at once with the current state, so it starts in sync. Adding the
     * same listener twice means it is notified twice.
     */
    public void addDarkModeListener(DarkModeListener listener) {
        darkModeListeners.add(listener);
        listener.onDarkModeChanged(darkMode);
    }

    public void removeDarkModeListener(DarkModeListener listener) {
        darkModeListeners.remove(listener);
    }

    public Color getHighlightColor(){
        if(accentColour != null){
            return accentColour;
        }
        accentColour = UIUtils.getAccentColour();
        return accentColour;
    }
    
    public void toggleDarkMode(boolean enabled) {
        // When systemUI is set, dark mode is always forced off. Listeners receive this effective
        // value and are notified even when it has not changed.
        darkMode = enabled && !systemUI;
        for (DarkModeListener l : darkModeListeners) {
            l.onDarkModeChanged(darkMode);
        }
    }

    /**
     * Like dark-mode listeners, the new listener is called immediately.
     */
    public void addThemeChangeListener(ThemeChangeListener listener) {
        themeChangeListeners.add(listener);
        listener.onThemeChanged();
    }

    public void removeThemeChangeListener(ThemeChangeListener listener) {
        themeChangeListeners.remove(listener);
    }

    /**
     * Null is accepted. Every call notifies all listeners, whether or not the theme changed.
     */
    public void setTheme(UITheme theme) {
        this.theme = theme;
        for (ThemeChangeListener l : themeChangeListeners) {
            l.onThemeChanged();
        }
    }

    public UITheme getTheme() {
        return theme;
    }

    public void setDarkColorForeground(Color color) {
        darkColorForeground = color;
    }

    public void setDarkColorBackground(Color color) {
        darkColorBackground = color;
    }

    public void setDarkColorInputBackground(Color color) {
        darkColorInputBackground = color;
    }

    public void setDarkColorComponentBackground(Color color) {
        darkColorComponentBackground = color;
    }

    public void setDarkColorMenuHoverBackground(Color color) {
        darkColorMenuHoverBackground = color;
    }

    public Color getDarkColorForeground() {
        return darkColorForeground;
    }

    public Color getDarkColorBackground() {
        return darkColorBackground;
    }

    public Color getDarkColorInputBackground() {
        return darkColorInputBackground;
    }

    public Color getDarkColorComponentBackground() {
        return darkColorComponentBackground;
    }

    public Color getDarkColorMenuHoverBackground() {
        return darkColorMenuHoverBackground;
    }

    public boolean isDarkModeEnabled() {
        return darkMode;
    }

    /**
     * Tries the bundled font at 14pt first. Any exception falls back to the user's system font,
     * then to the best available font.
     */
    public static Font getBalfLafFont() {
        boolean defaultFont = true;

        try {
            if (defaultFont) {
                return HelperFunctions.loadFontFromJar("/files/InstrumentSans.ttf", 14f);
            } else {
                return new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 14);
            }
        } catch (Exception primaryEx) {
            try {
                return HelperFunctions.getSystemUserFont(14);
            } catch (Exception fallbackEx) {
                return new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 14);
            }
        }
    }

    public static String getBalfLafVersion() {
        return version;
    }

    /**
     * Shows an alert.
     *
     * @param owner   The owner
     * @param message The message to show
     * @param title   The title of the window
     */
    public static void showAlert(JFrame owner, String message, String title) {
        showAlert(owner, message, title, null);
    }

    /**
     * Shows an alert with an icon and a message
     *
     * @param owner   The owner
     * @param message The message to show
     * @param title   The title
     * @param icon    The icon
     */
    public static void showAlert(JFrame owner, String message, String title, ImageIcon icon) {
        // Without an owner nothing is shown. Likewise, showInput returns null and showConfirm
        // returns false.
        if (owner == null) {
            return;
        }

        BalfDialog dlg = new BalfDialog(owner, title, message, true, icon);
        // Application modality makes setVisible block until the dialog is disposed.
        dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        // Pack so dialog calculates its preferred size
        dlg.pack();

        // Enforce a sensible maximum width on the dialog (don't let it span entire application)
        int maxWidth = Math.max(600, owner.getWidth() - 50);
        // The width limit is never below 600. An owner 1000 wide gives 950, while an owner 400
        // wide still allows 600, wider than the owner itself.
        if (dlg.getWidth() > maxWidth) {
            dlg.setSize(maxWidth, dlg.getHeight());
        }

        // Center over owner
        Rectangle ownerBounds = owner.getBounds();
        // Owner at (100,100) sized 800x600 with a 400x200 dialog gives (300,300). A dialog larger
        // than the owner gets a position above or left of the owner's origin.
        int x = ownerBounds.x + (ownerBounds.width - dlg.getWidth()) / 2;
        int y = ownerBounds.y + (ownerBounds.height - dlg.getHeight()) / 2;
        dlg.setLocation(x, y);

        // Ensure it is above other windows and visible
        dlg.setAlwaysOnTop(true);

        dlg.setVisible(true);
    }

    /**
     * Shows an input
     *
     * @param owner   The owner
     * @param message The message to show
     * @param title   The title
     */
    public static String showInput(JFrame owner, String message, String title) {
        return showInput(owner, message, title, null, "");
    }

    /**
     * Shows an input box
     *
     * @param owner   The owner
     * @param message The message to show
     * @param title   The title
     * @param icon    The icon
     * @return The text that has been inputted
     */
    public static String showInput(JFrame owner, String message, String title, ImageIcon icon) {
        return showInput(owner, message, title, icon, "");
    }

    /**
     * Shows an input box, pre-filling it with a default value
     *
     * @param owner       The owner
     * @param message     The message to show
     * @param title       The title
     * @param icon        The icon
     * @param defaultValue The default value of the text
     * @return The entered value
     */
    public static String showInput(JFrame owner, String message, String title, ImageIcon icon, String defaultValue) {
        if (owner == null) {
            return null;
        }

        // The value is held in an array so the lambda can set it. It stays null unless OK is
        // pressed, so Cancel or closing the window returns null, while OK with an empty field
        // returns "".
        final String[] result = {null};

        final BalfDialog dlg = new BalfDialog(owner, title, message, false, icon);

        // Replace content pane with a custom panel that contains a textfield
        BalfPanel content = new BalfPanel(new BorderLayout(8, 8));
        // Use the dialog's message panel to keep consistent styling
        content.add(BalfDialog.createMessagePanel(message), BorderLayout.NORTH);
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        BalfTextField input = new BalfTextField(Color.black);
        input.setText(defaultValue == null ? "" : defaultValue);
        content.add(input, BorderLayout.CENTER);

        // Buttons (OK and Cancel)
        BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 12, 8));

        BalfButton cancelButton = new BalfButton("Cancel", 4);
        cancelButton.addActionListener(e -> dlg.dispose());

        BalfButton okButton = new BalfButton("OK", 4);
        okButton.addActionListener(e -> {
            result[0] = input.getText();
            dlg.dispose();
        });

        buttonPanel.add(cancelButton);
        buttonPanel.add(okButton);

        content.add(buttonPanel, BorderLayout.SOUTH);

        // Ensure pressing Enter triggers OK
        dlg.setContentPane(content);
        dlg.setSubmitButton(okButton);

        dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        // Pack so dialog respects preferred sizes
        dlg.pack();

        // Enforce a sensible maximum width on the dialog (don't let it span entire application)
        int maxWidth = Math.max(600, owner.getWidth() - 50);
        if (dlg.getWidth() > maxWidth) {
            dlg.setSize(maxWidth, dlg.getHeight());
        }

        // Center over owner
        Rectangle ownerBounds = owner.getBounds();
        int x = ownerBounds.x + (ownerBounds.width - dlg.getWidth()) / 2;
        int y = ownerBounds.y + (ownerBounds.height - dlg.getHeight()) / 2;
        dlg.setLocation(x, y);

        dlg.setAlwaysOnTop(true);

        // Focus the input field after the dialog becomes visible
        SwingUtilities.invokeLater(input::requestFocusInWindow);

        dlg.setVisible(true);
        // This is read only after the modal dialog has closed.
        return result[0];
    }

    /**
     * Shows a confirm with a message
     *
     * @param owner   The owner
     * @param message The message to show
     * @param title   The title
     */
    public static boolean showConfirm(JFrame owner, String message, String title) {
        return showConfirm(owner, message, title, null);
    }

    /**
     * Shows a confirm with a message
     *
     * @param owner   The owner
     * @param message The message to show
     * @param title   The title
     * @param icon    The icon
     * @return The value of the confirm
     */
    public static boolean showConfirm(JFrame owner, String message, String title, ImageIcon icon) {
        if (owner == null) {
            return false;
        }

        // Stays false unless Yes is pressed, so No or closing the window counts as a refusal.
        final boolean[] confirmed = {false};

        final BalfDialog dlg = new BalfDialog(owner, title, message, false, icon);

        // Rebuild content with Yes/No buttons
        BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 12, 8));

        BalfButton cancelButton = new BalfButton("No", 4);
        cancelButton.addActionListener(e -> dlg.dispose());

        BalfButton okButton = new BalfButton("Yes", 4);
        okButton.addActionListener(e -> {
            confirmed[0] = true;
            dlg.dispose();
        });

        buttonPanel.add(cancelButton);
        buttonPanel.add(okButton);

        // Place our custom buttonPanel
        dlg.setContentPane(new BalfPanel(new BorderLayout()) {
            {
                add(BalfDialog.createMessagePanel(message), BorderLayout.CENTER);
                add(buttonPanel, BorderLayout.SOUTH);
            }
        });

        // Enter presses Yes.
        dlg.setSubmitButton(okButton);

        dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        dlg.pack();

        int maxWidth = Math.max(600, owner.getWidth() - 50);
        if (dlg.getWidth() > maxWidth) {
            dlg.setSize(maxWidth, dlg.getHeight());
        }

        Rectangle ownerBounds = owner.getBounds();
        int x = ownerBounds.x + (ownerBounds.width - dlg.getWidth()) / 2;
        int y = ownerBounds.y + (ownerBounds.height - dlg.getHeight()) / 2;
        dlg.setLocation(x, y);
        dlg.setAlwaysOnTop(true);
        dlg.setVisible(true);

        return confirmed[0];
    }

}
