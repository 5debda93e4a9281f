/*
 * Filled by ActivityLogger.logEvent, which sets result to 1 for an empty or null resultMessage and
 * 0 otherwise. It leaves id and generated unset.
 */
package app.model;

/**
 * One row of location_service_logs.
 */
public class LocationServiceLog {
    public int id;
    public String userId;
    public String generated;
    public String event;
    public String parameters;
    public int result;
    public String resultMessage;
    public int battery;
    public int memory;
    public int lowMemory;
}
