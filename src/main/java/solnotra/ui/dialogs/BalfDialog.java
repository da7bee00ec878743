package solnotra.ui.dialogs;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.windows.BalfWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

/**
 * A dialog in the BalfLaf style. While it is shown, the {@link BalfWindow}
 * that owns it is faded behind it.
 */
public class BalfDialog extends JDialog {

    /**
     * The width that messages are wrapped to.
     */
    private static final int MESSAGE_WIDTH = 360;

    /**
     * The button that Enter presses and that takes the focus first.
     */
    private BalfButton submitButton;

    /**
     * The window faded while this dialog is shown, if any.
     */
    private BalfWindow backdropWindow;

    /**
     * Creates a dialog showing a message.
     *
     * @param owner the frame that owns the dialog
     * @param title the title of the dialog
     * @param message the message to show
     * @param addOkButton true to give the dialog an OK button that closes it
     * @param icon the icon shown beside the message, or null for none
     */
    public BalfDialog(JFrame owner, String title, String message, boolean addOkButton, ImageIcon icon) {
        super(owner, title);
        // Closing goes through dispose, which ends the owner's fade.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        BalfPanel content = new BalfPanel(new BorderLayout(12, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(createMessagePanel(message), BorderLayout.CENTER);

        if (icon != null) {
            content.add(new JLabel(icon, SwingConstants.CENTER), BorderLayout.WEST);
        }

        if (addOkButton) {
            BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.CENTER));
            BalfButton okButton = new BalfButton("OK", 4);
            okButton.addActionListener(e -> dispose());
            buttonPanel.add(okButton);
            content.add(buttonPanel, BorderLayout.SOUTH);
            // This makes OK both the Enter button and the first focus target.
            setSubmitButton(okButton);
        }

        setContentPane(content);

        // The submit button takes the focus first, unless there is text to type
        setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
            @Override
            public Component getDefaultComponent(Container root) {
                Component first = super.getDefaultComponent(root);
                // When there is no first component, the result is submitButton if one is set.
                return first instanceof JTextComponent || submitButton == null ? first : submitButton;
            }
        });

        // Ends the fade when the dialog is hidden without being disposed.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                endBackdrop();
            }
        });
    }

    /**
     * Creates the component that shows a message, wrapped to the width of a
     * dialog and following dark mode.
     *
     * @param message the message to show
     * @return the message component
     */
    public static JComponent createMessagePanel(String message) {
        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        text.setFocusable(false);
        text.setOpaque(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        text.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.PLAIN, 14f));

        // Lay the text out at the message width so that its height takes in every wrapped line
        text.setSize(new Dimension(MESSAGE_WIDTH, Short.MAX_VALUE));
        // The preferred height is read after setSize so it covers every wrapped line. Fixing the
        // width at MESSAGE_WIDTH stops a long line from widening the dialog.
        text.setPreferredSize(new Dimension(MESSAGE_WIDTH, text.getPreferredSize().height));

        // Each call adds a listener. The colour changes only when dark mode changes, and it is
        // black in light mode.
        BalfLafManager.getInstance().addDarkModeListener(enabled -> text.setForeground(enabled
                ? BalfLafManager.getInstance().getDarkColorForeground() : Color.BLACK));

        return text;
    }

    /**
     * Sets the button that Enter presses.
     *
     * @param button the submit button
     */
    public void setSubmitButton(BalfButton button) {
        this.submitButton = button;
        // The root pane's default button is the one Enter presses.
        getRootPane().setDefaultButton(button);
    }

    /**
     * Shows or hides the dialog. Showing it fades the BalfWindow that owns it.
     *
     * @param visible true to show the dialog
     */
    @Override
    public void setVisible(boolean visible) {
        // The fade begins only while no backdrop is held, so repeated show calls do not stack
        // fades. It begins before super.setVisible, which blocks for a modal dialog.
        if (visible && this.backdropWindow == null) {
            // May be null, in which case nothing is faded.
            this.backdropWindow = BalfWindow.findOwningBalfWindow(getOwner());
            if (this.backdropWindow != null) {
                this.backdropWindow.beginModalBackdrop();
            }
        }
        super.setVisible(visible);
    }

    /**
     * Closes the dialog and ends the fade of the BalfWindow that owns it.
     */
    @Override
    public void dispose() {
        // endBackdrop clears the field, so a later call from componentHidden does nothing.
        endBackdrop();
        super.dispose();
    }

    private void endBackdrop() {
        if (this.backdropWindow != null) {
            this.backdropWindow.endModalBackdrop();
            // Clearing the field lets a later show begin a new fade.
            this.backdropWindow = null;
        }
    }
}
