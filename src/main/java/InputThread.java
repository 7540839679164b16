/*
 * Reads person requests from standard input and hands each to the elevator it names, then tells
 * every elevator that input has ended.
 */
import com.oocourse.elevator1.ElevatorInput;
import com.oocourse.elevator1.PersonRequest;

public class InputThread implements Runnable {
    private final Elevator[] elevators;

    public InputThread(Elevator[] elevators) {
        this.elevators = elevators;
    }

    @Override
    public void run() {
        try (ElevatorInput input = new ElevatorInput(System.in)) {
            while (true) {
                PersonRequest request = (PersonRequest) input.nextRequest();
                if (request == null) {
                    // 全部读入结束
                    for (Elevator elevator : elevators) {
                        elevator.setInputFinished();
                    }
                    break;
                }
                // 分配请求到对应的电梯的等待队列
                elevators[request.getElevatorId() - 1].addToWaitingQueue(request.getFromFloor(), request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
