/*
 * Stand-in for the host platform's base-data control service (kd.bos.servicehelper.basedata), in
 * its plainest form: the orgs may use the records that they open.
 */
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean flag) {
        return new QFilter("openorg", "in", orgIds);
    }
}
