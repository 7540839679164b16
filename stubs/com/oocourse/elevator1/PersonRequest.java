// Replacement for the input/output library com.oocourse.elevator1, which is not in this
// repository and no registry serves. Written from this program's callers only.
package com.oocourse.elevator1;

/**
 * One passenger request: who travels, with what priority, between which floors, by which elevator.
 */
public class PersonRequest {
    private final int personId;
    private final int priority;
    private final String fromFloor;
    private final String toFloor;
    private final int elevatorId;

    public PersonRequest(int personId, int priority, String fromFloor, String toFloor, int elevatorId) {
        this.personId = personId;
        this.priority = priority;
        this.fromFloor = fromFloor;
        this.toFloor = toFloor;
        this.elevatorId = elevatorId;
    }

    public int getPersonId() {
        return personId;
    }

    public int getPriority() {
        return priority;
    }

    public String getFromFloor() {
        return fromFloor;
    }

    public String getToFloor() {
        return toFloor;
    }

    public int getElevatorId() {
        return elevatorId;
    }
}
