/*
 * Filled by ActivityLogger.logResult. requested always equals started, ended equals responsed, and
 * result is 1 only when resultMessage is empty.
 */
package app.model;

/**
 * One row of web_communicating_logs.
 */
public class WebCommunicatingLog {
    public int id;
    public String userId;
    public String started;
    public String url;
    public String requested;
    public String requestParameters;
    public String responsed;
    public int responseStatusCode;
    public String responseMessage;
    public int result;
    public String resultMessage;
    public String ended;
}
