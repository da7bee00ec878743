/*
 * Shows a row of custom-painted tab headers above a CardLayout area, where each content component
 * sits in a wrapper panel whose name and card key are the tab's id. The tabs list, the children of
 * tabRow and the cards in contentPanel are kept in step: adding, moving and removing update all
 * three, and selectedIndex always indexes the tabs list. Colours come either from the
 * look-and-feel manager's dark palette or from fixed light constants, and applyTheme recomputes
 * them whenever dark mode changes; headers read these shared fields when they paint. Mouse
 * handlers on each header select it, run a drag-to-reorder, and open a context menu for rename,
 * pin, colour and close. Selection listeners fire on every selection, while order listeners fire
 * once per finished drag or once per direct move.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A tabbed pane using {@link BalfLafManager} colours. It supports dark mode,
 * tab colour customisation, reordering, closing and renaming tabs.
 */
public class BalfTabPane extends JPanel {

    /**
     * DEFAULT draws filled, bordered headers and a 5-pixel coloured stripe above the content.
     * SIMPLE draws headers flush with the bar, with centred bold titles, a 4-pixel underline under
     * the selected header and no stripe.
     */
    public enum TabStyle {
        DEFAULT,
        SIMPLE
    }

    /**
     * Fourteen backgrounds, shown as a 2x7 grid in each tab's context menu. Entry i pairs with
     * TAB_FORE_COLOURS[i], so both arrays must keep the same length and order.
     */
    private static final Color[] TAB_COLOURS = {
            new Color(80, 80, 80),      new Color(150, 150, 150),
            new Color(235, 83, 78),     new Color(242, 145, 51),
            new Color(238, 188, 35),    new Color(137, 178, 83),
            new Color(34, 164, 142),    new Color(22, 186, 205),
            new Color(12, 70, 125),     new Color(103, 174, 238),
            new Color(232, 112, 218),   new Color(240, 20, 105),
            new Color(158, 111, 213),   new Color(117, 10, 103)
    };

    /**
     * Title colour for the background at the same index in TAB_COLOURS.
     */
    private static final Color[] TAB_FORE_COLOURS = {
            new Color(255, 255, 255),   new Color(255, 255, 255),
            new Color(0, 0, 0),         new Color(0, 0, 0),
            new Color(0, 0, 0),         new Color(0, 0, 0),
            new Color(0, 0, 0),         new Color(0, 0, 0),
            new Color(255, 255, 255),   new Color(0, 0, 0),
            new Color(0, 0, 0),         new Color(255, 255, 255),
            new Color(0, 0, 0),         new Color(200, 200, 200)
    };

    /**
     * Headers appear here in the same order as the tabs list. moveTab inserts by list index, so
     * the two orders must never drift apart.
     */
    private final JPanel tabRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    private final JPanel tabBar = new TabBarPanel();
    /**
     * Each card is a wrapper panel named with its tab's id; getContentWrapper and removeTabAt find
     * cards by that name.
     */
    private final JPanel contentPanel = new JPanel(new CardLayout());
    private final List<BalfTab> tabs = new ArrayList<>();

    private static final Color LIGHT_TAB_BAR_BACKGROUND = new Color(243, 243, 243);
    private static final Color LIGHT_SELECTED_BACKGROUND = Color.WHITE;
    private static final Color LIGHT_UNSELECTED_BACKGROUND = new Color(220, 220, 220);
    private static final Color LIGHT_SELECTED_FOREGROUND = new Color(40, 40, 40);
    private static final Color LIGHT_UNSELECTED_FOREGROUND = new Color(75, 75, 75);
    private static final Color LIGHT_BORDER_COLOR = new Color(190, 190, 190);

    /**
     * These hold the live palette. applyTheme rewrites them, and headers read them at paint time,
     * so a theme change only needs a repaint.
     */
    private Color tabBarBackground = LIGHT_TAB_BAR_BACKGROUND;
    private Color selectedBackground = LIGHT_SELECTED_BACKGROUND;
    private Color unselectedBackground = LIGHT_UNSELECTED_BACKGROUND;
    private Color selectedForeground = LIGHT_SELECTED_FOREGROUND;
    private Color unselectedForeground = LIGHT_UNSELECTED_FOREGROUND;
    private Color borderColor = LIGHT_BORDER_COLOR;
    /**
     * Set on every applyTheme; it colours the SIMPLE underline when a tab has no custom
     * background.
     */
    private Color accentColor;

    /**
     * Local opt-out: the dark palette is used only when both this flag and the manager's global
     * flag are true.
     */
    private boolean darkModeEnabled = true;
    private TabStyle tabStyle = TabStyle.DEFAULT;
    /**
     * -1 means no tab is selected; otherwise it is a valid index into tabs.
     */
    private int selectedIndex = -1;
    /**
     * Read when a header is constructed, so changing it affects only tabs added afterwards.
     */
    private boolean addCloseButtons = false;
    private final List<TabSelectionListener> tabSelectionListeners = new ArrayList<>();
    private final List<TabOrderListener> tabOrderListeners = new ArrayList<>();
    private boolean reorderingEnabled = false;
    /**
     * Drag state: the tab being dragged, its index at press time, the press point in tabRow
     * coordinates, and whether the 6-pixel move threshold has been passed.
     */
    private BalfTab draggingTab;
    private int dragOriginalIndex = -1;
    private Point dragStart;
    private boolean dragMoved;

    public BalfTabPane() {
        this(TabStyle.DEFAULT);
    }

    public BalfTabPane(TabStyle tabStyle) {
        // A null style falls back to DEFAULT.
        this.tabStyle = tabStyle == null ? TabStyle.DEFAULT : tabStyle;
        setLayout(new BorderLayout());

        tabBar.setLayout(new BorderLayout());
        tabBar.setOpaque(true);
        tabBar.setBackground(tabBarBackground);

        tabRow.setOpaque(false);
        updateTabRowBorder();

        // The SOUTH position puts the headers at the bottom of the taller bar, so they meet the
        // content below.
        tabBar.add(tabRow, BorderLayout.SOUTH);

        contentPanel.setOpaque(true);
        contentPanel.setBackground(selectedBackground);
        contentPanel.setBorder(null);

        add(tabBar, BorderLayout.NORTH);
        add(contentPanel, BorderLayout.CENTER);

        // Sets the starting colours, then re-applies them on every global dark-mode change through
        // the manager singleton.
        applyTheme();

        BalfLafManager.getInstance().addDarkModeListener(enabled -> applyTheme());
    }

    public TabStyle getTabStyle() {
        return tabStyle;
    }

    public void setTabStyle(TabStyle tabStyle) {
        TabStyle newStyle = tabStyle == null ? TabStyle.DEFAULT : tabStyle;
        // An unchanged style returns early and skips the relayout.
        if (this.tabStyle == newStyle) {
            return;
        }

        this.tabStyle = newStyle;
        updateTabRowBorder();
        applyTheme();
    }

    private void updateTabRowBorder() {
        // DEFAULT indents the first header by 10 pixels; SIMPLE starts at the left edge.
        tabRow.setBorder(new EmptyBorder(0, tabStyle == TabStyle.SIMPLE ? 0 : 10, 0, 0));
    }

    private void applyTheme() {
        BalfLafManager laf = BalfLafManager.getInstance();
        // Dark colours need both the local flag and the global setting.
        boolean dark = darkModeEnabled && laf.isDarkModeEnabled();
        accentColor = laf.getHighlightColor();
        // Fallback accent when the manager supplies no highlight colour.
        if (accentColor == null) {
            accentColor = new Color(40, 110, 220);
        }

        if (dark) {
            tabBarBackground = laf.getDarkColorBackground();
            selectedBackground = laf.getDarkColorInputBackground();
            unselectedBackground = laf.getDarkColorComponentBackground();
            selectedForeground = laf.getDarkColorForeground();
            unselectedForeground = laf.getDarkColorForeground().darker();
            borderColor = laf.getDarkColorComponentBackground().brighter();
        } else {
            tabBarBackground = LIGHT_TAB_BAR_BACKGROUND;
            selectedBackground = LIGHT_SELECTED_BACKGROUND;
            unselectedBackground = LIGHT_UNSELECTED_BACKGROUND;
            selectedForeground = LIGHT_SELECTED_FOREGROUND;
            unselectedForeground = LIGHT_UNSELECTED_FOREGROUND;
            borderColor = LIGHT_BORDER_COLOR;
        }

        setBackground(tabBarBackground);
        tabBar.setBackground(tabBarBackground);
        contentPanel.setBackground(selectedBackground);
        // Refreshes each header's label and re-derives each wrapper's stripe from the tab's stored
        // custom background. A colour picked from the palette therefore survives theme changes. In
        // SIMPLE the stripe has zero height and takes the content colour.
        for (BalfTab tab : tabs) {
            tab.refreshColours();
            Component wrapper = getContentWrapper(tab);
            if (wrapper instanceof JPanel) {
                Color stripe = tabStyle == TabStyle.SIMPLE
                        ? selectedBackground
                        : tab.getCustomBackground() != null ? tab.getCustomBackground() : selectedBackground;
                ((JPanel) wrapper).setBackground(selectedBackground);
                ((JPanel) wrapper).setBorder(BorderFactory.createMatteBorder(tabStyle == TabStyle.SIMPLE ? 0 : 5, 0, 0, 0, stripe));
            }
        }

        revalidate();
        repaint();
    }

    public void disableDarkMode() {
        darkModeEnabled = false;
        applyTheme();
    }

    public void enableDarkMode() {
        darkModeEnabled = true;
        applyTheme();
    }

    public BalfTab addTab(String title, Component content) {
        // Picks an index from 0 to 13 and uses it in both arrays, so the title colour matches the
        // background it was paired with.
        int randomIndex = (int) (Math.random() * TAB_COLOURS.length);
        return addTab(title, content, TAB_COLOURS[randomIndex], TAB_FORE_COLOURS[randomIndex], true, true);
    }

    public BalfTab addTab(String title, Component content, Color background, Color foreground, boolean coloursOnlyWhenSelected, boolean closable) {
        // The size part alone repeats after a removal: add two tabs, remove one, and the next size
        // is 1 again. The nanoTime suffix is what separates such ids.
        String id = "tab_" + tabs.size() + "_" + System.nanoTime();
        JPanel contentWrapper = new JPanel(new BorderLayout());
        contentWrapper.setName(id);
        contentWrapper.setBackground(selectedBackground);
        // With no background the stripe uses the content colour, so it blends in.
        contentWrapper.setBorder(BorderFactory.createMatteBorder(tabStyle == TabStyle.SIMPLE ? 0 : 5, 0, 0, 0, background != null ? background : selectedBackground));
        contentWrapper.add(content, BorderLayout.CENTER);
        contentPanel.add(contentWrapper, id);

        // The constructor reads addCloseButtons here to decide whether to build a close button.
        BalfTab tab = new BalfTab(id, title, content, background, foreground, coloursOnlyWhenSelected, closable);
        tabs.add(tab);
        tabRow.add(tab);

        // Only the first tab added is auto-selected; later additions leave the selection alone.
        if (selectedIndex == -1) {
            setSelectedIndex(0);
        }

        revalidate();
        repaint();
        return tab;
    }

    public void setSelectedComponent(Component component) {
        int index = indexOfComponent(component);
        if (index != -1) {
            setSelectedIndex(index);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Out-of-range indices are ignored. Re-selecting the current index still shows the card,
     * notifies listeners and refreshes the headers.
     */
    public void setSelectedIndex(int index) {
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        selectedIndex = index;

        // The card key is the tab id given to contentPanel.add in addTab.
        CardLayout layout = (CardLayout) contentPanel.getLayout();
        layout.show(contentPanel, tabs.get(index).getId());

        for (TabSelectionListener t : tabSelectionListeners) {
            t.tabSelected(tabs.get(index));
        }
        refreshTabs();
    }

    public BalfTab getSelectedTab() {
        return getTabAt(selectedIndex);
    }

    public void setSelectedTab(BalfTab tab) {
        int index = tabs.indexOf(tab);
        if (index != -1) {
            setSelectedIndex(index);
        }
    }

    public Component getSelectedContent() {
        BalfTab tab = getSelectedTab();
        return tab == null ? null : tab.getContent();
    }

    public int getTabCount() {
        return tabs.size();
    }

    public void addTabSelectionListener(TabSelectionListener listener) {
        tabSelectionListeners.add(listener);
    }

    public void removeTabSelectionListener(TabSelectionListener listener) {
        tabSelectionListeners.remove(listener);
    }

    public boolean isReorderingEnabled() {
        return reorderingEnabled;
    }

    /**
     * Switching reordering off mid-drag ends the drag, and listeners are told about any move
     * already made.
     */
    public void setReorderingEnabled(boolean reorderingEnabled) {
        this.reorderingEnabled = reorderingEnabled;
        if (!reorderingEnabled) {
            finishTabDrag();
        }
    }

    public void addTabOrderListener(TabOrderListener listener) {
        if (listener != null) {
            tabOrderListeners.add(listener);
        }
    }

    public void removeTabOrderListener(TabOrderListener listener) {
        tabOrderListeners.remove(listener);
    }

    public void moveTab(int fromIndex, int toIndex) {
        moveTab(fromIndex, toIndex, true);
    }

    /**
     * Equal or out-of-range indices do nothing. The selected tab is remembered by identity and
     * found again afterwards, so selection follows the tab. Example: A B C with B selected (1);
     * move 0 to 2 gives B C A, and selectedIndex becomes 0.
     */
    private void moveTab(int fromIndex, int toIndex, boolean notifyListeners) {
        if (fromIndex < 0 || fromIndex >= tabs.size()
                || toIndex < 0 || toIndex >= tabs.size()
                || fromIndex == toIndex) {
            return;
        }

        BalfTab selectedTab = getSelectedTab();
        BalfTab movedTab = tabs.remove(fromIndex);
        tabs.add(toIndex, movedTab);

        // Removing the header and re-adding it at toIndex keeps the component order equal to the
        // list order.
        tabRow.remove(movedTab);
        tabRow.add(movedTab, toIndex);
        selectedIndex = selectedTab == null ? -1 : tabs.indexOf(selectedTab);
        refreshTabs();
        tabRow.revalidate();
        tabRow.repaint();

        // Drag steps pass false, so listeners get one summary call at release instead of one call
        // per step.
        if (notifyListeners) {
            notifyTabOrderChanged(fromIndex, toIndex, movedTab);
        }
    }

    private void notifyTabOrderChanged(int fromIndex, int toIndex, BalfTab movedTab) {
        // Iterates over a copy, so a listener may add or remove listeners during the callback.
        for (TabOrderListener listener : new ArrayList<>(tabOrderListeners)) {
            listener.tabOrderChanged(fromIndex, toIndex, movedTab);
        }
    }

    /**
     * A right-click press still selects the tab, because mousePressed selects before calling this,
     * but it does not start a drag.
     */
    private void beginTabDrag(BalfTab tab, MouseEvent event) {
        if (!reorderingEnabled || !SwingUtilities.isLeftMouseButton(event)) {
            return;
        }

        draggingTab = tab;
        dragOriginalIndex = tabs.indexOf(tab);
        // Events come from either the header or its label, whose origins differ. Converting to
        // tabRow coordinates matches the header bounds used by findTabDropIndex.
        dragStart = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), tabRow);
        dragMoved = false;
    }

    private void updateTabDrag(BalfTab tab, MouseEvent event) {
        if (!reorderingEnabled || draggingTab != tab || dragStart == null) {
            return;
        }

        Point current = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), tabRow);
        // Until the pointer moves 6 or more pixels on either axis nothing happens, so a plain
        // click never reorders. Once passed, dragMoved stays true until release.
        if (!dragMoved && Math.abs(current.x - dragStart.x) < 6 && Math.abs(current.y - dragStart.y) < 6) {
            return;
        }

        dragMoved = true;
        tab.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));

        // The index is looked up again because earlier steps of this drag may already have moved
        // the tab.
        int currentIndex = tabs.indexOf(tab);
        int destinationIndex = findTabDropIndex(current);
        if (destinationIndex >= 0 && destinationIndex != currentIndex) {
            moveTab(currentIndex, destinationIndex, false);
        }
    }

    /**
     * Returns the first tab whose horizontal midpoint lies right of the point, or the last index
     * when the point is past every midpoint; y is not compared. Example: 150-wide headers at x=10,
     * 160 and 310 with the point at x=200; midpoints are 85 and 235, so the result is 1.
     */
    private int findTabDropIndex(Point point) {
        if (tabs.isEmpty()) {
            return -1;
        }

        for (int index = 0; index < tabs.size(); index++) {
            BalfTab candidate = tabs.get(index);
            Rectangle bounds = candidate.getBounds();
            if (point.x < bounds.x + bounds.width / 2) {
                return index;
            }
        }

        return tabs.size() - 1;
    }

    /**
     * Runs on every mouse release and returns at once when no drag is active. Listeners get the
     * press-time and final indices only if the tab really moved, so a drag that ends where it
     * began sends nothing.
     */
    private void finishTabDrag() {
        if (draggingTab == null) {
            return;
        }

        BalfTab movedTab = draggingTab;
        int originalIndex = dragOriginalIndex;
        int finalIndex = tabs.indexOf(movedTab);
        // Restores the hand cursor set in the header constructor, replacing the move cursor shown
        // while dragging.
        movedTab.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        draggingTab = null;
        dragOriginalIndex = -1;
        dragStart = null;

        boolean changed = dragMoved && originalIndex >= 0 && finalIndex >= 0 && originalIndex != finalIndex;
        dragMoved = false;
        if (changed) {
            notifyTabOrderChanged(originalIndex, finalIndex, movedTab);
        }
    }

    /**
     * The panel background is chosen once, when the tab's menu is built, from the dark-mode state
     * at that moment.
     */
    private JPanel createColourPalette(BalfTab tab) {
        JPanel outer = new JPanel(new BorderLayout());
        outer.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        outer.setBackground(darkModeEnabled && BalfLafManager.getInstance().isDarkModeEnabled()
                ? BalfLafManager.getInstance().getDarkColorComponentBackground() : Color.WHITE);

        JPanel palette = new JPanel(new GridLayout(2, 7, 4, 4));
        palette.setOpaque(false);
        int colourIndex = 0;
        for (Color colour : TAB_COLOURS) {
            JLabel dot = new JLabel(new ColourDotIcon(colour, 20));
            dot.setPreferredSize(new Dimension(22, 22));
            dot.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // colourIndex advances with the loop, so each dot is paired with the title colour at
            // the same index.
            Color foreColour = TAB_FORE_COLOURS[colourIndex++];
            dot.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    tab.setCustomBackground(colour);
                    tab.setCustomForeground(foreColour);
                    // Updates the stripe and title right away, then hides the popup that holds
                    // this dot before refreshing the headers.
                    updateTabContentBorder(tab, colour, foreColour);
                    JPopupMenu popup = (JPopupMenu) SwingUtilities.getAncestorOfClass(JPopupMenu.class, dot);
                    if (popup != null) {
                        popup.setVisible(false);
                    }
                    refreshTabs();
                }
            });
            palette.add(dot);
        }

        outer.add(palette, BorderLayout.CENTER);
        return outer;
    }

    /**
     * Title colour changes only in DEFAULT, matching refreshColours, which ignores custom
     * foregrounds in SIMPLE. The SIMPLE border has zero height.
     */
    private void updateTabContentBorder(BalfTab tab, Color colour, Color foreground) {
        Component wrapper = getContentWrapper(tab);
        if (wrapper instanceof JPanel) {
            JPanel panel = (JPanel) wrapper;
            panel.setBorder(BorderFactory.createMatteBorder(tabStyle == TabStyle.SIMPLE ? 0 : 5, 0, 0, 0, colour));
            if (tabStyle == TabStyle.DEFAULT) {
                tab.label.setForeground(foreground);
            }
        }
    }

    public BalfTab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    /**
     * Compares by identity, not equals; returns -1 when no tab holds the component.
     */
    public int indexOfComponent(Component component) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getContent() == component) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An unknown tab gives index -1, which removeTabAt ignores.
     */
    public void removeTab(BalfTab tab) {
        removeTabAt(tabs.indexOf(tab));
    }

    public void removeTabAt(int index) {
        if (index < 0 || index >= tabs.size()) {
            return;
        }

        BalfTab tab = tabs.get(index);
        // Pinned tabs refuse removal with a beep. This applies to the close button, the menu and
        // programmatic calls alike.
        if (tab.isPinned()) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        // The tab leaves all three structures: the list, the header row and its card.
        tabs.remove(index);
        tabRow.remove(tab);

        for (Component c : contentPanel.getComponents()) {
            if (tab.getId().equals(c.getName())) {
                contentPanel.remove(c);
                break;
            }
        }

        // If the removed tab was before the selection, the index drops by one so the same tab
        // stays selected. If the selection now falls past the end, it steps back. Example: three
        // tabs, index 2 selected; removing 0 or 2 both give 1. Removing the selected middle tab
        // keeps index 1, so the next tab is selected.
        if (tabs.isEmpty()) {
            selectedIndex = -1;
        } else if (index < selectedIndex || selectedIndex >= tabs.size()) {
            selectedIndex--;
        }

        // Re-selecting shows the right card and notifies selection listeners, even if the index is
        // unchanged.
        if (selectedIndex >= 0) {
            setSelectedIndex(selectedIndex);
        }
        revalidate();
        repaint();
    }

    public void setTitleAt(int index, String title) {
        BalfTab tab = getTabAt(index);
        if (tab != null) {
            tab.setTitle(title);
            revalidate();
            repaint();
        }
    }

    public void setAddCloseButtons(boolean addCloseButtons) {
        this.addCloseButtons = addCloseButtons;
    }

    private void renameTab(BalfTab tab) {
        // A cancelled dialog returns null, and blank input is ignored, so the title never becomes
        // empty this way.
        String title = JOptionPane.showInputDialog(this, "Enter a new name for this tab:", tab.getTitle());
        if (title != null && !title.trim().isEmpty()) {
            tab.setTitle(title.trim());
            revalidate();
            repaint();
        }
    }

    /**
     * Linear search by component name; returns null when no card carries the tab's id.
     */
    private Component getContentWrapper(BalfTab tab) {
        for (Component c : contentPanel.getComponents()) {
            if (tab.getId().equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Derives every header's selected flag from selectedIndex, so only one header is marked at a
     * time.
     */
    private void refreshTabs() {
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setSelected(i == selectedIndex);
        }
        tabBar.repaint();
        contentPanel.repaint();
    }

    /**
     * In DEFAULT the bar is 42 high and the headers 34, leaving bar colour above them; in SIMPLE
     * both are 40. The bar is filled with its colour, and DEFAULT adds a bottom line that the
     * selected header paints over.
     */
    private class TabBarPanel extends JPanel {
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(super.getPreferredSize().width, tabStyle == TabStyle.SIMPLE ? 40 : 42);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(tabBarBackground);
            g2.fillRect(0, 0, getWidth(), getHeight());
            if (tabStyle == TabStyle.DEFAULT) {
                g2.setColor(borderColor);
                g2.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
            }
            g2.dispose();
        }
    }

    /**
     * A header for one tab. As an inner class it reads the pane's style, colour fields and
     * addCloseButtons, and calls the pane's selection, drag and removal methods.
     */
    public class BalfTab extends JPanel {
        private final String id;
        private final Component content;
        /**
         * When true, custom colours apply only while the tab is selected; otherwise they always
         * apply.
         */
        private final boolean coloursOnlyWhenSelected;
        private final boolean closable;
        private final JLabel label;
        private String title;
        private Color customBackground;
        private Color customForeground;
        private JButton closeButton;
        private boolean selected = false;
        private boolean hovered = false;
        private boolean pinned = false;

        /**
         * Private, so headers are created only through addTab, which also creates the matching
         * card.
         */
        private BalfTab(String id, String title, Component content, Color customBackground, Color customForeground, boolean coloursOnlyWhenSelected, boolean closable) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.customBackground = customBackground;
            this.customForeground = customForeground;
            this.coloursOnlyWhenSelected = coloursOnlyWhenSelected;
            this.closable = closable;

            setOpaque(false);
            setLayout(new BorderLayout(8, 0));
            // 16 pixels on the left and 8 on the right, part of the 38-pixel allowance in
            // getPreferredSize.
            setBorder(new EmptyBorder(0, 16, 0, 8));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            label = new JLabel(title);
            label.setFont(BalfLafManager.getBalfLafFont().deriveFont(13f));
            label.setVerticalAlignment(SwingConstants.CENTER);
            add(label, BorderLayout.CENTER);

            if (addCloseButtons) {
                createCloseButton();
            }

            installMouseHandling();
            installContextMenu();
            refreshColours();
        }

        private void createCloseButton() {
            // The button is created whenever close buttons are on, but is visible only for
            // closable tabs.
            closeButton = new JButton("×");
            closeButton.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 13f));
            closeButton.setFocusable(false);
            closeButton.setBorderPainted(false);
            closeButton.setContentAreaFilled(false);
            closeButton.setOpaque(false);
            closeButton.setMargin(new Insets(0, 0, 0, 0));
            closeButton.setPreferredSize(new Dimension(18, 18));
            closeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            closeButton.setVisible(closable);
            closeButton.addActionListener(e -> removeTab(this));
            add(closeButton, BorderLayout.EAST);
        }

        /**
         * The same adapter goes on both the header and its label because the label, once it has
         * listeners, receives the mouse events over its own area instead of the header. A press
         * first selects the tab, then may begin a drag.
         */
        private void installMouseHandling() {
            MouseAdapter mouseHandler = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    setSelectedTab(BalfTab.this);
                    beginTabDrag(BalfTab.this, e);
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    updateTabDrag(BalfTab.this, e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    finishTabDrag();
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    hovered = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hovered = false;
                    repaint();
                }
            };
            addMouseListener(mouseHandler);
            addMouseMotionListener(mouseHandler);
            label.addMouseListener(mouseHandler);
            label.addMouseMotionListener(mouseHandler);
        }

        private void installContextMenu() {
            // One menu is built per tab, including its own colour palette.
            BalfMenuBar b = new BalfMenuBar(Color.white, Color.black);

            BalfMenuBar.Menu menu = new BalfMenuBar.Menu(b);
            BalfMenuBar.MenuItem rename = new BalfMenuBar.MenuItem("Rename tab", b);
            rename.addActionListener(e -> renameTab(this));
            BalfMenuBar.MenuItem pin = new BalfMenuBar.MenuItem("Pin tab", b);
            pin.addActionListener(e -> togglePinned(this));
            BalfMenuBar.MenuItem closeOthers = new BalfMenuBar.MenuItem("Close other tabs", b);
            closeOthers.addActionListener(e -> closeOtherTabs(this));
            BalfMenuBar.MenuItem close = new BalfMenuBar.MenuItem("Close tab", b);
            close.addActionListener(e -> removeTab(this));
            // Close is disabled for non-closable tabs; the pinned state is checked only when
            // removal runs.
            close.setEnabled(closable);

            menu.add(rename);
            menu.add(pin);
            menu.addSeparator();
            menu.add(createColourPalette(this));
            menu.addSeparator();
            menu.add(closeOthers);
            menu.add(close);

            MouseAdapter popupHandler = new MouseAdapter() {
                // Checked on both press and release because platforms differ in which event is the
                // popup trigger. Opening the menu also selects the tab.
                private void showPopup(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        setSelectedTab(BalfTab.this);
                        menu.getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
                    }
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    showPopup(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    showPopup(e);
                }
            };
            addMouseListener(popupHandler);
            label.addMouseListener(popupHandler);
        }

        public boolean isPinned() {
            return pinned;
        }

        /**
         * This flag is what removeTabAt and closeOtherTabs check; the label text is reset to the
         * current title.
         */
        public void setPinned(boolean pinned) {
            this.pinned = pinned;
            label.setText(title);
            repaint();
        }

        private void togglePinned(BalfTab tab) {
            tab.setPinned(!tab.isPinned());
        }

        /**
         * Walks backwards so removing index i never shifts the tabs still to visit. Pinned and
         * non-closable tabs stay, and keepTab is selected at the end.
         */
        private void closeOtherTabs(BalfTab keepTab) {
            for (int i = tabs.size() - 1; i >= 0; i--) {
                BalfTab tab = tabs.get(i);
                if (tab != keepTab && !tab.isPinned() && tab.isClosable()) {
                    removeTabAt(i);
                }
            }
            setSelectedTab(keepTab);
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
            refreshColours();
            repaint();
        }

        /**
         * SIMPLE uses the bar colour, which is unused in painting. In DEFAULT, hover brightens an
         * unselected tab, and a custom colour, when allowed, overrides both.
         */
        private Color getEffectiveBackground() {
            if (tabStyle == TabStyle.SIMPLE) {
                return tabBarBackground;
            }

            Color bg = selected ? selectedBackground : unselectedBackground;
            if (hovered && !selected) {
                bg = bg.brighter();
            }
            if (customBackground != null && (!coloursOnlyWhenSelected || selected)) {
                bg = customBackground;
            }
            return bg;
        }

        /**
         * Font and alignment are reapplied here too, so a style change reaches headers through
         * applyTheme. Custom foregrounds count only in DEFAULT.
         */
        private void refreshColours() {
            Color fg = selected ? selectedForeground : unselectedForeground;
            if (tabStyle == TabStyle.DEFAULT && customForeground != null && (!coloursOnlyWhenSelected || selected)) {
                fg = customForeground;
            }

            boolean simple = tabStyle == TabStyle.SIMPLE;
            label.setHorizontalAlignment(simple ? SwingConstants.CENTER : SwingConstants.LEADING);
            label.setFont(BalfLafManager.getBalfLafFont().deriveFont(simple ? Font.BOLD : Font.PLAIN, 13f));
            label.setForeground(fg);
            if (closeButton != null) {
                closeButton.setForeground(fg);
            }
        }

        public String getId() {
            return id;
        }

        public Component getContent() {
            return content;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
            label.setText(title);
        }

        public Color getCustomBackground() {
            return customBackground;
        }

        public void setCustomBackground(Color customBackground) {
            this.customBackground = customBackground;
            repaint();
        }

        public Color getCustomForeground() {
            return customForeground;
        }

        public void setCustomForeground(Color customForeground) {
            this.customForeground = customForeground;
            refreshColours();
            repaint();
        }

        public boolean isClosable() {
            return closable;
        }

        /**
         * Width is the label plus 38, plus 24 for a visible close button, with a minimum of 150.
         * Example: a 60-wide label with a close button gives 122, raised to 150. Height is 34 in
         * DEFAULT and 40 in SIMPLE.
         */
        @Override
        public Dimension getPreferredSize() {
            int closeExtra = addCloseButtons && closable ? 24 : 0;
            int width = Math.max(label.getPreferredSize().width + 38 + closeExtra, 150);
            return new Dimension(width, tabStyle == TabStyle.SIMPLE ? 40 : 34);
        }

        /**
         * Custom painting runs first, then the superclass paints. Because the header is not
         * opaque, the superclass does not fill over it.
         */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            int w = getWidth();
            int h = getHeight();
            Color bg = getEffectiveBackground();

            if (tabStyle == TabStyle.SIMPLE) {
                if (selected) {
                    // A 4-pixel underline at the bottom edge, in the tab's custom colour or the
                    // accent.
                    g2.setColor(customBackground != null ? customBackground : accentColor);
                    g2.fillRoundRect(0, h - 4, Math.max(0, w), 4, 0, 0);
                }
            } else {
                g2.setColor(bg);
                g2.fillRect(0, 0, w, h);

                g2.setColor(borderColor);
                if (selected) {
                    g2.drawLine(0, 0, 0, h - 1);
                    g2.drawLine(0, 0, w - 1, 0);
                    g2.drawLine(w - 1, 0, w - 1, h - 1);
                    // Repaints the bottom edge in the tab's own colour, hiding the bar's border
                    // line under it so the selected tab joins its content.
                    g2.setColor(bg);
                    g2.drawLine(1, h - 1, w - 2, h - 1);
                } else {
                    g2.drawRect(0, 0, w - 1, h - 1);
                }
            }
            g2.dispose();
            super.paintComponent(g);
        }
    }

    /**
     * A filled, antialiased circle of the given size; width and height are both that size.
     */
    private static class ColourDotIcon implements Icon {
        private final Color colour;
        private final int size;

        ColourDotIcon(Color colour, int size) {
            this.colour = colour;
            this.size = size;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(colour);
            g2.fillOval(x, y, size, size);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }

    /**
     * Called from setSelectedIndex after the card is shown and before the headers refresh, even
     * when the index did not change.
     */
    public interface TabSelectionListener {
        void tabSelected(BalfTab tab);
    }

    /**
     * For direct moves the indices are those passed to moveTab. For drags they are the press-time
     * index and the index at release.
     */
    public interface TabOrderListener {
        void tabOrderChanged(int fromIndex, int toIndex, BalfTab movedTab);
    }
}
