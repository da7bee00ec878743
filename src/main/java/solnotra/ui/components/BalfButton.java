/*
 * Draws a JButton as a rounded, antialiased shape on a transparent background, keeping the shape
 * in a cached image and letting the normal button painting add only the text on top.
 * paintComponent compares the current size, model state, focus, default-button status, dark mode
 * and style fields with the values saved at the last redraw, and rebuilds the image only when one
 * of them differs. Setters and the dark mode listener change colours and clear the cache. Mouse
 * presses and focus gains make the button the root pane's default, which switches its border to
 * the highlight colour.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A custom painted JButton.
 * - Fully transparent outside the button shape
 * - Rounded corners, or fully rounded ends when rounding is -1
 * - White fill and black text by default
 * - Follows the dark mode of BalfLafManager unless disabled
 * - Highlights its border when it is the default button
 */
public class BalfButton extends JButton {

    /**
     * -1 makes the ends fully round; any other value gives the same fixed 4 pixel corner arc.
     */
    int rounding;

    private boolean jbButtons = false;
    private boolean allowDarkMode = true;
    /**
     * Fill and border from the last redraw, paired with the last* fields that record the state it
     * was drawn for.
     */
    private BufferedImage cachedImage;
    private int lastWidth = -1;
    private int lastHeight = -1;
    private boolean lastRollover = false;
    private boolean lastPressed = false;
    private boolean lastFocused = false;
    private boolean lastDarkMode = false;
    private boolean lastAllowDarkMode = false;
    private boolean lastJbButtons = false;
    /**
     * -2 lies outside every rounding value the code uses, including -1, so the first comparison
     * always differs.
     */
    private int lastRounding = -2;

    BalfButton _this = this;

    private boolean lastDefaultButton = false;
    private boolean lastEnabled = true;

    /**
     * Colours set through the setters, used whenever dark styling is not active.
     */
    Color bg = Color.WHITE;
    Color fg = Color.BLACK;

    /**
     * Creates a new balfbutton
     * @param text the text on the button
     * @param rounding the rounding, -1 for fully rounded ends, otherwise a small fixed corner
     */
    public BalfButton(String text, int rounding){
        setText(text);
        this.rounding = rounding;

        setMinimumSize(new Dimension(200, 140));
        if(getPreferredSize() == null) {
            setPreferredSize(new Dimension(200, 140));
        }

        setFocusPainted(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setOpaque(false);
        setContentAreaFilled(false);
        setBorderPainted(false);
        // Padding goes through super because this class's setBorder ignores every call.
        super.setBorder(new EmptyBorder(8, 16, 8, 16));
        super.setForeground(Color.BLACK);
        setRolloverEnabled(true);

        // Receives the new dark mode flag. When dark styling is allowed, the text takes the
        // manager's dark foreground if dark mode is on and fg otherwise; when it is not allowed,
        // the text always uses fg. The image is rebuilt on the next paint because the flag no
        // longer matches lastDarkMode.
        BalfLafManager.getInstance().addDarkModeListener((e)->{
            if(allowDarkMode){
                super.setForeground(fg);
                if(e){
                    super.setForeground(BalfLafManager.getInstance().getDarkColorForeground());
                }
            }
            else{
                super.setForeground(fg);
            }
            repaint();
        });

        // Pressing the mouse makes this the default so its border shows the highlight even before
        // focus arrives.
        addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                makeDefaultButton();
            }
        });

        addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                makeDefaultButton();
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Repaints the whole window so whichever button now holds the default highlight
                // refreshes as well.
                repaintParentDefaultButtons();
                repaint(); // still repaint self
            }

        });
    }

    /**
     * Ignores every border change so the padding set in the constructor stays fixed.
     */
    @Override
    public void setBorder(Border b) {}

    public void disableDarkMode(){
        allowDarkMode = false;
        super.setForeground(fg);
        repaint();
    }

    public void setRounded(int rounding){
        this.rounding = rounding;
        invalidateCache();
        repaint();
    }

    public void useJBStyle(boolean enable) {
        jbButtons = enable;
        invalidateCache();
        repaint();
    }

    private void invalidateCache() {
        cachedImage = null;
        lastWidth = -1;
        lastHeight = -1;
    }

    @Override
    public void setBackground(Color c) {
        bg = c;
        invalidateCache();
        repaint();
    }

    /**
     * Saves c as fg and applies it to the text at once, unless dark styling is active; in that
     * case the dark foreground stays until dark mode is turned off.
     */
    @Override
    public void setForeground(Color c){
        fg = c;
        if(!BalfLafManager.getInstance().isDarkModeEnabled() && allowDarkMode) {
            super.setForeground(fg);
        }
        else if(!allowDarkMode){
            super.setForeground(fg);
        }
        invalidateCache();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {

        int width = getWidth();
        int height = getHeight();

        if (width <= 0 || height <= 0) return;

        ButtonModel model = getModel();

        boolean rollover = model.isRollover();
        boolean pressed = model.isPressed();
        boolean defaultButton = isDefaultButton();

        // A change in any one of these values rebuilds the image; otherwise the previous image is
        // drawn again.
        boolean needsRedraw =
                defaultButton != lastDefaultButton ||
                isEnabled() != lastEnabled ||
                cachedImage == null ||
                width != lastWidth ||
                height != lastHeight ||
                rollover != lastRollover ||
                pressed != lastPressed ||
                hasFocus() != lastFocused ||
                BalfLafManager.getInstance().isDarkModeEnabled() != lastDarkMode ||
                allowDarkMode != lastAllowDarkMode ||
                jbButtons != lastJbButtons ||
                rounding != lastRounding;

        if (needsRedraw) {

            // ARGB keeps the pixels outside the shape transparent, which matters because the
            // component is not opaque.
            cachedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2 = cachedImage.createGraphics();

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

            // With rounding -1 and height 40 the arc is 40, so each end is a half circle of radius
            // 20.
            int arcWidth = (rounding == -1) ? height : 4;
            int arcHeight = arcWidth;

            int inset = jbButtons ? 1 : 1;

            boolean dark = BalfLafManager.getInstance().isDarkModeEnabled() && allowDarkMode;

            Color baseFill = dark ? BalfLafManager.getInstance().getDarkColorInputBackground() : bg;
            Color fillColor = baseFill;

            // Disabled is checked first, so a disabled button never shows press or hover shading;
            // pressed and rollover give the same shade.
            if (!isEnabled()) {
                fillColor = dark ? baseFill.darker() : bg.brighter();
            } else if (pressed) {
                fillColor = dark ? baseFill.brighter() : bg.darker();
            } else if (rollover) {
                fillColor = dark ? baseFill.brighter() : bg.darker();
            }

            g2.setColor(fillColor);

            // The 1 pixel inset keeps the 1 pixel stroke inside the image: with width 200 the
            // shape spans x 1 to 199.
            Shape buttonShape = new RoundRectangle2D.Float(
                    inset,
                    inset,
                    width - inset * 2,
                    height - inset * 2,
                    arcWidth,
                    arcHeight
            );

            g2.fill(buttonShape);

            Color borderColor = dark ? new Color(78,84,92) : new Color(204,210,214);

            // The default-button highlight takes precedence over hover shading, even while
            // disabled.
            if (defaultButton) {
                borderColor = BalfLafManager.getInstance().getHighlightColor();
            } else if ((rollover || pressed) && isEnabled()) {
                borderColor = dark ? new Color(96,104,112) : new Color(188,196,204);
            }

            g2.setColor(borderColor);
            g2.setStroke(new BasicStroke(1f));
            g2.draw(buttonShape);

            g2.dispose();

            lastWidth = width;
            lastHeight = height;
            lastRollover = rollover;
            lastPressed = pressed;
            lastFocused = hasFocus();
            // Stores the manager's raw flag rather than dark, so a dark mode switch is noticed
            // even when dark styling is disallowed.
            lastDarkMode = BalfLafManager.getInstance().isDarkModeEnabled();
            lastAllowDarkMode = allowDarkMode;
            lastJbButtons = jbButtons;
            lastRounding = rounding;
            lastDefaultButton = defaultButton;
            lastEnabled = isEnabled();
        }

        g.drawImage(cachedImage, 0, 0, null);

        // With content area filling and border painting switched off, the superclass paints the
        // text in the current foreground over the cached image.
        super.paintComponent(g);
    }

    private void repaintParentDefaultButtons() {

        Window window = SwingUtilities.getWindowAncestor(this);

        if (window != null) {
            // Deferred so the repaint runs after the current focus event has been handled.
            SwingUtilities.invokeLater(window::repaint);
        }
    }

    /**
     * Does nothing outside a root pane. A previous default that is a BalfButton loses its cached
     * image, so its highlight clears on its next paint.
     */
    private void makeDefaultButton() {

        JRootPane rootPane = SwingUtilities.getRootPane(this);

        if (rootPane != null) {

            JButton oldDefault = rootPane.getDefaultButton();
            if (oldDefault instanceof BalfButton) {
                ((BalfButton) oldDefault).invalidateCache();
                oldDefault.repaint();
            }

            rootPane.setDefaultButton(this);
            invalidateCache();
            repaint();
        }
    }

    /**
     * True only when the root pane's current default is this very button, and false when there is
     * no root pane.
     */
    @Override
    public boolean isDefaultButton() {

        JRootPane rootPane = SwingUtilities.getRootPane(this);

        return rootPane != null && rootPane.getDefaultButton() == this;
    }


}
