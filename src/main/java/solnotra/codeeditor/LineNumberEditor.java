package solnotra.codeeditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

/**
 * The gutter beside the code editor that shows a number for each line, level with the line.
 */
public class LineNumberEditor extends JComponent
{
    /**
     * The space between the numbers and the edges of the gutter.
     */
    private static final int PADDING = 6;

    /**
     * The colour of the mark beside special lines.
     */
    private static final Color SPECIAL_LINE_COLOUR = new Color(220, 50, 47);

    /**
     * The editable area whose lines are numbered.
     */
    private final JTextPane textPane;

    /**
     * The document whose lines are numbered.
     */
    private final SyntaxHighlighter syntax;

    /**
     * The colour of the caret line's number.
     */
    private Color highlightedLineNumberColor = new Color(30, 144, 255);

    /**
     * The colour of the other numbers.
     */
    private Color unhighlightedLineNumberColor = Color.GRAY;

    /**
     * The special lines (1, 2, 3), such as errors or break points.
     */
    private final Set<Integer> specialLines = new HashSet<>();

    /**
     * The listeners told of clicks on the numbers.
     */
    private final List<CodeEditorView.LineNumberClickListener> lineNumberClickListeners = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param textPane The editable area whose lines are numbered.
     * @param syntax The document whose lines are numbered.
     */
    public LineNumberEditor(JTextPane textPane, SyntaxHighlighter syntax)
    {
        this.textPane = textPane;
        this.syntax = syntax;

        this.setFont(textPane.getFont());
        // This is the default gutter colour until setLineColour replaces it.
        this.setBackground(Color.decode("#F0F0F0"));
        this.setOpaque(true);

        // Inserts and removes can change the number of lines, which changes both the width needed
        // for the digits and the height. Attribute changes only need a repaint.
        this.syntax.addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                LineNumberEditor.this.revalidate();
                LineNumberEditor.this.repaint();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                LineNumberEditor.this.revalidate();
                LineNumberEditor.this.repaint();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                LineNumberEditor.this.repaint();
            }
        });

        // Moving the caret can change which number is drawn in the highlight colour.
        this.textPane.addCaretListener(e -> this.repaint());

        // The gutter's preferred height follows the text pane's height, so a resize of the pane
        // requires a new layout.
        this.textPane.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                LineNumberEditor.this.revalidate();
                LineNumberEditor.this.repaint();
            }
        });

        this.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Listeners are handed 1-based lines, the same numbering as the special lines.
                int line = LineNumberEditor.this.getLineAt(e.getY()) + 1;
                for(CodeEditorView.LineNumberClickListener listener : LineNumberEditor.this.lineNumberClickListeners)
                {
                    listener.onLineNumberClicked(line);
                }
            }
        });
    }

    /**
     * Gets the size that fits the largest line number and the height of the text.
     *
     * @return The preferred size.
     */
    @Override
    public Dimension getPreferredSize()
    {
        FontMetrics fm = this.getFontMetrics(this.getFont());
        String largest = String.valueOf(this.syntax.getDefaultRootElement().getElementCount());

        // Three paddings fit around the mark and the number: before the mark, between the two, and
        // after the number. For example, with an ascent of 12 and 250 lines at 7 pixels per digit,
        // the width is 6 + 21 + 18 = 45.
        return new Dimension(this.getMarkSize(fm) + fm.stringWidth(largest) + 3 * PADDING, this.textPane.getHeight());
    }

    /**
     * Paints the numbers of the lines in the clip, level with the first row of each line.
     *
     * @param g The graphics to paint with.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        Rectangle clip = g.getClipBounds();
        g.setColor(this.getBackground());
        // Only the clip is filled and drawn, so a small repaint does not redraw every line.
        g.fillRect(clip.x, clip.y, clip.width, clip.height);

        g.setFont(this.getFont());
        FontMetrics fm = g.getFontMetrics();
        int markSize = this.getMarkSize(fm);

        Element root = this.syntax.getDefaultRootElement();
        int caretLine = root.getElementIndex(this.textPane.getCaretPosition());
        int lastLine = this.getLineAt(clip.y + clip.height);

        for(int line = this.getLineAt(clip.y); line <= lastLine; line++)
        {
            try
            {
                // The number is level with the first row of its line, even when the line wraps
                // onto more rows.
                Rectangle2D row = this.textPane.modelToView2D(root.getElement(line).getStartOffset());
                // modelToView2D returns null while the text pane has no size yet.
                if(row == null)
                {
                    continue;
                }

                int centre = (int) (row.getY() + row.getHeight() / 2);
                String number = String.valueOf(line + 1);

                // Special lines are stored 1-based, so the 0-based index is shifted by one.
                if(this.lineIsSpecial(line + 1))
                {
                    g.setColor(SPECIAL_LINE_COLOUR);
                    g.fillOval(PADDING, centre - markSize / 2, markSize, markSize);
                }

                g.setColor(line == caretLine ? this.highlightedLineNumberColor : this.unhighlightedLineNumberColor);
                // The number is right-aligned. The baseline is set so the glyphs are centred on
                // the row: with an ascent of 12 and a descent of 3, it sits 4 pixels below the
                // centre.
                g.drawString(number, this.getWidth() - PADDING - fm.stringWidth(number), centre + (fm.getAscent() - fm.getDescent()) / 2);
            }
            catch (BadLocationException e)
            {
            }
        }
    }

    /**
     * Gets the line shown at a height.
     *
     * @param y The height in the text's coordinates.
     *
     * @return The 0-based line.
     */
    private int getLineAt(int y)
    {
        // Only the height matters here, so x is 0.
        return this.syntax.getDefaultRootElement().getElementIndex(this.textPane.viewToModel2D(new Point(0, y)));
    }

    /**
     * Gets the size of the mark beside special lines.
     *
     * @param fm The metrics of the numbers' font.
     *
     * @return The diameter of the mark.
     */
    private int getMarkSize(FontMetrics fm)
    {
        return fm.getAscent() / 2;
    }

    /**
     * Sets the background colour of the gutter.
     *
     * @param c The colour.
     */
    public void setLineColour(Color c)
    {
        this.setBackground(c);
    }

    /**
     * Sets the font of the numbers.
     *
     * @param f The font.
     */
    public void updateFont(Font f)
    {
        this.setFont(f);
    }

    /**
     * Sets the colour of the caret line's number.
     *
     * @param c The colour.
     */
    public void setHighlightedLineNumberColor(Color c)
    {
        this.highlightedLineNumberColor = c;
        this.repaint();
    }

    /**
     * Sets the colour of the other numbers.
     *
     * @param c The colour.
     */
    public void setUnhighlightedLineNumberColor(Color c)
    {
        this.unhighlightedLineNumberColor = c;
        this.repaint();
    }

    /**
     * Marks a line as special.
     *
     * @param lineNumber The line (1, 2, 3).
     */
    public void addSpecialLine(int lineNumber)
    {
        // The lines are kept in a set, so adding a line twice has no further effect.
        this.specialLines.add(lineNumber);
        this.repaint();
    }

    /**
     * Unmarks a special line.
     *
     * @param lineNumber The line (1, 2, 3).
     */
    public void removeSpecialLine(int lineNumber)
    {
        // On a Set, remove(int) boxes the number and removes by value. Removing a line that is not
        // there does nothing.
        this.specialLines.remove(lineNumber);
        this.repaint();
    }

    /**
     * Checks whether a line is special.
     *
     * @param lineNumber The line (1, 2, 3).
     *
     * @return True if it is.
     */
    public boolean lineIsSpecial(int lineNumber)
    {
        return this.specialLines.contains(lineNumber);
    }

    /**
     * Adds a listener that is handed the 1-based line of each number clicked.
     *
     * @param listener The listener.
     */
    public void addLineNumberClickListener(CodeEditorView.LineNumberClickListener listener)
    {
        this.lineNumberClickListeners.add(listener);
    }
}
