package solnotra.codeeditor;

import solnotra.ui.BalfLafManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PrinterException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.Utilities;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * A class that renders the syntax highlighted code editor. 
 *
 */
public class CodeEditorView
{
    public final String DEFAULT_FONT_FAMILY = "Monospaced";
    public final int DEFAULT_FONT_SIZE = 18;

    /**
     * The list of syntax attributes
     */
    public enum ATTR_TYPE { Normal, Comment, Quote, Keyword, Function, Heredoc, Bool, Var, Doc, Type, Special };

    /**
     * The list of possible types of autocomplete. Similar to the ATTR_TYPE.
     */
    public enum AutoCompleteItemType { Keyword, Type, Function, Variable, Doc };

    /**
     * The default styles for the various text components that are shown on the screen.
     */
    public SimpleAttributeSet DEFAULT_NULL, DEFAULT_NORMAL, DEFAULT_COMMENT, DEFAULT_STRING, DEFAULT_KEYWORD, DEFAULT_PREDEFINED_FUNCTION, DEFAULT_HEREDOC, DEFAULT_BOOLEAN,
            DEFAULT_VAR, DEFAULT_DOC, DEFAULT_TYPE, DEFAULT_SPECIAL;

    /**
     * The object that interprets the syntax and highlights as it needs to.
     */
    SyntaxHighlighter mainSyntax;

    /**
     * The object that renders the line numbers.
     */
    LineNumberEditor lineNumbers;

    /**
     * The editable area.
     */
    JTextPane contentEditor;

    /**
     * The manager for undo and redo.
     */
    private final UndoManager undoManager = new UndoManager();

    /**
     * An object that manages undoing.
     */
    private UndoAction undoAction;

    /**
     * An object that managed redoing.
     */
    private RedoAction redoAction;

    /**
     * <p>Whether the undo buffer must be ignored.</p>
     * <p> For example if a massive block of new code is inserted, a single undo operation may only delete some of the
     *  characters and there are often hundreds of undo operations. This value is true when an operation to replace the
     * entire document with new code is called so large lists of undo operations are not retained.</p>
     */
    boolean dontUndo = false;

    /**
     * The starting character of module/class methods. Could be '->', '.', '@', 'r.', 'r::' etc.
     */
    private String moduleSeparator = ".";

    /**
     * <p>The characters that signal the beginning of a comment.</p>
     */
    final List<String> lineCommentMarkers = new ArrayList<>();

    /**
     * Markers for block comments.
     */
    String blockCommentStart = "", blockCommentEnd = "";

    /**
     * A map containing all the blocks that can autocomplete normal words like 'true', 'xyz'.
     */
    private final HashMap<String, AutoCompleteItemType> autoCompleteItems = new HashMap<>();

    /**
     * <p>A two dimensional map, one for the object (such as Class in PHP, or File in Java) and the next is the
     * relevant methods.</p>
     */
    private final Map<String, Map<String, AutoCompleteItemType>> moduleMethods = new HashMap<>();

    /**
     * Suggests methods when the editor is already waiting for a known word, such as fs::walk or widget->isVisible().
     */
    private final Map<String, Map<String, AutoCompleteItemType>> contextualMethods = new LinkedHashMap<>();

    /**
     * Separator characters used by contextual autocomplete categories, such as ::.
     */
    private final Set<Character> contextualSeparatorCharacters = new HashSet<>();

    /**
     * The word that was last hovered over.
     */
    String lastHoveredWord = "";

    /**
     * The position of the last tooltip.
     */
    Point lastPosition = new Point(0, 0);

    /**
     * A map of word -> how to generate its tooltip.
     */
    private final HashMap<String, Function<String, String>> tooltipInfo = new HashMap<>();

    /**
     * Tooltips for commands such as widget::colour or Class->method.
     */
    private final Map<String, Map<String, String>> contextualTooltipInfo = new HashMap<>();

    /**
     * The tooltip window itself.
     */
    private JWindow tooltipWindow;

    /**
     * A timer that triggers the tooltip.
     */
    private Timer showTooltipTimer;

    /**
     * A timer that hides the tooltip after a delay, or when moving the mouse.
     */
    private Timer hideTooltipTimer;

    /**
     * Tooltip delay in milliseconds. Default resolves to 500ms.
     */
    private int tooltipShowDelayMillis = 500;

    /**
     * Whether the Dark mode is activated. Does nothing if BalfLaf is not.
     */
    boolean darkModeEnabled = true;

    /**
     * The foreground colour
     */
    private Color foreground = Color.BLACK;

    /**
     * The background colour.
     */
    private Color background = Color.WHITE;

    /**
     * The colour of the caret.
     */
    private Color caretColor = Color.BLACK;

    /**
     * <p>When entering light mode we need to set both the base document styles and the syntax tokens.
     * Otherwise the JTextPane can keep the old dark-coloured tokens.</p>
     */
    private final EnumMap<ATTR_TYPE, Color> lightAttributeColours = new EnumMap<>(ATTR_TYPE.class);

    /**
     * The visible keyboard handling pop up menu. It is not even a menu. It is a JWindow that renders below the caret
     * when the user types word characters.
     */
    JWindow autoCompletePopup = new JWindow();

    /**
     * The current position in the autocomplete list. 0 means the first row, 1 means the second row and so on.
     */
    private int currentAutoCompletePosition = 0;

    /**
     * A list of the current autocomplete suggestions. Every time the autocomplete is recalculated, this is updated.
     */
    private List<String> autoCompleteSuggestionWords;

    /**
     * The word used by autocomplete during the previous recalculation.
     */
    private String previousAutoCompleteWord = "";

    /**
     * A timer that debounces key releases before hiding the tooltip.
     */
    private Timer autoCompleteDebounceTimer;

    /**
     * Some colours for the autocomplete UI.
     */
    Color autoCompleteHighlightBackgroundColor = new Color(0, 200, 255), autoCompleteHighlightColor = new Color(255, 255, 255), autoCompleteItemBackgroundColor = new Color(241, 241, 241, 255);

    /**
     * Listener for clicking on the info panel that pops up when hovering over functions.
     */
    private InformationWindowClickListener windowClickListener;

    /**
     * Gets set when committing to an autocomplete word to prevent any repeated autocomplete processes as the actions
     * carry out.
     */
    private boolean committingAutocomplete = false;

    /**
     * A listener for hover word event.
     */
    private HoverWordListener hoverWordListener = null;

    /**
     * Optional renderer for tooltip windows.
     */
    private PopupWindowStyler popupWindowStyler = null;

    /**
     * Whether the minimap mode is enabled.
     */
    private boolean minimapEnabled = false;

    /**
     * The Minimap component.
     */
    private CodeMinimap codeMinimap;

    /**
     * The currently installed main scroll pane, if any.
     */
    private JScrollPane currentScrollPane;

    /**
     * The currently installed wrapper, if any.
     */
    private JComponent currentWrapper;

    /**
     * Default constructor.
     */
    public CodeEditorView()
    {
        this.initialise("", "", true);
    }

    /**
     * Constructor.
     *
     * @param wordWrap Whether wordwrapping is enabled.
     */
    public CodeEditorView(boolean wordWrap)
    {
        this.initialise("", "", wordWrap);
    }

    /**
     * Constructor.
     * @param quotes The quotes the programming language uses for strings.
     * @param variables The variable symbol the programming language uses.
     * @param wordWrap Whether wordwrap is enabled.
     */
    public CodeEditorView(String quotes, String variables, boolean wordWrap)
    {
        this.initialise(quotes, variables, wordWrap);
    }

    /**
     * Font name for the operating system
     * @return Emoji font name for the operating system.
     */
    private static String emojiFontForOS()
    {
        // Matches substrings of the os.name property, so a name containing "mac" picks the Apple
        // font and one containing "win" picks the Windows font. Everything else falls back to Noto
        // Color Emoji.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("mac"))
            return "Apple Color Emoji";
        if (os.contains("win"))
            return "Segoe UI Emoji";

        return "Noto Color Emoji";
    }

    /**
     * Checks if the BalfLaf library is available.
     *
     * @return Boolean True if yes.
     */
    public static boolean isBalfLafAvailable()
    {
        // Every BalfLafManager call in this class is guarded by this check, so the editor can run
        // without that library on the classpath.
        try
        {
            Class.forName("solnotra.ui.BalfLafManager");
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Get the minimap for the editor.
     * @return Thee JComponent that provides the minimap.
     */
    public JComponent getCodeMinimap()
    {
        return this.codeMinimap;
    }

    /**
     * Checks if the user is committing to an item in the autocomplete pop up.
     *
     * @return True if they are.
     */
    public boolean isCommittingAutocomplete()
    {
        return this.committingAutocomplete;
    }

    /**
     * Gets the word at the text pane's caret position.
     *
     * @param editorPane The editorPane we are using.
     * @param pos The caret position.
     * @return The word or an empty string on error.
     */
    private String getWordAtCaret(JEditorPane editorPane, int pos)
    {
        // Returns the token under pos, using the characters accepted by isTooltipTokenChar.
        // "fs::walk" therefore comes back whole when ':' is a registered contextual separator
        // character. Any failure yields an empty string rather than an exception, because this
        // runs on every mouse move.
        try
        {
            Document doc = editorPane.getDocument();
            if(doc == null)
            {
                return "";
            }

            int length = doc.getLength();
            if(length == 0)
            {
                return "";
            }

            if(pos < 0)
            {
                return "";
            }
            // A position at or past the end is pulled back to the last character, so hovering just
            // after the final word still finds it.
            if(pos >= length)
            {
                pos = length - 1;
            }

            // The whole document text is copied on each call, and the offsets below index into
            // this copy.
            String text = doc.getText(0, length);

            int start = pos;
            int end = pos;

            // Expand left while the preceding character is a token character; start ends on the
            // first character of the token.
            while (start > 0 && this.isTooltipTokenChar(text.charAt(start - 1)))
            {
                start--;
            }

            // Expand right; end is exclusive. If the character at pos is not a token character,
            // end stays at pos.
            while (end < length && this.isTooltipTokenChar(text.charAt(end)))
            {
                end++;
            }

            // Both scans stopped at once, which means pos sits between two non-token characters.
            if(start >= end)
            {
                return "";
            }

            return text.substring(start, end).trim();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Checks if a character is a character a token can have in the tooltip.
     *
     * @param ch The character.
     *
     * @return True if the character is indeed allowed to be in the token.
     */
    private boolean isTooltipTokenChar(char ch)
    {
        // Module and contextual separator characters count as part of a token, so composite keys
        // such as "widget.colour" or "fs::walk" can be looked up in tooltipInfo. Unlike
        // isAutocompleteWordChar, '@' is not included.
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '#' || ch == '$' || this.moduleSeparator.indexOf(ch) != -1 || this.contextualSeparatorCharacters.contains(ch);
    }

    /**
     * Sets tooltip info in the map.
     *
     * @param keyword The name of the keyword
     * @param provider A provider for the tooltip.
     */
    public void setTooltipInfo(String keyword, Function<String, String> provider)
    {
        // A later call with the same keyword replaces the earlier provider. Lookups are exact and
        // case sensitive.
        tooltipInfo.put(keyword, provider);
    }

    /**
     * Sets a tooltip that is commanded by an object either side of a methods or property.
     *
     * @param word The following method or property.
     * @param precedingWord The leading object.
     * @param provider The provider for the tooltip
     */
    public void setTooltipInfo(String word, String precedingWord, Function<String, String> provider)
    {
        // Incomplete arguments are ignored rather than stored under a partial key.
        if(word == null || word.isEmpty() || precedingWord == null || precedingWord.isEmpty() || provider == null)
        {
            return;
        }

        // The key is built with the separator in force at this moment; for example "widget" + "."
        // + "colour" gives "widget.colour". Stored keys are not rebuilt if setModuleSeparator is
        // called afterwards.
        tooltipInfo.put(precedingWord + this.moduleSeparator + word, provider);
    }

    /**
     * Clears all tooltip information (plain and contextual).
     */
    public void clearTooltipInfo()
    {
        // Entries from the three-argument overload live in this same map, so they are removed as
        // well.
        tooltipInfo.clear();
    }

    /**
     * Sets delay used before showing tooltips.
     *
     * @param delayMillis Delay in milliseconds.
     */
    public void setTooltipShowDelay(int delayMillis)
    {
        // Zero is accepted and makes the tooltip appear at the timer's first opportunity.
        if(delayMillis < 0)
        {
            throw new IllegalArgumentException("Tooltip show delay cannot be negative.");
        }

        tooltipShowDelayMillis = delayMillis;
    }

    /**
     * Hide the currently shown tooltip window immediately.
     */
    public void hideTooltip()
    {
        // The pending show is cancelled first, so a tooltip cannot appear after it has been
        // hidden.
        if(showTooltipTimer != null)
        {
            showTooltipTimer.cancel();
            showTooltipTimer = null;
        }

        // Hover state is reset only once a tooltip window exists. Before the first tooltip,
        // lastHoveredWord and lastPosition are left as they are.
        if(tooltipWindow != null)
        {
            tooltipWindow.setVisible(false);
            lastHoveredWord = "";
            lastPosition = new Point(0, 0);
        }
    }

    /**
     * Initialise the object, and construct all the necessary styles and attributes.
     *
     * @param quotes The quotes the programming language uses for strings.
     * @param variables The symbol variables in the current programming language used at prefixes.
     * @param wordWrap Whether to enable word wrap
     */
    private void initialise(String quotes, String variables, boolean wordWrap)
    {
        // DEFAULT_NULL sets only a font size, with no colour or family.
        this.DEFAULT_NULL = new SimpleAttributeSet();
        StyleConstants.setFontSize(this.DEFAULT_NULL, this.DEFAULT_FONT_SIZE);

        // Each DEFAULT_* set is a fresh mutable set. setFontSize later changes their sizes in
        // place, so anything holding one of these sets sees the new size.
        this.DEFAULT_NORMAL = new SimpleAttributeSet();

        StyleConstants.setForeground(this.DEFAULT_NORMAL, Color.BLACK);
        StyleConstants.setFontFamily(this.DEFAULT_NORMAL, this.DEFAULT_FONT_FAMILY);
        StyleConstants.setFontSize(this.DEFAULT_NORMAL, this.DEFAULT_FONT_SIZE);

        this.DEFAULT_COMMENT = new SimpleAttributeSet();

        StyleConstants.setForeground(this.DEFAULT_COMMENT, new Color(170, 170, 170));
        StyleConstants.setItalic(this.DEFAULT_COMMENT, true);
        StyleConstants.setFontFamily(this.DEFAULT_COMMENT, this.DEFAULT_FONT_FAMILY);
        StyleConstants.setFontSize(this.DEFAULT_COMMENT, this.DEFAULT_FONT_SIZE);

        this.DEFAULT_STRING = new SimpleAttributeSet();

        StyleConstants.setForeground(this.DEFAULT_STRING, new Color(0, 150, 0));
        StyleConstants.setFontFamily(this.DEFAULT_STRING, this.DEFAULT_FONT_FAMILY);
        StyleConstants.setFontSize(this.DEFAULT_STRING, this.DEFAULT_FONT_SIZE);

        this.DEFAULT_KEYWORD = new SimpleAttributeSet();

        StyleConstants.setForeground(this.DEFAULT_KEYWORD, new Color(200, 0, 255));
        StyleConstants.setBold(this.DEFAULT_KEYWORD, true);
        StyleConstants.setFontFamily(this.DEFAULT_KEYWORD, this.DEFAULT_FONT_FAMILY);
        StyleConstants.setFontSize(this.DEFAULT_KEYWORD, this.DEFAULT_FONT_SIZE);

        this.DEFAULT_PREDEFINED_FUNCTION = new SimpleAttributeSet();

        StyleConstants.setForeground(this.DEFAULT_PREDEFINED_FUNCTION, new Color(24, 155, 220));
        StyleConstants.setFontFamily(this.DEFAULT_PREDEFINED_FUNCTION, this.DEFAULT_FONT_FAMILY);
        StyleConstants.setFontSize(this.DEFAULT_PREDEFINED_FUNCTION, this.DEFAULT_FONT_SIZE);

        this.DEFAULT_HEREDOC = new SimpleAttributeSet();
        StyleConstants.setForeground(this.DEFAULT_HEREDOC, new Color(24, 155, 220));
        StyleConstants.setFontFamily(this.DEFAULT_HEREDOC, this.DEFAULT_FONT_FAMILY);
        StyleConstants.setFontSize(this.DEFAULT_HEREDOC, this.DEFAULT_FONT_SIZE);

        this.DEFAULT_BOOLEAN = new SimpleAttributeSet();
        StyleConstants.setForeground(this.DEFAULT_BOOLEAN, new Color(200, 100, 0));
        StyleConstants.setFontFamily(this.DEFAULT_BOOLEAN, this.DEFAULT_FONT_FAMILY);
        StyleConstants.setFontSize(this.DEFAULT_BOOLEAN, this.DEFAULT_FONT_SIZE);

        this.DEFAULT_VAR = new SimpleAttributeSet();
        StyleConstants.setForeground(this.DEFAULT_VAR, new Color(255, 0, 0));
        StyleConstants.setFontFamily(this.DEFAULT_VAR, this.DEFAULT_FONT_FAMILY);
        StyleConstants.setFontSize(this.DEFAULT_VAR, this.DEFAULT_FONT_SIZE);

        this.DEFAULT_DOC = new SimpleAttributeSet();
        StyleConstants.setForeground(this.DEFAULT_DOC, new Color(46, 159, 175));
        StyleConstants.setBold(this.DEFAULT_DOC, true);
        StyleConstants.setFontFamily(this.DEFAULT_DOC, this.DEFAULT_FONT_FAMILY);
        StyleConstants.setFontSize(this.DEFAULT_DOC, this.DEFAULT_FONT_SIZE);

        this.DEFAULT_TYPE = new SimpleAttributeSet();
        StyleConstants.setForeground(this.DEFAULT_TYPE, new Color(150, 0, 150));
        StyleConstants.setBold(this.DEFAULT_TYPE, false);
        StyleConstants.setFontFamily(this.DEFAULT_TYPE, this.DEFAULT_FONT_FAMILY);
        StyleConstants.setFontSize(this.DEFAULT_TYPE, this.DEFAULT_FONT_SIZE);

        this.DEFAULT_SPECIAL = new SimpleAttributeSet();
        StyleConstants.setForeground(this.DEFAULT_SPECIAL, new Color(148, 113, 154));
        StyleConstants.setBold(this.DEFAULT_SPECIAL, true);
        StyleConstants.setFontFamily(this.DEFAULT_SPECIAL, this.DEFAULT_FONT_FAMILY);
        StyleConstants.setFontSize(this.DEFAULT_SPECIAL, this.DEFAULT_FONT_SIZE);

        // The highlighter must exist before the light palette is applied, because
        // applyLightAttributeColours writes into it.
        this.mainSyntax = new SyntaxHighlighter(this, quotes, variables);
        // The palette map is filled first; applying an empty map would change nothing.
        this.initialiseLightAttributeColours();
        this.applyLightAttributeColours();
        this.contentEditor = new JTextPane(this.mainSyntax);
        // Without word wrap, the pane is replaced by one that does not track the viewport width.
        // It keeps its preferred width, so a surrounding scroll pane scrolls horizontally instead
        // of wrapping lines.
        if(!wordWrap)
        {
            this.contentEditor = new JTextPane(this.mainSyntax) {
                public boolean getScrollableTracksViewportWidth()
                {
                    return false;
                }
            };
        }

        this.contentEditor.setDocument(this.mainSyntax);

        // Tab is bound in the focused input map. disableArrows rebinds it to a no-op while the
        // autocomplete popup is open, and enableArrows restores this binding.
        this.contentEditor.getInputMap().put(KeyStroke.getKeyStroke("TAB"), "indent");
        this.contentEditor.getActionMap().put("indent", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JTextComponent editor = (JTextComponent) e.getSource();
                try {
                    int selectionStart = editor.getSelectionStart();
                    int selectionEnd = editor.getSelectionEnd();
                    Document doc = editor.getDocument();

                    // With no selection, two spaces are inserted at the caret.
                    if (selectionStart == selectionEnd) {
                        doc.insertString(selectionStart, "  ", null);
                    }
                    else
                    {
                        // With a selection, every line from the one holding selectionStart to the
                        // one holding selectionEnd gets two leading spaces.
                        Element root = doc.getDefaultRootElement();
                        int startLine = root.getElementIndex(selectionStart);
                        int endLine = root.getElementIndex(selectionEnd);

                        for (int i = startLine; i <= endLine; i++)
                        {
                            Element line = root.getElement(i);
                            int lineStart = line.getStartOffset();
                            doc.insertString(lineStart, "  ", null);
                            // Each insertion shifts the selected text right by two, so the end
                            // grows by two per line to keep covering it. With three lines selected
                            // and an end of 40, the new selection ends at 46.
                            selectionEnd += 2;
                        }

                        editor.select(selectionStart, selectionEnd);
                    }
                } catch (BadLocationException ex) {
                }
            }
        });

        this.lineNumbers = new LineNumberEditor(this.contentEditor, this.mainSyntax);
        this.codeMinimap = new CodeMinimap(this.mainSyntax, this);

        // Runs on every dark-mode change reported by BalfLafManager. The dark palette is used only
        // when the look and feel is dark and darkModeEnabled is still true; otherwise the stored
        // light colours are restored.
        if (isBalfLafAvailable())
        {
            BalfLafManager.getInstance().addDarkModeListener(e -> {
                if (e && this.darkModeEnabled) {
                    // Only the attribute types below get dark colours; Comment, Heredoc and Doc
                    // keep whatever colour they had.
                    Color dark = Color.decode("#282D37");
                    this.contentEditor.setBackground(dark);
                    this.contentEditor.setForeground(Color.WHITE);
                    this.contentEditor.setCaretColor(Color.WHITE);
                    this.lineNumbers.setLineColour(Color.decode("#555555"));
                    this.mainSyntax.setAttributeColor(ATTR_TYPE.Normal, new Color(255, 255, 255, 255));
                    this.mainSyntax.setAttributeColor(ATTR_TYPE.Quote, new Color(198, 120, 221));
                    this.mainSyntax.setAttributeColor(ATTR_TYPE.Keyword, new Color(255, 85, 114));
                    this.mainSyntax.setAttributeColor(ATTR_TYPE.Function, new Color(97, 175, 239));
                    this.mainSyntax.setAttributeColor(ATTR_TYPE.Var, new Color(102, 217, 239));
                    this.mainSyntax.setAttributeColor(ATTR_TYPE.Type, new Color(229, 192, 123));
                    this.mainSyntax.setAttributeColor(ATTR_TYPE.Bool, new Color(189, 147, 249));
                    this.mainSyntax.setAttributeColor(ATTR_TYPE.Special, new Color(0, 200, 0));
                }
                else
                {
                    // The light branch uses the stored foreground, background and caret colours,
                    // so values set through the setters survive switching dark mode off and on
                    // again.
                    this.contentEditor.setForeground(this.foreground);
                    this.contentEditor.setBackground(this.background);
                    this.contentEditor.setCaretColor(this.caretColor);

                    this.lineNumbers.setLineColour(Color.decode("#F0F0F0"));
                    this.applyLightAttributeColours();
                }
            });
        }
        else
        {
            // Without BalfLaf there is no dark mode, so the light palette is applied immediately.
            this.contentEditor.setForeground(this.foreground);
            this.contentEditor.setBackground(this.background);
            this.contentEditor.setCaretColor(this.caretColor);
            this.applyLightAttributeColours();
        }

        this.contentEditor.setDoubleBuffered(true);

        // The actions must exist before the undo handler is attached, because the handler calls
        // update() on both of them.
        this.undoAction = new UndoAction();
        this.redoAction = new RedoAction();
        this.contentEditor.getActionMap().put("Undo", this.undoAction);
        this.contentEditor.getActionMap().put("Redo", this.redoAction);

        UndoHandler undoHandler = new UndoHandler();
        this.contentEditor.getDocument().addUndoableEditListener(undoHandler);
        this.contentEditor.addMouseMotionListener(new MouseMotionAdapter()
        {
            // Resolves the token under the mouse, notifies hoverWordListener, and starts or
            // cancels the tooltip timers. Any failure clears hover state instead of escaping the
            // event handler.
            @Override
            public void mouseMoved(MouseEvent e) {
                try
                {
                    if(this.shouldIgnoreMouseHover(e))
                    {
                        return;
                    }

                    int documentLength = contentEditor.getDocument().getLength();
                    if(documentLength <= 0)
                    {
                        clearHoverState();
                        return;
                    }

                    // viewToModel2D maps to the nearest character, so a point past the end of a
                    // short line still yields a position on that line.
                    int pos = contentEditor.viewToModel2D(e.getPoint());
                    if(pos < 0 || pos >= documentLength)
                    {
                        clearHoverState();
                        return;
                    }

                    String hoveredWord = getWordAtCaret(contentEditor, pos);
                    // The listener hears about every movement, including repeated moves over the
                    // same word, before any tooltip filtering.
                    if(hoverWordListener != null)
                    {
                        if(hoveredWord == null || hoveredWord.trim().isEmpty())
                        {
                            hoverWordListener.onHoverCleared();
                        }
                        else
                        {
                            hoverWordListener.onHoverWord(hoveredWord.trim());
                        }
                    }

                    // Moving onto whitespace or punctuation schedules the hide rather than hiding
                    // at once, which leaves time for the pointer to travel into the tooltip.
                    if(hoveredWord == null || hoveredWord.trim().isEmpty())
                    {
                        startHideTooltipTimer();
                        return;
                    }

                    hoveredWord = hoveredWord.trim();

                    // Only tokens with a registered provider get a tooltip.
                    if(tooltipInfo.containsKey(hoveredWord))
                    {
                        //Cancel hiding tooltip if it's currently being hidden
                        if(hideTooltipTimer != null)
                        {
                            hideTooltipTimer.cancel();
                        }

                        // The anchor uses Swing's word end, which follows its own break rules
                        // rather than isTooltipTokenChar.
                        int endOfWordPos = Utilities.getWordEnd(contentEditor, pos);
                        if(endOfWordPos < 0 || endOfWordPos > documentLength)
                        {
                            return;
                        }

                        Rectangle2D wordEndBounds = contentEditor.modelToView2D(endOfWordPos);
                        if(wordEndBounds != null)
                        {
                            // The anchor is in editor coordinates, at the end of the word and the
                            // bottom of its line, so the tooltip opens just below the text.
                            // showRoundedTooltip adds the editor's screen location.
                            Point tooltipPosition = new Point((int) wordEndBounds.getX(), (int) wordEndBounds.getY() + (int) wordEndBounds.getHeight());

                            // The delay restarts only when the word or its anchor changes, so
                            // small movements within one word do not keep postponing the tooltip.
                            if(!hoveredWord.equals(lastHoveredWord) || tooltipPosition.getX() != lastPosition.getX() || tooltipPosition.getY() != lastPosition.getY())
                            {
                                lastHoveredWord = hoveredWord;
                                lastPosition = tooltipPosition;

                                // Start or reset the showTooltipTimer to delay tooltip appearance
                                startShowTooltipTimer(tooltipPosition, hoveredWord);
                            }
                        }
                    }
                    else
                    {
                        // clearHoverState cancels the pending show and sets lastHoveredWord to
                        // null, so a show task that is already running finds no match and returns.
                        clearHoverState();
                        startHideTooltipTimer();
                    }
                }
                catch (BadLocationException | NullPointerException ex)
                {
                    clearHoverState();
                }
                catch (RuntimeException ex)
                {
                    // Any other runtime failure is treated as a non-fatal hover failure.
                    clearHoverState();
                }
            }

            /**
             * Checks whether it is safe to inspect hover state for the current mouse event.
             *
             * @param event The incoming mouse event.
             *
             * @return True if hover processing should be skipped.
             */
            private boolean shouldIgnoreMouseHover(MouseEvent event)
            {
                // Hover is skipped while the editor is not on screen, because showRoundedTooltip
                // calls getLocationOnScreen, which throws for a component that is not showing.
                if(contentEditor == null || !contentEditor.isShowing())
                {
                    return true;
                }

                if(contentEditor.getDocument() == null)
                {
                    return true;
                }

                // A zero-sized editor has not been laid out, so its model and view positions mean
                // nothing yet.
                if(contentEditor.getWidth() <= 0 || contentEditor.getHeight() <= 0)
                {
                    return true;
                }

                // A null ancestor does not block hover; only an inactive window does.
                Window window = SwingUtilities.getWindowAncestor(contentEditor);
                return window != null && !window.isActive();
            }
        });

        // These go into the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, and the action names resolve
        // in the pane's action map.
        InputMap im = this.contentEditor.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = this.contentEditor.getActionMap();

        // The menu shortcut mask is Command on macOS and Control elsewhere. Redo uses the shortcut
        // plus Y.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Undo");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Redo");

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Cut");
        am.put("Cut", new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                cut();
            }
        });

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Copy");
        am.put("Copy", new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                copy();
            }
        });

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Paste");
        am.put("Paste", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                paste();
            }
        });

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "Select All");
        am.put("Select All", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                selectAll();
            }
        });

        // The timers in this class are daemon timers, so they never keep the JVM running. This one
        // is created up front because keyReleased cancels the current timer before replacing it.
        this.autoCompleteDebounceTimer = new Timer(true);

        this.addKeyBindings();
    }

    /**
     * Print the document.
     *
     * @throws PrinterException If the print fails
     */
    public void print() throws PrinterException
    {
        this.contentEditor.print();
    }

    /**
     * Print a specific graphics object of the document.
     *
     * @param g A Graphics object of the content to print.
     */
    public void print(Graphics g)
    {
        this.contentEditor.print(g);
    }

    /**
     * Get the JTextPane object's input map.
     *
     * @return The JTextPane's input map.
     */
    public InputMap getInputMap()
    {
        return this.contentEditor.getInputMap();
    }

    /**
     * Get the JTextPane object's action map.
     *
     * @return The JTextPane's action map.
     */
    public ActionMap getActionMap()
    {
        return this.contentEditor.getActionMap();
    }

    /**
     * Sets the quote symbol. This is set on the SyntaxHighlighter.
     *
     * @param quotes The quotes to set.
     */
    public void setQuotes(String quotes)
    {
        this.mainSyntax.setQuotes(quotes);
    }

    /**
     * Sets the variable symbol. This is set on the SyntaxHighlighter
     *
     * @param symb The symbol to set. Only language with $ would use this symbol set to it.
     */
    public void setVariableSymbol(String symb)
    {
        this.mainSyntax.setVariableSymbol(symb);
    }

    /**
     * Clears the undo/redo manager. Used for a Document replace.
     */
    public void clearUndoRedoManagers()
    {
        // die() discards every stored edit. The actions are then refreshed so their enabled state
        // and names match the now empty history.
        this.undoManager.die();
        this.undoAction.update();
        this.redoAction.update();
    }

    /**
     * Update the control to do an undo.
     */
    public void undo()
    {
        // UndoAction does not read the event argument, so null is passed.
        this.undoAction.actionPerformed(null);
    }

    /**
     * Update the control to do an redo.
     */
    public void redo()
    {
        this.redoAction.actionPerformed(null);
    }

    /**
     * Update the JTextPane to cut.
     */
    public void cut()
    {
        this.contentEditor.cut();
    }

    /**
     * Update the JTextPane to copy to system clipboard
     */
    public void copy()
    {
        this.contentEditor.copy();
    }

    /**
     * Update the JTextPane  to paste fro the system clipboard.
     */
    public void paste()
    {
        this.contentEditor.paste();
    }

    /**
     * Update the JTextPane to select  all of its contents.
     */
    public void selectAll()
    {
        this.contentEditor.selectAll();
    }

    /**
     * Force a rehighlight of the entire document.
     */
    public void rehighlightAll()
    {
        this.mainSyntax.rehighlightAll();
    }

    /**
     * Sets the highlighted colour on the autocomplete drop down menu.
     *
     * @param c The colour to set
     */
    public void setAutoCompleteHighlightBackgroundColor(Color c)
    {
        this.autoCompleteHighlightBackgroundColor = c;
    }

    /**
     * Sets the text colour when autocomplete is highlighted.
     *
     * @param c The colour to set.
     */
    public void setAutocompleteHighlightColor(Color c)
    {
        this.autoCompleteHighlightColor = c;
    }

    /**
     * Sets the background colour of the autocomplete item when not hovering.
     *
     * @param c The colour to set.
     */
    public void setAutocompleteItemBackgroundColor(Color c)
    {
        this.autoCompleteItemBackgroundColor = c;
    }

    /**
     * Adds a single-line comment marker for this language. Null or empty markers are ignored.
     *
     * @param marker The marker to add.
     */
    public void addLineCommentMarker(String marker)
    {
        if(marker == null || marker.isEmpty())
        {
            return;
        }

        // Duplicates are kept; isCaretInQuotes stops at the first marker that matches.
        this.lineCommentMarkers.add(marker);
    }

    /**
     * Sets the full list of single-line comment markers.
     *
     * @param markers The markers to set.
     */
    public void setLineCommentMarkers(String... markers)
    {
        // The list is cleared even when markers is null, so passing null removes all line comment
        // markers.
        this.lineCommentMarkers.clear();

        if(markers == null)
        {
            return;
        }

        for(String marker : markers)
        {
            if(marker != null && !marker.isEmpty())
            {
                this.lineCommentMarkers.add(marker);
            }
        }
    }

    /**
     * Sets the block comment markers used by the current language.
     *
     * @param start The start marker.
     * @param end The end marker.
     */
    public void setBlockCommentMarkers(String start, String end)
    {
        // Both markers must be non-empty for isCaretInQuotes to track block comments.
        this.blockCommentStart = start;
        this.blockCommentEnd = end;
    }

    /**
     * Adds an individual item to the autocomplete list. In Java this would be words such as while, if, return etc.
     * Note this does not include stuff like include::Vector or require(data.py).
     *
     * @param item The item to set.
     * @param type The item type.
     */
    public void addAutoCompleteItem(String item, AutoCompleteItemType type)
    {
        // An item that already exists keeps its key and takes the new type.
        this.autoCompleteItems.put(item, type);
    }

    /**
     * Adds a module to the autocomplete list. This is a class whose method names we want to autocomplete.
     *
     * @param module The module.
     * @param type The module type.
     */
    public void addAutoCompleteModule(String module, AutoCompleteItemType type)
    {
        // A module is also a plain item, so its name autocompletes on its own. putIfAbsent keeps
        // any methods already registered for it.
        this.autoCompleteItems.put(module, type);
        this.moduleMethods.putIfAbsent(module, new LinkedHashMap<>());
    }

    /**
     * The add the module method to the list.
     *
     * @param module The module name.
     * @param module_type The module type.
     * @param method The method name.
     * @param type The method type.
     */
    public void addAutoCompleteModuleMethod(String module, AutoCompleteItemType module_type, String method, AutoCompleteItemType type)
    {
        this.addAutoCompleteModule(module, module_type);
        // Never null here, because the call above guarantees a method map for module.
        this.moduleMethods.get(module).put(method, type);
    }

    /**
     * Adds an autocomplete method for code such as widget::color, fs::walk, or form->getValues.
     *
     * @param receiver The name of the leading word
     * @param separator The symbols used to separate the leading text and the word to complete.
     * @param method The method to complete.
     * @param type The type of method
     */
    public void addContextualAutoCompleteMethod(String receiver, String separator, String method, AutoCompleteItemType type)
    {
        if(receiver == null || receiver.isEmpty() || separator == null || separator.isEmpty() || method == null || method.isEmpty())
        {
            return;
        }

        // The prefix is the lookup key; for example "fs" + "::" gives "fs::". The map keeps
        // insertion order, and getAutocompleteSuggestions uses the first prefix that matches, so
        // an earlier prefix shadows a later, longer one that begins the same way.
        String prefix = receiver + separator;
        this.contextualMethods.computeIfAbsent(prefix, ignored -> new LinkedHashMap<>()).put(method, type);

        // Every separator character becomes a word character for autocomplete and tooltips, so
        // "fs::wa" is read as one word instead of being split at the colons.
        for(int index = 0; index < separator.length(); index++)
        {
            this.contextualSeparatorCharacters.add(separator.charAt(index));
        }
    }

    /**
     * Clears all contextual autocomplete methods.
     */
    public void clearContextualAutoCompleteMethods()
    {
        // The separator characters come only from contextual methods, so both are cleared
        // together. Afterwards ':' and similar characters split words again, unless they are part
        // of the module separator.
        this.contextualMethods.clear();
        this.contextualSeparatorCharacters.clear();
    }

    /**
     * Removes an individual item from the autocomplete.
     *
     * @param item The item to remove.
     */
    public void removeAutoCompleteItem(String item)
    {
        this.autoCompleteItems.remove(item);
    }

    /**
     * Removes a module with all its methods from the autocomplete.
     *
     * @param module The module to remove.
     */
    public void removeAutoCompleteModule(String module)
    {
        // Removes both the method map and the plain item that addAutoCompleteModule added.
        this.moduleMethods.remove(module);
        this.autoCompleteItems.remove(module);
    }

    /**
     * Clears all basic autocomplete items.
     */
    public void clearAutoCompleteItems()
    {
        // Only plain items go. Module method maps stay, so typing a module name plus the separator
        // still lists its methods.
        this.autoCompleteItems.clear();
    }

    /**
     * Adds an auto completion rule.
     *
     * @param trigger Trigger word.
     * @param insertion Text to insert.
     * @param caretOffset Caret offset after insertion.
     */
    public void addAutoCompletionRule(String trigger, String insertion, int caretOffset)
    {
        // Rules are stored on the highlighter document. If the pane has been given a different
        // Document, this method and the rule methods below do nothing.
        Document document = this.getDocument();
        if(document instanceof SyntaxHighlighter)
        {
            ((SyntaxHighlighter) document).addAutoCompletionRule(trigger, insertion, caretOffset);
        }
    }

    /**
     * Adds an auto completion rule.
     *
     * @param trigger Trigger word.
     * @param insertion Text to insert.
     * @param caretOffset Caret offset after insertion.
     * @param blockedPreviousWords Words that suppress autocomplete.
     */
    public void addAutoCompletionRule(String trigger, String insertion, int caretOffset, String... blockedPreviousWords)
    {
        Document document = this.getDocument();
        if(document instanceof SyntaxHighlighter)
        {
            ((SyntaxHighlighter) document).addAutoCompletionRule(trigger, insertion, caretOffset, blockedPreviousWords);
        }
    }

    /**
     * Removes an auto completion rule.
     *
     * @param trigger Trigger word.
     */
    public void removeAutoCompletionRule(String trigger)
    {
        Document document = this.getDocument();
        if(document instanceof SyntaxHighlighter)
        {
            ((SyntaxHighlighter) document).removeAutoCompletionRule(trigger);
        }
    }

    /**
     * Removes all auto completion rules.
     */
    public void clearAutoCompletionRules()
    {
        Document document = this.getDocument();
        if(document instanceof SyntaxHighlighter)
        {
            ((SyntaxHighlighter) document).clearAutoCompletionRules();
        }
    }

    /**
     * Clears tooltip state and timers.
     */
    private void clearHoverState()
    {
        // Unlike hideTooltip, this does not hide a visible tooltip window; hiding is left to the
        // hide timer.
        if(this.showTooltipTimer != null)
        {
            this.showTooltipTimer.cancel();
            this.showTooltipTimer = null;
        }

        if(this.hoverWordListener != null)
        {
            this.hoverWordListener.onHoverCleared();
        }

        // A null word and a (-1, -1) position differ from any real hover, so the next hover always
        // restarts the show timer.
        this.lastHoveredWord = null;
        this.lastPosition = new Point(-1, -1);
    }

    /**
     * Moves the cursor to a specific line in the editor.
     *
     * @param lineNumber The line to move to (1-based).
     */
    @SuppressWarnings("JavaExistingMethodCanBeUsed")
    public void goToLine(int lineNumber)
    {
        // Line numbers below 1 go to the first line.
        if(lineNumber < 1)
        {
            lineNumber = 1;
        }

        String text = this.getText();
        int line = 1;
        int offset = 0;

        while(offset < text.length() && line < lineNumber)
        {
            if(text.charAt(offset) == '\n')
            {
                line++;
            }
            offset++;
        }

        this.setCaretPosition(offset);
        this.contentEditor.requestFocusInWindow();

        try
        {
            Rectangle r = this.contentEditor.modelToView2D(offset).getBounds();

            if(r != null)
            {
                Container parent = this.contentEditor.getParent();

                if(parent instanceof JViewport)
                {
                    JViewport viewport = (JViewport) parent;

                    // Places the target line at the top of the viewport, clamped so the view never
                    // scrolls past the end. With an editor 2000 px tall and a 500 px viewport, a
                    // line at y 1800 scrolls to 1500. The horizontal position is reset to 0.
                    int viewHeight = viewport.getHeight();
                    int maxScroll = Math.max(0, this.contentEditor.getHeight() - viewHeight);
                    int targetY = Math.max(0, Math.min(r.y, maxScroll));

                    viewport.setViewPosition(new Point(0, targetY));
                }
                else
                {
                    // scrollRectToVisible passes the request up to an enclosing scrolling
                    // ancestor, if there is one.
                    this.contentEditor.scrollRectToVisible(r);
                }
            }
        }
        catch (BadLocationException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Gets the document associated with the JTextPane
     *
     * @return The JTextPane's document.
     */
    public Document getDocument()
    {
        return this.contentEditor.getDocument();
    }

    /**
     * Gets the current cursor position within the document.
     *
     * @return The cursor's current position.
     */
    public int getCaretPosition()
    {
        return this.contentEditor.getCaretPosition();
    }

    /**
     * Sets the cursor position in the document.
     *
     * @param pos The position to set the cursor to.
     */
    public void setCaretPosition(int pos)
    {
        this.contentEditor.setCaretPosition(pos);
    }

    /**
     * Sets the attribute colour to the input colour.
     *
     * @param attr The attribute to set.
     * @param c The colour to set to.
     */
    public void setAttributeColor(ATTR_TYPE attr, Color c)
    {
        if(attr == null || c == null)
        {
            return;
        }

        // The colour is always recorded as the light-mode colour, so it returns whenever the light
        // palette is reapplied.
        this.lightAttributeColours.put(attr, c);

        // The colour reaches the highlighter at once only when the dark palette is not in effect;
        // otherwise the dark colour stays until the light palette is applied again.
        if (!isBalfLafAvailable() || !BalfLafManager.getInstance().isDarkModeEnabled() || !this.darkModeEnabled)
        {
            this.mainSyntax.setAttributeColor(attr, c);
        }
    }

    /**
     * Initialise the styled document attributes to the editor's default light theme.
     */
    private void initialiseLightAttributeColours()
    {
        // Comment, Heredoc and Doc are absent, so applying the light palette leaves their colours
        // untouched.
        this.lightAttributeColours.put(ATTR_TYPE.Normal, Color.BLACK);
        this.lightAttributeColours.put(ATTR_TYPE.Quote, new Color(0, 128, 0));
        this.lightAttributeColours.put(ATTR_TYPE.Keyword, new Color(135, 16, 148));
        this.lightAttributeColours.put(ATTR_TYPE.Function, new Color(97, 172, 231));
        this.lightAttributeColours.put(ATTR_TYPE.Bool, new Color(200, 100, 0));
        this.lightAttributeColours.put(ATTR_TYPE.Var, new Color(255, 138, 0));
        this.lightAttributeColours.put(ATTR_TYPE.Type, new Color(2, 87, 172));
        this.lightAttributeColours.put(ATTR_TYPE.Special, new Color(255, 0, 0));
    }

    /**
     * Apply the current light theme colours to the syntax highlighter.
     */
    private void applyLightAttributeColours()
    {
        // EnumMap iterates in ATTR_TYPE declaration order.
        for(Map.Entry<ATTR_TYPE, Color> entry : this.lightAttributeColours.entrySet())
        {
            this.mainSyntax.setAttributeColor(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Sets the font style of the word.
     *
     * @param attr The attribute to set.
     * @param style The font style to set.
     */
    public void setAttributeFontStyle(ATTR_TYPE attr, int style)
    {
        this.mainSyntax.setAttributeFont(attr, style);
    }

    /**
     * Requests focus on the JTextPane.
     */
    public void requestFocus()
    {
        this.contentEditor.requestFocus();
    }

    /**
     * Retrieves the module (class method) separator.
     *
     * @return The module separator.
     */
    public String getModuleSeparator()
    {
        return this.moduleSeparator;
    }

    /**
     * Sets the module (class method) separator.
     *
     * @param moduleSeparator The module separator to set.
     */
    public void setModuleSeparator(String moduleSeparator)
    {
        this.moduleSeparator = moduleSeparator;
    }


    /**
     * Get the text inside the document.
     *
     * @return The content of the document.
     */
    public String getText()
    {
        return this.contentEditor.getText();
    }

    /**
     * Replaces the content of the document.
     *
     * @param text The content we are setting it to.
     */
    public void setText(String text)
    {
        // All document work runs on the event dispatch thread. When called from another thread,
        // the change is queued and this method returns before the text is replaced.
        Runnable r = () ->
        {
            // dontUndo keeps the remove and insert below out of the undo history. The history is
            // then cleared, so undo cannot step back into the previous document.
            this.dontUndo = true;
            try
            {
                // Bulk mode brackets the replacement and is switched off in finally, together with
                // dontUndo, even if an edit fails.
                this.mainSyntax.setBulkUpdating(true);

                // Ensure the pane's document is the highlighter doc (not just detached)
                Document current = this.contentEditor.getDocument();
                // If another document had been set on the pane, the highlighter document is put
                // back before the text is loaded into it.
                if (current != this.mainSyntax)
                {
                    this.contentEditor.setDocument(this.mainSyntax);
                }

                // Clear & insert on the highlighter document
                this.mainSyntax.remove(0, this.mainSyntax.getLength());
                // null loads as an empty document.
                this.mainSyntax.insertString(0, (text != null) ? text : "", this.DEFAULT_NORMAL);
            }
            catch (BadLocationException e)
            {
                e.printStackTrace();
            }
            finally
            {
                this.mainSyntax.setBulkUpdating(false);
                this.dontUndo = false;
            }
            this.clearUndoRedoManagers();

            // Apply highlighting & force refresh on EDT
            SwingUtilities.invokeLater(() ->
            {
                // Posted as a later event, so highlighting and repaint run after the replacement
                // has been processed.
                this.mainSyntax.rehighlightAll();
                this.contentEditor.revalidate();
                this.contentEditor.repaint();
                if (this.lineNumbers != null)
                {
                    this.lineNumbers.revalidate();
                    this.lineNumbers.repaint();
                }
            });
        };

        if (SwingUtilities.isEventDispatchThread())
        {
            r.run();
        }
        else
        {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Retrieves the selected text in the JTextPane.
     *
     * @return The selected text in the JTextPane.
     */
    public String getSelectedText()
    {
        return this.contentEditor.getSelectedText();
    }

    /**
     * Sets the wrapper for the editor, which is the JScrollPane.
     *
     * @param wrapper The JComponent wrapper.
     */
    public void setWrapper(JComponent wrapper)
    {
        this.currentWrapper = wrapper;

        // A scroll pane gets the editor as its view and the line numbers as its row header. Any
        // other wrapper loses all its children and shows only the editor in its centre, with no
        // gutter and no scrolling.
        if(wrapper instanceof JScrollPane)
        {
            JScrollPane scrollPane = (JScrollPane) wrapper;
            this.currentScrollPane = scrollPane;
            this.configureScrollPane(scrollPane);
        }
        else
        {
            this.currentScrollPane = null;
            wrapper.removeAll();
            wrapper.setLayout(new BorderLayout());
            wrapper.add(this.contentEditor, BorderLayout.CENTER);
            wrapper.revalidate();
            wrapper.repaint();
        }
    }

    /**
     * Configures the main editor's scroll pane.
     *
     * @param scrollPane The scroll pane to configure.
     */
    private void configureScrollPane(JScrollPane scrollPane)
    {
        // Also called on every minimap toggle; the editor and gutter are set again as the view and
        // row header each time.
        scrollPane.setViewportView(this.contentEditor);
        scrollPane.setRowHeaderView(this.lineNumbers);

        if(this.codeMinimap != null)
        {
            // The minimap follows this scroll pane and takes its visibility from minimapEnabled.
            this.codeMinimap.setScrollPane(scrollPane);
            this.codeMinimap.setVisible(this.minimapEnabled);
            this.codeMinimap.markDirty();
        }
    }

    /**
     * Checks whether the minimap is enabled.
     *
     * @return True if the minimap is enabled.
     */
    public boolean isMinimapEnabled()
    {
        return this.minimapEnabled;
    }

    /**
     * Enables or disables the minimap.
     *
     * @param enabled True to enable the minimap.
     */
    public void setMinimapEnabled(boolean enabled)
    {
        // The flag is kept even without a minimap, and configureScrollPane reads it.
        this.minimapEnabled = enabled;

        if(this.codeMinimap == null)
        {
            return;
        }

        this.codeMinimap.setVisible(enabled);
        this.codeMinimap.markDirty();

        if(this.currentScrollPane != null)
        {
            this.configureScrollPane(this.currentScrollPane);
            this.currentScrollPane.revalidate();
            this.currentScrollPane.repaint();
        }

        if(this.currentWrapper != null)
        {
            this.currentWrapper.revalidate();
            this.currentWrapper.repaint();
        }
    }

    /**
     * Gets the minimap component.
     *
     * @return The minimap component.
     */
    public JComponent getMinimapComponent()
    {
        return this.codeMinimap;
    }

    /**
     * Sets the border of the JTextPane.
     *
     * @param b The border to set.
     */
    public void setBorder(Border b)
    {
        this.contentEditor.setBorder(b);
    }

    /**
     * Sets the colour of the editor pane.
     *
     * @param c The colour to set it to.
     */
    public void setBackground(Color c)
    {
        // The colour is stored for restoring light mode. It shows now only if the dark palette is
        // not in effect.
        this.background = c;

        if (isBalfLafAvailable())
        {
            if (!BalfLafManager.getInstance().isDarkModeEnabled() || !this.darkModeEnabled)
            {
                this.contentEditor.setBackground(c);
            }
        }
        else
        {
            this.contentEditor.setBackground(c);
        }
    }

    /**
     * Sets the foreground (font) colour of the editor pane.
     *
     * @param c The colour we are using.
     */
    public void setForeground(Color c)
    {
        this.foreground = c;
        // The foreground also becomes the Normal token colour in the light palette.
        this.setAttributeColor(CodeEditorView.ATTR_TYPE.Normal, c);
        if (isBalfLafAvailable())
        {
            if (!BalfLafManager.getInstance().isDarkModeEnabled() || !this.darkModeEnabled)
            {
                this.contentEditor.setForeground(c);
            }
        }
        else
        {
            this.contentEditor.setForeground(c);
        }
    }

    /**
     * Sets whether the JTextPane can be edited.
     *
     * @param editable Our requested mode of editability.
     */
    public void setEditable(boolean editable)
    {
        this.contentEditor.setEditable(editable);
    }

    /**
     * Sets the colour of the cursor.
     *
     * @param c The cursor colour to set.
     */
    public void setCaretColor(Color c)
    {
        this.caretColor = c;
        if (isBalfLafAvailable())
        {
            if (!BalfLafManager.getInstance().isDarkModeEnabled() || !this.darkModeEnabled)
            {
                this.contentEditor.setCaretColor(c);
            }
        }
        else
        {
            this.contentEditor.setCaretColor(c);
        }
    }

    /**
     * Replaces the selected text with the content of the String
     *
     * @param text The text to replace the selection with
     */
    public void replaceSelection(String text)
    {
        this.contentEditor.replaceSelection(text);
    }

    /**
     * Gets the font used by the JTextPane.
     *
     * @return The Font currently used by the JTextPane component.
     */
    public Font getFont()
    {
        return this.contentEditor.getFont();
    }

    /**
     * Sets the font of the line numbers.
     *
     * @param f The font to set
     */
    public void setFont(Font f)
    {
        // Only the gutter font changes; getFont still reports the text pane's font.
        this.lineNumbers.updateFont(f);
    }

    /**
     * Retrieves any MouseWheelListeners attached to the JTextPane.
     *
     * @return An array containing MouseWheelListeners
     */
    public MouseWheelListener[] getMouseWheelListeners()
    {
        return this.contentEditor.getMouseWheelListeners();
    }

    /**
     * Removes all keywords from the syntax highlighter.
     */
    public void clearKeywords()
    {
        // Existing highlighting stays until the next rehighlight.
        this.mainSyntax.keywords.clear();
    }

    /**
     * Adds a keyword to the syntax highlighter.
     *
     * @param keyword The word to highlight.
     * @param attributes The highlighting to apply to the input keyword.
     */
    public void addKeyword(String keyword, SimpleAttributeSet attributes)
    {
        this.mainSyntax.keywords.put(keyword, attributes);
        // Each added keyword triggers a full rehighlight, so adding many keywords in a row repeats
        // that pass for every one.
        this.mainSyntax.rehighlightAll();
    }

    /**
     * Sets the contextual keyword separator.
     *
     * @param separator The separator such as :: or ->.
     */
    public void setContextSeparator(String separator)
    {
        if(this.mainSyntax != null)
        {
            this.mainSyntax.setContextSeparator(separator);
        }
    }


    /**
     * Adds a contextual keyword to the syntax highlighter.
     *
     * @param keyword The keyword to highlight once the previous token has matched.
     * @param precedingToken The previous token in order to trigger.
     * @param attr The style for the keyword.
     */
    public void addContextualKeyword(String keyword, String precedingToken, MutableAttributeSet attr)
    {
        if(this.mainSyntax != null)
        {
            this.mainSyntax.addKeyword(keyword, precedingToken, attr);
        }
    }

    /**
     * Adds a contextual keyword to the syntax highlighter with a foreground colour.
     *
     * @param keyword The keyword to highlight once the previous token has matched.
     * @param precedingToken The previous token in order to trigger.
     * @param colour The foreground colour for the keyword.
     */
    public void addContextualKeyword(String keyword, String precedingToken, Color colour)
    {
        MutableAttributeSet attr = new SimpleAttributeSet();
        StyleConstants.setForeground(attr, colour);
        this.addContextualKeyword(keyword, precedingToken, attr);
    }

    /**
     * Sets the font size for all ATTR_TYPE elements.
     *
     * @param fontSize The font size to set.
     */
    public void setFontSize(int fontSize)
    {
        if(this.mainSyntax != null)
        {
            this.mainSyntax.setFontSize(fontSize);
        }

        // The DEFAULT_* sets are changed in place, so text inserted with them later uses the new
        // size.
        StyleConstants.setFontSize(this.DEFAULT_NULL, fontSize);
        StyleConstants.setFontSize(this.DEFAULT_SPECIAL, fontSize);
        StyleConstants.setFontSize(this.DEFAULT_NORMAL, fontSize);
        StyleConstants.setFontSize(this.DEFAULT_VAR, fontSize);
        StyleConstants.setFontSize(this.DEFAULT_COMMENT, fontSize);
        StyleConstants.setFontSize(this.DEFAULT_BOOLEAN, fontSize);
        StyleConstants.setFontSize(this.DEFAULT_STRING, fontSize);
        StyleConstants.setFontSize(this.DEFAULT_KEYWORD, fontSize);
        StyleConstants.setFontSize(this.DEFAULT_PREDEFINED_FUNCTION, fontSize);
        StyleConstants.setFontSize(this.DEFAULT_HEREDOC, fontSize);
        StyleConstants.setFontSize(this.DEFAULT_DOC, fontSize);
        StyleConstants.setFontSize(this.DEFAULT_TYPE, fontSize);

        // The pane and the gutter keep their font family and style; only the size changes.
        Font oldEditorFont = this.contentEditor.getFont();

        if(oldEditorFont != null)
        {
            this.contentEditor.setFont(new Font(
                    oldEditorFont.getName(),
                    oldEditorFont.getStyle(),
                    fontSize
            ));
        }

        if(this.lineNumbers != null)
        {
            Font oldFont = this.lineNumbers.getFont();
            if(oldFont != null)
            {
                this.lineNumbers.updateFont(new Font(
                        oldFont.getName(),
                        oldFont.getStyle(),
                        fontSize
                ));
            }
        }

        // Posted so the rehighlight and repaint run after the current event, once the new fonts
        // are in place.
        SwingUtilities.invokeLater(() ->
        {
            this.mainSyntax.rehighlightAll();
            this.contentEditor.revalidate();
            this.contentEditor.repaint();

            this.lineNumbers.revalidate();
            this.lineNumbers.repaint();
        });
    }

    /**
     * Sets for all attributes.
     *
     * @param v If true keywords etc are highlighted bold, if false they are highlighted as regular text.
     */
    public void makeBold(boolean v)
    {
        this.mainSyntax.makeBold(v);
    }

    /**
     * Sets the font name for all syntax attributes.
     *
     * @param fontName Font name to set
     */
    public void setFontName(String fontName)
    {
        this.mainSyntax.setFontName(fontName);
    }

    /**
     * Starts or resets the timer to hide the tooltip after a delay.
     */
    private void startHideTooltipTimer()
    {
        // Only one hide can be pending. A new request cancels the previous one and restarts the
        // one-second delay.
        if(hideTooltipTimer != null)
        {
            hideTooltipTimer.cancel();
        }

        hideTooltipTimer = new Timer(true);
        hideTooltipTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                // A TimerTask runs on the timer thread, so the Swing work is posted to the event
                // dispatch thread.
                SwingUtilities.invokeLater(() -> {
                    CodeEditorView.this.hideTooltip();
                });
            }
        }, 1000);
    }

    /**
     * Load a document in the most reliable way possible... avoiding a re-loading.
     *
     * @param text The text to set
     * @throws BadLocationException if a numeral is incorrect.
     */
    public void setTextUnicodeSafe(String text) throws BadLocationException
    {
        // Loads the text cluster by cluster, so clusters the base font cannot display get the
        // platform emoji font instead.
        Font base = new Font(DEFAULT_FONT_FAMILY, Font.PLAIN, DEFAULT_FONT_SIZE);
        Font emoji = new Font(emojiFontForOS(), Font.PLAIN, DEFAULT_FONT_SIZE);

        SimpleAttributeSet baseStyle = new SimpleAttributeSet();
        StyleConstants.setFontFamily(baseStyle, base.getFamily());
        StyleConstants.setFontSize(baseStyle, base.getSize());

        SimpleAttributeSet emojiStyle = new SimpleAttributeSet();
        StyleConstants.setFontFamily(emojiStyle, emoji.getFamily());
        StyleConstants.setFontSize(emojiStyle, emoji.getSize());

        // As in setText, undo recording is off and bulk mode is on while the document is rebuilt.
        dontUndo = true;
        mainSyntax.setBulkUpdating(true);
        mainSyntax.remove(0, mainSyntax.getLength());

        // A character BreakIterator keeps user-perceived characters whole, so a surrogate pair, or
        // a base letter with combining marks, is styled and inserted as one unit.
        BreakIterator it = BreakIterator.getCharacterInstance(Locale.ROOT);
        it.setText(text);

        int s = it.first();
        for (int e = it.next(); e != BreakIterator.DONE; s = e, e = it.next())
        {
            String cluster = text.substring(s, e);
            // canDisplayUpTo returns -1 only when the font can display the entire cluster. A
            // cluster with any undisplayable character gets the emoji style.
            boolean renderable = base.canDisplayUpTo(cluster) == -1;
            // Each cluster is appended with its own attributes, so a text of n clusters costs n
            // inserts.
            mainSyntax.insertString(mainSyntax.getLength(), cluster, renderable ? baseStyle : emojiStyle);
        }
        mainSyntax.setBulkUpdating(false);
        dontUndo = false;
        clearUndoRedoManagers();

        // Highlighting runs once over the whole text after bulk mode ends.
        mainSyntax.processChangedLines(0, mainSyntax.getLength());
    }

    /**
     * Sets the colour of highlighted line numbers.
     *
     * @param c The colour of the line numbers.
     */
    public void setHighlightedLineNumberColour(Color c)
    {
    	lineNumbers.setHighlightedLineNumberColor(c);
    }

    /**
     * Sets the colours of lines that are not highlighted.
     *
     * @param c The colour to set when a line is not highlighted.
     */
    public void setUnhighlightedLineNumberColour(Color c)
    {
    	lineNumbers.setUnhighlightedLineNumberColor(c);
    }

    /**
     * Sets the listener for the pop up window that appears when commanding the mouse over a method name.
     *
     * @param listener The listener.
     */
    public void setInformationWindowClickClickListener(InformationWindowClickListener listener)
    {
        this.windowClickListener = listener;
    }
    
    /**
     * Adds a line number (row) to the special list. Example options may be error, debug etc.
     * Clicking this line number activates the listener.
     *
     * @param lineNumber The line number to add (1, 2, 3).
     */
    public void addSpecialLine(int lineNumber)
    {
    	this.lineNumbers.addSpecialLine(lineNumber);
    }

    /**
     * Removes a line number from the special list.
     *
     * @param lineNumber The line number to remove.
     */
    public void removeSpecialLine(int lineNumber)
    {
    	this.lineNumbers.removeSpecialLine(lineNumber);
    }

    /**
     * Sees if this line is in the special list and will trigger the event.
     *
     * @param lineNumber The line number to add (1, 2, 3).
     *
     * @return True if the line is in the special list. False otherwise.
     */
    public boolean hasSpecialLine(int lineNumber)
    {
    	return this.lineNumbers.lineIsSpecial(lineNumber);
    }

    /**
     * Adds a click event to the line number.
     *
     * @param listener The listener to add that will trigger an event to bind.
     */
    public void addLineNumberClickListener(LineNumberClickListener listener)
    {
        this.lineNumbers.addLineNumberClickListener(listener);
    }

    /**
     * Set the text safely so that when the text is load it is not become broken unicode.
     *
     * @param text The text to set safely.
     */
    public void setTextSafely(String text)
    {
        try 
        {
            // The highlighter's font name is reset to the default family before loading.
            this.mainSyntax.setFontName(this.DEFAULT_FONT_FAMILY);
            this.setTextUnicodeSafe(text);
        }
        catch (BadLocationException e)
        {
        }
    }

    /**
     * Stops the auto completion rules from triggering for the word at the caret.
     */
    private void suppressAutoCompletionForCurrentWord()
    {
        // Escape calls this, so closing the popup also stops an auto completion rule from firing
        // for the word being typed.
        if(this.mainSyntax == null)
        {
            return;
        }

        String currentWord = this.getCurrentWord();
        if(currentWord == null || currentWord.trim().isEmpty())
        {
            return;
        }

        // The word is trimmed before it is handed to the highlighter.
        this.mainSyntax.suppressAutoCompletionTrigger(currentWord.trim());
    }

    /**
     * Gets the AWT Component representing the line number container.
     *
     * @return the AWT Component representing the gutter.
     */
    public JComponent getEditor()
    {
        return this.lineNumbers;
    }

    /**
     * Repaints the entire line number container.
     */
    public void repaint()
    {
        this.lineNumbers.repaint();
    }

    /**
     * Get the current text pane.
     *
     * @return The JTextPane object that is active.
     */
    public JTextPane getEditorPane()
    {
        return this.contentEditor;
    }

    /**
     * An optional styled popup window for auto-complete and tooltip windows.
     * Passing null to {@link #setPopupWindowStyler(PopupWindowStyler)} restores the default rendering.
     */
    public interface PopupWindowStyler
    {
        /**
         * Indicates whether this styler prefers the popup to be a normal opaque window.
         *
         * @return True to create the popup as an opaque window, false to use a translucent transparent window.
         */
        boolean usesNativeOpaqueWindow();

        /**
         * Style the popup JWindow after its content pane and background settings have been applied.
         *
         * @param popupWindow The JWindow popup to style.
         * @param darkModeEnabled Whether dark mode is currently active for the editor.
         */
        void style(JWindow popupWindow, boolean darkModeEnabled);
    }

    /**
     * Listener notified when the mouse hovers over a word or leaves it.
     */
    public interface HoverWordListener
    {
        void onHoverWord(String word);
        void onHoverCleared();
    }

    /**
     * Starts or resets the showTooltipTimer to delay showing the tooltip.
     *
     * @param tooltipPosition The position where the tooltip should appear.
     * @param hoveredWord The word currently being hovered over.
     */
    private void startShowTooltipTimer(Point tooltipPosition, String hoveredWord)
    {
        // Only one show can be pending; each hover change cancels the old timer.
        if(showTooltipTimer != null)
        {
            showTooltipTimer.cancel();
        }

        showTooltipTimer = new Timer(true);
        // The delay is read when the task is scheduled, so a later setTooltipShowDelay affects
        // only the next hover.
        showTooltipTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                // A newer hover, or clearHoverState setting lastHoveredWord to null, makes this
                // task stale, so it returns without showing.
                if(!hoveredWord.equals(lastHoveredWord))
                {
                    return;
                }

                // The provider runs on the timer thread, not the event dispatch thread, so it must
                // not touch Swing components. A word with no provider produces an empty tooltip.
                Function<String, String> f = tooltipInfo.get(hoveredWord);
                String res = "";

                if (f != null)
                {
                    res = f.apply(hoveredWord);
                }

                final String finalRes = res;
                SwingUtilities.invokeLater(() -> {
                    showRoundedTooltip(contentEditor, tooltipPosition, finalRes, hoveredWord);
                });
            }
        }, this.tooltipShowDelayMillis);
    }

    /**
     * Sets an optional styled popup window for auto-complete and tooltip windows.
     *
     * @param popupWindowStyler The popup styler to use, or null to restore default rendering.
     */
    public void setPopupWindowStyler(PopupWindowStyler popupWindowStyler)
    {
        this.popupWindowStyler = popupWindowStyler;
    }

    /**
     * Shows a rounded tooltip over the JTextPane, positioned at a relative location inside the editor.
     *
     * @param editorPane The JTextPane (the editor).
     * @param position The relative position within the JTextPane where the tooltip should appear.
     * @param info The tooltip information to display.
     * @param functionName The function associated with the tooltip.
     */
    private void showRoundedTooltip(JEditorPane editorPane, Point position, String info, String functionName)
    {
        // The window is created once and reused, and only its content is rebuilt on each show. Its
        // mouse listener is therefore added only once.
        if(tooltipWindow == null)
        {
            tooltipWindow = new JWindow();
            tooltipWindow.setAlwaysOnTop(false);
            // A non-focusable window leaves keyboard focus in the editor while the tooltip is
            // open.
            tooltipWindow.setFocusableWindowState(false);

            tooltipWindow.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseEntered(MouseEvent e)
                {
                    // Entering the tooltip cancels the pending hide, so the pointer can move from
                    // the word into it. Leaving restarts the one-second hide.
                    if(hideTooltipTimer != null)
                    {
                        hideTooltipTimer.cancel();
                    }
                }

                @Override
                public void mouseExited(MouseEvent e)
                {
                    startHideTooltipTimer();
                }
            });
        }

        boolean nativeOpaquePopup = this.popupWindowStyler != null && this.popupWindowStyler.usesNativeOpaqueWindow();
        boolean darkMode = false;
        if(isBalfLafAvailable())
        {
            darkMode = BalfLafManager.getInstance().isDarkModeEnabled() && darkModeEnabled;
        }

        Color fg = darkMode ? new Color(220, 220, 220) : new Color(40, 40, 40);
        Color bg = darkMode ? new Color(30, 30, 30) : Color.WHITE;

        // An opaque window is filled with the theme background. Otherwise the window background is
        // fully transparent, so only the rounded panel is drawn and its corners show through.
        if(nativeOpaquePopup)
        {
            tooltipWindow.setBackground(bg);
        }
        else
        {
            tooltipWindow.setBackground(new Color(255, 255, 255, 0));
        }

        RoundedPanel tooltipPanel = new RoundedPanel();
        tooltipPanel.setLayout(new BorderLayout());
        tooltipPanel.setBorder(null);
        tooltipPanel.setOpaque(false);

        // Alpha 235 out of 255 leaves the panel slightly translucent in the transparent case.
        tooltipPanel.setBackground(nativeOpaquePopup ? bg : new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 235));

        // The HTML wrapper, with padding, a 300 px wrap width and the editor's font, is applied
        // only when BalfLaf is available; without it the provider text is shown as given. The text
        // is inserted without escaping, so providers can return HTML fragments.
        if(isBalfLafAvailable())
        {
            if (BalfLafManager.getInstance().isDarkModeEnabled() && this.darkModeEnabled)
            {
                info = "<html><div style='padding:10px;width:300px;color:#ddd;font-family:\""+ this.getFont().getFontName() + "\";'>" + info + "</div></html>";
            }
            else
            {
                info = "<html><div style='padding:10px;width:300px;color:#333;font-family:\""+ this.getFont().getFontName() + "\";'>" + info + "</div></html>";
            }
        }

        JLabel tooltipLabel = new JLabel(info);
        tooltipLabel.setText(info);

        tooltipLabel.setForeground(fg);
        tooltipLabel.setOpaque(false);
        tooltipLabel.setBorder(null);
        tooltipLabel.setBackground(new Color(0,0,0,0));
        // The hand cursor marks the text as clickable. A click reports the hovered word to
        // windowClickListener.
        tooltipLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // A new label is made for each show, so these listeners belong only to that label.
        tooltipLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if(windowClickListener != null)
                {
                    windowClickListener.onInformationWindowClicked(functionName, e);
                }
            }

            @Override
            public void mouseEntered(MouseEvent e)
            {
                if(hideTooltipTimer != null)
                {
                    hideTooltipTimer.cancel();
                }
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                startHideTooltipTimer();
            }
        });

        tooltipPanel.add(tooltipLabel, BorderLayout.CENTER);

        // Previous content is dropped, so the window holds exactly one panel per show.
        tooltipWindow.getContentPane().removeAll();
        tooltipWindow.getContentPane().add(tooltipPanel);
        // pack() must come before the size is read for placement.
        tooltipWindow.pack();

        // The requested position is relative to the editor, so the editor's screen location is
        // added.
        Point editorLocation = editorPane.getLocationOnScreen();
        int x = editorLocation.x + position.x;
        int y = editorLocation.y + position.y;

        Dimension popupSize = tooltipWindow.getSize();
        GraphicsConfiguration gc = editorPane.getGraphicsConfiguration();
        Rectangle screenBounds = gc.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);

        // Clamps to the usable area of the editor's screen. On a 1920 x 1080 screen at the origin
        // with a 40 px bottom inset and a 320 x 120 tooltip, maxX is 1600 and maxY is 920, so a
        // tooltip asked for at y 1000 moves up to 920.
        int minX = screenBounds.x + insets.left;
        int minY = screenBounds.y + insets.top;
        int maxX = screenBounds.x + screenBounds.width - insets.right - popupSize.width;
        int maxY = screenBounds.y + screenBounds.height - insets.bottom - popupSize.height;

        x = Math.max(minX, Math.min(x, maxX));
        y = Math.max(minY, Math.min(y, maxY));

        tooltipWindow.setLocation(x, y);
        tooltipWindow.setVisible(true);

        // The styler runs after the window is shown and after its own background and content are
        // set.
        if(this.popupWindowStyler != null)
        {
            this.popupWindowStyler.style(tooltipWindow, darkMode && this.darkModeEnabled);
        }
    }

    /**
     * Get the starting position of the selection.
     *
     * @return An integer representing the starting index of text selection.
     */
    public int getSelectionStart()
    {
        return this.contentEditor.getSelectionStart();
    }

    /**
     * Set the starting position of the selection.
     *
     * @param start The integer value at which to start selection.
     */
    public void setSelectionStart(int start)
    {
        this.contentEditor.setSelectionStart(start);
    }

    /**
     * Get the ending position of the selection.
     *
     * @return An integer representing the ending index of text selection.
     */
    public int getSelectionEnd()
    {
        return this.contentEditor.getSelectionEnd();
    }

    /**
     * Prefixes every line between the two positions with the comment marker.
     *
     * @param start The start position.
     * @param end The end position.
     * @param commentStyle The comment marker to insert.
     */
    public void commentLines(int start, int end, String commentStyle)
    {
        // start moves back to the newline before the first line, or to 0. Copying from that
        // newline and adding the marker after every newline up to end prefixes each line in the
        // range. For "ab\ncd\nef" with start 4, end 5 and marker "//", the result is
        // "ab\n//cd\nef".
        String content = this.getText();
        StringBuilder out = new StringBuilder();
        while(start > 0)
        {
            start--;
            if(content.charAt(start) == '\n')
            {
                break;
            }
        }

        // When no newline comes before the range, the first line of the document has no newline
        // for the marker to follow, so the marker is written first.
        if(start == 0)
        {
            out.append(commentStyle);
        }

        for(int i = start; i < end; i++)
        {
            out.append(content.charAt(i));
            if(content.charAt(i) == '\n')
            {
                out.append(commentStyle);
            }
        }

        String pre = content.substring(0, start);
        String post = content.substring(end);
        // The whole document is replaced through setText, which also clears the undo history and,
        // off the event dispatch thread, runs later.
        this.setText(pre + out + post);

    }

    /**
     * Removes the comment marker from the start of every line between the two positions.
     *
     * @param start The start position.
     * @param end The end position.
     * @param commentStyle The comment marker to remove.
     */
    public void uncommentLines(int start, int end, String commentStyle)
    {
        // Same backward walk as commentLines, so code usually begins with the newline before its
        // first line.
        String content = this.contentEditor.getText();
        while(start > 0)
        {
            start--;
            if(content.charAt(start) == '\n')
            {
                break;
            }
        }
        String code = content.substring(start, end);

        StringBuilder out = new StringBuilder();
        Scanner s = new Scanner(code);
        // Scanner reports that leading newline as an empty first line, and it survives because
        // lines are joined with "\n".
        while(s.hasNextLine())
        {
            String line = s.nextLine();
            // All repeated markers at the start of a line are removed, so "////x" with "//"
            // becomes "x". Markers after leading whitespace stay in place.
            while(line.startsWith(commentStyle))
            {
                line = line.substring(commentStyle.length());
            }
            
            out.append(line);
            if(s.hasNextLine())
            {
                out.append("\n");
            }
        }
        s.close();

        String pre = content.substring(0, start);
        // Scanner drops the trailing newline of code, and out never ends with one, so post starts
        // one character earlier to keep it. For code "\n//a\n", out is "\na" and post begins with
        // that final "\n".
        String post = content.substring(code.endsWith("\n") ? end - 1 : end);

        // As in commentLines, the whole document is replaced and the undo history is cleared.
        this.setText(pre + out + post);
    }

    /**
     * Get the labels (JComponent's) that represent the current items in the pop-up list.
     *
     * @return The list of labels.
     */
    private ArrayList<AutosuggestLabel> getPopupItems()
    {
        ArrayList<AutosuggestLabel> output = new ArrayList<>();

        // Relies on the structure built in showAutocompletePopup: the content pane's first child
        // is the JScrollPane, its first child is the viewport, and the viewport's view is the
        // suggestion panel. Changing that layout breaks these casts.
        JScrollPane pane = (JScrollPane) this.autoCompletePopup.getContentPane().getComponent(0);
        JViewport v = (JViewport) pane.getComponent(0);
        JPanel p = (JPanel) v.getComponent(0);

        for(Component c : p.getComponents())
        {
            if (c instanceof AutosuggestLabel)
            {
                output.add((AutosuggestLabel) c);
            }
        }

        return output;
    }

    /**
     * Get the items in the popup list.
     *
     * @param index The index of the popup item to get.
     * @return The JComponent for single popup item.
     */
    private AutosuggestLabel getPopupItem(int index)
    {
        // Throws IndexOutOfBoundsException for an index outside the list.
        return this.getPopupItems().get(index);
    }

    /**
     * Select the item in the autocomplete pop up at the given index.
     *
     * @param index The index of the autocomplete to select.
     */
    private void selectAutoCompleteItem(int index)
    {
        ArrayList<AutosuggestLabel> items = this.getPopupItems();
        // Out-of-range indexes, including -1 from indexOf, are ignored and leave the current
        // selection as it is.
        if(index < 0 || index >= items.size())
        {
            return;
        }

        // Every row is reset before the new one is highlighted, so exactly one row is active.
        for (AutosuggestLabel item : items)
        {
            item.setBackground(this.autoCompleteItemBackgroundColor);
            item.setForeground(item.getInitialColor());
            item.setActive(false);
        }

        this.currentAutoCompletePosition = index;

        AutosuggestLabel selected = items.get(index);
        selected.setBackground(this.autoCompleteHighlightBackgroundColor);
        selected.setForeground(this.autoCompleteHighlightColor);
        selected.setActive(true);
    }

    /**
     * Close the autocomplete pop up.
     */
    private void closeAutocomplete()
    {
        if(this.autoCompletePopup != null)
        {
            this.autoCompletePopup.setVisible(false);
        }

        // Forgetting the last word lets the popup open again when the same word is typed next.
        // Restoring the bindings gives Tab, Up and Down back to the editor.
        this.previousAutoCompleteWord = "";
        this.enableArrows();
        this.contentEditor.requestFocusInWindow();
    }

    /**
     * Add keyboard handlers for scrolling and handling autocomplete.
     */
    private void addKeyBindings()
    {
        this.contentEditor.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // KeyListeners run before key bindings. Consuming the event stops the Enter or Tab
                // binding from inserting a newline or indentation while the suggestion is
                // committed.
                if ((e.getKeyCode() == KeyEvent.VK_TAB || e.getKeyCode() == KeyEvent.VK_ENTER) && autoCompletePopup.isVisible())
                {
                    e.consume();
                    // currentAutoCompletePosition indexes autoCompleteSuggestionWords, which has
                    // the same order as the popup rows.
                    insertAutocomplete(autoCompleteSuggestionWords.get(currentAutoCompletePosition));
                }
            }

            @Override
            public void keyReleased(KeyEvent e)
            {
                // Shortcut combinations neither hide the tooltip nor reopen the popup.
                if(e.isMetaDown() || e.isControlDown() || e.isAltDown())
                {
                    return;
                }
                hideTooltip();

                // Escape closes the popup and also suppresses auto completion rules for the
                // current word.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                {
                    suppressAutoCompletionForCurrentWord();
                    closeAutocomplete();
                    e.consume();
                }
                else if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE || e.getKeyChar() == ' ' || e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_TAB || e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    // Editing and moving keys close the popup. Tab and Enter also arrive here
                    // after a commit, which has already closed it.
                    closeAutocomplete();
                }
                else if(e.getKeyCode() == KeyEvent.VK_DOWN)
                {
                    // The DOWN binding does nothing while the popup is open, so the caret stays
                    // put and only the highlighted row moves. Movement stops at the last row.
                    if(autoCompletePopup.isVisible())
                    {
                        e.consume();

                        ArrayList<AutosuggestLabel> p = getPopupItems();
                        if(!p.isEmpty() && currentAutoCompletePosition < p.size() - 1)
                        {
                            selectAutoCompleteItem(currentAutoCompletePosition + 1);

                            getPopupItem(currentAutoCompletePosition).requestFocus();
                        }
                    }
                }
                else if(e.getKeyCode() == KeyEvent.VK_UP)
                {
                    if(autoCompletePopup.isVisible())
                    {
                        e.consume();

                        ArrayList<AutosuggestLabel> p = getPopupItems();
                        // Movement stops at the first row.
                        if(!p.isEmpty() && currentAutoCompletePosition > 0)
                        {
                            selectAutoCompleteItem(currentAutoCompletePosition - 1);
                        }
                    }
                }
                else if(e.getKeyCode() != KeyEvent.VK_SHIFT && e.getKeyCode() != KeyEvent.VK_META && e.getKeyCode() != KeyEvent.VK_ALT && e.getKeyCode() != KeyEvent.VK_CONTROL)
                {
                    // Any other key that is not a bare modifier recomputes the popup. The debounce
                    // hides the tooltip 100 ms after the last such key, and each key cancels the
                    // previous timer.
                    showAutocompletePopup();

                    autoCompleteDebounceTimer.cancel();
                    autoCompleteDebounceTimer = new Timer(true);
                    autoCompleteDebounceTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            SwingUtilities.invokeLater(() -> {
                                hideTooltip();
                            });
                        }
                    }, 100);
                }
            }
        });
    }

    /**
     * Re-enables the regular arrow keys.
     */
    private void enableArrows()
    {
        // Putting null removes the entry from this map, so Up, Down and Enter fall back to the
        // parent bindings the text pane normally uses.
        InputMap inputMap = this.contentEditor.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap actionMap = this.contentEditor.getActionMap();

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "indent");
        inputMap.put(KeyStroke.getKeyStroke("UP"), null);
        inputMap.put(KeyStroke.getKeyStroke("DOWN"), null);
        inputMap.put(KeyStroke.getKeyStroke("ENTER"), null);

        actionMap.put("doNothing", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
            }
        });
    }

    /**
     * Disables the regular arrow keys from interacting with the text component.
     */
    private void disableArrows()
    {
        // While the popup is open, Tab, Up and Down do nothing in the editor; keyPressed and
        // keyReleased handle them for the popup instead.
        InputMap inputMap = this.contentEditor.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap actionMap = this.contentEditor.getActionMap();

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "doNothing");
        inputMap.put(KeyStroke.getKeyStroke("UP"), "doNothing");
        inputMap.put(KeyStroke.getKeyStroke("DOWN"), "doNothing");

        actionMap.put("doNothing", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
            }
        });
    }

    /**
     * Gets the word around the caret, made of autocomplete word characters.
     *
     * @return The current word or an empty string on error.
     */
    private String getCurrentWord()
    {
        // Returns the whole word around the caret, including characters after it. With "." as
        // separator and the caret inside "foo.bar" after "ba", the result is "foo.bar".
        try
        {
            int caretPosition = this.contentEditor.getCaretPosition();
            int start = caretPosition - 1;

            // start ends one position before the first word character; getText(start + 1, ...)
            // corrects for that.
            while(start >= 0)
            {
                char ch = this.contentEditor.getText(start, 1).charAt(0);
                if(!this.isAutocompleteWordChar(ch))
                {
                    break;
                }
                start--;
            }

            int next = 0;
            // next counts the word characters from the caret forward.
            while(caretPosition + next < this.contentEditor.getText().length() && this.isAutocompleteWordChar(this.contentEditor.getText().charAt(caretPosition + next)))
            {
                next++;
            }

            return this.contentEditor.getText(start + 1, next + caretPosition - (start + 1));
        }
        catch (BadLocationException e)
        {
            return "";
        }
    }

    /**
     * Gets the line the caret is on.
     *
     * @return The current line or an empty string on error.
     */
    private String getCurrentLine()
    {
        // Same scan with '\n' as the only boundary; the returned line excludes its newline.
        try
        {
            int caretPosition = this.contentEditor.getCaretPosition();
            int start = caretPosition - 1;

            while(start >= 0 && this.contentEditor.getText(start, 1).charAt(0) != '\n')
            {
                start--;
            }

            int next = 0;
            while(caretPosition + next < this.contentEditor.getText().length() && this.contentEditor.getText().charAt(caretPosition + next) != '\n')
            {
                next++;
            }

            return this.contentEditor.getText(start + 1, next + caretPosition - (start + 1));
        }
        catch (BadLocationException e)
        {
            return "";
        }
    }

    /**
     * Sets the background colour of the autocomplete items.
     *
     * @param c The colour to set.
     */
    public void setAutoCompleteColour(Color c)
    {
        this.autoCompleteItemBackgroundColor = c;
    }

    /**
     * Sets the background colour of the autocomplete items.
     *
     * @param c The colour to set.
     */
    public void setAutoCompleteItemBackgroundColor(Color c)
    {
        this.autoCompleteItemBackgroundColor = c;
    }

    /**
     * Check if the caret position is inside quotes.
     *
     * @return True If inside quotes.
     */
    public boolean isCaretInQuotes()
    {
        // Walks from the start of the document to the caret, tracking strings and comments, and
        // reports whether an unclosed quote remains. Only ' and " are treated as quote characters
        // here.
        try
        {
            int caret = this.contentEditor.getCaretPosition();
            String text = this.contentEditor.getText(0, caret);
            boolean inDoubleQuote = false;
            boolean inSingleQuote = false;
            boolean inLineComment = false;
            boolean inBlockComment = false;
            boolean escaped = false;
            boolean hasBlockCommentMarkers = this.blockCommentStart != null && this.blockCommentEnd != null && !this.blockCommentStart.isEmpty() && !this.blockCommentEnd.isEmpty();

            for(int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);

                // Inside a line comment nothing counts until the newline.
                if(inLineComment)
                {
                    if(c == '\n')
                    {
                        inLineComment = false;
                    }
                    continue;
                }

                if(inBlockComment)
                {
                    // Block comments are tracked only when both markers are set.
                    if(hasBlockCommentMarkers && text.startsWith(this.blockCommentEnd, i))
                    {
                        inBlockComment = false;
                        // Skips the rest of the marker; the loop increment then moves past its
                        // last character.
                        i += this.blockCommentEnd.length() - 1;
                    }
                    continue;
                }

                // The character after a backslash inside a string is skipped, so "a\"b still ends
                // inside the string.
                if(escaped)
                {
                    escaped = false;
                    continue;
                }

                if(c == '\\' && (inDoubleQuote || inSingleQuote))
                {
                    escaped = true;
                    continue;
                }

                // Comment markers start a comment only outside strings, so "//" inside a quoted
                // URL does not end the string.
                if(!inDoubleQuote && !inSingleQuote)
                {
                    boolean startedLineComment = false;
                    for(String marker : this.lineCommentMarkers)
                    {
                        if(marker != null && !marker.isEmpty() && text.startsWith(marker, i))
                        {
                            inLineComment = true;
                            i += marker.length() - 1;
                            startedLineComment = true;
                            break;
                        }
                    }

                    if(startedLineComment)
                    {
                        continue;
                    }

                    if(hasBlockCommentMarkers && text.startsWith(this.blockCommentStart, i))
                    {
                        inBlockComment = true;
                        i += this.blockCommentStart.length() - 1;
                        continue;
                    }
                }

                // A double quote inside a single-quoted string, and a single quote inside a
                // double-quoted one, is plain text.
                if(c == '"' && !inSingleQuote)
                {
                    inDoubleQuote = !inDoubleQuote;
                }
                else if(c == '\'' && !inDoubleQuote)
                {
                    inSingleQuote = !inSingleQuote;
                }
            }

            return inDoubleQuote || inSingleQuote;
        }
        catch (BadLocationException e)
        {
            return false;
        }
    }

    /**
     * Check if the caret position is inside a comment.
     *
     * @return True if inside a comment.
     */
    public boolean isCaretInComment()
    {
        try
        {
            int caret = this.contentEditor.getCaretPosition();
            String textBeforeCaret = this.contentEditor.getText(0, caret);

            // The caret is inside a block comment when the last start marker before it comes after
            // the last end marker.
            int lastBlockStart = textBeforeCaret.lastIndexOf(this.blockCommentStart);
            int lastBlockEnd = textBeforeCaret.lastIndexOf(this.blockCommentEnd);

            if(lastBlockStart != -1 && lastBlockStart > lastBlockEnd)
            {
                return true;
            }

            Element root = this.contentEditor.getDocument().getDefaultRootElement();
            int line = root.getElementIndex(caret);
            Element lineElement = root.getElement(line);
            int lineStart = lineElement.getStartOffset();
            String lineBeforeCaret = this.contentEditor.getDocument().getText(lineStart, caret - lineStart);

            // Any line marker earlier on the caret's line counts, with no check for quotes.
            for(String marker : this.lineCommentMarkers)
            {
                if(lineBeforeCaret.contains(marker))
                {
                    return true;
                }
            }
        }
        catch (BadLocationException e)
        {
        }

        return false;
    }

    /**
     * Checks if a character is a character that can appear from the autocomplete function.
     *
     * @param ch The character to check.
     *
     * @return True if it is a valid autocomplete character.
     */
    private boolean isAutocompleteWordChar(char ch)
    {
        // Same set as isTooltipTokenChar, plus '@'.
        return Character.isLetterOrDigit(ch) || ch == '@' || ch == '_' || ch == '#' || ch == '$' || this.moduleSeparator.indexOf(ch) != -1 || this.contextualSeparatorCharacters.contains(ch);
    }

    /**
     * Return a list of possible autocomplete suggestions.
     *
     * @param currentWord The current word at the caret pointer.
     *
     * @return A list of String values of words to suggest.
     */
    private List<String> getAutocompleteSuggestions(String currentWord)
    {
        // Sources are tried in a fixed order, and the first that applies decides the whole list:
        // contextual prefixes, then a known module followed by the separator, then a partly typed
        // separator, then an exact module name, then plain items. The typed rest is matched
        // case-insensitively.
        List<String> suggestions = new ArrayList<>();

        for(Map.Entry<String, Map<String, AutoCompleteItemType>> context : this.contextualMethods.entrySet())
        {
            String prefix = context.getKey();
            if(!currentWord.startsWith(prefix))
            {
                continue;
            }

            String partialMethod = currentWord.substring(prefix.length());
            for(String method : context.getValue().keySet())
            {
                if(method.toLowerCase().startsWith(partialMethod.toLowerCase()))
                {
                    suggestions.add(prefix + method);
                }
            }

            // Returns on the first matching prefix even when no method matches, so later sources
            // are never consulted.
            return suggestions;
        }

        // Check if currentWord matches Class.methodPrefix
        if(currentWord.contains(this.moduleSeparator))
        {
            // Splits at the first separator only, so "a.b.c" gives module "a" and partial "b.c".
            // An unknown module falls through to the later checks.
            String[] parts = currentWord.split(Pattern.quote(this.moduleSeparator), 2);
            String module = parts[0];
            String partialMethod = parts.length > 1 ? parts[1] : "";

            if(this.moduleMethods.containsKey(module))
            {
                for(String method : this.moduleMethods.get(module).keySet())
                {
                    if(method.toLowerCase().startsWith(partialMethod.toLowerCase()))
                    {
                        suggestions.add(module + this.moduleSeparator + method);
                    }
                }
                return suggestions;
            }
        }

        // Allow auto-completion to restart after a partial separator was typed, e.g. for - in ->.
        if(this.moduleSeparator.length() > 1)
        {
            // With "->" as separator and "form" as a module, the word "form-" yields suggestions
            // such as ">getValues". insertAutocomplete adds these at the caret to make
            // "form->getValues".
            for(int i = 1; i < this.moduleSeparator.length(); i++)
            {
                String partialSeparator = this.moduleSeparator.substring(0, i);
                if(currentWord.endsWith(partialSeparator))
                {
                    String module = currentWord.substring(0, currentWord.length() - partialSeparator.length());
                    if(this.moduleMethods.containsKey(module))
                    {
                        String remainingSeparator = this.moduleSeparator.substring(i);
                        for(String method : this.moduleMethods.get(module).keySet())
                        {
                            suggestions.add(remainingSeparator + method);
                        }
                        return suggestions;
                    }
                }
            }
        }

        // Check if currentWord is a module itself
        if(this.moduleMethods.containsKey(currentWord))
        {
            // The word is exactly a module name, so its methods are offered with the full
            // separator, such as ".walk".
            for(String method : this.moduleMethods.get(currentWord).keySet())
            {
                suggestions.add(this.moduleSeparator + method);
            }
            return suggestions;
        }

        // Otherwise, check regular autocomplete items
        String lower = currentWord.toLowerCase();
        // Plain items come from a HashMap, so their suggestions appear in no defined order.
        for(String k : this.autoCompleteItems.keySet())
        {
            if(k.toLowerCase().startsWith(lower))
            {
                suggestions.add(k);
            }
        }

        return suggestions;
    }

    /**
     * Checks whether a suggestion completes a previously typed partial module separator.
     *
     * @param currentWord The visible word.
     * @param suggestion The suggestion.
     *
     * @return True if the suggestion is the remaining part of a partially typed separator.
     */
    private boolean isPartialSeparatorSuggestion(String currentWord, String suggestion)
    {
        if(this.moduleSeparator.length() <= 1)
        {
            return false;
        }

        for(int i = 1; i < this.moduleSeparator.length(); i++)
        {
            String partialSeparator = this.moduleSeparator.substring(0, i);
            String remainingSeparator = this.moduleSeparator.substring(i);

            if(currentWord.endsWith(partialSeparator) && suggestion.startsWith(remainingSeparator))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if a suggestion is a function that should have brackets appended.
     *
     * @param suggestion The suggestion from the autocomplete list.
     *
     * @return True if it is a function.
     */
    private boolean isFunctionSuggestion(String suggestion)
    {
        // Plain and contextual types are checked first; module methods are then looked up by
        // splitting at the first separator.
        AutoCompleteItemType type = this.getSuggestionType(suggestion);
        if(type == AutoCompleteItemType.Function)
        {
            return true;
        }

        if(suggestion.contains(this.moduleSeparator))
        {
            String[] parts = suggestion.split(Pattern.quote(this.moduleSeparator), 2);
            if(parts.length == 2 && this.moduleMethods.containsKey(parts[0]))
            {
                AutoCompleteItemType moduleMethodType = this.moduleMethods.get(parts[0]).get(parts[1]);
                return moduleMethodType == AutoCompleteItemType.Function;
            }
        }

        return false;
    }

    /**
     * Get the registered type for an autocomplete suggestion, if one exists.
     *
     * @param suggestion The suggestion from the autocomplete list.
     *
     * @return The type, or null when the suggestion has no registered type.
     */
    private AutoCompleteItemType getSuggestionType(String suggestion)
    {
        // A plain item wins over a contextual method with the same text, and only the first
        // matching contextual prefix is checked.
        AutoCompleteItemType type = this.autoCompleteItems.get(suggestion);
        if(type != null)
        {
            return type;
        }

        for(Map.Entry<String, Map<String, AutoCompleteItemType>> context : this.contextualMethods.entrySet())
        {
            if(suggestion.startsWith(context.getKey()))
            {
                return context.getValue().get(suggestion.substring(context.getKey().length()));
            }
        }

        return null;
    }

    /**
     * Check whether a word starts with a registered contextual autocomplete category.
     *
     * @param word The visible word.
     *
     * @return True if the word has a registered contextual separator prefix.
     */
    private boolean hasContextualAutoCompletePrefix(String word)
    {
        for(String prefix : this.contextualMethods.keySet())
        {
            if(word.startsWith(prefix))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Use when the user has committed to an autocomplete.
     *
     * @param suggestion The word to insert.
     */
    private void insertAutocomplete(String suggestion)
    {
        try
        {
            //Set this value to avoid further pop ups
            this.committingAutocomplete = true;

            int caretPosition = this.contentEditor.getCaretPosition();
            String currentWord = this.getCurrentWord();
            // wordStart is the first word character before the caret, the same start that
            // getCurrentWord uses.
            int wordStart = caretPosition;
            while(wordStart > 0 && this.isAutocompleteWordChar(this.contentEditor.getText(wordStart - 1, 1).charAt(0)))
            {
                wordStart--;
            }
            String fullSuggestion = suggestion;

            // For continuations inserted at the caret, the type lookup needs the full text, so
            // "form-" and ">getValues" are joined into "form->getValues".
            if(this.isPartialSeparatorSuggestion(currentWord, suggestion) || (suggestion.startsWith(this.moduleSeparator) && this.moduleMethods.containsKey(currentWord)))
            {
                fullSuggestion = currentWord + suggestion;
            }

            boolean addBrackets = this.isFunctionSuggestion(fullSuggestion);
            // Functions get "()", and the caret is placed between the brackets.
            if(addBrackets)
            {
                suggestion += "()";
            }

            if(this.isPartialSeparatorSuggestion(currentWord, suggestion))
            {
                // A continuation of a partly typed separator is inserted at the caret without
                // touching the word.
                this.contentEditor.getDocument().insertString(caretPosition, suggestion, null);
                int caretOffset = addBrackets ? -1 : 0;
                this.contentEditor.setCaretPosition(caretPosition + suggestion.length() + caretOffset);
            }
            else if(suggestion.startsWith(this.moduleSeparator) && this.moduleMethods.containsKey(currentWord))
            {
                // A bare module name followed by a separator suggestion is also extended in place.
                this.contentEditor.getDocument().insertString(caretPosition, suggestion, null);
                int caretOffset = addBrackets ? -1 : 0;
                this.contentEditor.setCaretPosition(caretPosition + suggestion.length() + caretOffset);
            }
            else
            {
                // Otherwise the whole word around the caret, including any part after it, is
                // replaced. Replacing "pri" with the function "print" gives "print()" with the
                // caret before ")".
                this.contentEditor.getDocument().remove(wordStart, currentWord.length());
                this.contentEditor.getDocument().insertString(wordStart, suggestion, null);
                int caretOffset = addBrackets ? -1 : 0;
                this.contentEditor.setCaretPosition(wordStart + suggestion.length() + caretOffset);
            }

            this.closeAutocomplete();
        }
        catch (BadLocationException e)
        {
        }
        finally
        {
            // Reset in finally, so the flag clears even when the document rejects an edit.
            this.committingAutocomplete = false;
        }
    }

    /**
     * Show the autocomplete pop up window.
     */
    private void showAutocompletePopup()
    {
        // Nothing is offered inside comments.
        if(this.isCaretInComment())
        {
            this.closeAutocomplete();
            return;
        }

        currentAutoCompletePosition = 0;

        String currentWord = this.getCurrentWord();
        String currentLine = this.getCurrentLine();

        // An unchanged word, as after keys that do not alter it, leaves the popup as it is.
        if(currentWord.equals(this.previousAutoCompleteWord))
        {
            return;
        }

        this.previousAutoCompleteWord = currentWord;
        this.autoCompletePopup.getContentPane().removeAll();
        this.autoCompletePopup.getContentPane().setLayout(new BorderLayout());
        this.autoCompletePopup.setFocusableWindowState(false);
        this.autoCompletePopup.setBackground(new Color(255, 255, 255, 0));

        // No popup for an empty word, a "$" word without a contextual prefix, text inside quotes,
        // or a line starting with "//". The last check uses that fixed marker, not
        // lineCommentMarkers.
        if(currentWord.isEmpty() || (currentWord.startsWith("$") && !this.hasContextualAutoCompletePrefix(currentWord)) || this.isCaretInQuotes() || currentLine.trim().startsWith("//"))
        {
            this.closeAutocomplete();
            return;
        }

        this.autoCompleteSuggestionWords = this.getAutocompleteSuggestions(currentWord);
        this.autoCompletePopup.setFocusable(false);

        if(!this.autoCompleteSuggestionWords.isEmpty())
        {
            // Tracks rows already added; only the first row of a repeated keyword gets the keyword
            // colour.
            Map<String, Boolean> added = new HashMap<>();

            this.autoCompletePopup.setLayout(new BorderLayout());

            JPanel suggestionPanel = new JPanel();
            suggestionPanel.setLayout(new GridBagLayout());
            suggestionPanel.setBorder(null);

            // Set the panel style from the given params... This panel is within only the JScrollPane
            // and this JScrollPane is what is put in the window
            suggestionPanel.setOpaque(true);
            suggestionPanel.setBackground(this.autoCompleteItemBackgroundColor);
            suggestionPanel.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    System.out.println("EEK");
                }
            });

            // Create a scroll pane
            JScrollPane outerScroll = new JScrollPane(suggestionPanel);
            outerScroll.setBorder(null);

            // Set it to be relatively invisible
            outerScroll.setOpaque(true);
            outerScroll.getVerticalScrollBar().setOpaque(false);
            outerScroll.getVerticalScrollBar().setSize(new Dimension(0, 0));

            // Add the scroll pane to the window
            this.autoCompletePopup.getContentPane().add(outerScroll, BorderLayout.NORTH);

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = GridBagConstraints.REMAINDER;

            for (String suggestion : this.autoCompleteSuggestionWords)
            {
                AutoCompleteItemType type = this.getSuggestionType(suggestion);
                // Row colours come from the DEFAULT_* sets, not from the highlighter's current
                // palette.
                Color c = StyleConstants.getForeground(DEFAULT_NORMAL);

                if (type == AutoCompleteItemType.Keyword && !added.containsKey(suggestion))
                {
                    c = StyleConstants.getForeground(DEFAULT_KEYWORD);
                }
                else if (type == AutoCompleteItemType.Type)
                {
                    c = StyleConstants.getForeground(DEFAULT_TYPE);
                }
                else if (type == AutoCompleteItemType.Function)
                {
                    c = StyleConstants.getForeground(DEFAULT_PREDEFINED_FUNCTION);
                }

                AutosuggestLabel suggestionLabel = new AutosuggestLabel(suggestion, c);
                
                suggestionLabel.setHorizontalAlignment(SwingConstants.LEFT);
                suggestionLabel.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 0));

                // Rows are focusable, so Down can move focus onto the highlighted row.
                suggestionLabel.setFocusable(true);
                suggestionLabel.setRequestFocusEnabled(true);

                added.put(suggestion, true);

                suggestionLabel.setOpaque(true);
                suggestionLabel.addMouseListener(new MouseAdapter()
                {
                    @Override
                    public void mouseClicked(MouseEvent e)
                    {
                        insertAutocomplete(suggestion);
                        closeAutocomplete();
                        hideTooltip();
                    }

                    @Override
                    public void mouseEntered(MouseEvent e)
                    {
                        // Hovering a row selects it, so Tab or Enter commits the row under the
                        // pointer.
                        int index = getPopupItems().indexOf(suggestionLabel);
                        selectAutoCompleteItem(index);

                        if (tooltipInfo.containsKey(suggestion))
                        {
                            // The anchor is the row's right edge and top, converted into editor
                            // coordinates because showRoundedTooltip adds the editor's screen
                            // location.
                            Point p = new Point();
                            p.x += e.getComponent().getWidth();
                            p.y = (int) e.getComponent().getLocation().getY();
                            p = SwingUtilities.convertPoint(e.getComponent().getParent(), p, contentEditor);
                            lastHoveredWord = suggestion;
                            lastPosition = p;
                            startShowTooltipTimer(p, suggestion);
                        }
                        else
                        {
                            hideTooltip();
                        }
                    }
                    
                    @Override
                    public void mouseExited(MouseEvent e)
                    {
                        // Clears only hover state that this row set, so leaving a row does not
                        // cancel a tooltip started elsewhere.
                        if(suggestion.equals(lastHoveredWord))
                        {
                            clearHoverState();
                        }

                        startHideTooltipTimer();
                    }
                });

                suggestionLabel.setBackground(CodeEditorView.this.autoCompleteItemBackgroundColor);
                suggestionPanel.add(suggestionLabel, gbc);
            }

            outerScroll.setBackground(CodeEditorView.this.autoCompleteItemBackgroundColor);
            suggestionPanel.setBackground(CodeEditorView.this.autoCompleteItemBackgroundColor);
            this.autoCompletePopup.setBackground(CodeEditorView.this.autoCompleteItemBackgroundColor);
            // 200 px wide and 22 px per row, so five suggestions give a popup 110 px tall.
            this.autoCompletePopup.setPreferredSize(new Dimension(200, this.autoCompleteSuggestionWords.size() * 22));
            this.autoCompletePopup.pack();
            // The first row starts highlighted, matching currentAutoCompletePosition 0.
            this.selectAutoCompleteItem(0);

            try
            {
                int caretPos = this.contentEditor.getCaretPosition();
                int endOfWordPos = Utilities.getWordEnd(this.contentEditor, caretPos);
                // The popup sits below the last character of the word, in screen coordinates.
                Rectangle2D wordEndBounds = this.contentEditor.modelToView2D(endOfWordPos - 1).getBounds();
                Point locationOnScreen = this.contentEditor.getLocationOnScreen();
                int popupX = (int) wordEndBounds.getX() + locationOnScreen.x;
                int popupY = (int) wordEndBounds.getY() + locationOnScreen.y + (int) wordEndBounds.getHeight();

                // Disable the arrow controls because the user may want to use the keys to select an autocomplete item
                this.disableArrows();

                this.autoCompletePopup.setLocation(popupX, popupY);
                this.autoCompletePopup.setVisible(true);
                this.autoCompletePopup.toFront();
            }
            catch (BadLocationException e)
            {
                // Rethrown as an unchecked exception.
                throw new RuntimeException(e);
            }
        }
        else
        {
            this.closeAutocomplete();
        }
    }

    /**
     * Sets the event listener for hovering over a word to a specific function.
     *
     * @param listener The listener.
     */
    public void setHoverWordListener(HoverWordListener listener)
    {
        this.hoverWordListener = listener;
    }

    /**
     * Disable the dark built-in mode.
     */
    public void disableDarkMode()
    {
        // Turns dark mode off for good. Later dark-mode events from BalfLaf take the light branch,
        // and the stored light colours are applied now.
        this.darkModeEnabled = false;
        this.contentEditor.setForeground(this.foreground);
        this.contentEditor.setBackground(this.background);
        this.contentEditor.setCaretColor(this.caretColor);
        this.applyLightAttributeColours();
    }

    /**
     * Interface used to listen to clicks on the info window.
     */
    public interface InformationWindowClickListener
    {
        /**
         * Triggers an event when a click occurs.
         *
         * @param functionName The word the info window belongs to.
         * @param e The mouse event of the click.
         */
        void onInformationWindowClicked(String functionName, MouseEvent e);
    }

    /**
     * Listener for clicks on the line numbers.
     */
    public interface LineNumberClickListener
    {
        void onLineNumberClicked(int lineNumber);
    }

    /**
     * Records document edits in the undo manager, ignoring style changes.
     */
    class UndoHandler implements UndoableEditListener
    {
        @Override
        public void undoableEditHappened(UndoableEditEvent e)
        {
            // Attribute-only edits named "style change", such as those made by highlighting, are
            // not recorded, so undo steps through text changes only. Edits made while dontUndo is
            // set, during whole-document loads, are dropped as well.
            if (!e.getEdit().getPresentationName().equals("style change"))
            {
                if(!dontUndo)
                {
                    undoManager.addEdit(e.getEdit());
                    undoAction.update();
                    redoAction.update();
                }
            }
        }
    }

    /**
     * The action that performs an undo.
     */
    class UndoAction extends AbstractAction 
    {
		private static final long serialVersionUID = -3804879849241500100L;

		public UndoAction() 
        {
            super("Undo");
            setEnabled(false);
        }

        @Override
		public void actionPerformed(ActionEvent e) 
        {
            try 
            {
                undoManager.undo();
                // Style changes were never recorded, so after text is undone the highlighting is
                // recomputed for the whole document.
                mainSyntax.rehighlightAll();
                this.update();
                redoAction.update();
            } 
            catch (CannotUndoException ex)
            {
                // When nothing can be undone, the exception is printed and the history is left
                // unchanged.
                ex.printStackTrace();
            }
        }

        /**
         * Updates the enabled state and name from the undo manager.
         */
        protected void update() 
        {
            // The action's name follows the next undoable edit.
            if (undoManager.canUndo())
            {
                this.setEnabled(true);
                putValue(Action.NAME, undoManager.getUndoPresentationName());
            }
            else
            {
                this.setEnabled(false);
                putValue(Action.NAME, "Undo");
            }
        }
    }

    /**
     * The action that performs a redo.
     */
    class RedoAction extends AbstractAction 
    {
		private static final long serialVersionUID = -2308035050104867155L;

		public RedoAction() 
        {
            super("Redo");
            setEnabled(false);
        }

        @Override
		public void actionPerformed(ActionEvent e) 
        {
            try
            {
                undoManager.redo();
                // As with undo, highlighting is recomputed after the text changes back.
                mainSyntax.rehighlightAll();
            } 
            catch(CannotRedoException ex)
            {
                ex.printStackTrace();
            }

            // Both actions are refreshed even if the redo failed.
            this.update();
            undoAction.update();
        }

        /**
         * Updates the enabled state and name from the undo manager.
         */
        protected void update()
        {
            if (undoManager.canRedo())
            {
                this.setEnabled(true);
                putValue(Action.NAME, undoManager.getRedoPresentationName());
            }
            else
            {
                this.setEnabled(false);
                putValue(Action.NAME, "Redo");
            }
        }
    }

    /**
     * A panel with rounded corners used by the tooltip window.
     */
    class RoundedPanel extends JPanel
    {
        /**
         * Corner arc size in pixels.
         */
        private static final int ARC_WIDTH = 20;
        private static final int ARC_HEIGHT = 20;

        public RoundedPanel()
        {
            setOpaque(false);
            setLayout(new BorderLayout());
            setBackground(new Color(0, 0, 0, 0));
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            // The panel is not opaque, so super paints no rectangle and the rounded fill below is
            // the only background.
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            boolean darkMode = false;
            if (isBalfLafAvailable())
            {
                darkMode = BalfLafManager.getInstance().isDarkModeEnabled() && darkModeEnabled;
            }

            // The fill colour is chosen here from the dark-mode state, not from getBackground().
            if(darkMode)
            {
                g2.setColor(new Color(33, 33, 33));
            }
            else
            {
                g2.setColor(new Color(255, 255, 255));
            }

            g2.fillRoundRect(0, 0, getWidth(), getHeight(), ARC_WIDTH, ARC_HEIGHT);

            g2.setColor(new Color(0, 0, 0, 0));
            g2.drawRoundRect(0, 0, 1, 1, ARC_WIDTH, ARC_HEIGHT);
        }
    }
}
