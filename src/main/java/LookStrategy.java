/*
 * Implements Strategy with the same step logic as Elevator's private scheduling methods, driving
 * an elevator only through its public getters and actions. It picks a direction if none is set,
 * serves the current floor, then moves one floor or reverses. Unlike Elevator's version, it closes
 * the door after every stop even when the car is empty, and it moves without closing the door
 * first.
 */
import com.oocourse.elevator1.PersonRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class LookStrategy implements Strategy {
    @Override
    public void determineNextAction(Elevator elevator) {
        if (elevator.getHasTask()) {
            int dir = elevator.getDirection();
            // 检查当前楼层的上下客需求
            if (dir == 0) {
                PersonRequest mainReq = elevator.getMainRequest();
                int current = elevator.parseFloor(elevator.getCurrentFloor());
                int target = elevator.parseFloor(mainReq.getFromFloor());
                if (target == current) {
                    dir = elevator.requestDirection(mainReq);
                    elevator.setDirection(dir);
                } else if (target > current) {
                    dir = 1;
                    elevator.setDirection(1);
                } else {
                    dir = -1;
                    elevator.setDirection(-1);
                }
            }
            try {
                handleCurrentFloor(elevator);
                // 如果电梯内有乘客，优先处理乘客需求
                if (!elevator.getPassengers().isEmpty()) {
                    elevator.moveOneFloor();
                } else {
                    // 如果电梯内没有乘客，处理等待队列
                    WaitingQueue waitingQueue = elevator.getWaitingQueue();
                    if (!(waitingQueue.isEmpty())) {
                        // Only floors strictly beyond the current one count, so requests behind
                        // the car lead to the reversal branch.
                        if (waitingQueue.containsDir(dir, elevator.getCurrentFloor())) {
                            elevator.moveOneFloor();
                        } else if (!waitingQueue.isEmpty()) {
                            // 反向取出乘客
                            elevator.setDirection(dir * -1);
                            // After the flip, requests at this floor going the other way become
                            // eligible; the car does not move this step.
                            handleCurrentFloor(elevator);
                        }
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Recomputed so the elevator's run loop waits or exits once nothing is left.
            elevator.setHasTask(!elevator.getPassengers().isEmpty() || !elevator.getWaitingQueue().isEmpty());
        }
    }

    private void handleCurrentFloor(Elevator elevator) throws InterruptedException {
        // 执行乘客上下客优先的策略
        if (elevator.hasAlighting()) {
            elevator.openDoor();
            // 下客
            elevator.processAlighting();
            // 上客
            List<PersonRequest> boardingRequests = addPickups(elevator);
            elevator.processBoarding(boardingRequests);
            elevator.closeDoor();
        } else {
            List<PersonRequest> boardingRequests = addPickups(elevator);
            if (!boardingRequests.isEmpty()) {
                elevator.openDoor();
                elevator.processBoarding(boardingRequests);
                elevator.closeDoor();
            }
        }
    }

    /**
     * Locks this strategy object, not the elevator. Picks eligible requests here by descending
     * priority until six are aboard; for example, with 5 aboard and eligible priorities 3 and 8,
     * only 8 boards.
     */
    synchronized private List<PersonRequest> addPickups(Elevator elevator) {
        List<PersonRequest> addPassengers = new ArrayList<>();
        int passengerNum = elevator.getPassengers().size() + addPassengers.size();

        String currentFloor = elevator.getCurrentFloor();

        // 过滤出符合条件的请求，并按优先级排序
        List<PersonRequest> waitingRequests = elevator.getWaitingQueue().getRequests(currentFloor);

        // 使用流操作来过滤和排序
        ArrayList<PersonRequest> eligibleRequests = waitingRequests.stream()
                .filter(req -> isEligibleForPickup(req, elevator))
                .sorted(Comparator.comparingInt(PersonRequest::getPriority).reversed())
                .collect(Collectors.toCollection(ArrayList::new));  // 直接获得一个 ArrayList

        // 根据 passengerNum 和优先级选择乘客
        for (PersonRequest req : eligibleRequests) {
            if (passengerNum >= 6) break;
            addPassengers.add(req);
            passengerNum++;
        }
        return addPassengers;
    }

    // 判断请求是否符合上客条件
    private boolean isEligibleForPickup(PersonRequest request, Elevator elevator) {
        // Eligible when the sign of the trip from this floor equals the elevator's direction.
        return elevator.getDirection() == Integer.compare(elevator.parseFloor(request.getToFloor()), elevator.parseFloor(elevator.getCurrentFloor()));
    }
}
