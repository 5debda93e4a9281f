/*
 * A mutable holder with one public field per column and no behaviour. The fields default to 0 or
 * null until something assigns them.
 */
package app.model;

/**
 * The single row of device_info.
 */
public class DeviceInfo {
    public int id;
    public String manufacture;
    public String model;
    public String board;
    public String cpu;
    public String release;
    public int sdkInt;
    public String securityPatch;
    public int memory;
    public int thresholdMemory;
}
