/*
 * Tests the elevator program two ways: as a whole, run in a child JVM fed through standard input,
 * and piece by piece, by calling Elevator, WaitingQueue and LookStrategy directly while System.out
 * is captured. Output lines are matched by their text after the bracketed timestamp. assertCarried
 * passes only when a person's first IN line comes before their first matching OUT line.
 */
import com.oocourse.elevator1.PersonRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class ElevatorTest {
    /** Returns what the elevators print to System.out while the action runs. */
    private static String printed(Executable action) throws Throwable {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before it is read back.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.execute();
        } finally {
            // Restored in finally, so a failing action does not leave later tests printing into a
            // dead buffer.
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** Asserts that the person goes IN at its floor and later OUT at its destination. */
    private static void assertCarried(String output, int person, String from, String to, int elevator) {
        // The leading bracket and trailing newline pin the whole event text. Only the first IN and
        // the first OUT are compared.
        int in = output.indexOf("]IN-" + person + "-" + from + "-" + elevator + "\n");
        int out = output.indexOf("]OUT-" + person + "-" + to + "-" + elevator + "\n");
        assertTrue(in >= 0 && out > in, "person " + person + " not carried in:\n" + output);
    }

    private static Process start(String input) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child uses the same java binary and the test's classpath, so it runs the classes
        // under test.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "MainClass").start();
        // Closing stdin is what signals end of input. The program is expected to exit on its own
        // after that.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // A program that never exits fails the test after 30 seconds instead of hanging the build.
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("the program did not exit by itself");
        }
        return process;
    }

    @Test
    void programServesEachPersonOnItsElevatorAndExitsAtEndOfInput() throws Exception {
        // A malformed line sits between valid ones. It must be reported on stderr while the other
        // three are still served.
        Process process = start("1-PRI-10-FROM-F1-TO-B1-BY-1\n"
                + "3-PRI-7-FROM-F1-TO-F2-BY-2\n"
                + "not a request\n"
                + "2-PRI-5-FROM-F2-TO-F1-BY-2\n");
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertCarried(output, 1, "F1", "B1", 1);
        assertCarried(output, 3, "F1", "F2", 2);
        assertCarried(output, 2, "F2", "F1", 2);
        assertTrue(new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8)
                .contains("not a request"));
        // The split piece counts are equal only when OPEN and CLOSE occur the same number of
        // times.
        assertEquals(output.split("]OPEN-").length, output.split("]CLOSE-").length, "an OPEN without CLOSE");

        // Empty input must produce no output at all.
        Process empty = start("");
        assertEquals(0, empty.getInputStream().readAllBytes().length);
    }

    @Test
    void sixWithTheHighestPriorityBoardFirstAndTheSeventhLater() throws Throwable {
        Elevator elevator = new Elevator(1, new WaitingQueue());
        for (int person = 1; person <= 7; person++) {
            // Priority equals id, so person 1 has the lowest. The test expects persons 2 to 7 to
            // board at the first F1 stop and person 1 on a later trip.
            elevator.addToWaitingQueue("F1", new PersonRequest(person, person, "F1", "F2", 1));
        }
        String output = printed(() -> {
            Thread thread = new Thread(elevator);
            thread.start();
            // Input is marked finished after the thread starts, so the elevator must still serve
            // the queued people before it stops.
            elevator.setInputFinished();
            thread.join(20000);
            assertFalse(thread.isAlive(), "the elevator did not finish");
        });
        // This slice runs from the first OPEN at F1 to the first CLOSE there, which is the first
        // stop's boarding window.
        String firstStop = output.substring(output.indexOf("]OPEN-F1-1"), output.indexOf("]CLOSE-F1-1"));
        for (int person = 2; person <= 7; person++) {
            assertTrue(firstStop.contains("]IN-" + person + "-F1-1\n"), output);
        }
        assertFalse(firstStop.contains("]IN-1-"), output);
        assertCarried(output, 1, "F1", "F2", 1);
    }

    @Test
    void lookStrategyDeliversEveryoneFromOutside() throws Throwable {
        Elevator elevator = new Elevator(1, new WaitingQueue());
        elevator.addToWaitingQueue("F1", new PersonRequest(1, 5, "F1", "F2", 1));
        elevator.addToWaitingQueue("F2", new PersonRequest(2, 3, "F2", "F1", 1));
        Strategy strategy = new LookStrategy();
        String output = printed(() -> {
            // The cap of 20 steps ends the loop even if hasTask is never cleared.
            for (int step = 0; elevator.getHasTask() && step < 20; step++) {
                strategy.determineNextAction(elevator);
            }
        });
        assertTrue(elevator.getPassengers().isEmpty(), output);
        assertTrue(elevator.getWaitingQueue().isEmpty(), output);
        assertCarried(output, 1, "F1", "F2", 1);
        assertCarried(output, 2, "F2", "F1", 1);
    }

    @Test
    void moveToFloorArrivesAtEachFloorOnTheWay() throws Throwable {
        Elevator elevator = new Elevator(1, new WaitingQueue());
        long started = System.nanoTime();
        String output = printed(() -> elevator.moveToFloor("B2"));
        // F1 to B2 passes two floors, B1 and B2, so at least 800 ms means at least 400 ms per
        // floor.
        assertTrue(System.nanoTime() - started >= 800_000_000L, "faster than 400 ms a floor");
        assertEquals(List.of("ARRIVE-B1-1", "ARRIVE-B2-1"),
                Arrays.stream(output.split("\n")).map(line -> line.substring(line.indexOf(']') + 1)).toList());
        assertEquals("B2", elevator.getCurrentFloor());
        assertEquals(0, elevator.getDirection());
    }

    @Test
    void floorsMapFromB4ToF7WithoutGap() {
        String[] floors = {"B4", "B3", "B2", "B1", "F1", "F2", "F3", "F4", "F5", "F6", "F7"};
        Elevator elevator = new Elevator(1, new WaitingQueue());
        WaitingQueue queue = new WaitingQueue();
        for (int i = 0; i < floors.length; i++) {
            // Index i maps to floor i - 3: B4 is -3 and B1 is 0, while F1 (index 4) is 1, so there
            // is no gap between B1 and F1.
            assertEquals(i - 3, elevator.parseFloor(floors[i]));
            assertEquals(floors[i], elevator.formatFloor(i - 3));
            assertEquals(i - 3, queue.parseFloor(floors[i]));
            assertEquals(floors[i], queue.formatFloor(i - 3));
        }
    }

    @Test
    void containsDirLooksAheadAndIgnoresEmptiedFloors() {
        WaitingQueue queue = new WaitingQueue();
        PersonRequest request = new PersonRequest(1, 1, "B2", "F3", 1);
        queue.addRequest("B2", request);
        // From F1 the waiting person at B2 lies downward (-1) and not upward. From B4 the same
        // person lies upward.
        assertTrue(queue.containsDir(-1, "F1"));
        assertFalse(queue.containsDir(1, "F1"));
        assertTrue(queue.containsDir(1, "B4"));
        // Once the only request at B2 is removed, that empty floor no longer counts in either
        // direction.
        queue.removeRequest("B2", request);
        assertFalse(queue.containsDir(-1, "F1"));
    }
}
