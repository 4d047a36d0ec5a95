package app.linkage;

/** Once the profile lists hold real entries, the placeholder rows go. */
class MarketListener implements Callback2 {
    final MarketView view;

    MarketListener(MarketView view) {
        this.view = view;
    }

    @Override
    public void accept(GuiElement element) {
        for (Container list : new Container[] { MarketView.leftListOf(view), MarketView.rightListOf(view) }) {
            for (GuiElement row : list.getContent().getItems()) {
                if (row instanceof Row) {
                    MarketView.clearItemsOf(view, list);
                    break;
                }
            }
        }
    }
}
