/*
 * Filled by ActivityLogger.writeOperation. id, started and ended are left unset there, and
 * logAction always records processResult 1.
 */
package app.model;

/**
 * One row of operation_logs.
 */
public class OperationLog {
    public int id;
    public String userId;
    public String started;
    public String displayName;
    public String operation;
    public String process;
    public int processResult;
    public String processResultMessage;
    public int battery;
    public int memory;
    public int lowMemory;
    public String ended;
}
