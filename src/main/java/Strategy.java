// 定义电梯策略接口
public interface Strategy {
    /**
     * Performs one scheduling step for the given elevator.
     */
    void determineNextAction(Elevator elevator); // 定义确定下一步动作的方法
}
