/*
 * A modeless emoji picker: the constructor fills a ten-column grid with one flat button per entry
 * in EMOJI, all sharing one font from findEmojiFont, and each button replaces the target's
 * selection with its emoji. A dark-mode listener registered with BalfLafManager recolours the
 * grid, the viewport, the content pane and the buttons. pack is overridden so that every sizing
 * also centres the picker on its owner. Closing only hides the dialog, so the same instance can be
 * shown again.
 */
package solnotra.ui.windows;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfScrollbarPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

/**
 * An emoji picker: a grid of common emoji. Choosing one inserts it into the
 * target text component at its caret, replacing any selection.
 */
public class BalfEmojiDialog extends JDialog {

    /**
     * 160 entries in the ten-column grid give 16 rows; buttons are added in this order, left to
     * right and then top to bottom.
     */
    private static final String[] EMOJI = {
        "😀", "😃", "😄", "😁", "😆", "😅", "😂", "🤣", "😊", "😇",
        "🙂", "🙃", "😉", "😌", "😍", "🥰", "😘", "😗", "😋", "😛",
        "😜", "🤪", "😝", "🤑", "🤗", "🤭", "🤫", "🤔", "🤐", "🤨",
        "😐", "😑", "😶", "😏", "😒", "🙄", "😬", "😔", "😪", "😴",
        "😷", "🤒", "🤕", "🤢", "🤧", "🥵", "🥶", "😵", "🤯", "🤠",
        "🥳", "😎", "🤓", "🧐", "😕", "😟", "🙁", "😮", "😯", "😲",
        "😳", "🥺", "😦", "😧", "😨", "😰", "😥", "😢", "😭", "😱",
        "😖", "😣", "😞", "😓", "😩", "😫", "🥱", "😤", "😡", "😠",
        "👍", "👎", "👌", "✌", "🤞", "🤟", "🤘", "👋", "👏", "🙌",
        "👐", "🤝", "🙏", "💪", "👀", "🧠", "❤", "🧡", "💛", "💚",
        "💙", "💜", "🖤", "💔", "💯", "💥", "💫", "💤", "🔥", "⭐",
        "🌟", "✨", "⚡", "☀", "🌙", "☁", "🌈", "❄", "🌊", "🌸",
        "🌻", "🌲", "🍀", "🍎", "🍕", "🍔", "🍟", "🍰", "☕", "🍺",
        "🎉", "🎁", "🎈", "🏆", "⚽", "🎮", "🎵", "🎸", "📷", "💡",
        "📌", "📎", "✏", "📝", "📅", "📁", "🔒", "🔑", "🔔", "🚀",
        "✅", "❌", "❓", "❗", "⚠", "➕", "➖", "➡", "⬅", "🔁"
    };

    /**
     * Tried in this order, so the first family that is installed wins even if a later one is
     * installed too.
     */
    private static final String[] EMOJI_FONTS = {
        "Segoe UI Emoji", "Apple Color Emoji", "Noto Color Emoji", "Noto Emoji", "Symbola"
    };

    /**
     * Every chosen emoji goes into this component through replaceSelection, so it replaces any
     * selection and is placed at the caret.
     */
    private final JTextComponent target;

    /**
     * Creates the emoji picker.
     *
     * @param owner the window that owns the picker
     * @param target the text component that chosen emoji are inserted into
     */
    public BalfEmojiDialog(BalfWindow owner, JTextComponent target) {
        // The false flag makes the picker modeless, so the owner window keeps taking input while
        // it is open.
        super(owner, "Emoji", false);
        this.target = target;

        // Hiding instead of disposing keeps the grid and its listeners, so a later
        // setVisible(true) shows the same picker.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        // A row count of 0 lets GridLayout add rows as needed for a fixed ten columns, with
        // 4-pixel gaps between cells.
        JPanel grid = new JPanel(new GridLayout(0, 10, 4, 4));
        grid.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // findEmojiFont returns a 14-point font or the BalfLaf font; deriveFont replaces that size
        // with 26 points for every button.
        Font font = findEmojiFont().deriveFont(26f);

        for (String emoji : EMOJI) {
            JButton button = new EmojiButton(emoji);
            button.setFont(font);
            button.addActionListener(e -> insertEmoji(emoji));
            grid.add(button);
        }

        BalfScrollbarPane scrollPane = new BalfScrollbarPane(grid, 0);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        getContentPane().add(scrollPane, BorderLayout.CENTER);

        // The listener ignores its argument and rereads isDarkModeEnabled from the manager, then
        // picks the dark colours or plain white and black.
        BalfLafManager.getInstance().addDarkModeListener(darkMode -> {
            Color background = BalfLafManager.getInstance().isDarkModeEnabled()
                    ? BalfLafManager.getInstance().getDarkColorBackground() : Color.WHITE;
            Color foreground = BalfLafManager.getInstance().isDarkModeEnabled()
                    ? BalfLafManager.getInstance().getDarkColorForeground() : Color.BLACK;
            grid.setBackground(background);
            scrollPane.getViewport().setBackground(background);
            getContentPane().setBackground(background);
            // Only the grid's direct children, which are the emoji buttons, get the new
            // foreground.
            for (Component c : grid.getComponents()) {
                c.setForeground(foreground);
            }
        });
    }

    /**
     * Sizes the picker and centres it on its owner.
     */
    @Override
    public void pack() {
        super.pack();
        // Centring runs after super.pack because setLocationRelativeTo needs the final size.
        setLocationRelativeTo(getOwner());
    }

    /**
     * Inserts an emoji into the target at its caret.
     *
     * @param emoji the emoji
     */
    private void insertEmoji(String emoji) {
        this.target.replaceSelection(emoji);
    }

    /**
     * Finds an installed font that draws emoji, falling back to the BalfLaf font.
     *
     * @return the font
     */
    private static Font findEmojiFont() {
        String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

        for (String wanted : EMOJI_FONTS) {
            for (String family : families) {
                // The match ignores case, and the family is returned as the system spells it.
                if (family.equalsIgnoreCase(wanted)) {
                    return new Font(family, Font.PLAIN, 14);
                }
            }
        }

        // Reached only when none of the EMOJI_FONTS families is installed.
        return BalfLafManager.getBalfLafFont();
    }

    /**
     * A flat button showing one emoji, shaded while the pointer is over it.
     */
    private static class EmojiButton extends JButton {

        EmojiButton(String emoji) {
            super(emoji);
            // With no margin, no painted border and no filled content area, the button draws only
            // its text and the hover shape below.
            setMargin(new Insets(0, 0, 0, 0));
            setPreferredSize(new Dimension(56, 56));
            setFocusable(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The rounded shade is painted before super.paintComponent, so the emoji text is drawn
            // on top of it.
            if (getModel().isRollover()) {
                // A copy of the Graphics carries the antialiasing and colour, so neither leaks
                // into the super call that follows; the copy is disposed right after.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(BalfLafManager.getInstance().isDarkModeEnabled()
                        ? BalfLafManager.getInstance().getDarkColorMenuHoverBackground() : new Color(225, 228, 232));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                g2.dispose();
            }
            super.paintComponent(g);
        }
    }
}
