/*
 * Starts the output clock, then six elevator threads with ids 1 to 6, each with its own waiting
 * queue, and finally the input thread that feeds them.
 */
import com.oocourse.elevator1.TimableOutput;

public class MainClass {
    public static void main(String[] args) throws Exception {
        TimableOutput.initStartTimestamp();
        Elevator[] elevators = new Elevator[6];
        for (int i = 0; i < 6; i++) {
            WaitingQueue waitingQueue = new WaitingQueue();
            elevators[i] = new Elevator(i + 1, waitingQueue);
            new Thread(elevators[i]).start();
        }
        // 开始输入线程
        InputThread inputThread = new InputThread(elevators);
        new Thread(inputThread).start();
    }
}
