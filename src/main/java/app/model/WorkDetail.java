/*
 * Groups the fields of one work entry: name, address, from and to date strings, a worker key/value
 * pair, a remover and a filter item.
 */
package app.model;

import jp.or.lorvonia.gifu.snowremovesupport.AppConstants;

public class WorkDetail {
    public String name;
    public String address;
    public String dateFrom;
    public String dateTo;
    public KeyValue worker;
    public RemoverInfo remover;
    public AppConstants.FilterItem filterItem;
}
