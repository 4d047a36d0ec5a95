package app.linkage;

import java.awt.Color;

/** A profile's row in the profile list: its name. */
public class TickerRow extends GuiElement {
    private final Ticker ticker;

    public TickerRow(Ticker ticker, int width) {
        this.ticker = ticker;
        setWidth(width);
        setHeight(10.0);
    }

    public Ticker getTicker() {
        return ticker;
    }

    @Override
    public void render(boolean flag) {
        if (!isVisible())
            return;
        super.render(flag);
        getFont().drawString(ticker.getName(), getX() + 2.0, getY() + 1.0, ticker.isEnabled() ? Color.WHITE : Color.GRAY);
    }
}
