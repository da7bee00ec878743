package solnotra.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

/**
 * Helpers for the windows and colours of BalfLaf.
 */
public class UIUtils {

    /**
     * The highlight colour used when the platform does not tell its accent colour.
     */
    private static final Color DEFAULT_ACCENT_COLOUR = new Color(40, 110, 220);

    /**
     * Makes a window undecorated with a transparent background and returns a
     * panel that paints the body of the window with rounded corners.
     *
     * @param window the window to round, before it is shown
     * @param rounding the corner radius, 0 for square corners
     * @param background the colour of the body of the window
     * @return the panel that paints the body of the window
     */
    public static JPanel roundFrame(Window window, int rounding, Color background) {
        // Undecorating must happen before the window is displayable. A decorated window also
        // refuses a translucent background, so this step must come before setBackground.
        if (window instanceof Frame frame) {
            frame.setUndecorated(true);
        } else if (window instanceof Dialog dialog) {
            dialog.setUndecorated(true);
        }

        // A fully transparent window lets the area outside the panel's rounded shape show the
        // desktop.
        window.setBackground(new Color(0, 0, 0, 0));
        if (window instanceof RootPaneContainer container && container.getContentPane() instanceof JComponent content) {
            // An opaque content pane would paint a full rectangle over the transparent corners.
            content.setOpaque(false);
        }

        JPanel panel = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // In dark mode the manager's colour replaces the background passed in. That
                // background is used only in light mode.
                g2.setColor(BalfLafManager.getInstance().isDarkModeEnabled()
                        ? BalfLafManager.getInstance().getDarkColorBackground() : getBackground());
                if (rounding > 0) {
                    // rounding is passed as both the arc width and the arc height.
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), rounding, rounding);
                } else {
                    g2.fillRect(0, 0, getWidth(), getHeight());
                }
                g2.dispose();
            }

            @Override
            public boolean isOpaque() {
                // Returning false makes Swing paint what lies under the corners before this panel.
                return false;
            }
        };
        panel.setBackground(background);
        BalfLafManager.getInstance().addDarkModeListener(enabled -> panel.repaint());

        return panel;
    }

    /**
     * Checks whether Java2D draws the default screen through OpenGL.
     *
     * @return true if the default screen configuration is an OpenGL one
     */
    public static boolean isOpenGLPipelineAvailable() {
        String configuration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().getClass().getSimpleName();
        // The simple class name of the screen configuration starts with GLX, CGL or WGL only under
        // an OpenGL pipeline. Any other pipeline gives false.
        return configuration.startsWith("GLX") || configuration.startsWith("CGL") || configuration.startsWith("WGL");
    }

    /**
     * Returns the accent colour of the platform where it tells one, otherwise a
     * fixed blue.
     *
     * @return the accent colour
     */
    public static Color getAccentColour() {
        // This property is Windows-only. Elsewhere it is null and the fixed blue is used.
        Object colour = Toolkit.getDefaultToolkit().getDesktopProperty("win.frame.activeCaptionColor");
        if (colour instanceof Color accent) {
            return accent;
        }

        return DEFAULT_ACCENT_COLOUR;
    }

    /**
     * Transforms a colour to the grey of the same brightness, keeping its alpha.
     *
     * @param colour the colour to transform
     * @return the grey colour
     */
    public static Color transformToGrayscaleColour(Color colour) {
        // The weights sum to 1, so grey stays in 0..255. For example, pure red (255, 0, 0) gives
        // round(76.245) = 76.
        int grey = (int) Math.round(0.299 * colour.getRed() + 0.587 * colour.getGreen() + 0.114 * colour.getBlue());
        return new Color(grey, grey, grey, colour.getAlpha());
    }
}
