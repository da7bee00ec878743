/*
 * Wraps a view in a scroll pane whose two scroll bars use a thin UI that paints only a rounded
 * thumb, with no track and with arrow buttons of zero size. When opaque, the pane paints its own
 * rounded background, choosing BalfLafManager's dark background or its own background colour on
 * each paint. The dark mode listener registered in the constructor only repaints, so both the pane
 * background and the thumb colour are re-chosen from the current mode on the next paint.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * A scroll pane with thin painted scroll bars that follow the dark mode of
 * BalfLafManager.
 */
public class BalfScrollbarPane extends JScrollPane {

    /**
     * Thickness in pixels of each bar: the width of the vertical bar and the height of the
     * horizontal bar.
     */
    private static final int BAR_WIDTH = 8;

    private final int rounding;

    /**
     * Creates a scroll pane around a view.
     *
     * @param view the component to scroll
     * @param rounding the corner radius of the pane's background, 0 for square corners
     */
    public BalfScrollbarPane(Component view, int rounding) {
        super(view);
        this.rounding = rounding;

        getVerticalScrollBar().setUI(new ThinScrollBarUI());
        getHorizontalScrollBar().setUI(new ThinScrollBarUI());
        // A 0 in the other dimension leaves the bar's length to the scroll pane's layout.
        getVerticalScrollBar().setPreferredSize(new Dimension(BAR_WIDTH, 0));
        getHorizontalScrollBar().setPreferredSize(new Dimension(0, BAR_WIDTH));
        // Only the vertical bar gets a 16-pixel unit step; the horizontal bar keeps its default.
        getVerticalScrollBar().setUnitIncrement(16);
        // Non-opaque bars, whose track is never painted, let the pane's rounded background show
        // behind the thumb.
        getVerticalScrollBar().setOpaque(false);
        getHorizontalScrollBar().setOpaque(false);

        BalfLafManager.getInstance().addDarkModeListener(enabled -> repaint());
    }

    @Override
    protected void paintComponent(Graphics g) {
        // A non-opaque pane paints nothing, so its parent shows through; super.paintComponent is
        // never called.
        if (!isOpaque()) {
            return;
        }

        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(BalfLafManager.getInstance().isDarkModeEnabled()
                ? BalfLafManager.getInstance().getDarkColorBackground() : getBackground());
        // A rounding of 0 gives square corners; pixels outside rounded corners are left unpainted.
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), this.rounding, this.rounding);
        g2.dispose();
    }

    /**
     * Paints a scroll bar as a rounded thumb without a track or arrow buttons.
     */
    private static class ThinScrollBarUI extends BasicScrollBarUI {

        @Override
        protected JButton createDecreaseButton(int orientation) {
            return createEmptyButton();
        }

        @Override
        protected JButton createIncreaseButton(int orientation) {
            return createEmptyButton();
        }

        /**
         * Zero-size buttons take up no room at the ends of the bar, so the thumb can travel its
         * whole length.
         */
        private JButton createEmptyButton() {
            JButton button = new JButton();
            button.setPreferredSize(new Dimension(0, 0));
            button.setMinimumSize(new Dimension(0, 0));
            button.setMaximumSize(new Dimension(0, 0));
            return button;
        }

        @Override
        protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
        }

        @Override
        protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
            // Nothing is drawn for an empty thumb or a disabled bar.
            if (thumbBounds.isEmpty() || !scrollbar.isEnabled()) {
                return;
            }

            boolean dark = BalfLafManager.getInstance().isDarkModeEnabled();
            Color thumb = dark ? new Color(110, 110, 110) : new Color(190, 190, 190);
            if (isDragging || isThumbRollover()) {
                // Hover or drag moves the thumb away from the background: lighter in dark mode,
                // darker in light mode.
                thumb = dark ? thumb.brighter() : thumb.darker();
            }

            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(thumb);
            // The arc equals the shorter inset side, so the ends are fully round: an 8 by 40 thumb
            // gives arc 6 on a 6 by 38 rectangle inset 1 pixel.
            int arc = Math.min(thumbBounds.width, thumbBounds.height) - 2;
            g2.fillRoundRect(thumbBounds.x + 1, thumbBounds.y + 1, thumbBounds.width - 2, thumbBounds.height - 2, arc, arc);
            g2.dispose();
        }
    }
}
