package app.model;

import jp.or.lorvonia.gifu.snowremovesupport.AppConstants;

/**
 * Plain holder with no initializers, so every reference field starts null.
 */
public class WorkDetail {
    public String name;
    public String address;
    public String phone;
    public String memo;
    public KeyValue owner;
    public RemoverInfo location;
    public AppConstants.FilterItem config;
}
