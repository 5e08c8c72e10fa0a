/*
 * Runs PoolMoneyService as a report plug-in of the host platform would, on the stand-in store
 * loaded from a data file, and prints the report as tab-separated rows.
 * Arguments are key=value pairs; see the defaults below and the README.
 */
import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.business.query.PoolMoneyService;

public class PoolMoneyExample {
    /**
     * Defaults come first in the stream below, so an argument with the same key, such as
     * date=2026-01-31, overwrites the default. An empty value such as currencies= gives an empty
     * id list.
     */
    private static final String[] DEFAULTS = { "data=example/pool-sample.json", "date=2026-12-15", "source=directconnacct",
        "orgs=1,2", "currencies=", "banks=", "inner=true", "sonpool=true", "rptcur=1", "ratetable=1", "unit=1", "style=currency" };

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        // The limit of 2 keeps any further "=" inside the value. A bare key with no "=" maps to
        // "".
        Stream.concat(Arrays.stream(DEFAULTS), Arrays.stream(args)).map(arg -> arg.split("=", 2))
            .forEach(pair -> opts.put(pair[0], pair.length > 1 ? pair[1] : ""));

        EntityStore.load(Path.of(opts.get("data")));
        Date date = new SimpleDateFormat("yyyy-MM-dd").parse(opts.get("date"));
        String source = opts.get("source");
        List<Long> orgIds = ids(opts.get("orgs"));
        boolean inner = Boolean.parseBoolean(opts.get("inner"));
        DynamicObjectCollection currencies = byId("bd_currency", ids(opts.get("currencies")));
        DynamicObjectCollection banks = byId("bd_bankcate", ids(opts.get("banks")));
        // Only the first row is taken, so rptcur must name a currency present in the data file.
        DynamicObject rptCurrency = byId("bd_currency", ids(opts.get("rptcur"))).get(0);

        Set<Long> acctIds = PoolMoneyService.queryAcctIds(currencies, banks, orgIds, inner);
        Map<DynamicObject, Set<Long>> groups = PoolMoneyService.queryAcctGroups(currencies, banks, orgIds, inner);

        DataSet currencySet = PoolMoneyService.queryCurrencyDataSet(source, date, currencies, orgIds, new ArrayList<>(acctIds));
        Set<String> found = new HashSet<>();
        // The currency query may return null, in which case the printed set stays empty.
        if (currencySet != null) {
            currencySet.iterator().forEachRemaining(row -> found.add(row.getString("currency")));
        }
        System.out.println("currency ids found: " + found);

        // Sub-accounts are added to the queried ids so that every group member's balance is read,
        // even when it is not among acctIds.
        Set<Long> balanceIds = new HashSet<>(acctIds);
        Map<Long, Set<Long>> poolMap = new HashMap<>();
        // Each group maps its own account and each sub-account to the group's currency. For the
        // sample, group 1 in currency 1 with account 108 and sub-accounts 101 and 107 gives
        // {108:[1], 101:[1], 107:[1]}. getDetailDataSet then pools a row only when its account and
        // currency match an entry.
        groups.forEach((group, subIds) -> {
            balanceIds.addAll(subIds);
            Long groupCur = group.getDynamicObject("currency").getLong("id");
            poolMap.computeIfAbsent(group.getDynamicObject("accountbank").getLong("id"), k -> new HashSet<>()).add(groupCur);
            subIds.forEach(id -> poolMap.computeIfAbsent(id, k -> new HashSet<>()).add(groupCur));
        });
        DataSet balance = PoolMoneyService.queryBalanceDataSet(source, date, currencies, banks, orgIds, new ArrayList<>(balanceIds));
        // Index 0 holds the pooled rows and index 1 the rest. The pooled rows are given to the
        // group step twice, once as a copy.
        DataSet[] split = PoolMoneyService.getDetailDataSet(balance, balanceIds, poolMap);
        // When sonpool is true, each group row's amount includes its sub-accounts' sum; when
        // false, it is the group account's own amount.
        DataSet groupRows = PoolMoneyService.getAcctGroupDataSet(Boolean.parseBoolean(opts.get("sonpool")), groups, split[0], split[0].copy());

        // The union keeps the layout of the out-of-pool rows, with the group rows appended after
        // them.
        DataSet data = split[1].union(groupRows);
        String[] sortFields = { "org", "bank", "acctnumber" };
        // With no orgs, 0 is passed as the org.
        long orgId = orgIds.isEmpty() ? 0L : orgIds.get(0);
        long rateTable = Long.parseLong(opts.get("ratetable"));
        String style = opts.get("style");
        // Any style other than "currency" is passed on as the field to subtotal by, for example
        // "bank".
        DataSet report = "currency".equals(style)
            ? PoolMoneyService.queryByCurrency(rptCurrency, date, orgId, data, sortFields, rateTable, opts.get("unit"))
            : PoolMoneyService.queryByOthers(style, rptCurrency, date, sortFields, orgId, data, rateTable, opts.get("unit"));

        String[] names = report.getRowMeta().getFieldNames();
        System.out.println(String.join("\t", names));
        for (Iterator<Row> it = report.iterator(); it.hasNext();) {
            Row row = it.next();
            StringJoiner line = new StringJoiner("\t");
            // Dates print as yyyy-MM-dd. BigDecimals use toPlainString to avoid exponent form. A
            // null value prints as "null".
            Arrays.stream(names).map(row::get).forEach(v -> line.add(v instanceof Date
                ? new SimpleDateFormat("yyyy-MM-dd").format((Date) v) : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v)));
            System.out.println(line);
        }
    }

    private static List<Long> ids(String list) {
        // Blank entries are skipped, so "" and "1,,2" both work. A non-numeric entry throws
        // NumberFormatException.
        return Arrays.stream(list.split(",")).filter(s -> !s.isBlank()).map(s -> Long.valueOf(s.trim())).collect(Collectors.toList());
    }

    private static DynamicObjectCollection byId(String entity, List<Long> ids) {
        return QueryServiceHelper.query(entity, "id,name", new QFilter[] { new QFilter("id", "in", ids) });
    }
}
