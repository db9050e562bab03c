/*
 * Joins keystroke fragments into one scanned code. A newline, return or tab ends the code, and a
 * pause over 1500 ms or more than 4096 characters drops partial input; e.g. "AB" then "C\n"
 * returns "ABC", otherwise the call returns null.
 */
package ru.wellevex.tsd;

final class ScanInputBuffer {
    private final StringBuilder buffer = new StringBuilder();
    private long last;

    String append(String fragment, long now) {
        if (now - last > 1500) clear();
        last = now;
        String result = null;
        for (int index = 0; index < fragment.length(); index++) {
            char value = fragment.charAt(index);
            if (value == '\n' || value == '\r' || value == '\t') {
                if (buffer.length() > 0) result = buffer.toString().trim();
                clear();
            } else if (!Character.isISOControl(value)) {
                buffer.append(value);
                if (buffer.length() > 4096) clear();
            }
        }
        return result;
    }

    void clear() {
        buffer.setLength(0);
    }
}
