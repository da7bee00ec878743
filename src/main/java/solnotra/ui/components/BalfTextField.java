/*
 * Paints a text field as a rounded rectangle filled with fieldBackground and outlined with
 * fieldBorder, or with the highlight colour while it holds focus, then lets JTextField draw the
 * text and caret on top. Fill, border and text colours change only when BalfLafManager's dark mode
 * listener calls applyColourScheme. Focus changes just repaint, so the outline colour is chosen
 * again.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * A text field painted as the BalfSearchBox is: a rounded fill and border,
 * the highlight colour when focused, following the dark mode of BalfLafManager.
 */
public class BalfTextField extends JTextField {

    private static final int CORNER_ARC = 4;

    private final Color textColour;

    /**
     * Light-scheme values; applyColourScheme replaces both fields when dark mode changes.
     */
    private Color fieldBackground = Color.WHITE;

    private Color fieldBorder = new Color(204, 210, 214);

    /**
     * Creates a text field.
     *
     * @param textColour the colour of the text when dark mode is off
     */
    public BalfTextField(Color textColour) {
        this.textColour = textColour;

        // Non-opaque, so the text UI does not fill a square background over the rounded shape.
        setOpaque(false);
        // These insets keep the text clear of the drawn outline.
        setBorder(new EmptyBorder(4, 8, 4, 8));
        setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.PLAIN, 14f));
        setPreferredSize(new Dimension(190, 28));

        BalfLafManager.getInstance().addDarkModeListener(enabled -> {
            applyColourScheme(enabled);
            repaint();
        });

        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
    }

    private void applyColourScheme(boolean dark) {
        if (dark) {
            fieldBackground = BalfLafManager.getInstance().getDarkColorInputBackground();
            fieldBorder = new Color(78, 84, 92);
            setForeground(BalfLafManager.getInstance().getDarkColorForeground());
        } else {
            fieldBackground = Color.WHITE;
            fieldBorder = new Color(204, 210, 214);
            setForeground(textColour);
        }
        setBackground(fieldBackground);
        // The caret takes the text colour, so it stays visible against the dark fill.
        setCaretColor(getForeground());
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The half-pixel offset and one-pixel shrink keep the 1-pixel stroke inside the bounds: a
        // 190 by 28 field is outlined from 0.5 to 189.5 across.
        Shape shape = new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() - 1, CORNER_ARC, CORNER_ARC);

        g2.setColor(fieldBackground);
        g2.fill(shape);

        g2.setColor(isFocusOwner() ? BalfLafManager.getInstance().getHighlightColor() : fieldBorder);
        g2.setStroke(new BasicStroke(1f));
        g2.draw(shape);
        g2.dispose();

        // Called last so text and caret draw over the custom fill.
        super.paintComponent(g);
    }
}
