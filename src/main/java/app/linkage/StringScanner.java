/*
 * Scans a string forward for a character, keeping the position just past the last match.
 */
package app.linkage;

import javassist.bytecode.BadBytecode;

class StringScanner {

	int position = 0;

	private StringScanner() {
	}

	StringScanner(Parser parser) {
		this();
	}

	int nextIndexOf(String text, int character) throws BadBytecode {
		int index = text.indexOf(character, this.position);
		// If the character is missing, Errors.formatError is thrown and position stays unchanged.
		if (index < 0) {
			throw Errors.formatError(text);
		} else {
			this.position = index + 1;
			return index;
		}
	}
}
