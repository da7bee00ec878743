package solnotra.codeeditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * A scaled-down picture of the whole document in its highlight colours, with the visible part marked. A click or a
 * drag scrolls the editor there.
 */
public class CodeMinimap extends JComponent
{
    /**
     * The width of the minimap.
     */
    private static final int MINIMAP_WIDTH = 120;

    /**
     * The largest height of a line in the picture.
     */
    private static final double MAX_LINE_HEIGHT = 3;

    /**
     * The colour laid over the visible part.
     */
    private static final Color VISIBLE_PART_COLOUR = new Color(128, 128, 128, 70);

    /**
     * The document that is pictured.
     */
    private final SyntaxHighlighter syntax;

    /**
     * The view whose editor is scrolled.
     */
    private final CodeEditorView view;

    /**
     * The editor's scroll pane.
     */
    private JScrollPane scrollPane;

    /**
     * The picture of the document, drawn again when dirty.
     */
    private BufferedImage picture;

    /**
     * Whether the picture must be drawn again.
     */
    private boolean dirty = true;

    /**
     * Repaints the minimap when the editor scrolls.
     */
    private final ChangeListener scrollListener = e -> this.repaint();

    /**
     * Constructor.
     *
     * @param syntax The document that is pictured.
     * @param view The view whose editor is scrolled.
     */
    public CodeMinimap(SyntaxHighlighter syntax, CodeEditorView view)
    {
        this.syntax = syntax;
        this.view = view;
        // The width is fixed at 120 pixels. The height of 0 is only a hint; the layout sets the
        // real height.
        this.setPreferredSize(new Dimension(MINIMAP_WIDTH, 0));

        // Attribute changes count too. Highlighting changes colours without changing text, and the
        // picture is drawn in those colours.
        this.syntax.addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                CodeMinimap.this.markDirty();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                CodeMinimap.this.markDirty();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                CodeMinimap.this.markDirty();
            }
        });

        MouseAdapter scroller = new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                CodeMinimap.this.scrollTo(e.getY());
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                CodeMinimap.this.scrollTo(e.getY());
            }
        };
        // A press arrives as a mouse event and a drag as a motion event, so the same adapter is
        // registered for both.
        this.addMouseListener(scroller);
        this.addMouseMotionListener(scroller);
    }

    /**
     * Sets the scroll pane of the editor, whose visible part is marked and scrolled.
     *
     * @param scrollPane The scroll pane.
     */
    public void setScrollPane(JScrollPane scrollPane)
    {
        // The old viewport is detached first, so it stops repainting this minimap.
        if(this.scrollPane != null)
        {
            this.scrollPane.getViewport().removeChangeListener(this.scrollListener);
        }

        this.scrollPane = scrollPane;
        // The scroll pane must not be null, since its viewport is used at once.
        this.scrollPane.getViewport().addChangeListener(this.scrollListener);
        this.repaint();
    }

    /**
     * Marks the picture to be drawn again, and repaints.
     */
    public void markDirty()
    {
        this.dirty = true;
        this.repaint();
    }

    /**
     * Paints the picture and marks the visible part.
     *
     * @param g The graphics to paint with.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        // A BufferedImage cannot have a width or height of 0, so nothing is drawn until the
        // component has a size.
        if(this.getWidth() <= 0 || this.getHeight() <= 0)
        {
            return;
        }

        // The picture is as large as the component, so a resize also forces a redraw.
        if(this.dirty || this.picture == null || this.picture.getWidth() != this.getWidth() || this.picture.getHeight() != this.getHeight())
        {
            this.drawPicture();
            this.dirty = false;
        }

        g.drawImage(this.picture, 0, 0, null);

        int editorHeight = this.view.getEditorPane().getHeight();
        if(this.scrollPane != null && editorHeight > 0)
        {
            Rectangle visible = this.scrollPane.getViewport().getViewRect();
            Element root = this.syntax.getDefaultRootElement();
            int top = root.getElementIndex(this.view.getEditorPane().viewToModel2D(visible.getLocation()));
            // The last pixel row of the view, at y + height - 1, is still inside it. That row
            // gives the last visible line.
            int bottom = root.getElementIndex(this.view.getEditorPane().viewToModel2D(new Point(visible.x, visible.y + visible.height - 1)));

            g.setColor(VISIBLE_PART_COLOUR);
            g.fillRect(0, (int) (top * this.getLineHeight()), this.getWidth(), Math.max(2, (int) ((bottom + 1 - top) * this.getLineHeight())));
        }
    }

    /**
     * Draws the picture of the document: one row of the line height for each line, one pixel for each character
     * that is not white space, in the colour it is highlighted with.
     */
    private void drawPicture()
    {
        this.picture = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = this.picture.createGraphics();
        g.setColor(this.view.getEditorPane().getBackground());
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        Element root = this.syntax.getDefaultRootElement();
        double lineHeight = this.getLineHeight();

        try
        {
            for(int line = 0; line < root.getElementCount(); line++)
            {
                Element lineElement = root.getElement(line);
                int y = (int) (line * lineHeight);
                // A pixel is left between rows. With a line height of 3, each row is 2 pixels
                // tall. Below a line height of 2, rows are 1 pixel tall and touch.
                int height = Math.max(1, (int) lineHeight - 1);

                for(int run = 0; run < lineElement.getElementCount(); run++)
                {
                    Element runElement = lineElement.getElement(run);
                    int start = runElement.getStartOffset();
                    // The last element ends one past the document length, at the document's
                    // implied final newline, so the end is clamped.
                    int end = Math.min(runElement.getEndOffset(), this.syntax.getLength());
                    String text = this.syntax.getText(start, Math.max(0, end - start));

                    g.setColor(StyleConstants.getForeground(runElement.getAttributes()));
                    // Columns count characters, with a tab as one. Text past the 120th character
                    // falls outside the picture.
                    int column = start - lineElement.getStartOffset();
                    for(int i = 0; i < text.length(); i++)
                    {
                        if(!Character.isWhitespace(text.charAt(i)))
                        {
                            g.fillRect(column + i, y, 1, height);
                        }
                    }
                }
            }
        }
        catch (BadLocationException e)
        {
        }

        g.dispose();
    }

    /**
     * Gets the height of a line in the picture, so that the whole document fits.
     *
     * @return The line height.
     */
    private double getLineHeight()
    {
        // For example, at a height of 600, 100 lines get the cap of 3 pixels each, while 1200
        // lines get 0.5. The root always has at least one line, so the division never divides by
        // zero.
        return Math.min(MAX_LINE_HEIGHT, (double) this.getHeight() / this.syntax.getDefaultRootElement().getElementCount());
    }

    /**
     * Scrolls the editor so that the part of the document at a height of the minimap is in the middle.
     *
     * @param y The height in the minimap.
     */
    private void scrollTo(int y)
    {
        if(this.scrollPane == null)
        {
            return;
        }

        JViewport viewport = this.scrollPane.getViewport();
        int editorHeight = this.view.getEditorPane().getHeight();
        Element root = this.syntax.getDefaultRootElement();
        // A click above the first line or below the last is clamped to that line.
        int line = Math.max(0, Math.min((int) (y / this.getLineHeight()), root.getElementCount() - 1));
        int target;
        try
        {
            // The line's top is placed half a viewport above the target, which puts the line in
            // the middle of the view.
            target = (int) this.view.getEditorPane().modelToView2D(root.getElement(line).getStartOffset()).getY() - viewport.getHeight() / 2;
        }
        catch (BadLocationException e)
        {
            return;
        }
        // The target stays between 0 and the last position that still fills the viewport. When the
        // text is shorter than the viewport, max gives 0.
        target = Math.max(0, Math.min(target, editorHeight - viewport.getHeight()));

        // The horizontal scroll position is kept.
        viewport.setViewPosition(new Point(viewport.getViewPosition().x, target));
    }
}
