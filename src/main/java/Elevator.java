/*
 * Runs one elevator car as its own thread, printing OPEN, CLOSE, IN, OUT and ARRIVE lines as it
 * serves requests from its waiting queue, which is keyed by origin floor. The run loop sleeps on
 * this object's monitor until the input thread calls addToWaitingQueue or setInputFinished, which
 * set the shared flags and notify. Each wake-up runs one step: pick a direction, serve the current
 * floor, then move one floor or reverse. lastEventTime links the door and move delays, so each
 * step takes at least 400 ms after the previous printed event.
 */
import com.oocourse.elevator1.PersonRequest;
import com.oocourse.elevator1.TimableOutput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class Elevator implements Runnable {
//    电梯的四种状态
    public enum State {
        CLOSED,  // 门关闭且静止（结束所有事后、或加人后移动前、或收到电梯任务后第一次移动前
        MOVING,  // 移动
        OPENING, // 开门状态
        OPENED,  // 打开状态
    }

    private final int id;  // 电梯的号码，范围 1-6
    private volatile State state; // 初始状态为关闭

    private final WaitingQueue waitingQueue; // 等待队列

    /**
     * Holds at most six requests, because addPickups stops filling at six; entries leave through
     * processAlighting when currentFloor equals their destination.
     */
    private final List<PersonRequest> passengers = Collections.synchronizedList(new ArrayList<>()); // 乘客列表
    private volatile boolean inputFinished = false; // 输入结束标志
    /**
     * Set true on each enqueue and recomputed after every step; run waits while it is false and
     * input is still open.
     */
    private volatile boolean hasTask = false; // 是否有任务
    private volatile int direction = 0; // 电梯方向默认为0，UP为1，DOWN为-1
    /**
     * Kept in the external form such as F3 or B2, so hasAlighting and the waiting queue compare it
     * with request floors by string equality.
     */
    private volatile String currentFloor = "F1"; // 当前楼层
    /**
     * Nanosecond time of the last printed OPEN, CLOSE or ARRIVE line; closeDoor and moveOneFloor
     * subtract it to sleep only the rest of 400 ms.
     */
    private long lastEventTime = System.nanoTime();

    public Elevator(int id, WaitingQueue waitingQueue) {
        this.state = State.CLOSED;
        this.id = id;
        this.waitingQueue = waitingQueue;
    }

    // 设置电梯的运动方向
    public synchronized void setDirection(int newDirection) {
        this.direction = newDirection;
    }

    // 设置电梯是否有任务
    public synchronized void setHasTask(boolean hasTask) {
        this.hasTask = hasTask;
        this.notifyAll();
    }

    // 获取电梯是否有任务
    public boolean getHasTask() {
        return this.hasTask;
    }

    // 获取电梯的运动方向
    public int getDirection() {
        return this.direction;
    }

    // 获取电梯当前楼层
    public String getCurrentFloor() {
        return this.currentFloor;
    }

    // 获取电梯中的乘客列表
    public List<PersonRequest> getPassengers() {
        return this.passengers;
    }

    // 获取等待队列
    public WaitingQueue getWaitingQueue() {
        return this.waitingQueue;
    }

    // 添加乘客到电梯中
    synchronized public void addPassenger(PersonRequest request) {
        passengers.add(request);
        this.notifyAll(); // 唤醒等待的线程
    }

    /**
     * Called from the input thread; setting hasTask and notifying under this lock wakes the run
     * loop blocked in wait().
     */
    public synchronized void addToWaitingQueue(String fromFloor, PersonRequest request) {
        waitingQueue.addRequest(fromFloor, request);
        hasTask = true;
        this.notifyAll(); // 唤醒等待的线程
    }

    private synchronized void removeFromWaitingQueue(String currentFloor, PersonRequest request) {
        waitingQueue.removeRequest(currentFloor, request);
        hasTask = true;
        this.notifyAll(); // 唤醒等待的线程
    }

    // 设置输入结束标志
    public synchronized void setInputFinished() {
        this.inputFinished = true;
        this.notifyAll(); // 唤醒等待的线程
    }

    public int requestDirection(PersonRequest request) {
        int fromFloor = parseFloor(request.getFromFloor());
        int toFloor = parseFloor(request.getToFloor());
        if (fromFloor > toFloor) {
            return -1;
        }
        return 1;
    }

    // 电梯的主循环
    @Override
    public void run() {
        while (true) {
            // 检查是否满足退出条件
            synchronized (this) {
                if (inputFinished && passengers.isEmpty() && waitingQueue.isEmpty() && !hasTask) {
                    break;
                }
                // 等待任务
                while (!hasTask && !inputFinished) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                this.notifyAll();
            }
            // 处理任务
            determineNextAction();

            // 完成所有任务后，关闭电梯门
        }
        // closeDoor does nothing unless the state is OPENED, so this only acts when the door was
        // left open.
        if (state != State.CLOSED) {
            try {
                closeDoor();
            } catch (InterruptedException ignored) {
                return;
            }
        }
    }

    /**
     * One scheduling step: set a direction if none is set, serve the current floor, then move at
     * most one floor or reverse, and finally refresh hasTask.
     */
    private void determineNextAction() {
        if (this.getHasTask()) {
            int dir = this.getDirection();
            // 检查当前楼层的上下客需求
            if (dir == 0) {
                PersonRequest mainReq = this.getMainRequest();
                int current = parseFloor(this.getCurrentFloor());
                int target = parseFloor(mainReq.getFromFloor());
                if (target == current) {
                    dir = this.requestDirection(mainReq);
                } else if (target > current) {
                    dir = 1;
                } else {
                    dir = -1;
                }
                this.setDirection(dir);
            }
            try {
                handleCurrentFloor();
                // 如果电梯内有乘客，优先处理乘客需求
                if (!this.getPassengers().isEmpty()) {
                    moveOneFloor();
                } else {
                    // 如果电梯内没有乘客，处理等待队列
                    WaitingQueue waitingQueue = this.getWaitingQueue();
                    if (!(waitingQueue.isEmpty())) {
                        // containsDir looks only at floors strictly beyond this one in dir, so
                        // requests waiting behind the car lead to the reversal branch.
                        if (waitingQueue.containsDir(dir, this.getCurrentFloor())) {
                            // handleCurrentFloor leaves the door open when alighting emptied the
                            // car, so it is closed here before moving.
                            if (state.equals(State.OPENED)) {
                                closeDoor();
                            }
                            moveOneFloor();
                        } else if (!waitingQueue.isEmpty()) {
                            // 反向取出乘客
                            this.setDirection(dir * -1);
                            // With the direction just flipped, requests here heading the other way
                            // now pass isEligibleForPickup; the car does not move this step, and
                            // the next step starts from the new direction.
                            handleCurrentFloor();
                        }
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            // Recomputed from the actual contents, so the run loop waits or exits once both the
            // car and the queue are empty.
            this.setHasTask(!this.getPassengers().isEmpty() || !this.getWaitingQueue().isEmpty());
        }
    }

    /**
     * Alighting comes first to free room, then boarding fills up to six; the door opens only if
     * someone gets off or on, and after alighting it is closed only when passengers remain.
     */
    private void handleCurrentFloor() throws InterruptedException {
        // 执行乘客上下客优先的策略
        if (hasAlighting()) {
            openDoor();
            // 下客
            processAlighting();
            // 上客
            List<PersonRequest> boardingRequests = addPickups();
            processBoarding(boardingRequests);
            // 电梯内仍有乘客时关门
            if (!this.getPassengers().isEmpty()) {
                closeDoor();
            }
        } else {
            List<PersonRequest> boardingRequests = addPickups();
            if (!boardingRequests.isEmpty()) {
                if (!state.equals(State.OPENED)) {
                    openDoor();
                }
                processBoarding(boardingRequests);
                closeDoor();
            }
        }
    }

    /**
     * Selects who boards here without changing any state. It keeps requests at this floor whose
     * trip matches the current direction and takes them by highest priority until six are aboard.
     * Example: with 4 aboard and eligible priorities 5, 9, 2, it picks 9 and 5, then the count
     * reaches 6.
     */
    private List<PersonRequest> addPickups() {
        List<PersonRequest> addPassengers = new ArrayList<>();
        int passengerNum = getPassengers().size() + addPassengers.size();

        String currentFloor = getCurrentFloor();

        // 过滤出符合条件的请求，并按优先级排序
        List<PersonRequest> waitingRequests = getWaitingQueue().getRequests(currentFloor);

        // 使用流操作来过滤和排序
        ArrayList<PersonRequest> eligibleRequests = waitingRequests.stream()
                .filter(req -> isEligibleForPickup(req))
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
    private boolean isEligibleForPickup(PersonRequest request) {
        // Compares the sign of destination minus current floor with direction: at F3 going up (1),
        // a trip to F5 qualifies and a trip to F1 (-1) does not.
        return this.getDirection() == Integer.compare(parseFloor(request.getToFloor()), parseFloor(this.getCurrentFloor()));
    }

    // 检查当前楼层是否有人需要下电梯
    synchronized public boolean hasAlighting() {
        // 遍历所有乘客，检查是否有人要在当前楼层下电梯
        for (PersonRequest request : passengers) {
            if (request.getToFloor().equals(currentFloor)) {
                return true; // 有人要下电梯
            }
        }
        return false; // 没有人要下电梯
    }

    // 返回一个主要乘客的请求，乘客内最优先的请求
    synchronized public PersonRequest getMainRequest() {
        // Returns null when both the car and the queue are empty; the waiting queue is consulted
        // only when no one is aboard.
        if (!(passengers.isEmpty())) {
            return passengers.stream()
                    .max(Comparator.comparingInt(PersonRequest::getPriority))
                    .orElse(null);
        }
        List<PersonRequest> requestQueue = waitingQueue.getRequestsAll();
        return requestQueue.stream()
                .max(Comparator.comparingInt(PersonRequest::getPriority))
                .orElse(null);
    }

    // 电梯移动逻辑，根据目标楼层逐层移动
    public void moveToFloor(String targetFloor) throws InterruptedException {
        int target = parseFloor(targetFloor);
        int current = parseFloor(currentFloor);
        direction = Integer.compare(target, current); // 更新方向
        while (current != target) {
            current += direction; // 移动一层
            currentFloor = formatFloor(current); // 更新当前楼层
            Thread.sleep(400); // 每层移动所需时间
            TimableOutput.println("ARRIVE-" + currentFloor + "-" + id);
        }
        direction = 0; // 到达目标楼层后，重置方向
    }

    // 沿当前方向移动一层
    synchronized public void moveOneFloor() throws InterruptedException {
        int current = parseFloor(currentFloor);
        current += direction; // 移动一层
        currentFloor = formatFloor(current); // 重新赋值当前楼层
        // Sleeps only the part of 400 ms not already spent since lastEventTime: if 120 ms passed
        // it sleeps 280 ms, and it never sleeps a negative time.
        long stepTime = (System.nanoTime() - lastEventTime) / 1000000;
        Thread.sleep(Math.max(0, 400 - stepTime)); // 每层移动所需时间
        TimableOutput.println("ARRIVE-" + currentFloor + "-" + id);
        lastEventTime = System.nanoTime(); // 重新赋值时间
        hasTask = !passengers.isEmpty() || !waitingQueue.isEmpty(); // 如果还有乘客则还有任务
        notifyAll(); // 唤醒等待的线程
    }


    // 打开电梯门逻辑
    public void openDoor() throws InterruptedException {
        if (state != State.CLOSED) {
            return;
        }
        state = State.OPENING;
        TimableOutput.println("OPEN-" + currentFloor + "-" + id); // 输出开门信息
        state = State.OPENED;
        lastEventTime =  System.nanoTime();
    }

    // 关闭电梯门逻辑
    public void closeDoor() throws InterruptedException {
        if (state != State.OPENED) {
            return;
        }
        // Keeps the door open at least 400 ms after openDoor set lastEventTime.
        state = State.CLOSED;
        long stepTime = (System.nanoTime() - lastEventTime) / 1000000;
        Thread.sleep(Math.max(0, 400 - stepTime));
        TimableOutput.println("CLOSE-" + currentFloor + "-" + id); // 输出关门信息
        lastEventTime =  System.nanoTime();
    }

    // 处理上客逻辑
    synchronized public void processBoarding(List<PersonRequest> requests) {
        // Each request joins passengers before it leaves the waiting queue, all under this lock,
        // so the exit test in run never sees it in neither place.
        ArrayList<PersonRequest> newPassengers = new ArrayList<>(requests);
        for (PersonRequest request : newPassengers) {
            addPassenger(request);
            removeFromWaitingQueue(currentFloor, request);
            TimableOutput.println("IN-" + request.getPersonId() + "-" + currentFloor + "-" + id); // 输出乘客上车信息
        }
    }

    // 处理下客逻辑
    synchronized public void processAlighting() {
        Iterator<PersonRequest> iterator = passengers.iterator();
        while (iterator.hasNext()) {
            PersonRequest request = iterator.next();
            if (request.getToFloor().equals(currentFloor)) {
                iterator.remove(); // 移除乘客
                TimableOutput.println("OUT-" + request.getPersonId() + "-" + currentFloor + "-" + id); // 输出乘客下车信息
            }
        }
    }

    // 解析楼层字符串
    public int parseFloor(String floor) {
        // Maps floor names to consecutive integers with no gap at ground level: B1 is 0, B2 is -1
        // and F1 is 1, so one step up from B1 reaches F1.
        return floor.startsWith("B") ? -Integer.parseInt(floor.substring(1)) + 1 : Integer.parseInt(floor.substring(1));
    }

    // 将内部楼层号转换为对外楼层字符串
    public String formatFloor(int floor) {
        if (floor == 0) return "B1";
        return floor < 0 ? "B" + (-floor + 1) : "F" + floor;
    }
}
