/*
 * Holds one elevator's waiting requests grouped by origin floor name. The input thread adds to it,
 * and the elevator thread reads and removes. Each floor's list is a synchronized list inside a
 * concurrent map, and the scans use the same floor numbering as Elevator.
 */
import com.oocourse.elevator1.PersonRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class WaitingQueue {
    private final ConcurrentHashMap<String, List<PersonRequest>> floorRequests;

    public WaitingQueue() {
        this.floorRequests = new ConcurrentHashMap<>();
    }

    // 添加请求到指定楼层的等待队列
    public void addRequest(String floor, PersonRequest request) {
        // computeIfAbsent creates a floor's list atomically, so two adds to a new floor share one
        // list.
        floorRequests.computeIfAbsent(floor, k -> Collections.synchronizedList(new ArrayList<>())).add(request);
    }

    // 获取指定楼层的所有等待请求
    public List<PersonRequest> getRequests(String floor) {
        // Returns the stored list itself, or an empty list for a floor never used.
        return floorRequests.getOrDefault(floor, Collections.emptyList());
    }

    // 从指定楼层的等待队列中移除请求
    public void removeRequest(String floor, PersonRequest request) {
        List<PersonRequest> requests = floorRequests.get(floor);
        if (requests != null) {
            requests.remove(request);
        }
    }

    // 检查等待队列是否为空
    public synchronized boolean isEmpty() {
        for (List<PersonRequest> requests : floorRequests.values()) {
            if (!requests.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    // 获取所有楼层的请求
    public synchronized ArrayList<PersonRequest> getRequestsAll() {
        ArrayList<PersonRequest> requests =  new ArrayList<>();
        for (List<PersonRequest> reqs : floorRequests.values()) {
            requests.addAll(reqs);
        }
        return requests;
    }

    // 检查指定方向上是否还有等待的请求
    synchronized public boolean containsDir(int dir, String currentFloor) {
        // Checks only floors strictly beyond currentFloor, up to 7 (F7) or down to -3 (B4); from
        // F3 going down it checks F2, F1, B1, B2, B3 and B4. Any other dir gives false.
        if (dir == 1) {
            int current = parseFloor(currentFloor) + 1;
            while (current <= 7) {
                if (hasWaiting(formatFloor(current))) { return true; }
                current++;
            }
            return false;
        } else if (dir == -1) {
            int current = parseFloor(currentFloor) - 1;
            while (current >= -3) {
                if (hasWaiting(formatFloor(current))) { return true; }
                current--;
            }
            return false;
        } else {
            return false;
        }
    }

    // 楼层的队列在请求移除后仍会保留，需同时判断是否为空
    private boolean hasWaiting(String floor) {
        List<PersonRequest> requests = floorRequests.get(floor);
        return requests != null && !requests.isEmpty();
    }

    // 解析楼层字符串
    public int parseFloor(String floor) {
        // B1 maps to 0 and F1 to 1, so the range -3..7 covers B4 through F7 with no gap.
        return floor.startsWith("B") ? -Integer.parseInt(floor.substring(1)) + 1 : Integer.parseInt(floor.substring(1));
    }

    // 将内部楼层号转换为对外楼层字符串
    public String formatFloor(int floor) {
        if (floor == 0) return "B1";
        return floor < 0 ? "B" + (-floor + 1) : "F" + floor;
    }
}
