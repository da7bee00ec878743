package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * BalfLaf's panel. It paints its own background, or BalfLafManager's dark
 * background colour when dark mode is enabled.
 */
public class BalfPanel extends JPanel {

    /**
     * Creates a panel with a flow layout.
     */
    public BalfPanel() {
        this(new FlowLayout());
    }

    /**
     * Creates a panel with the given layout.
     *
     * @param layout the layout manager
     */
    public BalfPanel(LayoutManager layout) {
        super(layout);
        // Repaint on every dark mode change so the background follows it.
        BalfLafManager.getInstance().addDarkModeListener(enabled -> repaint());
    }

    @Override
    protected void paintComponent(Graphics g) {
        // In dark mode an opaque panel fills itself with the dark colour and skips the default
        // painting. A non-opaque panel always falls through to super.
        if (isOpaque() && BalfLafManager.getInstance().isDarkModeEnabled()) {
            g.setColor(BalfLafManager.getInstance().getDarkColorBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        super.paintComponent(g);
    }
}
