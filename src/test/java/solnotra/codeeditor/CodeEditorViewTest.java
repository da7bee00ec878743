/*
 * Drives CodeEditorView the way a host does, by building it on the event thread, setting its text
 * and dispatching key and mouse events straight to its components. One frame is shown once in
 * light mode, and before each test a fresh view, wrapped in a JScrollPane with its minimap to the
 * east, replaces the previous one. Tests change state through onEdt, type with type and press, let
 * queued editor work run with settle, and then read back document attributes, the popup JWindows
 * or pixels painted into a BufferedImage. Popups are disposed after each test and all windows
 * after the last one.
 */
package solnotra.codeeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import solnotra.ui.BalfLafManager;

/**
 * The code editor's features, each tried through CodeEditorView as a host uses it: a JScrollPane wrapper in a shown window,
 * setText, and keys typed into the editor pane.
 */
class CodeEditorViewTest
{
    /**
     * Expected light-mode foregrounds for keywords, variables, quoted text and comments, compared
     * with colours read from the document's character attributes.
     */
    static final Color KEYWORD = new Color(135, 16, 148), VAR = new Color(255, 138, 0), QUOTE = new Color(0, 128, 0), COMMENT = new Color(170, 170, 170);

    /**
     * Shared by all tests; view and scroll are instance fields, so each test gets its own.
     */
    static JFrame frame;
    CodeEditorView view;
    JScrollPane scroll;

    @BeforeAll
    static void showWindow() throws Exception
    {
        onEdt(() ->
        {
            // Light mode is set before any editor exists, so the light-mode colours above are the
            // ones expected.
            BalfLafManager.getInstance().toggleDarkMode(false);
            frame = new JFrame("CodeEditorViewTest");
            frame.setBounds(0, 0, 500, 400);
            frame.setVisible(true);
        });
    }

    @BeforeEach
    void placeEditor() throws Exception
    {
        onEdt(() ->
        {
            // The tests below expect both " and ' to start quoted text and $x to be coloured as a
            // variable.
            this.view = new CodeEditorView("\"'", "$", true);
            this.scroll = new JScrollPane();
            this.view.setWrapper(this.scroll);
            // Clearing the shared content pane drops the previous test's editor and minimap before
            // the new ones are added.
            frame.getContentPane().removeAll();
            frame.getContentPane().add(this.scroll, BorderLayout.CENTER);
            frame.getContentPane().add(this.view.getMinimapComponent(), BorderLayout.EAST);
            frame.validate();
            this.view.getEditorPane().requestFocusInWindow();
        });
        // Focus arrives asynchronously, so the test waits, for up to five seconds, until the frame
        // is active and the editor pane owns focus before any typing.
        waitFor(() -> frame.isActive() && this.view.getEditorPane().isFocusOwner());
    }

    @AfterEach
    void closePopups() throws Exception
    {
        onEdt(() ->
        {
            // Tooltips and the autocomplete list are JWindows; disposing them keeps popupItems
            // from finding a popup left over from the previous test.
            for(Window w : Window.getWindows())
            {
                if(w instanceof JWindow)
                {
                    w.dispose();
                }
            }
        });
    }

    @AfterAll
    static void disposeWindows() throws Exception
    {
        onEdt(() ->
        {
            for(Window w : Window.getWindows())
            {
                w.dispose();
            }
        });
    }

    @Test
    void highlightsTokensAndRecolours() throws Exception
    {
        onEdt(() ->
        {
            this.view.setLineCommentMarkers("//");
            this.view.setBlockCommentMarkers("/*", "*/");
            this.view.addKeyword("if", this.view.DEFAULT_KEYWORD);
            this.view.setContextSeparator("::");
            this.view.addContextualKeyword("colour", "widget", Color.ORANGE);
            this.view.setText("if $x \"s\" // c\n/* a\nb */ widget::colour colour other::colour");
        });
        settle();
        String text = this.view.getText();

        // In "if $x \"s\" // c" the leading "if" is a keyword, and "$", the opening quote and both
        // comment openers each take their own colour.
        assertEquals(KEYWORD, this.colourAt(0));
        assertEquals(VAR, this.colourAt(text.indexOf('$')));
        assertEquals(QUOTE, this.colourAt(text.indexOf('"')));
        assertEquals(COMMENT, this.colourAt(text.indexOf("//")));
        assertEquals(COMMENT, this.colourAt(text.indexOf("/*")));
        assertEquals(COMMENT, this.colourAt(text.indexOf("b */")));
        assertEquals(Color.BLACK, this.colourAt(text.indexOf("widget")));
        // The contextual keyword is coloured only after "widget::": the c at "::colour" + 2 is
        // orange, while the standalone " colour" and the one after "other::" stay plain black.
        assertEquals(Color.ORANGE, this.colourAt(text.indexOf("::colour") + 2));
        assertEquals(Color.BLACK, this.colourAt(text.indexOf(" colour") + 1));
        assertEquals(Color.BLACK, this.colourAt(text.indexOf("other::colour") + 7));

        onEdt(() ->
        {
            this.view.setAttributeColor(CodeEditorView.ATTR_TYPE.Keyword, Color.BLUE);
            this.view.setForeground(new Color(0, 0, 200));
            this.view.setFontSize(30);
        });
        settle();
        assertEquals(Color.BLUE, this.colourAt(0));
        assertEquals(30, StyleConstants.getFontSize(this.attributesAt(text.indexOf('$'))));

        // No settle follows the toggle, so the dark palette must already be applied when
        // toggleDarkMode returns; its keyword colour replaces the custom blue.
        onEdt(() -> BalfLafManager.getInstance().toggleDarkMode(true));
        assertEquals(new Color(255, 85, 114), this.colourAt(0));
        assertEquals(new Color(102, 217, 239), this.colourAt(text.indexOf('$')));
        // A foreground set in dark mode still shows white for plain text, and that foreground only
        // appears once light mode is back, while blue returns for keywords.
        onEdt(() -> this.view.setForeground(new Color(0, 0, 100)));
        assertEquals(Color.WHITE, this.colourAt(text.indexOf("widget")));
        onEdt(() -> BalfLafManager.getInstance().toggleDarkMode(false));
        assertEquals(Color.BLUE, this.colourAt(0));
        assertEquals(new Color(0, 0, 100), this.colourAt(text.indexOf("widget")));
    }

    @Test
    void autocompleteShowsChoosesAndInserts() throws Exception
    {
        onEdt(() ->
        {
            this.view.setLineCommentMarkers("//");
            this.view.addAutoCompleteItem("println", CodeEditorView.AutoCompleteItemType.Function);
            this.view.addAutoCompleteItem("private", CodeEditorView.AutoCompleteItemType.Keyword);
            this.view.addAutoCompleteItem("return", CodeEditorView.AutoCompleteItemType.Keyword);
            this.view.setModuleSeparator("->");
            this.view.addAutoCompleteModuleMethod("form", CodeEditorView.AutoCompleteItemType.Type, "getValues", CodeEditorView.AutoCompleteItemType.Function);
            this.view.addContextualAutoCompleteMethod("fs", "::", "walk", CodeEditorView.AutoCompleteItemType.Function);
        });

        type("pr");
        List<String> items = popupItems();
        // Both matches of "pr" show, in no fixed order, so the rows are compared as a set and the
        // first row is taken as chosen.
        assertEquals(Set.of("println", "private"), Set.copyOf(items));
        assertEquals(items.get(0), chosenItem());
        press(KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        // Two presses of Down with two rows leave the second row chosen, so the choice does not
        // wrap around, and Up moves back to the first.
        press(KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        assertEquals(items.get(1), chosenItem());
        press(KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
        assertEquals(items.get(0), chosenItem());
        press(KeyEvent.VK_ENTER, '\n');
        // Accepting a Function adds "()", while a Keyword is inserted bare.
        assertEquals(items.get(0).equals("println") ? "println()" : "private", this.view.getText());
        assertEquals(List.of(), popupItems());

        onEdt(() -> this.view.setText(""));
        type("form-");
        // With "->" as separator, typing "form-" offers the method with the rest of the separator
        // in front of it.
        assertEquals(List.of(">getValues"), popupItems());
        press(KeyEvent.VK_TAB, '\t');
        assertEquals("form->getValues()", this.view.getText());
        // Offset 16 falls between the parentheses of "form->getValues()", which is 17 characters
        // long.
        assertEquals(16, this.view.getCaretPosition());

        onEdt(() -> this.view.setText(""));
        type("fs::w");
        assertEquals(List.of("fs::walk"), popupItems());
        press(KeyEvent.VK_ENTER, '\n');
        assertEquals("fs::walk()", this.view.getText());

        onEdt(() -> this.view.setText(""));
        // Prefixes typed inside a line comment or a quoted string open no popup.
        type("// pr\n\"pr\"");
        assertEquals(List.of(), popupItems());

        type("\npriv");
        assertEquals(List.of("private"), popupItems());
        press(KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
        assertEquals(List.of(), popupItems());
    }

    @Test
    void autocompleteReturnsAfterBackspaceAndBracketsModuleMethods() throws Exception
    {
        onEdt(() ->
        {
            this.view.addAutoCompleteItem("public", CodeEditorView.AutoCompleteItemType.Keyword);
            this.view.addAutoCompleteModuleMethod("Math", CodeEditorView.AutoCompleteItemType.Type, "sqrt", CodeEditorView.AutoCompleteItemType.Function);
        });
        type("pub");
        press(KeyEvent.VK_BACK_SPACE, '\b');
        type("b");
        assertEquals(List.of("public"), popupItems());

        onEdt(() -> this.view.setText(""));
        type("Math");
        press(KeyEvent.VK_ENTER, '\n');
        // No module separator is set in this test, and accepting after "Math" gives "Math.sqrt()".
        assertEquals("Math.sqrt()", this.view.getText());

        onEdt(() ->
        {
            this.view.setText("x c");
            this.view.setCaretPosition(2);
        });
        // With the caret before "c" in "x c", typing "publi" gives "x publi|c"; accepting turns
        // the whole word, the trailing c included, into "public".
        type("publi");
        assertEquals(List.of("public"), popupItems());
        press(KeyEvent.VK_ENTER, '\n');
        assertEquals("x public", this.view.getText());
    }

    @Test
    void autoCompletionRulesInsertUnlessBlockedOrEscaped() throws Exception
    {
        onEdt(() ->
        {
            this.view.addAutoCompletionRule("if", "() {}", -4, "end");
            this.view.addAutoCompletionRule("do", "end", 0);
            this.view.setText("");
        });
        type("x if ");
        // The "if" rule appends "() {}" after the typed space, and the caret goes 4 back from its
        // end: 10 - 4 = 6, between the parentheses.
        assertEquals("x if () {}", this.view.getText());
        assertEquals(6, this.view.getCaretPosition());

        onEdt(() -> this.view.setText(""));
        // Here "if" follows "end", the rule's fourth argument, and is not completed; the "do" rule
        // adds "end" after the newline, leaving the caret at the end, 13.
        type("end if do\n");
        assertEquals("end if do\nend", this.view.getText());
        assertEquals(13, this.view.getCaretPosition());

        onEdt(() -> this.view.setText(""));
        type("if");
        // Escape right after "if" stops that one from completing, while the second "if" typed
        // afterwards is still completed.
        press(KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
        type(" if ");
        assertEquals("if if () {}", this.view.getText());
    }

    @Test
    void undoRedoClipboardAndTabIndent() throws Exception
    {
        onEdt(() ->
        {
            this.view.setText("one\ntwo\nthree");
            this.view.setCaretPosition(13);
        });
        // The caret at 13 is the end of the text, so "!" goes after "three".
        type("!");
        onEdt(this.view::undo);
        assertEquals("one\ntwo\nthree", this.view.getText());
        onEdt(this.view::redo);
        assertEquals("one\ntwo\nthree!", this.view.getText());

        onEdt(() ->
        {
            this.view.getEditorPane().select(0, 4);
            // Cutting "one\n" and pasting it at offset 4, just after "two\n", swaps the first two
            // lines; this uses the system clipboard.
            this.view.cut();
            this.view.setCaretPosition(4);
            this.view.paste();
        });
        assertEquals("two\none\nthree!", this.view.getText());

        onEdt(() ->
        {
            this.view.selectAll();
            this.view.copy();
            this.view.setCaretPosition(0);
            this.view.paste();
        });
        assertEquals("two\none\nthree!two\none\nthree!", this.view.getText());

        onEdt(() -> this.view.getEditorPane().select(1, 5));
        // A selection from 1 to 5 spans lines one and two, and Tab indents each of them by two
        // spaces instead of replacing the selection.
        press(KeyEvent.VK_TAB, '\t');
        assertEquals("  two\n  one\nthree!two\none\nthree!", this.view.getText());
    }

    @Test
    void undoWorksFromTheStartRecoloursAndSkipsLoadedText() throws Exception
    {
        onEdt(() -> this.view.setBlockCommentMarkers("/*", "*/"));
        type("a\nb");
        onEdt(() -> this.view.setCaretPosition(0));
        type("/*");
        onEdt(() ->
        {
            this.view.undo();
            this.view.undo();
        });
        assertEquals("a\nb", this.view.getText());
        assertEquals(List.of(Color.BLACK, Color.BLACK), this.colours(0, 2));
        onEdt(() ->
        {
            this.view.redo();
            this.view.redo();
        });
        assertEquals(COMMENT, this.colourAt(4));

        onEdt(() ->
        {
            this.view.setText("new");
            // Text put in by setText is not undone, and it stays "new".
            this.view.undo();
        });
        assertEquals("new", this.view.getText());

        onEdt(() ->
        {
            this.view.addAutoCompletionRule("function", "main() {\n    \n}", -2);
            this.view.clearUndoRedoManagers();
            // After clearUndoRedoManagers, loaded text neither triggers the "function" rule nor
            // can be undone with the platform's menu shortcut plus Z.
            this.view.setTextSafely("function greet() {}");
            JTextPane pane = this.view.getEditorPane();
            pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, 0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), KeyEvent.VK_Z, KeyEvent.CHAR_UNDEFINED));
        });
        assertEquals("function greet() {}", this.view.getText());
    }

    @Test
    void commentsLinesAndMoves() throws Exception
    {
        onEdt(() ->
        {
            this.view.setText("a\nb\nc");
            // The range from 0 to 3 ends on the newline after "b", so lines one and two are
            // commented and "c" is not.
            this.view.commentLines(0, 3, "//");
        });
        assertEquals("//a\n//b\nc", this.view.getText());

        onEdt(() -> this.view.uncommentLines(0, 7, "//"));
        assertEquals("a\nb\nc", this.view.getText());

        onEdt(() ->
        {
            this.view.setText("//a\n//b\n//c");
            // In "//a\n//b\n//c", offset 5 lies inside line two and 11 is the end, so lines two
            // and three are uncommented.
            this.view.uncommentLines(5, 11, "//");
        });
        assertEquals("//a\nb\nc", this.view.getText());

        onEdt(() ->
        {
            this.view.setText("//a\n//b\n//c");
            // An end offset of 4, the start of line two, leaves line two out of the range.
            this.view.uncommentLines(0, 4, "//");
            this.view.goToLine(3);
        });
        assertEquals("a\n//b\n//c", this.view.getText());
        assertEquals(6, this.view.getCaretPosition());

        // setText is called here from the test thread, and after settle the text is in place.
        this.view.setText("off the EDT");
        settle();
        assertEquals("off the EDT", this.view.getText());

        // setTextSafely keeps accented letters and a surrogate-pair emoji unchanged.
        onEdt(() -> this.view.setTextSafely("héllo 😀\nx"));
        assertEquals("héllo 😀\nx", this.view.getText());
    }

    @Test
    void commentsTheCaretLineAtALineEndAndTheTextEnd() throws Exception
    {
        onEdt(() ->
        {
            this.view.setText("a\nb\nc");
            // An empty range at 3, the newline ending "b", comments line two; 7 is then the end of
            // "a\n//b\nc", which comments line three.
            this.view.commentLines(3, 3, "//");
            this.view.commentLines(7, 7, "//");
        });
        assertEquals("a\n//b\n//c", this.view.getText());

        onEdt(() ->
        {
            // Offset 5 is the newline after "//b" and 7 the end of "a\nb\n//c", so each call
            // uncomments just the caret's line.
            this.view.uncommentLines(5, 5, "//");
            this.view.uncommentLines(7, 7, "//");
        });
        assertEquals("a\nb\nc", this.view.getText());
    }

    @Test
    void lineNumbersFollowLinesCaretAndClicks() throws Exception
    {
        List<Integer> clicked = new ArrayList<>();
        onEdt(() ->
        {
            this.view.setHighlightedLineNumberColour(Color.RED);
            this.view.setUnhighlightedLineNumberColour(Color.BLUE);
            this.view.addLineNumberClickListener(clicked::add);
            // The first line of 300 characters wraps over several rows, while b, c and d each fit
            // in one.
            this.view.setText("long ".repeat(60) + "\nb\nc\nd");
            this.view.setCaretPosition(this.view.getText().indexOf('c'));
            this.view.addSpecialLine(4);
        });
        settle();

        int[] tops = new int[5];
        onEdt(() ->
        {
            for(int line = 0; line < 4; line++)
            {
                tops[line] = this.lineTop(line);
            }
            // The editor's height closes the last line, so tops[line + 1] bounds every line, the
            // fourth included.
            tops[4] = this.view.getEditor().getHeight();
        });
        assertTrue(tops[1] - tops[0] > 2 * (tops[2] - tops[1]), "the first line wraps");

        BufferedImage gutter = paint(this.view.getEditor());
        for(int line = 0; line < 4; line++)
        {
            // Line two, "b", fills one row, so its height stands for a single row, against which
            // each line's number is checked.
            int rowHeight = tops[2] - tops[1];
            // Only line three, which holds the caret, shows the highlight colour, and no number
            // colour is painted below a line's first row.
            assertEquals(line == 2, hasColour(gutter, Color.RED, tops[line], tops[line] + rowHeight), "highlight on line " + (line + 1));
            assertEquals(line != 2, hasColour(gutter, Color.BLUE, tops[line], tops[line] + rowHeight), "number on line " + (line + 1));
            assertFalse(hasColour(gutter, Color.BLUE, tops[line] + rowHeight, tops[line + 1]), "nothing below line " + (line + 1));
        }

        onEdt(() -> this.view.removeSpecialLine(4));
        assertFalse(this.view.hasSpecialLine(4));
        BufferedImage unmarked = paint(this.view.getEditor());
        assertNotEquals(countColours(gutter, tops[3], tops[4]), countColours(unmarked, tops[3], tops[4]));

        onEdt(() ->
        {
            JComponent editor = this.view.getEditor();
            editor.dispatchEvent(new MouseEvent(editor, MouseEvent.MOUSE_CLICKED, 0, 0, 5, tops[1] + 2, 1, false));
            // Just below tops[1] is line two and just above it the last wrapped row of line one,
            // so the listener receives 1-based numbers 2 and 1.
            editor.dispatchEvent(new MouseEvent(editor, MouseEvent.MOUSE_CLICKED, 0, 0, 5, tops[1] - 2, 1, false));
        });
        assertEquals(List.of(2, 1), clicked);
    }

    @Test
    void minimapShowsTheTextAndScrollsTheEditor() throws Exception
    {
        onEdt(() ->
        {
            this.view.addKeyword("if", this.view.DEFAULT_KEYWORD);
            this.view.setText("if x\n".repeat(200));
            this.view.setCaretPosition(0);
        });
        settle();
        // The minimap component sits in the frame from placeEditor, but it is not showing until
        // enabled.
        assertFalse(this.view.getMinimapComponent().isShowing());

        onEdt(() ->
        {
            this.view.setMinimapEnabled(true);
            frame.validate();
        });
        JComponent minimap = this.view.getMinimapComponent();
        assertTrue(minimap.isShowing());
        // At the top the marked visible region covers pixel (0, 0), so the keyword's own colour is
        // not seen there.
        assertNotEquals(KEYWORD.getRGB(), paint(minimap).getRGB(0, 0), "the visible part is marked");

        onEdt(() -> minimap.dispatchEvent(new MouseEvent(minimap, MouseEvent.MOUSE_PRESSED, 0, 0, 5, minimap.getHeight() - 1, 1, false)));
        settle();
        JTextPane pane = this.view.getEditorPane();
        // Pressing at the minimap's last row scrolls to the end, where the view's y is the pane
        // height minus the viewport height.
        assertEquals(pane.getHeight() - this.scroll.getViewport().getHeight(), this.scroll.getViewport().getViewPosition().y);
        assertEquals(KEYWORD.getRGB(), paint(minimap).getRGB(0, 0));

        onEdt(() ->
        {
            this.view.setCaretPosition(this.view.getDocument().getLength());
            // Inserting "x" turns the first "if" into "xif", which is no longer a keyword; no
            // settle follows, so the paint reads the state right after the insert.
            this.view.getDocument().insertString(0, "x", null);
        });
        assertEquals(Color.BLACK.getRGB(), paint(minimap).getRGB(0, 0));
    }

    @Test
    void minimapFollowsWrappedLines() throws Exception
    {
        onEdt(() ->
        {
            this.view.setText(("word ".repeat(20) + "\n").repeat(40) + "x\n".repeat(60));
            this.view.setCaretPosition(0);
            this.view.setMinimapEnabled(true);
            frame.validate();
        });
        settle();
        int[] shownLines = new int[1];
        onEdt(() ->
        {
            // Counts logical lines whose first row starts inside the viewport; each of the first
            // 40 lines wraps.
            while(this.lineTop(shownLines[0]) < this.scroll.getViewport().getHeight())
            {
                shownLines[0]++;
            }
        });
        JComponent minimap = this.view.getMinimapComponent();
        BufferedImage picture = paint(minimap);
        int background = picture.getRGB(4, picture.getHeight() - 1);
        // The test expects three minimap pixels per logical line, wrapped or not, with the marked
        // visible area ending exactly at 3 * shownLines.
        assertNotEquals(background, picture.getRGB(4, 3 * shownLines[0] - 1));
        assertEquals(background, picture.getRGB(4, 3 * shownLines[0]));

        int[] lineToTop = new int[1];
        onEdt(() ->
        {
            minimap.dispatchEvent(new MouseEvent(minimap, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 3 * 60 + 1, 1, false));
            lineToTop[0] = this.lineTop(60) - this.scroll.getViewport().getViewPosition().y;
        });
        assertEquals(this.scroll.getViewport().getHeight() / 2, lineToTop[0]);
    }

    @Test
    void tooltipsHoverAndInformationWindowClicks() throws Exception
    {
        List<String> hovered = new ArrayList<>();
        AtomicReference<String> clicked = new AtomicReference<>();
        onEdt(() ->
        {
            // A delay of 0 lets the tooltip show as soon as a word is hovered.
            this.view.setTooltipShowDelay(0);
            this.view.setTooltipInfo("print", word -> "Prints " + word);
            this.view.setHoverWordListener(new CodeEditorView.HoverWordListener()
            {
                public void onHoverWord(String word)
                {
                    hovered.add(word);
                }

                public void onHoverCleared()
                {
                }
            });
            this.view.setInformationWindowClickClickListener((word, e) -> clicked.set(word));
            this.view.setText("print x");
        });
        settle();

        onEdt(() ->
        {
            JTextPane pane = this.view.getEditorPane();
            Rectangle r = pane.modelToView2D(2).getBounds();
            // The point is the middle of the character at offset 2, inside "print".
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_MOVED, 0, 0, r.x, r.y + r.height / 2, 0, false));
        });
        assertEquals(List.of("print"), hovered);

        AtomicReference<JLabel> tooltip = new AtomicReference<>();
        // The tooltip appears on its own, so the test polls, for up to five seconds, the visible
        // JWindows for a label holding the text from setTooltipInfo.
        waitFor(() ->
        {
            for(Window w : Window.getWindows())
            {
                if(w instanceof JWindow && w.isVisible())
                {
                    for(Component c : all(((JWindow) w).getContentPane()))
                    {
                        if(c instanceof JLabel && ((JLabel) c).getText().contains("Prints print"))
                        {
                            tooltip.set((JLabel) c);
                        }
                    }
                }
            }
            return tooltip.get() != null;
        });

        onEdt(() -> tooltip.get().dispatchEvent(new MouseEvent(tooltip.get(), MouseEvent.MOUSE_CLICKED, 0, 0, 3, 3, 1, false)));
        assertEquals("print", clicked.get());
    }

    @Test
    void blockCommentsFollowTypingAcrossLines() throws Exception
    {
        onEdt(() ->
        {
            this.view.setBlockCommentMarkers("/*", "*/");
            this.view.setText("a\nb\nc");
            this.view.setCaretPosition(0);
        });
        type("/*");
        assertEquals(List.of(COMMENT, COMMENT, COMMENT), this.colours(0, 4, 6));

        onEdt(() -> this.view.setCaretPosition(5));
        type("*/");
        assertEquals(List.of(COMMENT, COMMENT, Color.BLACK), this.colours(0, 4, 8));

        onEdt(() -> this.view.setCaretPosition(2));
        press(KeyEvent.VK_BACK_SPACE, '\b');
        press(KeyEvent.VK_BACK_SPACE, '\b');
        assertEquals("a\nb*/\nc", this.view.getText());
        assertEquals(List.of(Color.BLACK, Color.BLACK, Color.BLACK), this.colours(0, 2, 6));
    }

    @Test
    void stringsAndCommentsEndWhereTheyShould() throws Exception
    {
        onEdt(() ->
        {
            this.view.setLineCommentMarkers("//", "#");
            // The text holds an escaped quote and "//" inside a string, an unclosed ' on the
            // second line, and a "#" comment holding a quote on the third.
            this.view.setText("\"a\\\"b // x\" y\n'open\nz # \"q\nw");
        });
        settle();
        String text = this.view.getText();

        assertEquals(List.of(QUOTE, QUOTE, Color.BLACK), this.colours(text.indexOf("\\\""), text.indexOf("//"), text.indexOf('y')));
        // A quote left open ends with its line, so "z" on the next line is plain.
        assertEquals(List.of(QUOTE, Color.BLACK), this.colours(text.indexOf("open"), text.indexOf('z')));
        assertEquals(List.of(COMMENT, Color.BLACK), this.colours(text.indexOf("\"q"), text.indexOf('w')));
    }

    @Test
    void fontSettersRestyleTheText() throws Exception
    {
        onEdt(() ->
        {
            this.view.addKeyword("if", this.view.DEFAULT_KEYWORD);
            this.view.setText("if x");
        });
        settle();

        onEdt(() -> this.view.setAttributeFontStyle(CodeEditorView.ATTR_TYPE.Keyword, java.awt.Font.ITALIC));
        // The keyword at 0 becomes italic only; bold is not added with it.
        assertTrue(StyleConstants.isItalic(this.attributesAt(0)));
        assertFalse(StyleConstants.isBold(this.attributesAt(0)));

        onEdt(() ->
        {
            this.view.makeBold(true);
            this.view.setFontName("Serif");
        });
        // Offset 3 is the plain "x", so bold and the font family apply to text that is not a
        // keyword.
        assertTrue(StyleConstants.isBold(this.attributesAt(3)));
        assertEquals("Serif", StyleConstants.getFontFamily(this.attributesAt(3)));
    }

    List<Color> colours(int... positions) throws Exception
    {
        List<Color> out = new ArrayList<>();
        for(int position : positions)
        {
            // Each position is read in its own event-thread round trip through colourAt.
            out.add(this.colourAt(position));
        }
        return out;
    }

    /**
     * The top of a line's first row in the editor.
     */
    int lineTop(int line) throws Exception
    {
        // Lines are counted from 0 here; the bounds of a line's first character give the top of
        // its first row.
        int start = this.view.getDocument().getDefaultRootElement().getElement(line).getStartOffset();
        return this.view.getEditorPane().modelToView2D(start).getBounds().y;
    }

    Color colourAt(int position) throws Exception
    {
        return StyleConstants.getForeground(this.attributesAt(position));
    }

    javax.swing.text.AttributeSet attributesAt(int position) throws Exception
    {
        AtomicReference<javax.swing.text.AttributeSet> attributes = new AtomicReference<>();
        // The read runs on the event thread and relies on the editor's document being a
        // StyledDocument.
        onEdt(() -> attributes.set(((StyledDocument) this.view.getDocument()).getCharacterElement(position).getAttributes()));
        return attributes.get();
    }

    static BufferedImage paint(JComponent component) throws Exception
    {
        // The image takes the component's current size, so the component must be laid out with a
        // nonzero size first.
        BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() ->
        {
            var g = image.createGraphics();
            component.paint(g);
            g.dispose();
        });
        return image;
    }

    static boolean hasColour(BufferedImage image, Color colour, int fromY, int toY)
    {
        return countColour(image, colour, fromY, toY) > 0;
    }

    static int countColour(BufferedImage image, Color colour, int fromY, int toY)
    {
        int count = 0;
        // The row range is clipped to the image, and only exact RGB matches count.
        for(int y = Math.max(0, fromY); y < Math.min(toY, image.getHeight()); y++)
        {
            for(int x = 0; x < image.getWidth(); x++)
            {
                count += image.getRGB(x, y) == colour.getRGB() ? 1 : 0;
            }
        }
        return count;
    }

    static long countColours(BufferedImage image, int fromY, int toY)
    {
        List<Integer> colours = new ArrayList<>();
        // Unlike countColour, fromY is not clipped at 0.
        for(int y = fromY; y < Math.min(toY, image.getHeight()); y++)
        {
            for(int x = 0; x < image.getWidth(); x++)
            {
                colours.add(image.getRGB(x, y));
            }
        }
        // Returns how many different RGB values the band holds.
        return colours.stream().distinct().count();
    }

    static List<Component> all(Container container)
    {
        // Depth first, each container before its children, so nested popup rows are found too.
        List<Component> out = new ArrayList<>();
        for(Component c : container.getComponents())
        {
            out.add(c);
            if(c instanceof Container)
            {
                out.addAll(all((Container) c));
            }
        }
        return out;
    }

    /**
     * The rows of the visible autocomplete popup.
     */
    static List<String> popupItems() throws Exception
    {
        List<String> items = new ArrayList<>();
        onEdt(() ->
        {
            for(AutosuggestLabel label : popupLabels())
            {
                items.add(label.getText());
            }
        });
        return items;
    }

    /**
     * The chosen row of the visible autocomplete popup.
     */
    static String chosenItem() throws Exception
    {
        AtomicReference<String> chosen = new AtomicReference<>();
        onEdt(() ->
        {
            for(AutosuggestLabel label : popupLabels())
            {
                // The chosen row is told apart by this background colour.
                if(label.getBackground().equals(new Color(0, 200, 255)))
                {
                    chosen.set(label.getText());
                }
            }
        });
        return chosen.get();
    }

    static List<AutosuggestLabel> popupLabels()
    {
        // Reads Swing state, so callers run it on the event thread, as popupItems and chosenItem
        // do.
        List<AutosuggestLabel> labels = new ArrayList<>();
        for(Window w : Window.getWindows())
        {
            if(w instanceof JWindow && w.isVisible())
            {
                for(Component c : all(((JWindow) w).getContentPane()))
                {
                    if(c instanceof AutosuggestLabel)
                    {
                        labels.add((AutosuggestLabel) c);
                    }
                }
            }
        }
        return labels;
    }

    /**
     * Types the text into the focused editor pane, key by key.
     */
    void type(String text) throws Exception
    {
        for(char c : text.toCharArray())
        {
            // A newline is sent as Enter; other characters use their extended key code, with no
            // modifiers even for capitals.
            int code = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
            onEdt(() ->
            {
                key(KeyEvent.KEY_PRESSED, code, c);
                key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c);
                key(KeyEvent.KEY_RELEASED, code, c);
            });
        }
        settle();
    }

    void press(int code, char c) throws Exception
    {
        // Sends no KEY_TYPED event, which suits keys such as arrows and Escape; for Enter, Tab and
        // Backspace the character rides on the pressed event.
        onEdt(() ->
        {
            key(KeyEvent.KEY_PRESSED, code, c);
            key(KeyEvent.KEY_RELEASED, code, c);
        });
        settle();
    }

    void key(int id, int code, char c)
    {
        JTextPane pane = this.view.getEditorPane();
        pane.dispatchEvent(new KeyEvent(pane, id, System.currentTimeMillis(), 0, code, c));
    }

    interface EdtTask
    {
        void run() throws Exception;
    }

    static void onEdt(EdtTask task) throws Exception
    {
        AtomicReference<Exception> failure = new AtomicReference<>();
        // invokeAndWait blocks until the task is done, so onEdt must not be called from the event
        // thread itself.
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                task.run();
            }
            catch (Exception e)
            {
                // A checked exception is kept and rethrown on the test thread, so the test fails
                // with the original exception.
                failure.set(e);
            }
        });
        if(failure.get() != null)
        {
            throw failure.get();
        }
    }

    /**
     * Lets the work that the editor queued on the event thread run.
     */
    static void settle() throws Exception
    {
        // Three empty round trips let work the editor queued with invokeLater run, along with work
        // that work queues, up to three rounds deep.
        for(int i = 0; i < 3; i++)
        {
            onEdt(() -> { });
        }
    }

    static void waitFor(BooleanSupplier condition) throws Exception
    {
        // The condition is checked on the event thread every 10 milliseconds for up to five
        // seconds, and the test fails if it is still false.
        long end = System.currentTimeMillis() + 5000;
        boolean[] met = new boolean[1];
        do
        {
            onEdt(() -> met[0] = condition.getAsBoolean());
            if(!met[0])
            {
                Thread.sleep(10);
            }
        }
        while(!met[0] && System.currentTimeMillis() < end);
        assertTrue(met[0], "condition met in time");
    }
}
