package solnotra.ui.windows;

import solnotra.helpers.HelperFunctions;
import solnotra.ui.BalfLafManager;
import solnotra.ui.UITheme;
import solnotra.ui.UIUtils;
import solnotra.ui.components.BalfFooter;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTitleBar;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.ui.os.windows.WindowsEffects;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

/**
 * BalfWindow is a convenience wrapper for a modern, themed window frame with
 * support for rounded corners, custom title bars, footers, menu bars, dialogs,
 * docking, full screen mode, and OS-specific appearance (macOS, Windows 11, etc.).
 *
 */
public class BalfWindow extends JFrame {

    /**
     * The main content panel of the window.
     */
    private BalfPanel mainPanel = null;

    /**
     * The custom title bar of the window.
     */
    private BalfTitleBar titleBar = null;

    /**
     * The panel at the bottom of the window containing the footer bar.
     */
    private BalfFooter footer = null;

    /**
     * The corner radius for the window. A value of zero indicates a rectangular
     * window; values above zero produce increasingly rounded corners.
     */
    private int rounding = 0;

    /**
     * The menu bar attached to the window, if any.
     */
    private BalfMenuBar menu;

    private Color backgroundColour;

    private Color foregroundColour;

    private final Color orgBackgroundColour;

    private final Color orgForegroundColour;

    /**
     * Whether to operate in packaged mode.
     */
    private final boolean packagedMode;

    /**
     * The panel holding the title bar and menu, and the outer panel that
     * hosts all window content.
     */
    JPanel top, owner;

    /**
     * The title of the window, initially taken from the value passed to the
     * constructor.
     */
    String title;

    private Shape cachedShadowShapeMaximised = null;

    private Shape cachedShadowShapeNormal = null;

    private int cachedWidth = -1;

    private int cachedHeight = -1;

    boolean isFullScreen = false;

    boolean debug = true;

    /**
     * The icon displayed in the title bar.
     */
    ImageIcon icon = null;

    JPanel wrapperPanel;

    boolean isNativeSupported = false;

    boolean nativeMacTitlebar = false;

    private int modalBackdropDepth;

    private Component previousGlassPane;

    private boolean previousGlassPaneVisible;

    private FadeGlassPane modalFadeGlassPane;

    /**
     * Constructs a new {@code BalfWindow} with the supplied title and appearance
     * options.
     *
     * @param title the title of the window
     * @param rounding the corner radius (0 for no rounding)
     * @param backgroundColour the background colour of the window
     * @param foregroundColour the foreground colour of the window
     * @param icon the icon for the window
     */
    public BalfWindow(String title, int rounding, Color backgroundColour, Color foregroundColour, ImageIcon icon) {
        // This is set before any of this frame's components are built or painted.
        if (UIUtils.isOpenGLPipelineAvailable()) {
            System.setProperty("sun.java2d.opengl", "true");
        }

        // The native title bar is considered only for the SYSTEM control style, on macOS, with
        // Java 11 or later.
        if (BalfLafManager.getInstance().getWindowControlStyle() == BalfLafManager.MacWindowControls.SYSTEM && System.getProperty("os.name").equals("Mac OS X")
                && HelperFunctions.getJavaMajorVersion() >= 11) {
            String version = System.getProperty("os.version");

            // Only the first version segment counts: "13.4.1" turns the native title bar on, and
            // "12.6" leaves it off.
            String[] parts = version.split("\\.");
            int majorVersion = Integer.parseInt(parts[0]);
            this.nativeMacTitlebar = majorVersion > 12;
        }

        // The client properties are set in the constructor, before the frame is first shown.
        if (nativeMacTitlebar) {
            getRootPane().putClientProperty("apple.awt.fullWindowContent", true);
            getRootPane().putClientProperty("apple.awt.transparentTitleBar", true);
            getRootPane().putClientProperty("apple.awt.windowTitleVisible", false);
        }

        this.packagedMode = false;

        this.backgroundColour = backgroundColour;
        this.foregroundColour = foregroundColour;
        // The constructor colours are kept so that clearing the theme can restore them.
        this.orgBackgroundColour = backgroundColour;
        this.orgForegroundColour = foregroundColour;

        this.rounding = rounding;
        this.title = title;
        this.icon = icon;

        if (icon != null) {
            setIconImage(icon.getImage());

            // Taskbar support does not mean the icon feature is supported. Any failure is ignored
            // and only the frame icon stays set.
            if (Taskbar.isTaskbarSupported()) {
                Toolkit.getDefaultToolkit();
                Taskbar taskbar = Taskbar.getTaskbar();

                Image image = icon.getImage();

                try {
                    taskbar.setIconImage(image);
                } catch (Exception ex) {

                }
            }
        }

        // Under the system UI none of the custom chrome is built. titleBar, footer, mainPanel, top
        // and owner stay null, and the methods below fall back to plain JFrame behaviour.
        if (!BalfLafManager.getInstance().isSystemUI()) {
            initialiseBalfLafUI();
        }
    }

    /**
     * Begins a window-scoped modal backdrop. This fades the contents of this
     * {@code BalfWindow} and disables interaction while nested BalfDialog instances are open.
     *
     * <p>Calls are reference counted so nested dialogs keep the fade in place until
     * the matching {@link #endModalBackdrop()} call is made for the outermost dialog.</p>
     */
    public void beginModalBackdrop() {
        // The depth is incremented before the early returns below, so every call must be matched
        // by one endModalBackdrop, even when no fade was installed. Going from depth 0 to 1
        // installs the fade; going from 1 to 2 returns at once.
        if (this.modalBackdropDepth++ > 0) {
            return;
        }

        JRootPane root = getRootPane();
        // A root pane with no size yet gets no fade, but the depth stays raised. endModalBackdrop
        // then finds both modalFadeGlassPane and previousGlassPane null and has nothing to
        // restore.
        if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }

        this.previousGlassPane = getGlassPane();
        // The old visibility is saved so the original glass pane comes back exactly as it was, not
        // forced visible.
        this.previousGlassPaneVisible = this.previousGlassPane != null && this.previousGlassPane.isVisible();

        this.modalFadeGlassPane = new FadeGlassPane(BalfLafManager.getInstance().isDarkModeEnabled());
        setGlassPane(this.modalFadeGlassPane);
        this.modalFadeGlassPane.setVisible(true);
    }

    /**
     * Ends a window-scoped modal backdrop previously started by
     * {@link #beginModalBackdrop()} and restores the original glass pane.
     */
    public void endModalBackdrop() {
        // Unmatched end calls are ignored, so the depth never goes below zero.
        if (this.modalBackdropDepth <= 0) {
            return;
        }

        this.modalBackdropDepth--;
        if (this.modalBackdropDepth > 0) {
            return;
        }

        // The fade is hidden before the old glass pane is swapped back in, and only when the depth
        // reaches zero.
        if (this.modalFadeGlassPane != null) {
            this.modalFadeGlassPane.setVisible(false);
            this.modalFadeGlassPane = null;
        }

        if (this.previousGlassPane != null) {
            setGlassPane(this.previousGlassPane);
            this.previousGlassPane.setVisible(this.previousGlassPaneVisible);
        }

        this.previousGlassPane = null;
    }

    /**
     * Finds the nearest owning {@link BalfWindow} in a parent dialog/window chain.
     *
     * @param window the current parent candidate
     * @return the owning {@link BalfWindow}, or null if none is found
     */
    public static BalfWindow findOwningBalfWindow(Window window) {
        Window current = window;

        while (current != null) {
            if (current instanceof BalfWindow balfWindow) {
                return balfWindow;
            }

            current = current.getOwner();
        }

        return null;
    }

    /**
     * Transparent glass pane that fades underlying window content and blocks input.
     */
    private class FadeGlassPane extends JComponent {

        private final Color overlay;

        FadeGlassPane(boolean darkMode) {
            // The alpha values are out of 255: 120 is about 47% black in dark mode, and 85 is
            // about 33% in light mode.
            this.overlay = darkMode ? new Color(0, 0, 0, 120) : new Color(0, 0, 0, 85);
            setOpaque(false);
            setFocusable(false);

            // These listeners do nothing, but having them makes the glass pane take mouse clicks
            // and moves, so they do not reach the faded components underneath.
            addMouseListener(new MouseAdapter() {
            });
            addMouseMotionListener(new MouseMotionAdapter() {
            });
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Drawing goes to a copy, so the antialiasing hint and colour do not leak into the
            // caller's Graphics; the finally block always disposes the copy.
            Graphics2D g2 = (Graphics2D) graphics.create();

            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(overlay);

                // A window shape, when one is set, decides the fill outline. Otherwise the corners
                // follow rounding, and are square under the native macOS title bar; negative
                // rounding is treated as 0.
                Shape windowShape = BalfWindow.this.getShape();
                if (windowShape != null) {
                    g2.fill(windowShape);
                } else {
                    int arc = (BalfWindow.this.nativeMacTitlebar ? 0 : Math.max(0, BalfWindow.this.rounding));
                    if (arc > 0) {
                        g2.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
                    } else {
                        g2.fillRect(0, 0, getWidth(), getHeight());
                    }
                }
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * Disables or enables the minimise button.
     *
     * @param disable true to disable the minimise button; false to enable it
     */
    public void disableMinimise(boolean disable) {
        if (titleBar != null) {
            titleBar.disableMinimise(disable);
        }
    }

    /**
     * Disables or enables the maximise button.
     *
     * @param disable true to disable the maximise button; false to enable it
     */
    public void disableMaximise(boolean disable) {
        if (titleBar != null) {
            titleBar.disableMaximise(disable);
        }
    }

    /**
     * Handles maximise/restore actions triggered from other windows. It invalidates
     * the owning panel and applies Windows corner rounding changes.
     */
    public void maximiseAction() {
        //using the external maximising function, not the one in the titlebar
        if (owner != null) {
            // Invalidating owner makes it lay out again at the new size.
            owner.invalidate();
        }
        // 1 = do not round, 2 = round
        WindowsEffects.setCornerPreference(this, ((isMaximised() == true) ? 1 : 2));
        // lastCheck is updated only here.
        this.lastCheck = isMaximised();

    }

    /**
     * This builds owner with top (title bar and menu) at NORTH, wrapperPanel at CENTER holding
     * programMain and then mainPanel, and the footer at SOUTH.
     */
    private void initialiseBalfLafUI() {
        final BalfWindow frame = this;

        BalfLafManager.getInstance().addThemeChangeListener(() -> {
            // A null theme restores the constructor colours. The side border is recoloured only in
            // light mode; the dark-mode listener handles dark mode.
            if (BalfLafManager.getInstance().getTheme() == null) {
                this.backgroundColour = this.orgBackgroundColour;
                this.foregroundColour = this.orgForegroundColour;

                if (!BalfLafManager.getInstance().isDarkModeEnabled()) {
                    if (this.wrapperPanel != null) {
                        this.wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, this.backgroundColour));
                    }
                }
            } else {
                this.backgroundColour = BalfLafManager.getInstance().getTheme().getBackground();
                this.foregroundColour = BalfLafManager.getInstance().getTheme().getForeground();

                if (!BalfLafManager.getInstance().isDarkModeEnabled()) {
                    if (this.wrapperPanel != null) {
                        this.wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, this.backgroundColour));
                    }
                }
            }

        });

        // A theme active at construction replaces the background only; the foreground stays as
        // passed in.
        if (BalfLafManager.getInstance().getTheme() != null) {
            backgroundColour = BalfLafManager.getInstance().getTheme().getBackground();
        }

        if (nativeMacTitlebar == false) {
            owner = UIUtils.roundFrame(this, this.rounding, this.backgroundColour);
        } else {
            owner = new JPanel();
        }

        owner.setOpaque(true);
        owner.setBackground(this.backgroundColour);
        owner.setDoubleBuffered(true);
        owner.paint(owner.getGraphics());

        int finalRounding = this.rounding;
        if (HelperFunctions.isMac()) {
            // On macOS the title bar gets 8 less rounding than the frame: 20 becomes 12.
            finalRounding = this.rounding - 8;
        }

        this.titleBar = new BalfTitleBar(this, finalRounding, this.backgroundColour, this.foregroundColour);

        if (nativeMacTitlebar == false) {
            this.setTitle(title);
        }

        this.titleBar.addMaximiseListener(new BalfTitleBar.MaximiseListener() {
            @Override
            public void onMaximise() {
                // This runs only on Windows 11 and only once isNativeSupported has been set true.
                if (HelperFunctions.isWindows11() && isNativeSupported) {
                    // 1 = do not round, 2 = round
                    WindowsEffects.setCornerPreference(frame,
                            (frame.isMaximised() == true) ? 1 : 2);
                }
            }
        });

        top = new JPanel(new BorderLayout());
        top.add(this.titleBar, BorderLayout.NORTH);

        // top is transparent so owner's background, including rounded corners, shows through
        // behind the title bar.
        top.setOpaque(false);
        top.setBackground(new Color(0, 0, 0, 0));

        BalfPanel programMain = new BalfPanel();
        programMain.setLayout(new BorderLayout());
        programMain.setOpaque(true);
        programMain.setBackground(backgroundColour);

        this.mainPanel = new BalfPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setOpaque(true);
        mainPanel.setBackground(backgroundColour);

        owner.setLayout(new BorderLayout());
        // super.add is needed here because mainPanel already exists. The overridden add would put
        // owner inside mainPanel, and mainPanel becomes one of owner's own descendants further
        // down.
        super.add(owner, BorderLayout.CENTER);

        programMain.add(mainPanel, BorderLayout.CENTER);

        owner.add(top, BorderLayout.NORTH);

        footer = new BalfFooter("", this.backgroundColour, this.foregroundColour, this.rounding, this);
        owner.add(footer, BorderLayout.SOUTH);

        //this is a solid colour border that can be changed depending on whether the window is focused or not
        wrapperPanel = new JPanel();
        wrapperPanel.setOpaque(true);
        wrapperPanel.setBackground(backgroundColour);

        // A 2 px side border on left and right only. The focus listeners below turn it greyscale
        // while the window is unfocused.
        Border sideBorder = BorderFactory.createMatteBorder(0, 2, 0, 2, backgroundColour);
        wrapperPanel.setBorder(sideBorder);

        BalfLafManager.getInstance().addDarkModeListener(darkMode -> {

            if (darkMode) {
                this.wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, BalfLafManager.getInstance().getDarkColorBackground()));
            } else {
                if (BalfLafManager.getInstance().getTheme() != null) {
                    this.wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, BalfLafManager.getInstance().getTheme().getBackground()));
                } else {
                    this.wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, backgroundColour));
                }
            }
        });

        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                wrapperPanel.setBorder(
                        BorderFactory.createMatteBorder(0, 2, 0, 2,
                                BalfLafManager.getInstance().isDarkModeEnabled()
                                ? UIUtils.transformToGrayscaleColour(
                                        BalfLafManager.getInstance().getDarkColorBackground())
                                : UIUtils.transformToGrayscaleColour(
                                        backgroundColour)
                        ));
            }

            @Override
            public void windowGainedFocus(WindowEvent e) {
                wrapperPanel.setBorder(
                        BorderFactory.createMatteBorder(
                                0, 2, 0, 2,
                                BalfLafManager.getInstance().isDarkModeEnabled()
                                ? BalfLafManager.getInstance().getDarkColorBackground()
                                : backgroundColour
                        )
                );
            }
        });

        wrapperPanel.setLayout(new BorderLayout());
        wrapperPanel.add(programMain, BorderLayout.CENTER);

        owner.add(wrapperPanel, BorderLayout.CENTER);

        // The preferred size is set before pack, so pack gives 800x600. readStandardProperties can
        // override it later.
        super.setPreferredSize(new Dimension(800, 600));
        super.setLocation(new Point(100, 100));

        final ResizableWindowSupport resizeSupport = new ResizableWindowSupport();
        // Resize listeners go on owner, so edges are detected in owner's coordinates.
        resizeSupport.enableResizing(this, owner);

        titleBar.enableGlow(true, new Color(255, 102, 0));

        BalfLafManager.getInstance().addDarkModeListener(darkMode -> {
            if (darkMode) {
                if (this.rounding == 0) {
                    // This border is used only for square windows, and only when dark mode
                    // changes: 1+0x54 is grey 85 in dark mode, and 1+0x81 is grey 130 in light
                    // mode.
                    this.owner.setBorder(new LineBorder(new Color(1 + 0x54, 1 + 0x54, 1 + 0x54), 1));
                }
            } else {
                if (this.rounding == 0) {
                    this.owner.setBorder(new LineBorder(new Color(1 + 0x81, 1 + 0x81, 1 + 0x81), 1));
                }
            }
        });

        pack();

        // Losing focus drops any snap preview, so it cannot stay on screen.
        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                cancelSnapPreview();
            }
        });
    }

    boolean lastCheck = false;

    private JWindow snapPreview;

    /**
     * Sets the content panel background colour.
     *
     * @param c the background colour
     */
    public void setPanelBackground(Color c) {
        if (this.mainPanel != null) {
            mainPanel.setBackground(c);
        }
    }

    /**
     * Sets the title of the window, but not if the system is using the native
     * version of MacOS 13 and above in which native window styling is used.
     *
     * @param title the title text
     */
    @Override
    public void setTitle(String title) {
        if (nativeMacTitlebar == false) {
            super.setTitle(title);
        }
    }

    /**
     * Applies a {@link UITheme} globally to the Balf.ly runtime and updates
     * this window with external and internal features.
     *
     * @param theme the theme to enable
     */
    public void setTheme(UITheme theme) {
        // A null theme changes nothing, so the setTheme(null) calls in openThemeUsingDialog have
        // no effect.
        if (theme == null) {
            return;
        }

        BalfLafManager.getInstance().setTheme(theme);

        // The side border takes the theme colour only in light mode.
        if (!BalfLafManager.getInstance().isDarkModeEnabled() && this.wrapperPanel != null) {
            this.wrapperPanel.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, theme.getBackground()));
        }

        if (this.owner != null) {
            this.owner.setBackground(theme.getBackground());
        }

        if (theme.getFont() != null) {
            this.setFont(theme.getFont());
        }

        this.repaint();
    }

    /**
     * The screen areas a dragged window can be snapped to.
     */
    private static enum SnapTarget {

        NONE,
        MAXIMISE,
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    private SnapTarget currentSnapTarget = SnapTarget.NONE;

    /**
     * This is the distance in pixels from a usable-screen edge that counts as near it.
     */
    private static final int SNAP_MARGIN = 18;

    private Timer snapSafetyTimer;

    private long lastSnapUpdate = 0;

    /**
     * Updates the snap preview based on the mouse position on screen.
     *
     * @param mouseScreenPoint the mouse position in screen coordinates
     */
    public void updateSnapPreview(Point mouseScreenPoint) {
        // Refreshing this timestamp on every drag update keeps the safety timer from hiding the
        // preview.
        lastSnapUpdate = System.currentTimeMillis();

        SnapTarget target = getSnapTarget(mouseScreenPoint);

        if (target == SnapTarget.NONE) {
            hideSnapPreview();
            currentSnapTarget = SnapTarget.NONE;
            return;
        }

        Rectangle previewBounds = getSnapBounds(target);
        currentSnapTarget = target;

        if (snapPreview == null) {
            snapPreview = new JWindow();
            snapPreview.setAlwaysOnTop(true);
            // A non-focusable preview keeps focus on this frame. If the frame lost focus, the
            // lost-focus listener would cancel the preview straight away.
            snapPreview.setFocusableWindowState(false);
            snapPreview.setBackground(new Color(80, 140, 255, 70));
        }

        snapPreview.setBounds(previewBounds);
        snapPreview.setVisible(true);

        startSnapSafetyTimer();
    }

    /**
     * Starts a safety timer that hides the snap preview if updates from
     * {@link #updateSnapPreview(Point)} stop arriving for a short time.
     */
    private void startSnapSafetyTimer() {
        // Only one timer runs at a time. hideSnapPreview stops it, so the next update after a hide
        // creates a new one.
        if (snapSafetyTimer != null && snapSafetyTimer.isRunning()) {
            return;
        }

        // The timer checks every 250 ms and hides the preview after more than 1200 ms without an
        // update.
        snapSafetyTimer = new Timer(250, e -> {
            if (snapPreview == null) {
                snapSafetyTimer.stop();
                return;
            }

            long idleTime = System.currentTimeMillis() - lastSnapUpdate;

            // If no update has come recently, assume drag has ended
            if (idleTime > 1200) {
                hideSnapPreview();
                currentSnapTarget = SnapTarget.NONE;
                snapSafetyTimer.stop();
            }
        });

        snapSafetyTimer.start();
    }

    /**
     * Applies the current snap preview, collapsing the preview window and
     * either snapping the window to the chosen bounds or maximising it.
     */
    public void applySnapPreview() {
        if (currentSnapTarget == SnapTarget.NONE) {
            hideSnapPreview();
            return;
        }

        // Capture the target bounds BEFORE hiding anything
        Rectangle bounds = getSnapBounds(currentSnapTarget);
        // A copy is taken because currentSnapTarget is reset before it is used.
        SnapTarget target = currentSnapTarget;

        // Hide preview immediately
        hideSnapPreview();
        currentSnapTarget = SnapTarget.NONE;

        if (target == SnapTarget.MAXIMISE) {
            if (titleBar != null) {
                // Going through the title bar keeps its own maximise handling in step; the frame
                // state is set directly only when there is no title bar.
                titleBar.activateMaximise();
            } else {
                setExtendedState(MAXIMIZED_BOTH);
            }
        } else {
            // The maximised state is left first, so the snap bounds apply to a normal window.
            setExtendedState(JFrame.NORMAL);
            setBounds(bounds);
        }
    }

    /**
     * Cancels any active snap preview without applying it.
     */
    public void cancelSnapPreview() {
        hideSnapPreview();
        currentSnapTarget = SnapTarget.NONE;
    }

    /**
     * Hides and disposes the current snap preview window, if any.
     */
    public void hideSnapPreview() {
        // Every hide also stops the idle check.
        if (snapSafetyTimer != null) {
            snapSafetyTimer.stop();
        }

        if (snapPreview != null) {
            snapPreview.setVisible(false);
            snapPreview.dispose();
            snapPreview = null;
        }
    }

    /**
     * Determines which snap target, if any, should be chosen based on the
     * current mouse position and the usable screen bounds.
     *
     * @param p the mouse position in screen coordinates
     * @return the snap target for the given position
     */
    private SnapTarget getSnapTarget(Point p) {
        Rectangle screen = getUsableScreenBounds();

        boolean nearTop = p.y <= screen.y + SNAP_MARGIN;
        boolean nearBottom = p.y >= screen.y + screen.height - SNAP_MARGIN;
        boolean nearLeft = p.x <= screen.x + SNAP_MARGIN;
        boolean nearRight = p.x >= screen.x + screen.width - SNAP_MARGIN;

        int centreZone = screen.x + screen.width / 2;
        boolean nearTopCentre = nearTop && Math.abs(p.x - centreZone) < 160;

        // Priority order is top-centre maximise, then left, right, top, and bottom, so corners
        // snap to the side halves. On a 1920-wide screen at x=0, maximise triggers within 18 px of
        // the top for x 801..1119.
        if (nearTopCentre) {
            return SnapTarget.MAXIMISE;
        }

        if (nearLeft) {
            return SnapTarget.LEFT;
        }
        if (nearRight) {
            return SnapTarget.RIGHT;
        }
        if (nearTop) {
            return SnapTarget.TOP;
        }
        if (nearBottom) {
            return SnapTarget.BOTTOM;
        }

        return SnapTarget.NONE;
    }

    /**
     * Calculates the bounds for a given snap target based on the current
     * usable screen bounds.
     *
     * @param target the snap target
     * @return the rectangle that the window should occupy for the target
     */
    private Rectangle getSnapBounds(SnapTarget target) {
        Rectangle s = getUsableScreenBounds();

        // Halves use integer division. With usable width 1919, LEFT is 959 wide and RIGHT starts
        // at x+959 and is 959 wide, so one pixel column stays uncovered.
        return switch (target) {
            case MAXIMISE ->
                s;
            case LEFT ->
                new Rectangle(s.x, s.y, s.width / 2, s.height);
            case RIGHT ->
                new Rectangle(s.x + s.width / 2, s.y, s.width / 2, s.height);
            case TOP ->
                new Rectangle(s.x, s.y, s.width, s.height / 2);
            case BOTTOM ->
                new Rectangle(s.x, s.y + s.height / 2, s.width, s.height / 2);
            // Only NONE reaches this branch; both callers return before asking for NONE bounds.
            default ->
                new Rectangle();
        };
    }

    /**
     * Returns the screen bounds that are usable by the application,
     * accounting for taskbars, docks, and other screen insets.
     *
     * @return a {@link Rectangle} representing the usable desktop area
     */
    public Rectangle getUsableScreenBounds() {
        // This uses the screen the window is currently on, including that screen's taskbar and
        // dock insets.
        GraphicsConfiguration gc = getGraphicsConfiguration();
        Rectangle bounds = gc.getBounds();

        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);

        return new Rectangle(
                bounds.x + insets.left,
                bounds.y + insets.top,
                bounds.width - insets.left - insets.right,
                bounds.height - insets.top - insets.bottom
        );
    }

    /**
     * Opens a file chooser for picking a Balfour theme file (.blt) and applies
     * the chosen theme to this window.
     *
     * @return the loaded {@link UITheme}, or null if nothing was loaded
     */
    public UITheme openThemeUsingDialog() {
        JFileChooser chooser = new JFileChooser();

        FileNameExtensionFilter bltFilter
                = new FileNameExtensionFilter("Balfour Theme Files (*.blt)", "blt");

        chooser.setFileFilter(bltFilter);

        int result = chooser.showOpenDialog(this);

        // This returns null on cancel or when loading fails; the load exception is not passed on.
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();

            try {
                UITheme theme = UITheme.loadFromFile(file.getAbsolutePath());

                setTheme(theme);
                return theme;
            } catch (Exception ex) {
                setTheme(null);
            }
        } else {
            setTheme(null);
        }
        return null;
    }

    /**
     * Docks the window to the top half of the default screen.
     */
    public void dockTop() {
        // activateMaximise is called only while the window is maximised, so the window is restored
        // before the new bounds are set.
        if (titleBar != null && titleBar.isMaximised(this)) {
            titleBar.activateMaximise();
        }
        // Get the screen device (monitor)
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();

        // Get usable screen bounds, excluding taskbars/docks
        Rectangle bounds = device.getDefaultConfiguration().getBounds();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());

        // Compute usable x, y, width, height
        int x = bounds.x + screenInsets.left;
        int y = bounds.y + screenInsets.top;
        int width = bounds.width - screenInsets.left - screenInsets.right;
        int height = bounds.height - screenInsets.top - screenInsets.bottom;

        // Compute top-half of usable area
        setBounds(x, y, width, height / 2);

        // Restore to the normal state
        this.setState(JFrame.NORMAL);
    }

    /**
     * Docks the window to the left half of the default screen.
     */
    public void dockLeft() {
        if (titleBar != null && titleBar.isMaximised(this)) {
            titleBar.activateMaximise();
        }
        // Get the screen device (monitor)
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();

        // Get usable screen bounds, excluding taskbars/docks
        Rectangle bounds = device.getDefaultConfiguration().getBounds();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());

        // Compute usable x, y, width, height
        int x = bounds.x + screenInsets.left;
        int y = bounds.y + screenInsets.top;
        int width = bounds.width - screenInsets.left - screenInsets.right;
        int height = bounds.height - screenInsets.top - screenInsets.bottom;

        // Compute left-half of usable area
        setBounds(x, y, width / 2, height);

        // Restore to the normal state
        this.setState(JFrame.NORMAL);
    }

    /**
     * Docks the window to the right half of the default screen.
     */
    public void dockRight() {
        if (titleBar != null && titleBar.isMaximised(this)) {
            titleBar.activateMaximise();
        }
        // Get the screen device (monitor)
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();

        // Get usable screen bounds, excluding taskbars/docks
        Rectangle bounds = device.getDefaultConfiguration().getBounds();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());

        // Compute usable x, y, width, height
        int y = bounds.y + screenInsets.top;
        int width = bounds.width - screenInsets.left - screenInsets.right;
        // x is taken from the full usable width before halving. From x=0 with width 1920, the
        // window is placed at 960 and is 960 wide.
        int x = bounds.x + screenInsets.left + (width / 2);
        int height = bounds.height - screenInsets.top - screenInsets.bottom;

        // Compute right-half of usable area
        setBounds(x, y, width / 2, height);

        // Restore to the normal state
        this.setState(JFrame.NORMAL);
    }

    /**
     * Docks the window to the bottom half of the default screen.
     */
    public void dockBottom() {
        if (titleBar != null && titleBar.isMaximised(this)) {
            titleBar.activateMaximise();
        }
        // Get the screen device (monitor)
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();

        // Get usable screen bounds, excluding taskbars/docks
        Rectangle bounds = device.getDefaultConfiguration().getBounds();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());

        int x = bounds.x + screenInsets.left;
        int height = bounds.height - screenInsets.top - screenInsets.bottom;
        // y is taken from the full usable height, offset by half of it.
        int y = bounds.y + screenInsets.top + (height / 2);
        int width = bounds.width - screenInsets.left - screenInsets.right;

        // Compute bottom-half of usable area
        setBounds(x, y, width, height / 2);

        // Restore to the normal state
        this.setState(JFrame.NORMAL);
    }

    /**
     * Reads a standard set of Balf.ly properties from a properties file and
     * applies them to this window (size, position and maximised state).
     *
     * @param mainProperties the properties to read
     */
    public void readStandardProperties(Properties mainProperties) {
        if (mainProperties == null) {
            return;
        }
        // Height is applied before width, and each setSize keeps the other current dimension. A
        // value that is not numeric becomes 0.
        if (mainProperties.containsKey("HEIGHT")) {
            this.setSize(getWidth(), this.stringToInteger(mainProperties.get("HEIGHT").toString()));
        }

        if (mainProperties.containsKey("WIDTH")) {
            this.setSize(this.stringToInteger(mainProperties.get("WIDTH").toString()), getHeight());
        }

        if (mainProperties.containsKey("XPOS")) {
            this.setLocation(new Point(this.stringToInteger(mainProperties.get("XPOS").toString()), this.getY()));
        }
        if (mainProperties.containsKey("YPOS")) {
            this.setLocation(new Point(this.getX(), this.stringToInteger(mainProperties.get("YPOS").toString())));
        }

        // The applied size and location are cached as the normal frame, so restoring from
        // maximised returns here.
        if (titleBar != null) {
            titleBar.cachedSize = new Dimension(this.getWidth(), this.getHeight());
            titleBar.cachedLocation = new Point(this.getX(), this.getY());
        }

        if (mainProperties.containsKey("MAXIMISED")) {
            // Only the exact text "true" acts. Without a title bar the state toggles, so a window
            // that is already maximised is restored.
            if (mainProperties.get("MAXIMISED").toString().equals("true")) {
                if (titleBar != null) {
                    titleBar.activateMaximise();
                } else {
                    if (this.getExtendedState() != JFrame.MAXIMIZED_BOTH) {
                        this.setExtendedState(JFrame.MAXIMIZED_BOTH);
                    } else {
                        this.setExtendedState(JFrame.NORMAL);
                    }
                }
            }
        }
    }

    /**
     * Converts a string value to a double, treating "true" as 1.
     *
     * @param s the string value
     * @return the numeric double value, or 0 if not numeric
     */
    static double stringToDouble(String s) {
        if (s == null) {
            return 0;
        }
        if (s.equals("true")) {
            return 1;
        }
        if (isNumeric(s) == false) {
            return 0;
        }
        return Double.parseDouble(s);
    }

    /**
     * Checks whether a value is a number.
     *
     * @param s the value
     * @return true if the value is numeric
     */
    static boolean isNumeric(Object s) {
        if (s == null) {
            return false;
        }
        // The minus sign is optional, at least one digit is required, and only an uppercase E
        // exponent is accepted. So "1e5", ".5" and "+3" are not numeric.
        return (s.toString()).matches("(-)?[0-9]+(\\.[0-9]+)?(E(-?)[0-9]+)?");
    }

    /**
     * Converts a string value to an integer, floored from a double and
     * treating "true" as 1.
     *
     * @param s the string value
     * @return the integer value, or 0 if not numeric
     */
    int stringToInteger(String s) {
        // The value is floored, not truncated: "12.7" gives 12 and "-1.5" gives -2. A result
        // beyond the int range, such as "1E400", is cast to Integer.MAX_VALUE.
        return (int) Math.floor(stringToDouble(s));
    }

    /**
     * Sets the layout of the internal content panel.
     *
     * @param manager the layout manager
     */
    @Override
    public void setLayout(LayoutManager manager) {
        // While JFrame is being constructed, and under the system UI, mainPanel is null, so the
        // call reaches JFrame itself.
        if (this.mainPanel != null) {
            mainPanel.setLayout(manager);
        } else {
            super.setLayout(manager);
        }
    }

    /**
     * Adds a component to the content panel of this window, by default in a
     * BorderLayout.CENTER position.
     *
     * @param comp the component to add
     * @return the added component
     */
    @Override
    public Component add(Component comp) {
        if (mainPanel != null) {
            // With mainPanel's BorderLayout, a component added without a constraint goes to CENTER
            // and replaces any previous centre component.
            mainPanel.add(comp);
        } else {
            super.add(comp);
        }
        return comp;
    }

    /**
     * Adds a component with a layout specifier to the content panel of this
     * window.
     *
     * @param comp the component to add
     * @param layout the layout constraint
     */
    @Override
    public void add(Component comp, Object layout) {
        if (mainPanel != null) {
            mainPanel.add(comp, layout);
        } else {
            super.add(comp, layout);
        }
    }

    /**
     * Sets the text displayed in the custom title bar.
     *
     * @param title the title bar text
     */
    public void setTitleBarText(String title) {
        if (titleBar == null) {
            return;
        }

        titleBar.setLabelText(title);
    }

    /**
     * Returns the {@link BalfMenuBar} associated with this window, if any.
     *
     * @return the current menu, or null if not set
     */
    public BalfMenuBar getMenu() {
        return menu;
    }

    /**
     * Sets the {@link BalfMenuBar} associated with this window.
     *
     * @param menu the menu to attach
     */
    public void setMenu(BalfMenuBar menu) {
        if (HelperFunctions.isMac()) {
            Object fullWindowContent = getRootPane().getClientProperty("apple.awt.fullWindowContent");

            // Check transparentTitleBar property
            Object transparentTitleBar = getRootPane().getClientProperty("apple.awt.transparentTitleBar");

            boolean isFullWindowContent = (fullWindowContent != null && Boolean.TRUE.equals(fullWindowContent));
            boolean isTransparentTitleBar = (transparentTitleBar != null && Boolean.TRUE.equals(transparentTitleBar));

            // The padding applies only when both client properties are true and the native macOS
            // title bar is off.
            if (isFullWindowContent && isTransparentTitleBar) {
                if (!this.nativeMacTitlebar) {
                    menu.setBorder(BorderFactory.createEmptyBorder(
                            0, 78, 0, 10
                    ));
                }
            }
        }

        this.menu = menu;

        if (top != null) {
            top.add(menu, BorderLayout.SOUTH);
            this.titleBar.attachMenu(menu);
        } else {
            // super.setJMenuBar bypasses the override below, so the menu is not also added to the
            // content pane.
            super.setJMenuBar(menu);
        }
    }

    /**
     * Sets a traditional Swing {@link JMenuBar} for this window. This is not
     * the usual approach when using BalfWindow but is provided for
     * completeness.
     *
     * @param menu the menu bar
     */
    @Override
    public void setJMenuBar(JMenuBar menu) {
        super.setJMenuBar(menu);
        // Adding the bar to top takes it out of the frame's menu bar slot, since a component has
        // only one parent, but getJMenuBar still returns it. Without top, it goes to the content
        // pane's NORTH instead.
        if (top != null) {
            top.add(menu, BorderLayout.SOUTH);
        } else {
            this.add(menu, BorderLayout.NORTH);
        }
    }

    /**
     * Returns the cached normal window size (used when restoring from
     * maximised state).
     *
     * @return the normal frame size
     */
    public Dimension getNormalFrameSize() {
        if (titleBar != null) {
            return titleBar.getFrameSize();
        }

        return getSize();
    }

    /**
     * Returns the cached normal window location (used when restoring from
     * maximised state).
     *
     * @return the normal frame location
     */
    public Point getNormalFrameLocation() {
        if (titleBar != null) {
            return titleBar.getFrameLocation();
        }

        return getLocation();
    }

    /**
     * Returns the {@link BalfFooter} at the bottom of the window.
     *
     * @return the footer component
     */
    public BalfFooter getFooter() {
        return footer;
    }

    /**
     * Returns the {@link BalfTitleBar} used by this window, if available.
     *
     * @return the title bar component
     */
    public BalfTitleBar getTitleBar() {
        return this.titleBar;
    }

    /**
     * Sets the title bar glow colour.
     *
     * @param colour the glow colour of the title bar
     */
    public void setTitleBarGlowColour(Color colour) {
        if (titleBar == null || colour == null) {
            return;
        }
        titleBar.setGlowColour(colour);
    }

    /**
     * Returns true if this window is currently maximised.
     *
     * @return true if maximised, false otherwise
     */
    public boolean isMaximised() {
        if (titleBar != null) {
            return titleBar.isMaximised(this);
        }

        return this.getExtendedState() == JFrame.MAXIMIZED_BOTH;
    }

    /**
     * Returns the icon used for this window.
     *
     * @return the icon image
     */
    public ImageIcon getIcon() {
        return icon;
    }

    /**
     * Sets the corner radius for this window and propagates it to child
     * components that need to know about rounding.
     *
     * @param rounding the corner radius (0 for no rounding)
     */
    public void setRounding(int rounding) {
        this.rounding = rounding;

        if (titleBar != null) {
            titleBar.setRounding(rounding);
        }

        if (footer != null) {
            footer.setRounding(rounding);
        }

    }

    /**
     * Toggles full screen mode for this window using the default graphics
     * device.
     *
     * @return true if full screen is supported and was toggled, false otherwise
     */
    public boolean goFullScreen() {

        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice();
        if (isUndecorated() == false) {
            boolean visible = isVisible();
            // setUndecorated is only allowed while the frame is not displayable, so the native
            // peer is released first and the previous visibility is restored. The frame stays
            // undecorated after leaving full screen.
            dispose();
            setUndecorated(true);
            setVisible(visible);
        }
        // isFullScreen flips only when full screen is supported; otherwise the frame is left
        // undecorated and false is returned.
        if (gd.isFullScreenSupported()) {
            if (isFullScreen == false) {
                isFullScreen = true;
                gd.setFullScreenWindow(this);
            } else {
                isFullScreen = false;
                gd.setFullScreenWindow(null);
            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * Provides resizable window support for a {@link BalfWindow}, allowing the
     * window to be resized by dragging its edges or corners.
     */
    static class ResizableWindowSupport {

        private Timer resizeTimer;

        //thickness of the “resize zone”
        private static final int BORDER_DRAG = 8;

        private boolean dragging = false;

        private Point initialClick;

        private Rectangle startBounds;

        private Rectangle pendingBounds;

        private Cursor activeResizeCursor;

        private JFrame frame;

        private void updateCursor(JFrame frame, Point px) {
            int w = frame.getWidth();
            int h = frame.getHeight();
            int x = px.x;
            int y = px.y;

            int c = Cursor.DEFAULT_CURSOR;
            boolean left = x <= BORDER_DRAG;
            boolean right = x >= w - BORDER_DRAG;
            boolean top = y <= BORDER_DRAG;
            boolean bottom = y >= h - BORDER_DRAG;

            // Corners are checked before plain edges. With BORDER_DRAG 8 and width 800, x 0..8
            // counts as left and x 792..800 as right.
            if (left && top) {
                c = Cursor.NW_RESIZE_CURSOR;
            } else if (right && top) {
                c = Cursor.NE_RESIZE_CURSOR;
            } else if (left && bottom) {
                c = Cursor.SW_RESIZE_CURSOR;
            } else if (right && bottom) {
                c = Cursor.SE_RESIZE_CURSOR;
            } else if (left) {
                c = Cursor.W_RESIZE_CURSOR;
            } else if (right) {
                c = Cursor.E_RESIZE_CURSOR;
            } else if (top) {
                c = Cursor.N_RESIZE_CURSOR;
            } else if (bottom) {
                c = Cursor.S_RESIZE_CURSOR;
            }

            // The default cursor is stored as well; mousePressed uses its type to tell "no resize"
            // apart.
            activeResizeCursor = Cursor.getPredefinedCursor(c);
            frame.setCursor(activeResizeCursor);
        }

        public void enableResizing(JFrame frame, JPanel p) {
            this.frame = frame;

            /***********************************************************
             * RESIZE TIMER
             ***********************************************************/
            resizeTimer = new Timer(8, e -> {
                if (pendingBounds != null) {
                    frame.setBounds(pendingBounds);
                    pendingBounds = null;
                }
            });
            resizeTimer.setRepeats(false);

            /***********************************************************
             * MOUSE LISTENERS
             ***********************************************************/
            MouseAdapter ma = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // A press outside the edge zone, where the cursor is the default one, never
                    // starts a resize.
                    if (activeResizeCursor == null || activeResizeCursor.getType() == Cursor.DEFAULT_CURSOR) {
                        return;
                    }

                    initialClick = e.getLocationOnScreen();
                    startBounds = frame.getBounds();
                    dragging = true;
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    finishResize();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    // While dragging, the pointer often leaves the panel, so the resize cursor is
                    // kept until the drag ends.
                    if (!dragging) {
                        frame.setCursor(Cursor.getDefaultCursor());
                        activeResizeCursor = null;
                    }
                }
            };

            MouseMotionAdapter mma = new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    updateCursor(frame, e.getPoint());
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    resizeUsingPoint(e.getLocationOnScreen());
                }
            };

            p.addMouseListener(ma);
            p.addMouseMotionListener(mma);

            // End any resize in progress when the window loses focus
            frame.addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowLostFocus(WindowEvent e) {
                    finishResize();
                }
            });

        }

        private void finishResize() {

            if (!dragging) {
                return;
            }

            // Apply latest bounds immediately (throttled resize can otherwise "stick")
            if (pendingBounds != null && frame != null) {
                if (resizeTimer != null) {
                    resizeTimer.stop();
                }
                frame.setBounds(pendingBounds);
                pendingBounds = null;
            }

            // Hard reset drag state
            dragging = false;
            initialClick = null;
            startBounds = null;

            // Reset the cursor
            if (frame != null) {
                frame.setCursor(Cursor.getDefaultCursor());
            }
        }

        private void resizeUsingPoint(Point cur) {
            if (!dragging || initialClick == null || startBounds == null || activeResizeCursor == null || frame == null) {
                return;
            }

            // The offset is taken from the first press and added to startBounds, not built up step
            // by step, so rounding errors do not add up across events.
            int dx = cur.x - initialClick.x;
            int dy = cur.y - initialClick.y;

            Rectangle r = new Rectangle(startBounds);

            int type = activeResizeCursor.getType();

            switch (type) {
                case Cursor.E_RESIZE_CURSOR ->
                    r.width += dx;
                case Cursor.W_RESIZE_CURSOR -> {
                    r.x += dx;
                    r.width -= dx;
                }
                case Cursor.S_RESIZE_CURSOR ->
                    r.height += dy;
                case Cursor.N_RESIZE_CURSOR -> {
                    r.y += dy;
                    r.height -= dy;
                }
                case Cursor.NE_RESIZE_CURSOR -> {
                    r.width += dx;
                    r.y += dy;
                    r.height -= dy;
                }
                case Cursor.NW_RESIZE_CURSOR -> {
                    r.x += dx;
                    r.width -= dx;
                    r.y += dy;
                    r.height -= dy;
                }
                case Cursor.SE_RESIZE_CURSOR -> {
                    r.width += dx;
                    r.height += dy;
                }
                case Cursor.SW_RESIZE_CURSOR -> {
                    r.x += dx;
                    r.width -= dx;
                    r.height += dy;
                }
            }

            // Enforce minimum
            Dimension m = frame.getMinimumSize();
            if (m == null) {
                m = new Dimension(250, 150);
            }

            if (r.width < m.width) {
                if (type == Cursor.W_RESIZE_CURSOR || type == Cursor.NW_RESIZE_CURSOR || type == Cursor.SW_RESIZE_CURSOR) {
                    // Clamping a left-side drag moves x so the right edge stays put. With x=100,
                    // width=300, minimum 250 and dx=+100, the result is x=150, width=250, and the
                    // right edge stays at 400.
                    r.x = r.x + r.width - m.width;
                }
                r.width = m.width;
            }

            if (r.height < m.height) {
                if (type == Cursor.N_RESIZE_CURSOR || type == Cursor.NW_RESIZE_CURSOR || type == Cursor.NE_RESIZE_CURSOR) {
                    // Same as the width clamp: clamping a top-side drag keeps the bottom edge
                    // fixed.
                    r.y = r.y + r.height - m.height;
                }
                r.height = m.height;
            }

            pendingBounds = r;
            if (resizeTimer != null) {
                resizeTimer.restart();
            } else {
                frame.setBounds(r);
            }
        }
    }

    /**
     * Indicates whether this window currently has focus. This is based on the
     * focus state reported by the {@link BalfTitleBar}, if available.
     *
     * @return true if this window is focused; false otherwise
     */
    @Override
    public boolean hasFocus() {
        // Without a title bar this is always false, whatever the real focus is.
        if (titleBar != null) {
            return titleBar.windowHasFocus();
        }

        return false;
    }

    /**
     * Opens a BalfDialog on the screen and centres it on this
     * BalfWindow.
     *
     * @param dlg the BalfDialog
     * @param width the width of the BalfDialog
     * @param height the height of the BalfDialog
     */
    public void openDialog(BalfDialog dlg, int width, int height) {
        // Size is set before centring so the final size is used. With application modality,
        // setVisible blocks until the dialog closes.
        dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setSize(width, height);
        dlg.setLocationRelativeTo(this);
        dlg.setVisible(true);
    }

    /**
     * Returns the background colour of this BalfWindow.
     *
     * @return the background colour of this BalfWindow
     */
    public Color getBackgroundColor() {
        return this.backgroundColour;
    }

    /**
     * Returns the foreground colour of this BalfWindow.
     *
     * @return the foreground colour of this BalfWindow
     */
    public Color getForegroundColour() {
        return this.foregroundColour;
    }

    /**
     * Modifies the menu bar for use in OSX only.
     *
     * Converts the menu to a standard menu bar and enables the macOS screen
     * menu bar.
     *
     * @param menu the menu bar to covert
     */
    public void useMacMenuBar(BalfMenuBar menu) {
        if (HelperFunctions.isMac()) {
            setJMenuBar(menu.toJMenuBar());
            System.setProperty("apple.laf.useScreenMenuBar", "true");
        }
    }
    private BalfEmojiDialog emojiDialog;

    /**
     * Displays the emoji picker window.
     *
     * @param current the currently focused text component
     */
    public void openEmojiWindow(JTextComponent current) {
        // The dialog is created once with the first text component; later calls reuse it and
        // ignore current.
        if (emojiDialog == null) {
            emojiDialog = new BalfEmojiDialog(this, current);
            emojiDialog.setPreferredSize(new Dimension(700, 800));
            emojiDialog.pack();
        }
        emojiDialog.setVisible(true);
        emojiDialog.toFront();
    }
}
