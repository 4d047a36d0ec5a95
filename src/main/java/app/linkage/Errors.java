package app.linkage;

import java.util.Collections;
import java.util.Map;

import javassist.bytecode.BadBytecode;

// Generic-signature helpers: the error for a malformed signature, and renaming classes inside a signature.
final class Errors {

    static BadBytecode formatError(String signature) {
        return new BadBytecode("bad signature: " + signature);
    }

    static String substitute(String signature, String from, String to) {
        return substitute(signature, Collections.singletonMap(from, to));
    }

    // Replaces each class name (slashed, as in the signature) found in map. A class type starts with 'L' where a
    // type can start; a name that runs into ':' is a type parameter's, not a class's.
    static String substitute(String signature, Map<String, String> map) {
        if (map == null) {
            return signature;
        }
        StringBuilder sb = new StringBuilder();
        int copied = 0;
        for (int i = 0; i < signature.length(); i++) {
            if (signature.charAt(i) != 'L' || i > 0 && "(<;[:+-^*)>".indexOf(signature.charAt(i - 1)) < 0) {
                continue;
            }
            int end = i + 1;
            while (end < signature.length() && ";<.:".indexOf(signature.charAt(end)) < 0) {
                end++;
            }
            if (end == signature.length() || signature.charAt(end) == ':') {
                continue;
            }
            String to = map.get(signature.substring(i + 1, end));
            if (to != null) {
                sb.append(signature, copied, i + 1).append(to);
                copied = end;
            }
            i = end - 1;
        }
        return copied == 0 ? signature : sb.append(signature, copied, signature.length()).toString();
    }
}
