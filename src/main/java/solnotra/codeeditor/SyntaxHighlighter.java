package solnotra.codeeditor;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The document that the code editor's JTextPane edits. It highlights the lines touched by every insert and remove,
 * and inserts the text of the auto-completion rules.
 */
public class SyntaxHighlighter extends DefaultStyledDocument
{
    /**
     * The attribute that marks text inside a block comment, so that highlighting knows where a block comment
     * reaches to.
     */
    private static final Object BLOCK_COMMENT = "blockComment";

    /**
     * The view that holds the styles and the comment markers.
     */
    private final CodeEditorView view;

    /**
     * The characters that open and close a string, such as " and '.
     */
    private String quotes;

    /**
     * The symbol that starts a variable, such as $.
     */
    private String variableSymbol;

    /**
     * The keywords and the attributes they are highlighted with.
     */
    final Map<String, AttributeSet> keywords = new HashMap<>();

    /**
     * The contextual keywords: preceding token to keyword to the attributes it is highlighted with.
     */
    private final Map<String, Map<String, AttributeSet>> contextualKeywords = new HashMap<>();

    /**
     * The separator between a contextual keyword and its preceding token, as in widget::colour.
     */
    private String contextSeparator = "::";

    /**
     * Whether a large block of text is being loaded, during which no edit is highlighted.
     */
    private boolean bulkUpdating = false;

    /**
     * The auto-completion rules by their trigger word.
     */
    private final Map<String, AutoCompletionRule> autoCompletionRules = new HashMap<>();

    /**
     * The trigger words that must not fire the next time they are ended.
     */
    private final Set<String> suppressedTriggers = new HashSet<>();

    /**
     * Constructor.
     *
     * @param view The view whose styles and comment markers are used.
     * @param quotes The quote characters of the programming language.
     * @param variables The variable symbol of the programming language.
     */
    public SyntaxHighlighter(CodeEditorView view, String quotes, String variables)
    {
        this.view = view;
        this.quotes = quotes;
        this.variableSymbol = variables;
    }

    /**
     * Inserts text, then highlights the lines it touched and applies any auto-completion rule it ends.
     *
     * @param offset The position to insert at.
     * @param str The text to insert.
     * @param a The attributes of the text.
     * @throws BadLocationException If the position is not in the document.
     */
    @Override
    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
    {
        // The text is inserted first, so the offsets and line elements used for highlighting
        // already include it.
        super.insertString(offset, str, a);

        // Bulk loading skips both highlighting and auto-completion. Turning bulk mode off only
        // clears the flag and does not rehighlight.
        if(this.bulkUpdating)
        {
            return;
        }

        this.processChangedLines(offset, str.length());
        this.applyAutoCompletionRule(offset, str);
    }

    /**
     * Removes text, then highlights the line it was removed from.
     *
     * @param offset The position to remove from.
     * @param length The number of characters to remove.
     * @throws BadLocationException If the range is not in the document.
     */
    @Override
    public void remove(int offset, int length) throws BadLocationException
    {
        super.remove(offset, length);

        if(!this.bulkUpdating)
        {
            // The removed text is gone, so the length is 0. The line at the offset is
            // rehighlighted, plus any following lines whose block comment state changed.
            this.processChangedLines(offset, 0);
        }
    }

    /**
     * Sets whether a large block of text is being loaded. While it is, edits are neither highlighted nor
     * auto-completed.
     *
     * @param bulkUpdating True while loading.
     */
    public void setBulkUpdating(boolean bulkUpdating)
    {
        this.bulkUpdating = bulkUpdating;
    }

    /**
     * Sets the quote characters.
     *
     * @param quotes The quote characters, such as "'.
     */
    public void setQuotes(String quotes)
    {
        this.quotes = quotes;
    }

    /**
     * Sets the variable symbol.
     *
     * @param symbol The symbol that starts a variable, such as $.
     */
    public void setVariableSymbol(String symbol)
    {
        this.variableSymbol = symbol;
    }

    /**
     * Sets the separator between a contextual keyword and its preceding token.
     *
     * @param separator The separator such as :: or ->.
     */
    public void setContextSeparator(String separator)
    {
        this.contextSeparator = separator;
    }

    /**
     * Adds a keyword that is highlighted only right after its preceding token and the context separator.
     *
     * @param keyword The keyword.
     * @param precedingToken The token that must come before it.
     * @param attr The style of the keyword.
     */
    public void addKeyword(String keyword, String precedingToken, MutableAttributeSet attr)
    {
        // Adding the same keyword after the same token again replaces its style.
        this.contextualKeywords.computeIfAbsent(precedingToken, ignored -> new HashMap<>()).put(keyword, attr);
        this.rehighlightAll();
    }

    /**
     * Sets the colour of a syntax attribute and rehighlights.
     *
     * @param attr The attribute.
     * @param c The colour.
     */
    public void setAttributeColor(CodeEditorView.ATTR_TYPE attr, Color c)
    {
        // Existing text keeps the attributes it was painted with. A change to the style reaches it
        // only when the text is rehighlighted.
        StyleConstants.setForeground(this.getStyle(attr), c);
        this.rehighlightAll();
    }

    /**
     * Sets the font style of a syntax attribute and rehighlights.
     *
     * @param attr The attribute.
     * @param style The font style, such as Font.BOLD | Font.ITALIC.
     */
    public void setAttributeFont(CodeEditorView.ATTR_TYPE attr, int style)
    {
        // Only the bold and italic bits of the style are read. Font.PLAIN clears both.
        StyleConstants.setBold(this.getStyle(attr), (style & Font.BOLD) != 0);
        StyleConstants.setItalic(this.getStyle(attr), (style & Font.ITALIC) != 0);
        this.rehighlightAll();
    }

    /**
     * Sets the font size of all syntax attributes and rehighlights.
     *
     * @param fontSize The font size.
     */
    public void setFontSize(int fontSize)
    {
        for(CodeEditorView.ATTR_TYPE attr : CodeEditorView.ATTR_TYPE.values())
        {
            StyleConstants.setFontSize(this.getStyle(attr), fontSize);
        }

        this.rehighlightAll();
    }

    /**
     * Sets whether all syntax attributes are bold and rehighlights.
     *
     * @param bold True for bold.
     */
    public void makeBold(boolean bold)
    {
        for(CodeEditorView.ATTR_TYPE attr : CodeEditorView.ATTR_TYPE.values())
        {
            StyleConstants.setBold(this.getStyle(attr), bold);
        }

        this.rehighlightAll();
    }

    /**
     * Sets the font name of all syntax attributes and rehighlights.
     *
     * @param fontName The font name.
     */
    public void setFontName(String fontName)
    {
        for(CodeEditorView.ATTR_TYPE attr : CodeEditorView.ATTR_TYPE.values())
        {
            StyleConstants.setFontFamily(this.getStyle(attr), fontName);
        }

        this.rehighlightAll();
    }

    /**
     * Adds an auto-completion rule.
     *
     * @param trigger The word that fires the rule when a space or Enter is typed after it.
     * @param insertion The text inserted after that space or Enter.
     * @param caretOffset Where the caret is left, counted from the end of the insertion.
     */
    public void addAutoCompletionRule(String trigger, String insertion, int caretOffset)
    {
        this.addAutoCompletionRule(trigger, insertion, caretOffset, new String[0]);
    }

    /**
     * Adds an auto-completion rule that does not fire after some words.
     *
     * @param trigger The word that fires the rule when a space or Enter is typed after it.
     * @param insertion The text inserted after that space or Enter.
     * @param caretOffset Where the caret is left, counted from the end of the insertion.
     * @param blockedPreviousWords The words that stop the rule when they come right before the trigger.
     */
    public void addAutoCompletionRule(String trigger, String insertion, int caretOffset, String... blockedPreviousWords)
    {
        // A new rule with an existing trigger word replaces the old rule.
        this.autoCompletionRules.put(trigger, new AutoCompletionRule(insertion, caretOffset, Arrays.asList(blockedPreviousWords)));
    }

    /**
     * Removes an auto-completion rule.
     *
     * @param trigger The trigger word of the rule.
     */
    public void removeAutoCompletionRule(String trigger)
    {
        this.autoCompletionRules.remove(trigger);
    }

    /**
     * Removes all auto-completion rules.
     */
    public void clearAutoCompletionRules()
    {
        this.autoCompletionRules.clear();
    }

    /**
     * Stops the rule of a trigger word from firing the next time the word is ended.
     *
     * @param word The trigger word.
     */
    public void suppressAutoCompletionTrigger(String word)
    {
        // A suppression is used up only when its rule would otherwise fire. It stays while the
        // rule is missing or blocked, because the check in applyAutoCompletionRule stops before
        // it.
        this.suppressedTriggers.add(word);
    }

    /**
     * Highlights the whole document.
     */
    public void rehighlightAll()
    {
        this.processChangedLines(0, this.getLength());
    }

    /**
     * Highlights the lines touched by a change, and the lines after them whose block comment state it changed.
     *
     * @param offset The start of the change.
     * @param length The length of the change.
     */
    public void processChangedLines(int offset, int length)
    {
        try
        {
            String content = this.getText(0, this.getLength());
            Element root = this.getDefaultRootElement();
            int line = root.getElementIndex(offset);
            int lastLine = root.getElementIndex(offset + length);
            boolean inBlock = false;

            // The lines before the change are read without painting, only to learn whether the
            // change begins inside a block comment. This is skipped when there are no block
            // comment markers.
            for(int i = 0; i < line && this.hasBlockCommentMarkers(); i++)
            {
                inBlock = this.highlightLine(content, root.getElement(i), inBlock, false);
            }

            // Highlighting goes past the changed lines while a line's stored block comment state
            // disagrees with the state just computed. Opening or closing a block comment therefore
            // restyles the lines after it, and the loop stops at the first line that agrees.
            while(line < root.getElementCount() && (line <= lastLine || inBlock != this.isBlockComment(root.getElement(line))))
            {
                inBlock = this.highlightLine(content, root.getElement(line), inBlock, true);
                line++;
            }
        }
        catch (BadLocationException e)
        {
        }
    }

    /**
     * Reads the tokens of one line and, if asked, highlights them.
     *
     * @param content The text of the document.
     * @param line The line element.
     * @param inBlock Whether the line starts inside a block comment.
     * @param paint Whether to highlight the line.
     *
     * @return Whether the line ends inside a block comment.
     */
    private boolean highlightLine(String content, Element line, boolean inBlock, boolean paint)
    {
        int start = line.getStartOffset();
        // stop leaves out the document's implied final newline. end also leaves out the line's own
        // '\n', so comments and strings never close past it.
        int stop = Math.min(line.getEndOffset(), content.length());
        int end = (stop > start && content.charAt(stop - 1) == '\n') ? stop - 1 : stop;

        // The whole line is reset to the normal style, with replacing. This clears old styles and
        // the block comment mark. All later paints on the line are added on top.
        this.paint(start, stop, this.view.DEFAULT_NORMAL, paint, true);

        int i = start;
        while(i < stop)
        {
            int from = i;
            if(!inBlock && this.hasBlockCommentMarkers() && content.startsWith(this.view.blockCommentStart, i))
            {
                inBlock = true;
                from = i + this.view.blockCommentStart.length();
            }

            if(inBlock)
            {
                // The search starts after the opening marker, so the characters of the opener
                // never count as its closer. A closer at or beyond the line's newline does not
                // count: the comment then runs to the end of the line and stays open.
                int close = content.indexOf(this.view.blockCommentEnd, from);
                int next = stop;
                if(close != -1 && close < end)
                {
                    next = close + this.view.blockCommentEnd.length();
                    inBlock = false;
                }

                // A new set is built each time, so the shared comment style never carries the
                // block comment mark.
                SimpleAttributeSet block = new SimpleAttributeSet(this.view.DEFAULT_COMMENT);
                // isBlockComment reads this mark at the start of the next line to decide whether
                // highlighting must go on.
                block.addAttribute(BLOCK_COMMENT, Boolean.TRUE);
                this.paint(i, next, block, paint, false);
                i = next;
            }
            else if(this.startsLineComment(content, i))
            {
                this.paint(i, end, this.view.DEFAULT_COMMENT, paint, false);
                // Setting i to stop ends the loop; nothing after a line comment is read.
                i = stop;
            }
            else if(i < end && this.quotes != null && this.quotes.indexOf(content.charAt(i)) != -1)
            {
                int close = i + 1;
                // A string ends at the next copy of the same quote character. A backslash skips
                // the character after it, so in "a\"b" the escaped quote does not close the
                // string.
                while(close < end && content.charAt(close) != content.charAt(i))
                {
                    if(content.charAt(close) == '\\')
                    {
                        close++;
                    }
                    close++;
                }

                // The closing quote is included. An unclosed string stops at the end of the line,
                // so strings never span lines.
                int next = Math.min(close + 1, end);
                this.paint(i, next, this.view.DEFAULT_STRING, paint, false);
                i = next;
            }
            else if(this.variableSymbol != null && !this.variableSymbol.isEmpty() && content.startsWith(this.variableSymbol, i))
            {
                // The symbol takes the word characters after it. A symbol with no word after it is
                // painted alone.
                int next = this.wordEnd(content, i + this.variableSymbol.length());
                this.paint(i, next, this.view.DEFAULT_VAR, paint, false);
                i = next;
            }
            else if(this.isWordChar(content.charAt(i)))
            {
                int next = this.wordEnd(content, i);
                // Contextual keywords are checked first, so they win over plain keywords with the
                // same spelling.
                AttributeSet attr = this.getContextualKeyword(content, i, content.substring(i, next), start);
                if(attr == null)
                {
                    attr = this.keywords.get(content.substring(i, next));
                }

                if(attr != null)
                {
                    this.paint(i, next, attr, paint, false);
                }
                i = next;
            }
            else
            {
                // Any other character keeps the normal style from the reset above.
                i++;
            }
        }

        return inBlock;
    }

    /**
     * Finds the style of a contextual keyword at a position.
     *
     * @param content The text of the document.
     * @param position The start of the word.
     * @param word The word.
     * @param lineStart The start of the word's line.
     *
     * @return The keyword's style, or null when the word is not a contextual keyword there.
     */
    private AttributeSet getContextualKeyword(String content, int position, String word, int lineStart)
    {
        if(this.contextSeparator == null || this.contextSeparator.isEmpty())
        {
            return null;
        }

        // The separator must come right before the word, and the token must lie on the same line.
        // In "widget::colour", the word starts at 8, the separator at 6, and the token is
        // "widget".
        int tokenEnd = position - this.contextSeparator.length();
        if(tokenEnd < lineStart || !content.startsWith(this.contextSeparator, tokenEnd))
        {
            return null;
        }

        int tokenStart = tokenEnd;
        // A separator with no word characters before it gives an empty token, and that empty token
        // is looked up as a key.
        while(tokenStart > lineStart && this.isWordChar(content.charAt(tokenStart - 1)))
        {
            tokenStart--;
        }

        Map<String, AttributeSet> keywordsAfterToken = this.contextualKeywords.get(content.substring(tokenStart, tokenEnd));
        return keywordsAfterToken == null ? null : keywordsAfterToken.get(word);
    }

    /**
     * Checks whether a line comment starts at a position, by the view's line comment markers.
     *
     * @param content The text of the document.
     * @param position The position.
     *
     * @return True if a line comment starts there.
     */
    private boolean startsLineComment(String content, int position)
    {
        for(String marker : this.view.lineCommentMarkers)
        {
            if(content.startsWith(marker, position))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether the view has block comment markers.
     *
     * @return True if both markers are set.
     */
    private boolean hasBlockCommentMarkers()
    {
        return this.view.blockCommentStart != null && this.view.blockCommentEnd != null && !this.view.blockCommentStart.isEmpty() && !this.view.blockCommentEnd.isEmpty();
    }

    /**
     * Checks whether a line was highlighted as starting inside a block comment.
     *
     * @param line The line element.
     *
     * @return True if its first character is marked as a block comment.
     */
    private boolean isBlockComment(Element line)
    {
        // The mark is read from the line's first character. An empty line's first character is its
        // '\n', which the block paint also covers.
        return Boolean.TRUE.equals(this.getCharacterElement(line.getStartOffset()).getAttributes().getAttribute(BLOCK_COMMENT));
    }

    /**
     * Applies a style to a range, when painting.
     *
     * @param from The start of the range.
     * @param to The end of the range.
     * @param attr The style.
     * @param paint Whether to paint at all.
     * @param replace Whether the style replaces the old one rather than being added to it.
     */
    private void paint(int from, int to, AttributeSet attr, boolean paint, boolean replace)
    {
        if(paint && to > from)
        {
            this.setCharacterAttributes(from, to - from, attr, replace);
        }
    }

    /**
     * Checks whether a character belongs to a word.
     *
     * @param ch The character.
     *
     * @return True if it is a letter, a digit or an underscore.
     */
    private boolean isWordChar(char ch)
    {
        return Character.isLetterOrDigit(ch) || ch == '_';
    }

    /**
     * Finds the end of the word characters from a position.
     *
     * @param content The text of the document.
     * @param position The position.
     *
     * @return The position after the last word character.
     */
    private int wordEnd(String content, int position)
    {
        while(position < content.length() && this.isWordChar(content.charAt(position)))
        {
            position++;
        }

        return position;
    }

    /**
     * Gets the style of a syntax attribute, which is one of the view's default attribute sets.
     *
     * @param attr The attribute.
     *
     * @return The attribute set.
     */
    private SimpleAttributeSet getStyle(CodeEditorView.ATTR_TYPE attr)
    {
        switch(attr)
        {
            case Comment:
                return this.view.DEFAULT_COMMENT;
            case Quote:
                return this.view.DEFAULT_STRING;
            case Keyword:
                return this.view.DEFAULT_KEYWORD;
            case Function:
                return this.view.DEFAULT_PREDEFINED_FUNCTION;
            case Heredoc:
                return this.view.DEFAULT_HEREDOC;
            case Bool:
                return this.view.DEFAULT_BOOLEAN;
            case Var:
                return this.view.DEFAULT_VAR;
            case Doc:
                return this.view.DEFAULT_DOC;
            case Type:
                return this.view.DEFAULT_TYPE;
            case Special:
                return this.view.DEFAULT_SPECIAL;
            default:
                return this.view.DEFAULT_NORMAL;
        }
    }

    /**
     * Inserts the text of the auto-completion rule whose trigger word the inserted space or line break ends.
     *
     * @param offset Where the text was inserted.
     * @param str The inserted text.
     * @throws BadLocationException If the position is not in the document.
     */
    private void applyAutoCompletionRule(int offset, String str) throws BadLocationException
    {
        // The rule fires only when the insert is exactly one space or one line break. Pasted text
        // that contains a space does not fire it.
        if(!str.equals(" ") && !str.equals("\n"))
        {
            return;
        }

        String content = this.getText(0, offset);
        int start = offset;
        // The trigger is the run of word characters right before the typed character. In "$x ", it
        // is "x".
        while(start > 0 && this.isWordChar(content.charAt(start - 1)))
        {
            start--;
        }

        String trigger = content.substring(start, offset);
        AutoCompletionRule rule = this.autoCompletionRules.get(trigger);
        if(rule == null || rule.blockedPreviousWords().contains(this.getPreviousWord(content, start)) || this.suppressedTriggers.remove(trigger))
        {
            return;
        }

        int insertAt = offset + str.length();
        // The parent's insertString is used so the inserted text does not run highlighting or
        // rules through this override. It is highlighted on the next line instead.
        super.insertString(insertAt, rule.insertion(), null);
        this.processChangedLines(insertAt, rule.insertion().length());
        // The caret offset counts from the end of the insertion. For example, with an insertion of
        // 15 characters and an offset of -2, the caret lands 13 characters after the typed space
        // or break.
        this.view.setCaretPosition(insertAt + rule.insertion().length() + rule.caretOffset());
    }

    /**
     * Gets the word before a position on its line, across spaces and tabs.
     *
     * @param content The text before the position.
     * @param position The position.
     *
     * @return The word, or an empty string if there is none.
     */
    private String getPreviousWord(String content, int position)
    {
        int end = position;
        // Only spaces and tabs are skipped. A line break stops the search, which then gives the
        // empty string. In "else if ", the word before "if" is "else".
        while(end > 0 && (content.charAt(end - 1) == ' ' || content.charAt(end - 1) == '\t'))
        {
            end--;
        }

        int start = end;
        while(start > 0 && this.isWordChar(content.charAt(start - 1)))
        {
            start--;
        }

        return content.substring(start, end);
    }

    /**
     * An auto-completion rule.
     *
     * @param insertion The text inserted.
     * @param caretOffset Where the caret is left, counted from the end of the insertion.
     * @param blockedPreviousWords The words that stop the rule when they come right before the trigger.
     */
    private record AutoCompletionRule(String insertion, int caretOffset, List<String> blockedPreviousWords)
    {
    }
}
