package in.netcore.smartechfcm.model;

/**
 * Kinds of request that SlaveNetworkWorker sends, by the code passed as "workmanager_task_type".
 */
public enum RequestType {
    REGISTER(1),
    UPDATE(2),
    EXCEPTION(3),
    PROFILE_PUSH(4),
    REGISTER_XIAOMI(5);

    /**
     * Codes start at 1 and follow declaration order, so each is one above ordinal().
     */
    private final int code;

    RequestType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
