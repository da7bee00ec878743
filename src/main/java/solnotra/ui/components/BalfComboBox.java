/*
 * Draws a flat combo box with rounded corners. Its background (field fill, arrow strip, divider
 * and border) is painted into an ARGB image, which is reused until the size, focus or enabled
 * state changes. The colours live in instance fields. applyColourScheme fills them with light
 * values or with BalfLafManager's dark values, and a per-box opt-out can block the dark values. A
 * dark-mode listener registered in setup reapplies the colours and drops the cached image. A
 * nested BasicComboBoxUI pins the arrow button to a fixed-width strip at the right edge and
 * narrows the value area. It also builds a popup and arrow button that read the owning box's
 * colour fields. Two border classes draw rounded outlines from a given colour, radius and
 * thickness.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

/**
 * A modern flat combo box
 */
public class BalfComboBox<E> extends JComboBox<E> {

  /**
   * Written only by the focus listener; paintComponent compares it with cachedFocused to decide
   * whether the background image is stale.
   */
  private boolean isFocused = false;
  /**
   * Assigned by CustomComboBoxUI.createArrowButton. It stays null until the UI builds the button,
   * so updateEditorColours checks it before recolouring.
   */
  private JButton arrowBtn;

  /**
   * A null image means paintComponent must redraw it. The four cached* fields record the size and
   * state the image was drawn for.
   */
  private BufferedImage cachedBackground;
  private int cachedWidth = -1;
  private int cachedHeight = -1;
  private boolean cachedFocused = false;
  private boolean cachedEnabled = true;

  /**
   * These starting values match the light scheme; setup overwrites them through applyColourScheme
   * before the first paint.
   */
  private Color fieldBackground = Color.WHITE;
  private Color fieldForeground = Color.DARK_GRAY;
  private Color popupBackground = new Color(250, 250, 250);
  private Color arrowBackground = Color.WHITE;
  private Color borderColour = new Color(204, 210, 214);
  private Color dividerColour = borderColour;
  private Color selectedBackground = new Color(238, 242, 246);
  private Color selectedForeground = Color.BLACK;
  private Color focusBackground = Color.WHITE;
  private boolean allowDarkMode = true;

  /**
   * MAX_ARROW_BUTTON_WIDTH is the fallback strip width when the UI is installed on a box that is
   * not a BalfComboBox. CORNER_ARC is the arc diameter shared by the field and popup outlines.
   */
  private static final int MIN_ARROW_BUTTON_WIDTH = 20;
  private static final int MAX_ARROW_BUTTON_WIDTH = 24;
  private static final int CORNER_ARC = 4;

  public BalfComboBox() {
    setup();
  }

  public BalfComboBox(E[] items) {
    super(items);
    setup();
  }

  @Override
  public void updateUI() {
    super.updateUI();
    setUI(new CustomComboBoxUI());
  }

  /**
   * Passing true forces the light scheme even while the manager is in dark mode. Passing false
   * follows the manager again. Either way the colours, the editor and the cached background are
   * refreshed immediately.
   */
  public void disableDarkMode(boolean val) {
    this.allowDarkMode = !val;
    applyColourScheme(BalfLafManager.getInstance().isDarkModeEnabled() && allowDarkMode);
    updateEditorColours();
    invalidateBackgroundCache();
    repaint();
  }

  /**
   * Returns only the per-box permission, not whether the manager currently has dark mode on.
   */
  protected boolean isDarkModeEnabled() {
    return this.allowDarkMode;
  }

  private void setup() {
    // Installs the UI again now that the colour fields have their initial values, so the arrow
    // button and popup read real colours.
    setUI(new CustomComboBoxUI());

    // Dark colours apply only when the manager is dark and this box has not opted out.
    applyColourScheme(BalfLafManager.getInstance().isDarkModeEnabled() && allowDarkMode);

    setBackground(fieldBackground);
    setForeground(fieldForeground);
    setFocusable(true);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    setBorder(new EmptyBorder(4, 10, 4, 10));
    // Non-opaque, so Swing does not fill a plain rectangle. The corners outside the rounded image
    // then show the parent.
    setOpaque(false);

    updateEditorColours();

    setRenderer(new DefaultListCellRenderer() {

      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        // Font and padding are reset on every call because the default renderer reuses one label
        // for all cells.
        label.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        label.setBorder(new EmptyBorder(4, 8, 4, 8));
        label.setHorizontalAlignment(SwingConstants.LEFT);

        // Index -1 is the value shown in the closed box itself
        if (index == -1) {
          // The closed-box value is transparent so the cached field background shows behind the
          // text.
          label.setOpaque(false);
          label.setBackground(new Color(0, 0, 0, 0));
          label.setForeground(fieldForeground);
        } else {
          label.setOpaque(true);
          // Popup rows are opaque; the highlighted row uses the selection colours and the others
          // the popup background.
          if (isSelected) {
            label.setBackground(selectedBackground);
            label.setForeground(selectedForeground);
          } else {
            label.setBackground(popupBackground);
            label.setForeground(fieldForeground);
          }
        }

        return label;
      }
    });

    // Each focus change drops the cached image so the border is redrawn in the highlight colour or
    // the plain border colour.
    addFocusListener(new FocusListener() {

      @Override
      public void focusGained(FocusEvent e) {
        isFocused = true;
        invalidateBackgroundCache();
        repaint();
      }

      @Override
      public void focusLost(FocusEvent e) {
        isFocused = false;
        invalidateBackgroundCache();
        repaint();
      }
    });

    // The listener gets the manager's new state, and the per-box opt-out can still veto it. Colour
    // changes are not part of the cache key, so the cache must be invalidated explicitly here.
    BalfLafManager.getInstance().addDarkModeListener(enabled -> {
      applyColourScheme(enabled && allowDarkMode);
      updateEditorColours();
      invalidateBackgroundCache();
      revalidate();
      repaint();
    });
  }

  private void applyColourScheme(boolean dark) {
    // In dark mode the popup, arrow strip and focus background all reuse the field background.
    // Only the border and the selection colours differ.
    if (dark) {
      fieldBackground = BalfLafManager.getInstance().getDarkColorInputBackground();
      fieldForeground = BalfLafManager.getInstance().getDarkColorForeground();
      popupBackground = fieldBackground;
      arrowBackground = fieldBackground;
      borderColour = new Color(78, 84, 92);
      dividerColour = borderColour;
      selectedBackground = new Color(54, 78, 101);
      selectedForeground = fieldForeground;
      focusBackground = fieldBackground;
    } else {
      fieldBackground = Color.WHITE;
      fieldForeground = Color.DARK_GRAY;
      popupBackground = Color.WHITE;
      arrowBackground = Color.WHITE;
      borderColour = new Color(204, 210, 214);
      dividerColour = borderColour;
      selectedBackground = new Color(238, 242, 246);
      selectedForeground = Color.BLACK;
      focusBackground = Color.WHITE;
    }

    // Keeps the component's own background and foreground properties in step with the chosen
    // scheme.
    super.setBackground(fieldBackground);
    super.setForeground(fieldForeground);
  }

  /**
   * Affects the editor component, which is used when the box is editable. It is made transparent
   * and borderless so the cached background stays visible behind typed text.
   */
  private void updateEditorColours() {
    Component editorComponent = getEditor().getEditorComponent();

    if (editorComponent instanceof JComponent) {
      JComponent jc = (JComponent) editorComponent;
      jc.setOpaque(false);
      jc.setBackground(new Color(0, 0, 0, 0));
      jc.setBorder(new EmptyBorder(0, 0, 0, 0));
    }

    if (editorComponent instanceof JTextField) {
      JTextField field = (JTextField) editorComponent;
      // The editor text field gets the same 4/10 padding as the box's own border, so typed text
      // lines up with the closed-box value.
      field.setBorder(new EmptyBorder(4, 10, 4, 10));
      field.setOpaque(false);
      field.setBackground(new Color(0, 0, 0, 0));
      field.setForeground(fieldForeground);
      field.setSelectedTextColor(selectedForeground);
      field.setSelectionColor(selectedBackground);
      field.setCaretColor(fieldForeground);
      field.setFont(new Font("Segoe UI", Font.PLAIN, 14));
    }
    
    // Null before the UI has created its button; afterwards the chevron colour follows
    // fieldForeground.
    if (arrowBtn != null) {
      arrowBtn.setForeground(fieldForeground);
      arrowBtn.repaint();
    }
  }

  /**
   * A single width of 22 px feeds the layout, the value rectangle, the button's preferred size and
   * the painted arrow strip, so they all line up.
   */
  private int getArrowButtonWidth() {
    return 22;
  }

  private void invalidateBackgroundCache() {
    cachedBackground = null;
  }

  /**
   * Redraws the whole background at the current size. When the width or height is zero, as before
   * layout, the image becomes null and nothing is drawn. For example, w=200 and h=30 give
   * arrowX=178. The outline is a 199x29 rounded rectangle at (0.5, 0.5), so the 1 px stroke is
   * centred on whole pixels.
   */
  private void rebuildBackgroundCache() {
    int w = getWidth();
    int h = getHeight();

    if (w <= 0 || h <= 0) {
      cachedBackground = null;
      return;
    }

    cachedBackground = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

    Graphics2D g2 = cachedBackground.createGraphics();

    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

      int borderWidth = 1;
      int arrowWidth = getArrowButtonWidth();
      int arrowX = w - arrowWidth;
      // A focused box takes the manager's highlight colour for its border instead of borderColour.
      Color activeBorderColour = isFocused ? BalfLafManager.getInstance().getHighlightColor() : borderColour;

      Shape outer = new RoundRectangle2D.Float(
              borderWidth / 2f,
              borderWidth / 2f,
              w - borderWidth,
              h - borderWidth,
              CORNER_ARC,
              CORNER_ARC
      );

      g2.setColor(isFocused ? focusBackground : fieldBackground);
      g2.fill(outer);

      Shape oldClip = g2.getClip();
      // Clipping to the rounded outline keeps the right-hand corners of the arrow strip rounded.
      g2.setClip(outer);

      g2.setColor(arrowBackground);
      g2.fillRect(arrowX, 0, arrowWidth, h);

      // The clip is restored before the divider and border, so the outline stroke is not cut in
      // half by the clip.
      g2.setClip(oldClip);

      g2.setColor(dividerColour);
      // The divider runs from y=1 to h-2 so it stops inside the top and bottom border lines.
      g2.drawLine(arrowX, 1, arrowX, h - 2);

      g2.setColor(activeBorderColour);
      g2.setStroke(new BasicStroke(borderWidth));
      g2.draw(outer);
    } finally {
      g2.dispose();
    }

    // Records the state the image matches; paintComponent compares against these values.
    cachedWidth = w;
    cachedHeight = h;
    cachedFocused = isFocused;
    cachedEnabled = isEnabled();
  }

  @Override
  protected void paintComponent(Graphics g) {
    // The image is rebuilt when size, focus or enabled state has changed, or when it was
    // invalidated. Colour changes must call invalidateBackgroundCache, since they are not compared
    // here.
    if (cachedBackground == null
            || cachedWidth != getWidth()
            || cachedHeight != getHeight()
            || cachedFocused != isFocused
            || cachedEnabled != isEnabled()) {
      rebuildBackgroundCache();
    }

    if (cachedBackground != null) {
      g.drawImage(cachedBackground, 0, 0, null);
    }

    // The UI then paints the current value on top of the image.
    super.paintComponent(g);
  }

  private static class CustomComboBoxUI extends BasicComboBoxUI {

    /**
     * Left empty so the default rectangular fill does not cover the cached rounded background.
     */
    @Override
    public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
    }

    @Override
    public void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus) {
      // Passing false for focus makes the closed value render as unselected, using the field
      // colours rather than selection colours while focused.
      super.paintCurrentValue(g, bounds, false);
    }

    @Override
    protected LayoutManager createLayoutManager() {
      return new BasicComboBoxUI.ComboBoxLayoutManager() {
        @Override
        public void layoutContainer(Container parent) {
          // After the default layout, the arrow button is moved into a full-height strip of the
          // box's fixed arrow width at the right edge.
          super.layoutContainer(parent);

          if (arrowButton != null && comboBox instanceof BalfComboBox) {
            int buttonWidth = ((BalfComboBox<?>) comboBox).getArrowButtonWidth();

            arrowButton.setBounds(
                    comboBox.getWidth() - buttonWidth,
                    0,
                    buttonWidth,
                    comboBox.getHeight()
            );
          }
        }
      };
    }

    @Override
    protected Rectangle rectangleForCurrentValue() {
      // The value area starts 10 px from the left. With width 200 and a 22 px button, its width is
      // 200-22-14=164, covering x 10 to 174 and leaving 4 px before the divider at x=178.
      int buttonWidth = (comboBox instanceof BalfComboBox) ? ((BalfComboBox<?>) comboBox).getArrowButtonWidth() : MAX_ARROW_BUTTON_WIDTH;

      return new Rectangle(
              10,
              0,
              comboBox.getWidth() - buttonWidth - 14,
              comboBox.getHeight()
      );
    }

    @Override
    protected ComboPopup createPopup() {
      BasicComboPopup popup = new BasicComboPopup(comboBox) {

        @Override
        protected JScrollPane createScroller() {
          // The scroller and viewport lose their borders and opaque fills, so the rounded popup
          // painting shows around the list.
          JScrollPane scroller = super.createScroller();
          scroller.setBorder(BorderFactory.createEmptyBorder());
          scroller.setOpaque(false);
          scroller.getViewport().setOpaque(false);

          if (comboBox instanceof BalfComboBox) {
            BalfComboBox<?> balfComboBox = (BalfComboBox<?>) comboBox;
            scroller.getViewport().setBackground(balfComboBox.popupBackground);
          }

          if (scroller.getVerticalScrollBar() != null) {
            scroller.getVerticalScrollBar().setOpaque(false);
            scroller.getVerticalScrollBar().setBorder(BorderFactory.createEmptyBorder());
          }
          return scroller;
        }

        @Override
        protected void paintComponent(Graphics g) {
          // The popup's colours are read at paint time, so it follows the current scheme; non-Balf
          // boxes get fixed light-grey values.
          Graphics2D g2 = (Graphics2D) g.create();

          try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Shape shape = new RoundRectangle2D.Float(
                    0.5f,
                    0.5f,
                    getWidth() - 1f,
                    getHeight() - 1f,
                    CORNER_ARC,
                    CORNER_ARC
            );

            Color popupBg = comboBox instanceof BalfComboBox
                    ? ((BalfComboBox<?>) comboBox).popupBackground
                    : new Color(250, 250, 250);

            Color popupBorder = comboBox instanceof BalfComboBox
                    ? ((BalfComboBox<?>) comboBox).borderColour
                    : new Color(210, 210, 210);

            g2.setColor(popupBg);
            g2.fill(shape);

            g2.setColor(popupBorder);
            g2.setStroke(new BasicStroke(1f));
            g2.draw(shape);
          } finally {
            g2.dispose();
          }
        }

        @Override
        public void show() {
          Color popupBg = comboBox instanceof BalfComboBox
                  ? ((BalfComboBox<?>) comboBox).popupBackground
                  : new Color(250, 250, 250);

          Color popupBorder = comboBox instanceof BalfComboBox
                  ? ((BalfComboBox<?>) comboBox).borderColour
                  : new Color(210, 210, 210);

          setBorder(BorderFactory.createLineBorder(popupBorder, 1));
          setOpaque(true);
          setBackground(popupBg);

          JList<?> list = getList();
          list.setBorder(new EmptyBorder(4, 0, 4, 0));
          list.setBackground(popupBg);
          list.setOpaque(true);
          list.setFixedCellHeight(24);

          super.show();
        }
      };

      // These initial colours are set once; show() refreshes them afterwards.
      if (comboBox instanceof BalfComboBox) {
        BalfComboBox<?> balfComboBox = (BalfComboBox<?>) comboBox;
        popup.setBorder(BorderFactory.createLineBorder(balfComboBox.borderColour, 1));
        popup.setBackground(balfComboBox.popupBackground);
      }

      popup.setOpaque(true);
      return popup;
    }

    @Override
    protected JButton createArrowButton() {
      JButton button = new JButton() {
        {
          setBorder(BorderFactory.createEmptyBorder());
          setContentAreaFilled(false);
          setFocusPainted(false);
          setOpaque(false);
          setMargin(new Insets(0, 0, 0, 0));
        }

        @Override
        public Dimension getPreferredSize() {
          // The button takes the box's height, or 28 px while the box has no size yet.
          int height = (comboBox != null && comboBox.getHeight() > 0)
                  ? comboBox.getHeight()
                  : 28;

          if (comboBox instanceof BalfComboBox) {
            BalfComboBox<?> balfComboBox = (BalfComboBox<?>) comboBox;
            return new Dimension(balfComboBox.getArrowButtonWidth(), height);
          }

          return new Dimension(MAX_ARROW_BUTTON_WIDTH, height);
        }

        @Override
        public Dimension getMinimumSize() {
          return getPreferredSize();
        }

        @Override
        public Dimension getMaximumSize() {
          // The width is fixed to the preferred width, while the height is unbounded so the layout
          // can stretch it.
          Dimension preferred = getPreferredSize();
          return new Dimension(preferred.width, Integer.MAX_VALUE);
        }

        @Override
        protected void paintComponent(Graphics g) {
          super.paintComponent(g);

          Graphics2D g2 = (Graphics2D) g.create();

          try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.setColor(getForeground());

            // A disabled button draws the chevron in its foreground colour darkened twice.
            if (!isEnabled()) {
              g2.setColor(getForeground().darker().darker());
            }

            // Draw a small chevron centred in the button
            int w = getWidth();
            int h = getHeight();
            int arrowWidth = 7;
            int arrowHeight = 5;
            int cx = w / 2;
            int cy = h / 2;
            int x1 = cx - (arrowWidth / 2);
            int x2 = cx;
            int x3 = cx + (arrowWidth / 2);
            int y1 = cy - (arrowHeight / 2);
            int y2 = cy + (arrowHeight / 2);

            g2.drawLine(x1, y1, x2, y2);
            g2.drawLine(x2, y2, x3, y1);
          } finally {
            g2.dispose();
          }
        }
      };

      // The box keeps a reference so updateEditorColours can recolour the chevron when the scheme
      // changes.
      if (comboBox instanceof BalfComboBox) {
        ((BalfComboBox<?>) comboBox).arrowBtn = button;
      }

      button.setForeground(comboBox instanceof BalfComboBox
              ? ((BalfComboBox<?>) comboBox).fieldForeground
              : Color.DARK_GRAY);
      button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      return button;
    }
  }

  @SuppressWarnings("unused")
  private static class RoundedPopupBorder extends AbstractBorder {

    private final Color colour;
    private final int radius;
    private final int thickness;

    public RoundedPopupBorder(Color colour, int radius, int thickness) {
      this.colour = colour;
      this.radius = radius;
      this.thickness = thickness;
    }

    @Override
    public Insets getBorderInsets(Component c) {
      return new Insets(4, 4, 4, 4);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
      // Fills in the caller's Insets object instead of allocating a new one.
      insets.set(4, 4, 4, 4);
      return insets;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
      Graphics2D g2 = (Graphics2D) g.create();

      try {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The half-thickness offset centres the stroke inside the given bounds, so a 2 px stroke
        // starts at x+1 and spans width-2.
        Shape shape = new RoundRectangle2D.Float(
                x + thickness / 2f,
                y + thickness / 2f,
                width - thickness,
                height - thickness,
                radius,
                radius
        );

        g2.setColor(new Color(250, 250, 250));
        g2.fill(shape);

        g2.setColor(colour);
        g2.setStroke(new BasicStroke(thickness));
        g2.draw(shape);
      } finally {
        g2.dispose();
      }
    }
  }

  /**
   * Outlines a rounded rectangle with the given colour, radius and thickness. It reports insets of
   * 2 px top and bottom and 3 px left and right.
   */
  private static class RoundedBorder extends AbstractBorder {

    private final Color colour;
    private final int radius;
    private final int thickness;

    public RoundedBorder(Color colour, int radius, int thickness) {
      this.colour = colour;
      this.radius = radius;
      this.thickness = thickness;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
      // Draws on the caller's Graphics directly rather than on a copy, so the hint, colour and
      // stroke set here remain on it afterwards.
      Graphics2D g2 = (Graphics2D) g;

      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(colour);
      g2.setStroke(new BasicStroke(thickness));
      // Integer division halves the thickness, so thickness 3 offsets by 1 and shrinks the outline
      // by 3 in each dimension.
      g2.drawRoundRect(
              x + thickness / 2,
              y + thickness / 2,
              width - thickness,
              height - thickness,
              radius,
              radius
      );
    }

    @Override
    public Insets getBorderInsets(Component c) {
      return new Insets(2, 3, 2, 3);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
      insets.set(2, 3, 2, 3);
      return insets;
    }
  }
}
