package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.plaf.basic.BasicMenuItemUI;
import javax.swing.plaf.basic.BasicMenuUI;

/**
 * A menu bar painted in its own background and foreground colours, or in the
 * dark colours of {@link BalfLafManager} when dark mode is on. Its
 * {@link Menu} and {@link MenuItem} take their bar's colours.
 */
public class BalfMenuBar extends JMenuBar {

    private final Color background;

    private final Color foreground;

    /**
     * Creates a menu bar.
     *
     * @param background the background colour in light mode
     * @param foreground the text colour in light mode
     */
    public BalfMenuBar(Color background, Color foreground) {
        this.background = background;
        this.foreground = foreground;

        // paintComponent fills the whole bounds, so declaring the bar opaque holds.
        setOpaque(true);
        setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        setFont(BalfLafManager.getBalfLafFont().deriveFont(13f));

        BalfLafManager.getInstance().addDarkModeListener(darkMode -> repaint());
    }

    /**
     * Returns the background colour of the bar and its menus in the current mode.
     */
    Color currentBackground() {
        if (BalfLafManager.getInstance().isDarkModeEnabled()) {
            return BalfLafManager.getInstance().getDarkColorComponentBackground();
        }
        return this.background;
    }

    /**
     * Returns the text colour of the bar and its menus in the current mode.
     */
    Color currentForeground() {
        if (BalfLafManager.getInstance().isDarkModeEnabled()) {
            return BalfLafManager.getInstance().getDarkColorForeground();
        }
        return this.foreground;
    }

    /**
     * Returns the background of an armed menu or item in the current mode.
     */
    Color currentHoverBackground() {
        if (BalfLafManager.getInstance().isDarkModeEnabled()) {
            return BalfLafManager.getInstance().getDarkColorMenuHoverBackground();
        }
        Color c = this.background;
        // The colour is 12% darker per channel, e.g. 200 becomes 176. The result is always opaque.
        return new Color((int) (c.getRed() * 0.88), (int) (c.getGreen() * 0.88), (int) (c.getBlue() * 0.88));
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(currentBackground());
        // super.paintComponent is not called, so the UI delegate never paints its own background.
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Returns a plain {@link JMenuBar} with the same menus and items as this
     * bar, whose items fire the same action listeners. Used for the macOS
     * screen menu bar.
     *
     * @return the plain menu bar
     */
    public JMenuBar toJMenuBar() {
        // Only text, enabled state, accelerators and listeners are copied. Colours and fonts are
        // left behind, so the screen menu bar keeps the native look.
        JMenuBar bar = new JMenuBar();

        for (int i = 0; i < getMenuCount(); i++) {
            JMenu menu = getMenu(i);
            // getMenu returns null for a component that is not a JMenu, and such components are
            // skipped.
            if (menu != null) {
                bar.add(copyMenu(menu));
            }
        }

        return bar;
    }

    private static JMenu copyMenu(JMenu menu) {
        // This is a snapshot: later changes to the original's text or enabled state do not reach
        // the copy. Only the listeners are shared.
        JMenu copy = new JMenu(menu.getText());
        copy.setEnabled(menu.isEnabled());

        for (Component c : menu.getMenuComponents()) {
            // JMenu is tested before JMenuItem because JMenu extends JMenuItem. Otherwise submenus
            // would be copied as plain items.
            if (c instanceof JMenu subMenu) {
                copy.add(copyMenu(subMenu));
            } else if (c instanceof JMenuItem item) {
                JMenuItem itemCopy = new JMenuItem(item.getText());
                itemCopy.setEnabled(item.isEnabled());
                itemCopy.setAccelerator(item.getAccelerator());
                for (ActionListener l : item.getActionListeners()) {
                    itemCopy.addActionListener(l);
                }
                copy.add(itemCopy);
            } else if (c instanceof JPopupMenu.Separator) {
                // Components other than menus, items and separators are dropped.
                copy.addSeparator();
            }
        }

        return copy;
    }

    /**
     * A menu in the colours of its {@link BalfMenuBar}. Its text is set with
     * {@link #setText(String)}.
     */
    public static class Menu extends JMenu {

        private final BalfMenuBar bar;

        /**
         * Creates a menu in the colours of a bar.
         *
         * @param bar the bar whose colours the menu takes
         */
        public Menu(BalfMenuBar bar) {
            this.bar = bar;
            setFont(BalfLafManager.getBalfLafFont().deriveFont(13f));
            // The super constructor calls updateUI before bar is assigned, so that call falls back
            // to the default UI. This second call installs MenuUI.
            updateUI();
        }

        @Override
        public void updateUI() {
            if (this.bar == null) {
                super.updateUI();
                return;
            }
            setUI(new MenuUI(this.bar));
        }

        @Override
        public Color getBackground() {
            // bar is null during the super constructor, so the default colour is used then.
            return this.bar == null ? super.getBackground() : this.bar.currentBackground();
        }

        @Override
        public Color getForeground() {
            return this.bar == null ? super.getForeground() : this.bar.currentForeground();
        }

        @Override
        public JPopupMenu getPopupMenu() {
            JPopupMenu popup = super.getPopupMenu();
            // The popup is recoloured only when the mode has changed, not on every open. Its
            // border uses the hover colour.
            if (this.bar != null && !this.bar.currentBackground().equals(popup.getBackground())) {
                popup.setBackground(this.bar.currentBackground());
                popup.setBorder(BorderFactory.createLineBorder(this.bar.currentHoverBackground()));
            }
            return popup;
        }
    }

    /**
     * A menu item in the colours of its {@link BalfMenuBar}.
     */
    public static class MenuItem extends JMenuItem {

        private final BalfMenuBar bar;

        /**
         * Creates a menu item in the colours of a bar.
         *
         * @param text the text of the item
         * @param bar the bar whose colours the item takes
         */
        public MenuItem(String text, BalfMenuBar bar) {
            super(text);
            this.bar = bar;
            // Opaque, so the item's UI fills its background with getBackground().
            setOpaque(true);
            setFont(BalfLafManager.getBalfLafFont().deriveFont(13f));
            // As in Menu, the super constructor's updateUI call sees a null bar. This call
            // installs ItemUI.
            updateUI();
        }

        @Override
        public void updateUI() {
            if (this.bar == null) {
                super.updateUI();
                return;
            }
            setUI(new ItemUI(this.bar));
        }

        @Override
        public Color getBackground() {
            return this.bar == null ? super.getBackground() : this.bar.currentBackground();
        }

        @Override
        public Color getForeground() {
            return this.bar == null ? super.getForeground() : this.bar.currentForeground();
        }
    }

    /**
     * Paints an item's armed state in the bar's hover colours.
     */
    private static class ItemUI extends BasicMenuItemUI {

        private final BalfMenuBar bar;

        ItemUI(BalfMenuBar bar) {
            this.bar = bar;
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            // The selection colours are read on every paint, so a dark mode switch takes effect
            // without reinstalling the UI.
            this.selectionBackground = this.bar.currentHoverBackground();
            this.selectionForeground = this.bar.currentForeground();
            super.paint(g, c);
        }
    }

    /**
     * Paints a menu's selected state in the bar's hover colours.
     */
    private static class MenuUI extends BasicMenuUI {

        private final BalfMenuBar bar;

        MenuUI(BalfMenuBar bar) {
            this.bar = bar;
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            // This refreshes the selection colours on every paint for the same reason as ItemUI.
            this.selectionBackground = this.bar.currentHoverBackground();
            this.selectionForeground = this.bar.currentForeground();
            super.paint(g, c);
        }
    }
}
