/*
 * A fixed-size, draggable, borderless HUD panel whose position setters keep it on screen and
 * refuse moves that would overlap another visible HudPanel. setX and setY clamp the requested
 * coordinate, then ask isFreeAt whether the panel fits there against every other visible panel's
 * hover area. render draws an outline, a translucent fill and the centered name, turning to the
 * accent colour while the mouse is over the hover area or the panel is being dragged.
 * getScreenRegion sorts the panel's center into a three-by-three grid of screen regions.
 */
package app.linkage;

import java.awt.Insets;

import org.lwjgl.opengl.GL11;

public class HudPanel extends BaseView implements Toggleable2, Named {
  private Rect2 hoverArea;
  private double snapX;
  private double snapY;
  
  public HudPanel(String name, double width, double height) {
    super(name, true);
    getContent().setBorder(new Border(0.0D, 0.0D, 5000, 1, new Insets(0, 0, 0, 0)));
    setBackgroundVisible(false);
    getContent().setBackgroundVisible(false);
    setWidth(width);
    setHeight(height);
    getPadding().setHorizontal(0.0D);
    getPadding().setVertical(0.0D);
    setResizable(false);
    setDraggable(true);
    // Hover area used both for mouse highlighting here and as the footprint other panels test
    // against in isFreeAt.
    this.hoverArea = new PanelArea(this, 0.0D, 0.0D, 0.0D, 0.0D);
    addListener(null, new PanelDragHandler(this));
  }
  
  @Override
  public void setY(double y) {
    // Keeps a 1-unit margin: with screen height 500 and panel height 50, y is clamped to 1..449.
    // If the clamped spot overlaps another panel, the move is dropped and y stays unchanged.
    double clampedY = MathUtil.clamp(y, 1.0D, Client.createNavigation().getHeight() - getHeight() - 1.0D);
    if (isFreeAt(getX(), clampedY))
      super.setY(clampedY); 
  }
  
  public int getScreenRegion() {
    Navigation navigation = Client.createNavigation();
    double midX = getX() + getWidth() / 2.0D;
    double midY = getY() + getHeight() / 2.0D;
    // The bands are uneven: on a 1000-wide screen the left band is below 300, the center band is
    // 300 to 600 and the right band is above 600, so a midX of 650 counts as right.
    double leftThreshold = navigation.getWidth() * 0.3D, rightThreshold = navigation.getWidth() * 0.6D;
    double topThreshold = navigation.getHeight() * 0.3D, bottomThreshold = navigation.getHeight() * 0.6D;
    int region;
    if (midX < leftThreshold) {
      region = (midY < topThreshold) ? ScreenRegion.TOP_LEFT : (
        (midY > bottomThreshold) ? ScreenRegion.BOTTOM_LEFT : 
        ScreenRegion.MIDDLE_LEFT);
    } else if (midX > rightThreshold) {
      region = (midY < topThreshold) ? ScreenRegion.TOP_RIGHT : (
        (midY > bottomThreshold) ? ScreenRegion.BOTTOM_RIGHT : 
        ScreenRegion.MIDDLE_RIGHT);
    } else {
      region = (midY < topThreshold) ? ScreenRegion.TOP_CENTER : (
        (midY > bottomThreshold) ? ScreenRegion.BOTTOM_CENTER : 
        ScreenRegion.CENTER);
    } 
    return region;
  }
  
  // True when this panel placed at (x, y) overlaps no other visible panel.
  private boolean isFreeAt(double x, double y) {
    boolean free = true;
    for (BaseView p : ClientCore.instance.getHudManager().getPanels()) {
      // The panel itself and views that are not HudPanels are skipped, and hidden panels are
      // ignored below.
      if (p instanceof HudPanel && !p.equals(this)) {
        HudPanel hudPanel = (HudPanel)p;
        if (hudPanel.isVisible()) {
          double minX = hudPanel.getHoverArea().getX();
          double maxX = minX + hudPanel.getHoverArea().getWidth();
          double minY = hudPanel.getHoverArea().getY();
          double maxY = minY + hudPanel.getHoverArea().getHeight();
          // Axis-separation test with strict comparisons, so edges that only touch (x + width
          // equal to minX) still count as overlapping.
          if (x > maxX || x + getWidth() < minX || y > maxY || y + getHeight() < minY)
            continue; 
          free = false;
        } 
      } 
    } 
    return free;
  }
  
  @Override
  public void render(boolean mouseOver) {
    // Nothing is drawn in a pass where the mouseOver flag is true.
    if (mouseOver)
      return; 
    GL11.glPushMatrix();
    GL11.glEnable(GL11.GL_BLEND);
    GL11.glDisable(GL11.GL_TEXTURE_2D);
    GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
    IntPair mouseState = RenderUtil.getMousePosition();
    boolean hoveredAtMouse = (this.hoverArea.contains(mouseState) || isDragging());
    // Accent colour while hovered or dragged, otherwise a fixed ARGB value.
    int edgeColor = hoveredAtMouse ? ClientCore.instance.getSettings().accentColor.getColor().getRGB() : -1275068416;
    // Four 1-unit strips drawn just outside the bounds form the outline: left, right, top, then
    // bottom.
    RenderUtil.drawRect(getX() - 1.0D, getY() - 1.0D, getX(), getY() + getHeight() + 1.0D, edgeColor);
    RenderUtil.drawRect(getX() + getWidth(), getY() - 1.0D, getX() + getWidth() + 1.0D, getY() + getHeight() + 1.0D, edgeColor);
    RenderUtil.drawRect(getX(), getY() - 1.0D, getX() + getWidth(), getY(), edgeColor);
    RenderUtil.drawRect(getX(), getY() + getHeight(), getX() + getWidth(), getY() + getHeight() + 1.0D, edgeColor);
    RenderUtil.fillRect(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0.7D, 0.7D, 0.7D, 0.15D);
    // Texturing was turned off only for the flat rectangles and is restored before the name is
    // drawn.
    GL11.glEnable(GL11.GL_TEXTURE_2D);
    // Centers the name by subtracting half its measured width and height from the panel's
    // midpoint.
    double labelX = getX() + getWidth() / 2.0D - getFont().measureString(getName()) / 2.0D;
    double labelY = getY() + getHeight() / 2.0D - getFont().getStringHeight(getName()) / 2.0D;
    getFont().drawString(getName(), labelX, labelY, hoveredAtMouse ? ClientCore.instance.getSettings().accentColor.getColor().getRGB() : -1258291201);
    // Undoes the blend state and the matrix push from the start of render.
    GL11.glDisable(GL11.GL_BLEND);
    GL11.glPopMatrix();
  }
  
  @Override
  public void setX(double xValue) {
    // Checks against the current y only, so each axis is tested separately and a move blocked on
    // one axis can still succeed on the other.
    double clampedX = MathUtil.clamp(xValue, 1.0D, Client.createNavigation().getWidth() - getWidth() - 1.0D);
    if (isFreeAt(clampedX, getY()))
      super.setX(clampedX); 
  }
  
  @Override
  public boolean isOpen() {
    return isVisible();
  }
  
  private Rect2 getHoverArea() {
    return this.hoverArea;
  }
  
  public double getSnapX() {
    return this.snapX;
  }
  
  public double getSnapY() {
    return this.snapY;
  }
}
