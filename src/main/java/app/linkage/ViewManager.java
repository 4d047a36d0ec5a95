package app.linkage;

import java.util.ArrayList;
import java.util.List;

/** The windows of the click GUI, most recently brought up first. */
public class ViewManager {
    private final List<BaseView> views = new ArrayList<>();

    public List<BaseView> getViews() {
        return views;
    }
}
