/*
 * A rounded search field that paints its own background and border into a cached image and draws
 * its own placeholder, magnifier icon and blinking caret. As the text changes it shows a popup of
 * matching suggestions. setup wires the parts together: a dark-mode listener recolours the field
 * and drops the cache, and a focus listener starts or stops the caret timer and grows or shrinks
 * the width when animated expansion is on. A document listener refilters the suggestions on every
 * edit. A key listener moves the list selection with the arrow keys and sends Enter either to the
 * suggestion listeners or to the key-press listeners. Matching uses each suggestion's suggestion
 * text, while the list shows, and listeners receive, its displayText.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;

/**
 * A search text field with theme-aware fill, border, placeholder,
 * and suggestion-list rendering.
 *
 * <p>This component follows the shared
 * {@link BalfLafManager} colour and font management so that dark mode and
 * highlight colours propagate automatically.</p>
 */
public class BalfSearchBox extends JTextField {

    /**
     * Records the last applied scheme; paintComponent compares it with lastDarkMode to decide
     * whether the cached background must be rebuilt.
     */
    private boolean darkMode = false;
    JPopupMenu suggestionPopup = new JPopupMenu();
    SuggestionList suggestionList = new SuggestionList();

    /**
     * The full, unfiltered pool that showSuggestions filters on each edit; changing it does not
     * refresh an open popup until the text changes again.
     */
    ArrayList<SearchSuggestion> suggestions = new ArrayList<>();

    /**
     * The placeholder drawn while the field is empty, not the typed text, which getSearchText
     * reads from getText.
     */
    String searchText = "Search...";

    /**
     * Used as both the arc width and the arc height of the rounded background shape.
     */
    int arc;


    /**
     * A width of 0 or less still draws a 1-pixel outline, and a null colour falls back to the
     * theme border; focus overrides either with the highlight colour.
     */
    int borderWidth = 0;
    Color borderColor = null;

    /**
     * Flipped every 500 ms by caretTimer; paintComponent draws the caret only while this is true,
     * because HiddenCaret paints nothing.
     */
    private boolean showCaret = true;
    private Timer caretTimer;



    /**
     * When enabled, the width animates between collapsedWidth and expandedWidth; expanded holds
     * the target state and is set before the animation reaches it.
     */
    private boolean animatedExpansionEnabled = false;
    private boolean expanded = true;
    private Timer expansionTimer;
    private int collapsedWidth = 32;
    private int expandedWidth = 190;
    private int searchBoxHeight = 28;


    /**
     * Theme colours filled in by applyColourScheme and read by paintComponent and drawSearchIcon.
     */
    private Color fieldBackground = Color.WHITE;
    private Color fieldForeground = Color.BLACK;
    private Color fieldBorder = new Color(204, 210, 214);
    private Color placeholderColour = new Color(150, 150, 150);
    private final List<SearchSuggestedClickListener> suggestionListeners = new ArrayList<>();
    private final List<KeyPressListener> keyPressListeners = new ArrayList<>();

    /**
     * Background and border image reused across paints until size, theme, arc or focus changes or
     * invalidateCache clears it.
     */
    private BufferedImage cache;


    /**
     * Creates a component with the supplied arc parameter.
     *
     * @param arc the arc value
     */
    public BalfSearchBox(int arc){
        // Stores the arc before setup runs; the placeholder keeps its default.
        this.arc = arc;
        setup();
    }


    /**
     * Creates a component with a custom label and arc value.
     *
     * @param searchText the text shown when the search field is empty
     * @param arc the arc value
     */
    public BalfSearchBox(String searchText, int arc){
        this.searchText = searchText;
        this.arc = arc;
        setup();
    }

    /**
     * Sets the placeholder.
     *
     * @param placeholder the placeholder text displayed when the field is empty
     */
    public void setPlaceholder(String placeholder){
        // A null placeholder becomes an empty string, so paintComponent never passes null to
        // drawString.
        searchText = placeholder == null ? "" : placeholder;
        repaint();
    }

    /**
     * Returns the placeholder text.
     *
     * @return the placeholder text
     */
    public String getPlaceholder(){
        return searchText;
    }

    /**
     * Returns search text.
     *
     * @return the result produced by this method
     */
    public String getSearchText(){
        // Returns the typed text; the similarly named searchText field holds only the placeholder.
        return getText();
    }

    /**
     * Disabling also makes the field unfocusable, stops the caret blink, hides the caret and
     * closes the popup; enabling does not restart the blink, which resumes on the next focus gain.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setFocusable(enabled);
        if (!enabled) {
            if (caretTimer != null) {
                caretTimer.stop();
            }
            showCaret = false;
            if (suggestionPopup != null) {
                suggestionPopup.setVisible(false);
            }
        }
        repaint();
    }

    /**
     * Starts at the expanded width; setAnimatedExpansionEnabled can shrink it later.
     */
    private void setup(){
        setMaximumSize(new Dimension(expandedWidth, searchBoxHeight));
        setPreferredSize(new Dimension(expandedWidth, searchBoxHeight));
        setBorder(new EmptyBorder(2, 8, 2, 8));
        applyColourScheme(BalfLafManager.getInstance().isDarkModeEnabled());
        setForeground(fieldForeground);
        setCaretColor(fieldForeground);
        setOpaque(false);
        // Replaces the default caret with one that paints nothing, so only the manual caret in
        // paintComponent is visible.
        setCaret(new HiddenCaret());

        // Registers with the shared look-and-feel manager, so a theme switch recolours this field
        // and forces the cached background to be redrawn.
        BalfLafManager.getInstance().addDarkModeListener(enabled -> {
            applyColourScheme(enabled);
            invalidateCache();
            repaint();
        });

        // Created here but started only on focus gain, so an unfocused field never blinks.
        caretTimer = new Timer(500, e -> {
            showCaret = !showCaret;
            repaint();
        });

        // Focus changes the border colour, so both handlers drop the cached image before
        // repainting.
        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                if (!isEnabled()) {
                    return;
                }
                caretTimer.start();
                expandSearchBox();
                invalidateCache();
                repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Hides the caret as well as stopping the timer, otherwise it could stay drawn in
                // its last blink phase.
                caretTimer.stop();
                showCaret = false;
                // Shrinks only when animation is on and the field is empty.
                collapseSearchBoxIfPossible();
                invalidateCache();
                repaint();
            }
        }
        );

        setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 14f));







        // A transparent, borderless popup lets the rounded corners painted by popupPanel show
        // instead of a square frame.
        suggestionPopup.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        suggestionPopup.setOpaque(false);
        suggestionPopup.setFocusable(false);
        suggestionPopup.setBackground(new Color(0, 0, 0, 0));

        BalfScrollbarPane scrollPane = new BalfScrollbarPane(suggestionList, 0);

        // This 6-pixel padding on top and bottom is the 12 pixels added to the popup height in
        // showSuggestions.
        suggestionList.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        scrollPane.setViewportBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);


        // Paints the rounded fill and outline on each paint from the current theme, so the popup
        // needs no cache invalidation on theme change.
        BalfPanel popupPanel = new BalfPanel(new BorderLayout()){
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();

                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                boolean dark = BalfLafManager.getInstance().isDarkModeEnabled();

                Color background = dark ? BalfLafManager.getInstance().getDarkColorInputBackground() : Color.WHITE;
                Color border = dark ? new Color(78, 84, 92) : new Color(204, 210, 214);

                g2.setColor(background);
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);

                g2.setColor(border);
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);

                g2.dispose();

                // Runs after the custom fill; the panel is non-opaque, so the superclass does not
                // paint over it.
                super.paintComponent(g);
            }
        };

        popupPanel.setOpaque(false);
        popupPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        popupPanel.add(scrollPane, BorderLayout.CENTER);

        suggestionPopup.add(popupPanel);




        // Every insert, removal or attribute change refilters and reshows the popup.
        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { showSuggestions(); }
            public void removeUpdate(DocumentEvent e) { showSuggestions(); }
            public void changedUpdate(DocumentEvent e) { showSuggestions(); }
        });


        // Expands as well as requesting focus; the focus handler also calls expandSearchBox, which
        // returns at once when already expanded, so the double call does no harm.
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e){
                super.mouseClicked(e);
                if (!isEnabled()) {
                    return;
                }
                expandSearchBox();
                requestFocusInWindow();
                repaint();
            }
        });



        // Reads the selection the mouse press just made, passes its display text to every
        // suggestion listener and then closes the popup.
        suggestionList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                String selected = suggestionList.getSelectedValue();
                if (selected != null) {
                    for(SearchSuggestedClickListener l : suggestionListeners){
                        l.onSearchSuggestionClicked(selected);
                    }
                    suggestionPopup.setVisible(false);
                }
            }
        });


        addKeyListener(new KeyAdapter() {
            // Runs on key release and moves the list selection even while the popup is hidden,
            // because the list keeps its last data.
            public void keyReleased(KeyEvent e) {
                super.keyReleased(e);
                if(suggestionList != null) {
                    int cur = suggestionList.getSelectedIndex();
                    // Moves down only while a next row exists; with 3 rows and index 2 selected,
                    // 2+1 < 3 fails and the selection stays.
                    if(e.getKeyCode() == KeyEvent.VK_DOWN)
                    {
                        if(cur+1 < suggestionList.getModel().getSize()) {
                            int next = cur + 1;
                            suggestionList.setSelectedIndex(next);
                            suggestionList.ensureIndexIsVisible(next);
                        }
                    }
                    else if(e.getKeyCode() == KeyEvent.VK_UP)
                    {
                        // Moves up only from index 1 or higher, so row 0 stays selected.
                        if(cur-1 > -1) {
                            int previous = cur-1;
                            suggestionList.setSelectedIndex(previous);
                            suggestionList.ensureIndexIsVisible(previous);
                        }
                    }
                    else if(e.getKeyCode()==KeyEvent.VK_ENTER){
                        // With the popup open and a row selected, the suggestion listeners get
                        // that row's display text; otherwise the key-press listeners get the raw
                        // typed text.
                        if(suggestionPopup.isVisible() && suggestionList.getSelectedIndex() != -1){
                            for(SearchSuggestedClickListener l : suggestionListeners){
                                l.onSearchSuggestionClicked(suggestionList.getSelectedValue());
                            }
                        }
                        else {
                            for(KeyPressListener l : keyPressListeners){
                                l.onKeyPress(getText());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Enables or disables animated expansion.
     *
     * @param enabled true to enable the requested behaviour
     */
    public void setAnimatedExpansionEnabled(boolean enabled) {
        // Disabling snaps straight to the expanded width; enabling collapses at once, without
        // animation, only if the field is unfocused and empty.
        animatedExpansionEnabled = enabled;
        if (!enabled) {
            expanded = true;
            setSearchBoxWidth(expandedWidth);
        } else if (!isFocusOwner() && getText().isEmpty()) {
            expanded = false;
            setSearchBoxWidth(collapsedWidth);
        }
        invalidateCache();
        revalidate();
        repaint();
    }

    /**
     * Returns whether animated expansion is enabled.
     *
     * @return the result produced by this method
     */
    public boolean isAnimatedExpansionEnabled() {
        return animatedExpansionEnabled;
    }

    /**
     * Sets animated expansion sizes.
     *
     * @param collapsedWidth the width used while the control is idle
     * @param expandedWidth the width used while the control is active
     */
    public void setAnimatedExpansionSizes(int collapsedWidth, int expandedWidth) {
        // The collapsed width is at least 24 and the expanded width at least the collapsed width;
        // for example (10, 15) gives 24 and 24.
        this.collapsedWidth = Math.max(24, collapsedWidth);
        this.expandedWidth = Math.max(this.collapsedWidth, expandedWidth);
        if (animatedExpansionEnabled && !expanded) {
            setSearchBoxWidth(this.collapsedWidth);
        } else {
            setSearchBoxWidth(this.expandedWidth);
        }
    }

    /**
     * Sets expanded before animating, so repeated calls while growing return early instead of
     * restarting the timer.
     */
    private void expandSearchBox() {
        if (!animatedExpansionEnabled || expanded) {
            return;
        }
        expanded = true;
        animateSearchBoxWidth(expandedWidth);
    }

    /**
     * Keeps the field wide while it holds any text.
     */
    private void collapseSearchBoxIfPossible() {
        if (!animatedExpansionEnabled || !expanded || !getText().isEmpty()) {
            return;
        }
        expanded = false;
        animateSearchBoxWidth(collapsedWidth);
    }

    /**
     * Stops a running animation first, so a collapse and an expand never drive the width in
     * opposite directions at the same time.
     */
    private void animateSearchBoxWidth(int targetWidth) {
        if (expansionTimer != null && expansionTimer.isRunning()) {
            expansionTimer.stop();
        }

        expansionTimer = new Timer(10, null);
        expansionTimer.addActionListener(e -> {
            // The preferred width acts as the animation's state; each tick moves a quarter of the
            // remaining distance, but at least 2 pixels. Going from 32 to 190 gives a step of 39
            // to 71, then 29 to 100, and so on, snapping to the target once within 2.
            int currentWidth = getPreferredSize().width;
            int distance = targetWidth - currentWidth;
            if (Math.abs(distance) <= 2) {
                setSearchBoxWidth(targetWidth);
                expansionTimer.stop();
                return;
            }

            int step = Math.max(2, Math.abs(distance) / 4);
            int nextWidth = currentWidth + (distance > 0 ? step : -step);
            setSearchBoxWidth(nextWidth);
        });
        expansionTimer.start();
    }

    /**
     * Pins the preferred, minimum and maximum sizes to the same value, so layouts that respect
     * them give exactly this width; the parent is revalidated so siblings reflow on each animation
     * tick.
     */
    private void setSearchBoxWidth(int width) {
        Dimension size = new Dimension(width, searchBoxHeight);
        setPreferredSize(size);
        setMaximumSize(size);
        setMinimumSize(size);
        invalidateCache();
        revalidate();
        if (getParent() != null) {
            getParent().revalidate();
        }
        repaint();
    }








    /**
     * Takes the width from the current on-screen width rather than from the expansion widths;
     * later setSearchBoxWidth calls keep the new height.
     */
    void setSearchBoxHeight(int height) {
        searchBoxHeight = height;
        Dimension size = new Dimension(getWidth(), height);
        setPreferredSize(size);
        setMaximumSize(size);
        setMinimumSize(size);
        invalidateCache();
    }

    /**
     * Stores the theme colours that painting reads and pushes them into the text component, so
     * typed text and caret colour match; the placeholder colour is the same in both themes.
     */
    private void applyColourScheme(boolean enabled) {
        darkMode = enabled;
        if (enabled) {
            fieldBackground = BalfLafManager.getInstance().getDarkColorInputBackground();
            fieldForeground = BalfLafManager.getInstance().getDarkColorForeground();
            fieldBorder = new Color(78, 84, 92);
            placeholderColour = new Color(150, 150, 150);
        } else {
            fieldBackground = Color.WHITE;
            fieldForeground = Color.BLACK;
            fieldBorder = new Color(204, 210, 214);
            placeholderColour = new Color(150, 150, 150);
        }
        super.setForeground(fieldForeground);
        super.setBackground(fieldBackground);
        super.setCaretColor(fieldForeground);
    }

    /**
     * Clearing the cache alone would force a rebuild; the stored size is reset as well so the
     * comparison in paintComponent also fails.
     */
    private void invalidateCache() {
        cache = null;
        lastWidth = -1;
        lastHeight = -1;
    }

    /**
     * Performs the add suggestion operation for the containing component.
     *
     * @param suggestion the search suggestion value to add
     */
    public void addSuggestion(SearchSuggestion suggestion){
        // Duplicates are kept, and each matching duplicate appears as its own row.
        suggestions.add(suggestion);
    }

    /**
     * Performs the delete suggestion operation for the containing component.
     *
     * @param suggestion the search suggestion value to remove
     */
    public void deleteSuggestion(SearchSuggestion suggestion){
        // SearchSuggestion does not override equals, so this removes the first entry that is the
        // same object.
        suggestions.remove(suggestion);
    }

    /**
     * Performs the delete all suggestions operation for the containing component.
     */
    public void deleteAllSuggestions(){
        suggestions.clear();
    }






    /**
     * Adds a themed border.
     *
     * @param width the border width in pixels
     * @param color the border colour, or null to use the theme border colour
     */
    public void addBorder(int width, Color color ){
        // Stores the values and forces a background rebuild so the new outline appears on the next
        // paint.
        borderWidth = width;
        borderColor = color;
        invalidateCache();
        repaint();
    }

    /**
     * Snapshot of the state the cached image was drawn with; any difference triggers a rebuild.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    private boolean lastDarkMode = false;
    private int lastArc = -2;
    private boolean lastFocused = false;

    /**
     * For the 13-pixel icon used here the circle is 8 pixels across at (x, y), and the 3-pixel
     * handle runs from (x+8, y+8) to (x+11, y+11), just beyond the circle's lower right.
     */
    private void drawSearchIcon(Graphics2D g2, int x, int y, int size) {
        g2.setStroke(new BasicStroke(2f));
        g2.setColor(placeholderColour);

        int radius = size / 2 - 2;

        g2.drawOval(
                x,
                y,
                radius * 2,
                radius * 2
        );

        int handleLength = size / 2 - 3;

        int cx = x + radius + 4;
        int cy = y + radius + 4;

        g2.drawLine(
                cx,
                cy,
                cx + handleLength,
                cy + handleLength
        );
    }

    /**
     * {@inheritDoc}
     */
    public void paintComponent(Graphics g){

        // Rebuilds the cached background only when size, theme, arc or focus differs from the
        // snapshot; border width and colour changes reach it through invalidateCache.
        int width = getWidth();
        int height = getHeight();

        boolean needsRepaint =
                cache == null
                        || width != lastWidth
                        || height != lastHeight
                        || darkMode != lastDarkMode
                        || arc != lastArc
                        || isFocusOwner() != lastFocused;

        if (needsRepaint){
            cache = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = cache.createGraphics();

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            // The stroke is centred on the outline, so insetting by half the width and shrinking
            // by the full width keeps it inside the component; a width of 3 gives a 1.5-pixel
            // inset.
            int activeBorderWidth = borderWidth > 0 ? borderWidth : 1;
            float inset = activeBorderWidth / 2f;
            Color activeBorder = borderColor != null ? borderColor : fieldBorder;
            if (isFocusOwner()) {
                activeBorder = BalfLafManager.getInstance().getHighlightColor();
            }

            Shape backgroundShape = new RoundRectangle2D.Float(inset, inset, width - activeBorderWidth, height - activeBorderWidth, arc, arc);

            g2.setColor(fieldBackground);
            g2.fill(backgroundShape);

            g2.setColor(activeBorder);
            g2.setStroke(new BasicStroke(activeBorderWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(backgroundShape);

            g2.dispose();

            lastWidth = width;
            lastHeight = height;
            lastDarkMode = darkMode;
            lastArc = arc;
            lastFocused = isFocusOwner();
        }

        // Draws the cached background first so the superclass can paint the text on top of it.
        g.drawImage(cache, 0, 0, null);
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D) g.create();

        // The placeholder and icon show whenever the text is empty, focused or not.
        if(getText().isEmpty()) {

            g2.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON
            );

            g2.setColor(placeholderColour);
            // Uses a plain version of the field's bold font so the placeholder looks lighter than
            // typed text.
            g2.setFont(new Font(getFont().getName(), Font.PLAIN, getFont().getSize()));

            int iconSize = 13;

            // A collapsed field centres the icon, for example (32 - 13) / 2 = 9 for width 32;
            // otherwise it sits 8 pixels from the left.
            int iconX = animatedExpansionEnabled && !expanded
                    ? (width - iconSize) / 2
                    : 8;

            int iconY = (height - iconSize) / 2;

            drawSearchIcon(g2, iconX, iconY, iconSize);

            // While collapsing, expanded is already false, so the placeholder text stays until the
            // width drops to collapsedWidth + 40 (72 for the default 32); when expanding it
            // appears at once.
            if (!animatedExpansionEnabled
                    || expanded
                    || width > collapsedWidth + 40) {

                FontMetrics fm = g2.getFontMetrics();

                int x = iconX + iconSize + 7;
                // Centres the text line vertically using the font's height, then offsets by the
                // ascent to get the baseline.
                int y = ((height - fm.getHeight()) / 2) + fm.getAscent();

                g2.drawString(searchText, x, y);
            }
        }

        // Draws the caret by hand as a 1-pixel bar at the caret position's view rectangle, only
        // while focused and in the visible blink phase.
        if (isFocusOwner() && showCaret) {
            try {
                g2.setColor(fieldForeground);
                java.awt.Shape shape = modelToView2D(getCaretPosition());
                if (shape != null) {
                    java.awt.geom.Rectangle2D rect = shape.getBounds2D();
                    g2.fillRect(
                            (int) rect.getX(),
                            (int) rect.getY(),
                            1,
                            (int) rect.getHeight()
                    );
                }
            } catch (BadLocationException ignored) {
            }
        }

        g2.dispose();
    }

    /**
     * Returns insets.
     *
     * @return the result produced by this method
     */
    public Insets getInsets(){
        // Fixes the text inset at 8 pixels left and right and 0 top and bottom, whatever border is
        // installed.
        return new Insets(0, 8, 0, 8);
    }


    /**
     * Trims and lowercases the input and keeps every suggestion whose lowercased text contains it;
     * input "  Ap" becomes "ap" and matches both "Apple" and "grape". Blank input or no match
     * closes the popup.
     */
    private void showSuggestions() {
        String input = getText().trim().toLowerCase();
        if (input.isEmpty()) {
            suggestionPopup.setVisible(false);
            return;
        }

        ArrayList<String> matches = new ArrayList<>();

        for (SearchSuggestion i : suggestions) {
            if (i.suggestion.toLowerCase().contains(input)) {
                matches.add(i.displayText);
            }
        }

        if (matches.isEmpty()) {
            suggestionPopup.setVisible(false);
            return;
        }

        suggestionList.setListData(matches.toArray(new String[0]));

        try {
            // Throws IllegalComponentStateException when the field is not showing, which skips the
            // popup through the catch below.
            getLocationOnScreen();
            Rectangle bounds = suggestionList.getCellBounds(0, 0);
            // Row height comes from the first cell, which is 34 through the list's fixed cell
            // height.
            int height = bounds != null ? bounds.height : -1;
            int popupWidth = Math.max(getWidth(), 220);
            int popupHeight;

            // Fewer than 10 matches size the popup to fit, for example 3 × 34 + 12 = 114, with a
            // minimum of 36; 10 or more use 220 and scroll.
            if (matches.size() < 10) {
                popupHeight = Math.max(36, matches.size() * height + 12);
            } else {
                popupHeight = 220;
            }

            suggestionPopup.setPopupSize(popupWidth, popupHeight);
            // Opens 4 pixels below the field and preselects the first match, so Enter can pick it
            // without an arrow key.
            suggestionPopup.show(this, 0, getHeight() + 4);
            suggestionList.setSelectedIndex(0);

        } catch (java.awt.IllegalComponentStateException ignored) {
        }
    }

    /**
     * Performs the add search suggestion listener operation for the containing component.
     *
     * @param listener the event listener to register
     */
    public void addSearchSuggestionListener(SearchSuggestedClickListener listener){
        // Listeners are kept in order without any duplicate check, so adding one twice makes it
        // fire twice.
        suggestionListeners.add(listener);
    }

    /**
     * Performs the add key press listener operation for the containing component.
     *
     * @param listener the event listener to register
     */
    public void addKeyPressListener(KeyPressListener listener){
        keyPressListeners.add(listener);
    }

    /**
     * Performs the remove search suggestion listener operation for the containing component.
     *
     * @param listener the event listener to unregister
     */
    public void removeSearchSuggestionListener(SearchSuggestedClickListener listener){
        suggestionListeners.remove(listener);
    }

    /**
     * Performs the remove key press listener operation for the containing component.
     *
     * @param listener the event listener to unregister
     */
    public void removeKeyPressListener(KeyPressListener listener){
        keyPressListeners.remove(listener);
    }

    /**
     * Receives the display text of the suggestion picked by click or Enter.
     */
    public interface SearchSuggestedClickListener {
        void onSearchSuggestionClicked(String text);
    }

    /**
     * Receives the raw field text when Enter is released without a selected, visible suggestion.
     */
    public interface KeyPressListener {
        void onKeyPress(String text);
    }

    /**
     * Internal helper state for search suggestion list.
     */
    public static class SuggestionList extends JList<String> {

        /**
         * The list follows the theme through its own listener, apart from the field's, and its
         * highlight image is rebuilt when the theme flips.
         */
        boolean darkMode = false;
        private BufferedImage selectedRowCache;
        private int cachedRowWidth = -1;
        private int cachedRowHeight = -1;
        private boolean cachedRowDarkMode = false;

        public SuggestionList() {
            darkMode = BalfLafManager.getInstance().isDarkModeEnabled();
            setOpaque(false);
            setCellRenderer(new SuggestionRenderer());
            // The fixed row height is what showSuggestions uses to size the popup; the prototype
            // value sets the width measure without laying out each row.
            setFixedCellHeight(34);
            setPrototypeCellValue("MMMMMMMMMMMMMMMMMMMM");
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            BalfLafManager.getInstance().addDarkModeListener(enabled -> {
                darkMode = enabled;
                selectedRowCache = null;
                setForeground(darkMode ? Color.WHITE : Color.BLACK);
                repaint();
            });
        }

        /**
         * One rounded highlight image serves every selected row, because all rows share a size; it
         * is rebuilt when the size or theme changes and is null for a zero size.
         */
        private BufferedImage getSelectedRowImage(int width, int height) {
            if (width <= 0 || height <= 0) {
                return null;
            }

            boolean needsCache =
                    selectedRowCache == null
                            || cachedRowWidth != width
                            || cachedRowHeight != height
                            || cachedRowDarkMode != darkMode;

            if (needsCache) {
                cachedRowWidth = width;
                cachedRowHeight = height;
                cachedRowDarkMode = darkMode;
                selectedRowCache = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = selectedRowCache.createGraphics();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(darkMode ? new Color(70, 76, 92) : new Color(225, 238, 252));
                // The 2-pixel inset matches the renderer's 2-pixel empty border.
                g2.fillRoundRect(2, 2, width - 4, height - 4, 6, 6);
                g2.dispose();
            }

            return selectedRowCache;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Fills the theme background itself, because the list is non-opaque and the superclass
            // will not.
            Graphics2D g2d = (Graphics2D) g.create();

            if (darkMode) {
                g2d.setColor(BalfLafManager.getInstance().getDarkColorInputBackground());
            } else {
                g2d.setColor(Color.WHITE);
            }
            g2d.fillRect(0, 0, getWidth(), getHeight());
            g2d.dispose();

            super.paintComponent(g);
        }

        /**
         * A single renderer panel serves all rows; the selected flag set in
         * getListCellRendererComponent is read by paintComponent in the same painting pass.
         */
        private class SuggestionRenderer extends JPanel implements ListCellRenderer<String> {

            private final JLabel label = new JLabel();
            private boolean selected;

            SuggestionRenderer() {
                super(new BorderLayout());
                setOpaque(false);
                setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                label.setOpaque(false);
                label.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.PLAIN, 13f));
                label.setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
                add(label, BorderLayout.CENTER);
            }

            public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
                selected = isSelected;
                label.setText(value);
                label.setForeground(darkMode ? Color.WHITE : Color.BLACK);
                return this;
            }

            protected void paintComponent(Graphics g) {
                if (selected) {
                    BufferedImage image = getSelectedRowImage(getWidth(), getHeight());
                    if (image != null) {
                        g.drawImage(image, 0, 0, null);
                    }
                }
                super.paintComponent(g);
            }
        }
    }

    /**
     * A suggestion value plus display text shown in the dropdown list.
     */
    public static class SearchSuggestion {

        /**
         * suggestion is the text matched against the input; displayText is shown in the list and
         * passed to listeners.
         */
        public String suggestion;
        public String displayText;

        /**
         * Creates a search suggestion value with internal text and display text.
         *
         * @param suggestionText the value used by the component
         * @param displayText the text displayed to the user
         */
        public SearchSuggestion(String suggestionText, String displayText) {
            this.suggestion = suggestionText;
            this.displayText = displayText;
        }
    }

    /**
     * Still tracks caret position and selection; only its drawing is suppressed.
     */
    private static class HiddenCaret extends DefaultCaret {

        @Override
        public void paint(Graphics g) {
        }
    }
}
