// Replacement for the input/output library com.oocourse.elevator1, which is not in this
// repository and no registry serves. Written from this program's callers only.
package com.oocourse.elevator1;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one request a line, {@code <personId>-PRI-<priority>-FROM-<floor>-TO-<floor>-BY-<elevatorId>},
 * and hands each on as soon as its line arrives.
 */
public class ElevatorInput implements Closeable {
    private static final String FLOOR = "(B[1-4]|F[1-7])";
    // Ids and priorities take at most nine digits, so that each fits an int.
    private static final Pattern REQUEST = Pattern.compile(
            "(\\d{1,9})-PRI-(\\d{1,9})-FROM-" + FLOOR + "-TO-" + FLOOR + "-BY-([1-6])");

    private final BufferedReader reader;

    public ElevatorInput(InputStream in) {
        this.reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * Returns the next request, or null when input ends. A blank or malformed line, or one whose
     * two floors are the same, is reported on standard error and skipped.
     */
    public PersonRequest nextRequest() {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = REQUEST.matcher(line.trim());
                if (m.matches() && !m.group(3).equals(m.group(4))) {
                    return new PersonRequest(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                            m.group(3), m.group(4), Integer.parseInt(m.group(5)));
                }
                System.err.println("skipped malformed request: \"" + line + "\"");
            }
        } catch (IOException e) {
            System.err.println("input stopped: " + e);
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
