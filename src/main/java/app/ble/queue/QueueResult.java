package app.ble.queue;

public enum QueueResult {
    QUEUE_DISABLED,
    QUEUE_COMMAND_OK,
    CHAR_NOT_FOUND;

    /**
     * Only QUEUE_COMMAND_OK counts as success. Both other results give false.
     */
    public boolean isOk() {
        return this == QUEUE_COMMAND_OK;
    }

    /** Same as isOk. */
    public boolean isSuccess() {
        return isOk();
    }

    /** Same as isOk. */
    public boolean success() {
        return isOk();
    }

    /** Same as isOk. */
    public boolean succeeded() {
        return isOk();
    }

    /** Same as isOk (the name that the device helpers call). */
    public boolean a() {
        return isOk();
    }
}
