package solnotra.ui.components;

import solnotra.ui.BalfLafManager;
import solnotra.ui.windows.BalfWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The bar at the foot of a {@link BalfWindow}. It shows a line of text and is
 * rounded at its bottom corners to match the window. It follows the dark mode
 * and theme of {@link BalfLafManager}.
 */
public class BalfFooter extends JPanel {

    private final BalfWindow window;

    private final Color orgBackground;

    private final Color orgForeground;

    private final JLabel label;

    private int rounding;

    private BufferedImage cachedImage;

    /**
     * -1 never equals a real size, so the first paint always builds the image.
     */
    private int lastWidth = -1;

    private int lastHeight = -1;

    private int lastRounding = -1;

    private Color lastBackground = null;

    /**
     * Creates a footer.
     *
     * @param text the text to show
     * @param background the background colour in light mode
     * @param foreground the text colour in light mode
     * @param rounding the window's corner radius
     * @param window the window the footer belongs to
     */
    public BalfFooter(String text, Color background, Color foreground, int rounding, BalfWindow window) {
        super(new BorderLayout());
        this.window = window;
        this.orgBackground = background;
        this.orgForeground = foreground;
        this.rounding = rounding;

        // Not opaque, so the window's rounded corners show through outside the painted shape.
        setOpaque(false);

        this.label = new JLabel(text);
        this.label.setFont(BalfLafManager.getBalfLafFont().deriveFont(12f));
        this.label.setBorder(new EmptyBorder(0, 10, 0, 10));
        add(this.label, BorderLayout.CENTER);

        // Both listeners only recolour the label and repaint. The background image rebuilds itself
        // because its colour is part of the cache key.
        BalfLafManager.getInstance().addDarkModeListener(darkMode -> refreshColours());
        BalfLafManager.getInstance().addThemeChangeListener(this::refreshColours);
    }

    /**
     * Sets the corner radius of the bottom corners.
     *
     * @param rounding the corner radius, 0 for square corners
     */
    public void setRounding(int rounding) {
        this.rounding = rounding;
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // Null or empty text contributes no height. Otherwise there are 6 pixels of padding around
        // the label.
        int height = this.label.getText() == null || this.label.getText().isEmpty()
                ? 0 : this.label.getPreferredSize().height + 6;
        // The height is at least 6 and at least half the rounding, so the rounded corners fit. For
        // example, a rounding of 20 gives at least 10.
        return new Dimension(d.width, Math.max(Math.max(d.height, height), Math.max(6, this.rounding / 2)));
    }

    private void refreshColours() {
        this.label.setForeground(currentForeground());
        repaint();
    }

    private Color currentBackground() {
        BalfLafManager laf = BalfLafManager.getInstance();
        if (laf.isDarkModeEnabled()) {
            return laf.getDarkColorBackground();
        }
        return laf.getTheme() != null ? laf.getTheme().getBackground() : this.orgBackground;
    }

    private Color currentForeground() {
        BalfLafManager laf = BalfLafManager.getInstance();
        if (laf.isDarkModeEnabled()) {
            return laf.getDarkColorForeground();
        }
        return laf.getTheme() != null ? laf.getTheme().getForeground() : this.orgForeground;
    }

    @Override
    protected void paintComponent(Graphics g) {
        int width = getWidth();
        int height = getHeight();

        // A BufferedImage cannot have a zero width or height.
        if (width <= 0 || height <= 0) {
            return;
        }

        // A maximised window has square corners.
        int arc = this.window != null && this.window.isMaximised() ? 0 : Math.max(0, this.rounding);
        Color background = currentBackground();

        // The cache key is the size, arc and background. The foreground is left out because the
        // label paints the text.
        if (this.cachedImage == null || width != this.lastWidth || height != this.lastHeight
                || arc != this.lastRounding || !background.equals(this.lastBackground)) {
            this.cachedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = this.cachedImage.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(background);

            // Square at the top, rounded at the bottom.
            Area shape = new Area(new RoundRectangle2D.Float(0, -arc, width, height + arc, arc, arc));
            // The round rectangle reaches arc pixels above the top. Clipping to the bounds leaves
            // the top corners square and the bottom ones rounded. For example, height 20 and arc
            // 12 give a shape from y=-12 to y=20.
            shape.intersect(new Area(new Rectangle2D.Float(0, 0, width, height)));
            g2.fill(shape);
            g2.dispose();

            this.lastWidth = width;
            this.lastHeight = height;
            this.lastRounding = arc;
            this.lastBackground = background;
        }

        g.drawImage(this.cachedImage, 0, 0, null);
    }
}
