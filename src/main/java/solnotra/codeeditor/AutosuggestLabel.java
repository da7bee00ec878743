package solnotra.codeeditor;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * One row of the autocomplete popup.
 */
public class AutosuggestLabel extends JLabel
{
    /**
     * The text colour of the row when it is not chosen.
     */
    private final Color initialColor;

    /**
     * Constructor.
     *
     * @param text The suggestion.
     * @param initialColor The text colour of the row when it is not chosen.
     */
    public AutosuggestLabel(String text, Color initialColor)
    {
        super(text);
        this.initialColor = initialColor;
        // The row starts in its unchosen colour. getInitialColor lets the view restore that colour
        // when another row is chosen.
        this.setForeground(initialColor);
    }

    /**
     * Gets the text colour of the row when it is not chosen.
     *
     * @return The colour.
     */
    public Color getInitialColor()
    {
        return this.initialColor;
    }

    /**
     * Sets whether the row is the chosen one, after the view has given it the colours for that, and repaints it.
     *
     * @param active True if it is.
     */
    public void setActive(boolean active)
    {
        // The caller sets the colours for the chosen or unchosen state before calling this, so
        // this method only repaints.
        this.repaint();
    }
}
