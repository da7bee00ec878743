package solnotra.ui.components;

import solnotra.ui.BalfLafManager;
import solnotra.ui.windows.BalfWindow;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The title bar of a {@link BalfWindow}. It shows the window's icon and title
 * and the minimise, maximise/restore and close buttons. Dragging it moves the
 * window and snaps it to a half of the screen when released at an edge; a
 * double click maximises or restores the window. It follows the dark mode and
 * theme of {@link BalfLafManager}.
 */
public class BalfTitleBar extends JPanel {

    /**
     * Told when the window is maximised or restored from its title bar.
     */
    public interface MaximiseListener {

        /**
         * Called after the window has been maximised or restored.
         */
        void onMaximise();
    }

    /**
     * Also the height of the window buttons.
     */
    private static final int BAR_HEIGHT = 34;

    private static final int BUTTON_WIDTH = 46;

    private static final Color CLOSE_HOVER = new Color(232, 17, 35);

    /**
     * The window's size before it was maximised.
     */
    public Dimension cachedSize;

    /**
     * The window's location before it was maximised.
     */
    public Point cachedLocation;

    private final BalfWindow window;

    /**
     * The light mode colours, used only when BalfLafManager has no theme.
     */
    private final Color orgBackground;

    private final Color orgForeground;

    private final JLabel titleLabel;

    private final WindowButton minimiseButton;

    private final WindowButton maximiseButton;

    private final WindowButton closeButton;

    private final List<MaximiseListener> maximiseListeners = new ArrayList<>();

    private int rounding;

    /**
     * Set only by this title bar, through activateMaximise and a drag out of the maximised state.
     * A maximise by the system shows up only in the extended state, which isMaximised also checks.
     */
    private boolean maximised = false;

    /**
     * Starts false, so the title is dimmed until the window first gains focus.
     */
    private boolean focused = false;

    private boolean glowEnabled = false;

    private Color glowColour = null;

    /**
     * Null when no left-button press is in progress. mouseDragged ignores events until a press
     * sets it.
     */
    private Point dragStartPointer;

    private Point dragStartLocation;

    private boolean dragged = false;

    /**
     * The painted background, reused until its size, arc, background or glow changes. Null forces
     * a redraw.
     */
    private BufferedImage cachedImage;

    private int lastWidth = -1;

    private int lastHeight = -1;

    private int lastRounding = -1;

    private Color lastBackground = null;

    private Color lastGlow = null;

    /**
     * Creates the title bar of a window.
     *
     * @param window the window
     * @param rounding the window's corner radius
     * @param background the background colour in light mode
     * @param foreground the text colour in light mode
     */
    public BalfTitleBar(BalfWindow window, int rounding, Color background, Color foreground) {
        super(new BorderLayout());
        this.window = window;
        this.rounding = rounding;
        this.orgBackground = background;
        this.orgForeground = foreground;

        // Not opaque, so whatever lies behind shows outside the rounded top corners.
        setOpaque(false);

        this.titleLabel = new JLabel(window.getTitle());
        this.titleLabel.setBorder(new EmptyBorder(0, 12, 0, 12));
        this.titleLabel.setIconTextGap(8);
        if (window.getIcon() != null) {
            Image small = window.getIcon().getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
            this.titleLabel.setIcon(new ImageIcon(small));
        }
        add(this.titleLabel, BorderLayout.CENTER);

        this.minimiseButton = new WindowButton(WindowButton.MINIMISE, "Minimise");
        this.maximiseButton = new WindowButton(WindowButton.MAXIMISE, "Maximise");
        this.closeButton = new WindowButton(WindowButton.CLOSE, "Close");

        // The OR adds ICONIFIED to the current state bits and keeps the others.
        this.minimiseButton.addActionListener(e -> this.window.setExtendedState(this.window.getExtendedState() | Frame.ICONIFIED));
        this.maximiseButton.addActionListener(e -> activateMaximise());
        // A WINDOW_CLOSING event is dispatched instead of disposing, so the window's close
        // operation and its listeners decide what happens.
        this.closeButton.addActionListener(e -> this.window.dispatchEvent(new WindowEvent(this.window, WindowEvent.WINDOW_CLOSING)));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttons.setOpaque(false);
        buttons.add(this.minimiseButton);
        buttons.add(this.maximiseButton);
        buttons.add(this.closeButton);
        add(buttons, BorderLayout.EAST);

        // The handler works in screen coordinates, so it behaves the same on the bar and on the
        // label. Presses on the title text start a drag too.
        MouseAdapter drag = new DragHandler();
        addMouseListener(drag);
        addMouseMotionListener(drag);
        this.titleLabel.addMouseListener(drag);
        this.titleLabel.addMouseMotionListener(drag);

        window.addPropertyChangeListener("title", e -> setLabelText((String) e.getNewValue()));

        window.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                focused = true;
                refreshColours();
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                focused = false;
                refreshColours();
            }
        });

        BalfLafManager.getInstance().addDarkModeListener(darkMode -> refreshColours());
        BalfLafManager.getInstance().addThemeChangeListener(this::refreshColours);
    }

    @Override
    public Dimension getPreferredSize() {
        // The height is fixed at BAR_HEIGHT; the width is left to the layout.
        return new Dimension(super.getPreferredSize().width, BAR_HEIGHT);
    }

    /**
     * Disables or enables the minimise button.
     *
     * @param disable true to disable the button
     */
    public void disableMinimise(boolean disable) {
        this.minimiseButton.setEnabled(!disable);
    }

    /**
     * Disables or enables the maximise button, and maximising by a double click.
     *
     * @param disable true to disable the button
     */
    public void disableMaximise(boolean disable) {
        this.maximiseButton.setEnabled(!disable);
    }

    /**
     * Adds a listener told each time the window is maximised or restored.
     *
     * @param listener the listener
     */
    public void addMaximiseListener(MaximiseListener listener) {
        this.maximiseListeners.add(listener);
    }

    /**
     * Maximises the window to the usable area of its screen, keeping its size
     * and location in {@link #cachedSize} and {@link #cachedLocation}; when
     * it is already maximised, restores that size and location.
     */
    public void activateMaximise() {
        if (!this.maximised) {
            // The size and location are read before setBounds, so they hold the normal bounds that
            // a restore returns to.
            this.cachedSize = this.window.getSize();
            this.cachedLocation = this.window.getLocation();
            this.maximised = true;
            this.window.setBounds(this.window.getUsableScreenBounds());
        } else {
            this.maximised = false;
            // With nothing cached, restoring only clears the flag and leaves the bounds unchanged.
            if (this.cachedSize != null && this.cachedLocation != null) {
                this.window.setBounds(new Rectangle(this.cachedLocation, this.cachedSize));
            }
        }

        this.maximiseButton.setToolTipText(this.maximised ? "Restore" : "Maximise");
        // The cached background has square corners while maximised, so it is dropped.
        invalidateCache();
        this.window.repaint();

        // Iterating over a copy lets a listener add listeners without a
        // ConcurrentModificationException.
        for (MaximiseListener l : new ArrayList<>(this.maximiseListeners)) {
            l.onMaximise();
        }
    }

    /**
     * Tells whether the window has been maximised from this title bar.
     *
     * @param window the window
     * @return true if the window is maximised
     */
    public boolean isMaximised(BalfWindow window) {
        // The flag always refers to this bar's own window, whatever window is passed. The state
        // test is an exact match, so a state with other bits set as well does not count.
        return this.maximised || window.getExtendedState() == Frame.MAXIMIZED_BOTH;
    }

    /**
     * Returns the window's normal size: its size before it was maximised, or
     * its current size when it is not maximised.
     *
     * @return the normal size
     */
    public Dimension getFrameSize() {
        // Falls back to the current size when nothing was cached.
        if (this.maximised && this.cachedSize != null) {
            return this.cachedSize;
        }
        return this.window.getSize();
    }

    /**
     * Returns the window's normal location: its location before it was
     * maximised, or its current location when it is not maximised.
     *
     * @return the normal location
     */
    public Point getFrameLocation() {
        if (this.maximised && this.cachedLocation != null) {
            return this.cachedLocation;
        }
        return this.window.getLocation();
    }

    /**
     * Sets the text shown in the title bar.
     *
     * @param text the text
     */
    public void setLabelText(String text) {
        this.titleLabel.setText(text);
    }

    /**
     * Lets the empty part of a menu bar under the title bar move the window
     * as the title bar does.
     *
     * @param menu the menu bar
     */
    public void attachMenu(BalfMenuBar menu) {
        // Drag state lives in the title bar's fields, so this handler and the bar's own share it.
        MouseAdapter drag = new DragHandler();
        menu.addMouseListener(drag);
        menu.addMouseMotionListener(drag);
    }

    /**
     * Turns on or off the glow along the top of the title bar, shown while the
     * window has focus.
     *
     * @param enable true to show the glow
     * @param colour the glow colour
     */
    public void enableGlow(boolean enable, Color colour) {
        // The glow shows only while the window also has focus, as paintComponent checks.
        this.glowEnabled = enable;
        this.glowColour = colour;
        invalidateCache();
        repaint();
    }

    /**
     * Sets the glow colour.
     *
     * @param colour the glow colour
     */
    public void setGlowColour(Color colour) {
        this.glowColour = colour;
        invalidateCache();
        repaint();
    }

    /**
     * Sets the corner radius of the top corners.
     *
     * @param rounding the corner radius, 0 for square corners
     */
    public void setRounding(int rounding) {
        this.rounding = rounding;
        invalidateCache();
        repaint();
    }

    /**
     * Tells whether the window has focus.
     *
     * @return true if the window has focus
     */
    public boolean windowHasFocus() {
        return this.focused;
    }

    private Color currentBackground() {
        BalfLafManager laf = BalfLafManager.getInstance();
        if (laf.isDarkModeEnabled()) {
            return laf.getDarkColorBackground();
        }
        // In light mode a theme background overrides the constructor colour. Dark mode overrides
        // both.
        return laf.getTheme() != null ? laf.getTheme().getBackground() : this.orgBackground;
    }

    private Color currentForeground() {
        BalfLafManager laf = BalfLafManager.getInstance();
        Color fg;
        if (laf.isDarkModeEnabled()) {
            fg = laf.getDarkColorForeground();
        } else {
            // The dimmed colour below uses alpha 150 out of 255.
            fg = laf.getTheme() != null ? laf.getTheme().getForeground() : this.orgForeground;
        }
        // Dim the title of a window without focus.
        return this.focused ? fg : new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 150);
    }

    private void refreshColours() {
        // Uses the theme font only when both the theme and its font are set. The title is always
        // bold at 13 points.
        Font font = BalfLafManager.getInstance().getTheme() != null && BalfLafManager.getInstance().getTheme().getFont() != null
                ? BalfLafManager.getInstance().getTheme().getFont() : BalfLafManager.getBalfLafFont();
        this.titleLabel.setFont(font.deriveFont(Font.BOLD, 13f));
        this.titleLabel.setForeground(currentForeground());
        invalidateCache();
        repaint();
    }

    private void invalidateCache() {
        this.cachedImage = null;
    }

    @Override
    protected void paintComponent(Graphics g) {
        int width = getWidth();
        int height = getHeight();

        // Skipped because a BufferedImage cannot have a zero or negative width or height.
        if (width <= 0 || height <= 0) {
            return;
        }

        // Square corners while maximised; a negative rounding counts as 0.
        int arc = this.maximised ? 0 : Math.max(0, this.rounding);
        Color background = currentBackground();
        // Null means no glow. That is the case when the glow is off, the window has no focus, or
        // glowColour is null.
        Color glow = this.glowEnabled && this.focused ? this.glowColour : null;

        // Colours are compared by value, so an equal Color from a new call reuses the image.
        boolean needsRedraw = this.cachedImage == null
                || width != this.lastWidth
                || height != this.lastHeight
                || arc != this.lastRounding
                || !background.equals(this.lastBackground)
                || (glow == null ? this.lastGlow != null : !glow.equals(this.lastGlow));

        if (needsRedraw) {
            this.cachedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = this.cachedImage.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Rounded at the top, square at the bottom.
            Area shape = new Area(new RoundRectangle2D.Float(0, 0, width, height + arc, arc, arc));
            // The rounded rectangle reaches arc pixels below the bar, and this cut removes its
            // lower corners. For example, with height 34 and arc 10, a 44-pixel-tall shape is cut
            // at 34.
            shape.intersect(new Area(new Rectangle2D.Float(0, 0, width, height)));

            g2.setColor(background);
            g2.fill(shape);

            if (glow != null) {
                Shape oldClip = g2.getClip();
                // Clipping keeps the glow inside the rounded top corners.
                g2.clip(shape);
                // The glow fades from alpha 110 at the top edge to 0 at 8 pixels down.
                g2.setPaint(new GradientPaint(0, 0, new Color(glow.getRed(), glow.getGreen(), glow.getBlue(), 110),
                        0, 8, new Color(glow.getRed(), glow.getGreen(), glow.getBlue(), 0)));
                g2.fillRect(0, 0, width, 8);
                g2.setClip(oldClip);
            }

            g2.dispose();

            // Record what was drawn so the next paint can tell whether the image is still current.
            this.lastWidth = width;
            this.lastHeight = height;
            this.lastRounding = arc;
            this.lastBackground = background;
            this.lastGlow = glow;
        }

        g.drawImage(this.cachedImage, 0, 0, null);
    }

    /**
     * Moves the window while the pointer drags, showing the snap preview, and
     * applies the snap on release; a double click maximises or restores.
     */
    private class DragHandler extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            if (!SwingUtilities.isLeftMouseButton(e)) {
                return;
            }
            // Screen coordinates are used because the window moves under the pointer and would
            // shift component-relative ones.
            dragStartPointer = e.getLocationOnScreen();
            dragStartLocation = window.getLocation();
            dragged = false;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // Drags not begun by a left press are ignored.
            if (dragStartPointer == null) {
                return;
            }

            Point pointer = e.getLocationOnScreen();

            if (maximised) {
                // Restore the normal size, keeping the pressed point under the pointer.
                double across = (dragStartPointer.x - window.getX()) / (double) Math.max(1, window.getWidth());
                maximised = false;
                maximiseButton.setToolTipText("Maximise");
                invalidateCache();
                if (cachedSize != null) {
                    window.setSize(cachedSize);
                }
                // Read after setSize so the fraction applies to the restored width. The top edge
                // stays where it is.
                dragStartLocation = new Point(dragStartPointer.x - (int) (across * window.getWidth()), window.getY());
                for (MaximiseListener l : new ArrayList<>(maximiseListeners)) {
                    l.onMaximise();
                }
            }

            dragged = true;
            // Offsets are measured from the press, not the previous event, so the window tracks
            // the pointer without drift.
            window.setLocation(dragStartLocation.x + pointer.x - dragStartPointer.x,
                    dragStartLocation.y + pointer.y - dragStartPointer.y);
            window.updateSnapPreview(pointer);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Snapping happens only after a real drag, so a plain click does not snap the window.
            if (dragged) {
                window.applySnapPreview();
            }
            dragStartPointer = null;
            dragged = false;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // This check is what makes disableMaximise also block double-click maximising.
            if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && maximiseButton.isEnabled()) {
                activateMaximise();
            }
        }
    }

    /**
     * A flat window button painting its own glyph: a line, a square (two
     * squares when maximised) or a cross.
     */
    private class WindowButton extends JButton {

        /**
         * Any kind other than MINIMISE and MAXIMISE draws the close cross.
         */
        static final int MINIMISE = 0;

        static final int MAXIMISE = 1;

        static final int CLOSE = 2;

        private final int kind;

        WindowButton(int kind, String tooltip) {
            this.kind = kind;
            setToolTipText(tooltip);
            // Not focusable, so clicking a button leaves focus in the window's content.
            setFocusable(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setPreferredSize(new Dimension(BUTTON_WIDTH, BAR_HEIGHT));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            int w = getWidth();
            int h = getHeight();
            Color fg = currentForeground();

            if (isEnabled() && getModel().isRollover()) {
                if (this.kind == CLOSE) {
                    g2.setColor(CLOSE_HOVER);
                    fg = Color.WHITE;
                } else {
                    // The hover fill is the foreground colour at alpha 30, or 50 while pressed, so
                    // it shows on light and dark backgrounds.
                    g2.setColor(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), getModel().isPressed() ? 50 : 30));
                }
                if (this.kind == CLOSE && !maximised && rounding > 0) {
                    // Follow the window's top right corner.
                    Area a = new Area(new RoundRectangle2D.Float(0, 0, w, h + rounding, rounding, rounding));
                    // The left half and everything below the rounding are filled square, so only
                    // the top right corner stays round. The intersect then trims the shape to the
                    // button.
                    a.add(new Area(new Rectangle2D.Float(0, 0, w / 2f, h)));
                    a.add(new Area(new Rectangle2D.Float(0, rounding, w, h)));
                    a.intersect(new Area(new Rectangle2D.Float(0, 0, w, h)));
                    g2.fill(a);
                } else {
                    g2.fillRect(0, 0, w, h);
                }
            }

            if (!isEnabled()) {
                // A disabled glyph is drawn at alpha 70.
                fg = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 70);
            }

            g2.setColor(fg);
            g2.setStroke(new BasicStroke(1f));
            // Each glyph is about 10 pixels across, centred on the button.
            int cx = w / 2;
            int cy = h / 2;

            switch (this.kind) {
                case MINIMISE ->
                    g2.drawLine(cx - 5, cy, cx + 5, cy);
                case MAXIMISE -> {
                    if (maximised) {
                        // When maximised, two overlapping squares show the restore glyph.
                        g2.drawRect(cx - 5, cy - 3, 8, 8);
                        g2.drawLine(cx - 3, cy - 5, cx + 5, cy - 5);
                        g2.drawLine(cx + 5, cy - 5, cx + 5, cy + 3);
                    } else {
                        g2.drawRect(cx - 5, cy - 5, 10, 10);
                    }
                }
                default -> {
                    g2.drawLine(cx - 5, cy - 5, cx + 5, cy + 5);
                    g2.drawLine(cx - 5, cy + 5, cx + 5, cy - 5);
                }
            }

            g2.dispose();
        }
    }
}
