package app.linkage;

/** The profile list's header shows how many rows the two lists hold. */
class LinkedAccessor2 implements Callback2 {
    final MarketView view;
    final TextLabel2 header;

    LinkedAccessor2(MarketView view, TextLabel2 header) {
        this.view = view;
        this.header = header;
    }

    @Override
    public void accept(GuiElement element) {
        int rows = MarketView.leftListOf(view).getItems().size() + MarketView.rightListOf(view).getItems().size();
        header.setText(String.valueOf(rows));
    }
}
