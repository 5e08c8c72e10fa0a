/*
 * Stand-in for the other module's business helper (kd.tmc.fbp.common.helper): exchange rates read
 * from the bd_exrate rows of EntityStore (exratetable, fromcurrency, tocurrency, rate, effectdate).
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcBusinessBaseHelper {
    /**
     * One row per listed currency with a rate into the report currency: tarcurrency, and rate, what
     * an amount in it is multiplied by. The report currency itself has rate 1; any other the latest
     * of the table effective on or before the date, and none when there is no such rate.
     */
    public static DataSet getExChangeDataSetByTable(Long tableId, List<Long> currencyIds, Long reportCurrencyId, Date date) {
        List<Object[]> rows = new ArrayList<>();
        for (Long currencyId : currencyIds) {
            BigDecimal rate = Objects.equals(currencyId, reportCurrencyId) ? BigDecimal.ONE
                : QueryServiceHelper.query("bd_exrate", "rate,effectdate", new QFilter[] {
                    new QFilter("exratetable", "=", tableId), new QFilter("fromcurrency", "=", currencyId),
                    new QFilter("tocurrency", "=", reportCurrencyId), new QFilter("effectdate", "<=", date) })
                    .stream().max(Comparator.comparing(r -> (Date) r.get("effectdate")))
                    .map(r -> new BigDecimal(r.getString("rate"))).orElse(null);
            if (rate != null) {
                rows.add(new Object[] { currencyId, rate });
            }
        }
        return Algo.create("TmcBusinessBaseHelper").createDataSet(rows, RowMetaFactory.createRowMeta(
            new String[] { "tarcurrency", "rate" }, new DataType[] { DataType.LongType, DataType.BigDecimalType }));
    }
}
