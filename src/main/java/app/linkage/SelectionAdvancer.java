package app.linkage;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class SelectionAdvancer implements ChangeListener {

	final AtomicInteger lastIndex;

	final List entries;

	final Menu2 parent;

	SelectionAdvancer(Menu2 menu, AtomicInteger integer, List list) {
		parent = menu;
		lastIndex = integer;
		entries = list;
	}

	@Override
	public void onSlot(int first, int second, int third) {
		if (lastIndex.get() + 4 >= entries.size() - 1)
			return;
		Controller selected = null;
		for (Controller candidate : (List<Controller>) entries) {
			if (candidate.isSelected()) {
				selected = candidate;
				break;
			}
		}
		if (selected == null)
			return;
		int index = Integer.parseInt(selected.getLabel().getText());
		lastIndex.set(index);
		selected.setSelected(false);
		((Controller) entries.get(lastIndex.get() + 4)).setSelected(true);
	}

}
