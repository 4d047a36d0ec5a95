/*
 * Draws one string at a scaled size, placed at the element's position plus two offsets, with an
 * optional shadow. Rendering uses either the parent's element color or the label's own color
 * field, chosen by a flag fixed at construction.
 */
package app.linkage;

import java.awt.Color;

public class TextLabel extends GuiElement
{
    private float scale;
    private boolean shadow;
    /**
     * When true, render uses the parent's element color and the color field has no effect; the two
     * shorter constructors set it to true.
     */
    private boolean useAltColor;
    private String text;
    private float offsetX;
    private float offsetY;
    private Color color;
    
    public TextLabel(final String text, final float scale) {
        this(text, scale, false);
    }
    
    public TextLabel(final String text, final float scale, final boolean shadow) {
        this(text, scale, shadow, true);
    }
    
    /**
     * Both colors start white, so a label draws white until setColor or setElementColor changes
     * whichever color is in use.
     */
    public TextLabel(final String text, final float scale, final boolean shadow, final boolean useAltColor) {
        this.color = Color.WHITE;
        this.text = text;
        this.scale = scale;
        this.shadow = shadow;
        setElementColor(Color.WHITE);
        this.useAltColor = useAltColor;
    }
    
    public void setOffsetX(final float offsetX) {
        this.offsetX = offsetX;
    }
    
    public float getOffsetX() {
        return this.offsetX;
    }
    
    public void setOffsetY(final float offsetY) {
        this.offsetY = offsetY;
    }
    
    public void setText(final String text) {
        this.text = text;
    }
    
    public void setScale(final float scale) {
        this.scale = scale;
    }
    
    @Override
    public void render(final boolean isInv) {
        // Text is drawn after the parent's render call and only while visible; its position is the
        // origin plus the offsets, e.g. x 10 with offsetX 2.5 draws at 12.5.
        super.render(isInv);
        if (isVisible()) {
            TextRenderer2.drawScaledText(this.useAltColor ? getElementColor() : this.color, (float) getX() + this.getOffsetX(), (float) getY() + getOffsetY(), this.text, this.scale, this.shadow);
        }
    }
    
    public float getOffsetY() {
        return this.offsetY;
    }
    
    public void setShadow(final boolean shadow) {
        this.shadow = shadow;
    }
    
    public void setColor(final Color color) {
        this.color = color;
    }
}
