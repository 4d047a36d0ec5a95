/*
 * On any change, moves the selection from the first selected button to the button four places past
 * the index written in its label, and records that index in the shared counter.
 */
package app.linkage;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class SelectionAdvancer implements ChangeListener {

	final AtomicInteger lastIndex;

	final List entries;

	final BaseView parent;

	SelectionAdvancer(BaseView parent, AtomicInteger lastIndex, List entries) {
		this.parent = parent;
		this.lastIndex = lastIndex;
		this.entries = entries;
	}

	@Override
	public void onChange(int first, int second, int third) {
		Button selected = null;
		for (Button candidate : (List<Button>) entries) {
			if (candidate.isSelected()) {
				selected = candidate;
				break;
			}
		}
		if (selected == null)
			return;
		// The label text must parse as an int, or parseInt throws NumberFormatException.
		int index = Integer.parseInt(selected.getLabel().getText());
		lastIndex.set(index);
		// The move is skipped near the end: with 12 entries, index 7 gives 11, which reaches the
		// last position, while index 6 moves the selection to entry 10.
		if (lastIndex.get() + 4 >= entries.size() - 1)
			return;
		selected.setSelected(false);
		((Button) entries.get(lastIndex.get() + 4)).setSelected(true);
	}

}
