/*
 * Builds fund-pool balance report rows by first resolving usable bank account ids and account
 * groups, then reading balances from the journal-based entity, the bank-balance entity, or both,
 * split per account by its direct-connection flags. The balance rows are then cut down to each
 * account and currency's latest record on or before the balance date, optionally split into
 * in-pool and out-of-pool sets. Groups are collapsed into one summary row each, and
 * queryByCurrency or queryByOthers convert amounts into the report currency and append subtotal
 * and grand-total rows. Every method is static and shares no mutable state. The order is forced by
 * data: the totals methods need the currency, amount and group-sum columns that the shared select
 * lists produce.
 */
package kd.tmc.mon.business.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 资金池账户余额查询与汇总
 */
public class PoolMoneyService {
    /**
     * Written to only by the two directconnacct branches, to record how many account records were
     * found for the split.
     */
    private static Log logger = LogFactory.getLog(PoolMoneyService.class);

    /**
     * Column names of the shared row layout used by createEmptyDataSet. They must line up index
     * for index with DATA_TYPES. The two select strings below produce these same aliases, so
     * journal and bank-balance datasets can be unioned.
     */
    private static final String[] FIELDS = { "currency", "org", "acctid", "bank", "acctnumber", "amount", "sort", "color", 
        "bookdate", "cur", "groupacctamount", "subacctamoutsum", "acctgroup" };
    /**
     * Type of the FIELDS entry at the same index. For example, acctid and cur are LongType, amount
     * and the two group sums are BigDecimalType, and bookdate is DateType.
     */
    private static final DataType[] DATA_TYPES = { DataType.StringType, DataType.StringType, DataType.LongType, DataType.StringType, 
        DataType.StringType, DataType.BigDecimalType, DataType.StringType, DataType.StringType, 
        DataType.DateType, DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.StringType };
    
    /**
     * Select list for the journal-based entity. The constant columns ('1' sort, '0' color, 0.0
     * group sums, '' acctgroup) pad each row to the same 13 columns as BANK_BALANCE_SELECT_FIELDS,
     * which is what lets union join the two.
     */
    private static final String BANK_JOURNAL_SELECT_FIELDS = "currency.name as currency,org.name as org,bankaccount.id as acctid,"
        + "bankaccount.bank.bank_cate.name as bank,bankaccount.bankaccountnumber as acctnumber,amount,'1' sort,'0' color,"
        + "bookdate,currency.id as cur,0.0 AS groupacctamount,0.0 AS subacctamoutsum,'' acctgroup";
    
    /**
     * Same 13-column layout read from the bank-balance entity. company becomes org, accountbank
     * becomes acctid and bizdate becomes bookdate, so downstream code reads one set of column
     * names whatever the source.
     */
    private static final String BANK_BALANCE_SELECT_FIELDS = "currency.name as currency,company.name as org,accountbank.id as acctid,"
        + "accountbank.bank.bank_cate.name as bank,accountbank.bankaccountnumber as acctnumber,amount,"
        + "'1' sort,'0' color,bizdate as bookdate,currency.id as cur,0.0 AS groupacctamount,0.0 AS subacctamoutsum,'' acctgroup";

    /**
     * 加载余额查询数据集(从 银行余额流水 和 银行余额 取数)
     *
     * @param datasource       参数：获取余额来源
     * @param balanceDate      参数：日期
     * @param balanceCurrency  参数：币种集合
     * @param orgIds           参数：组织id集合
     * @param acctIds          账户id集合
     * @return DataSet
     */
    public static DataSet queryBalanceDataSet(String datasource, Date balanceDate, DynamicObjectCollection balanceCurrency, 
        DynamicObjectCollection bankFi, List<Long> orgIds, List<Long> acctIds) {
        
        // The result stays null, not an empty dataset, when acctIds is empty or datasource matches
        // no case. getDetailDataSet turns that null into an empty FIELDS-shaped dataset.
        DataSet dataSet = null;
        if (EmptyUtil.isEmpty(acctIds)) {
            return dataSet;
        }

        // A null datasource makes this string switch throw NullPointerException.
        switch (datasource) {
            case "bankjournal":
                // getQFilters uses the journal field names (bookdate, bankaccount, org) for every
                // datasource except "bankbalance".
                QFilter[] jQFilters = getQFilters(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
                dataSet = queryFromBankJournal(BANK_JOURNAL_SELECT_FIELDS, jQFilters);
                break;

            case "bankbalance":
                QFilter[] bQFilters = getQFilters(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
                dataSet = queryFromBankBalance(BANK_BALANCE_SELECT_FIELDS, bQFilters);
                break;

            case "directconnacct":
                // Loads the flags that decide, per account, whether its balance is read from the
                // bank-balance entity (direct) or the journal entity (not direct).
                DynamicObjectCollection accts = QueryServiceHelper.query("am_accountbank", "id,finorgtype,issetbankinterface",
                    new QFilter[] { new QFilter("id", "in", acctIds) });

                logger.info("PoolMoneyService.queryBalanceDataSet(),datasource=directconnacct,query accts.size={}",
                    accts.size());

                List<Long> directIds = new ArrayList<>(), noDirectIds = new ArrayList<>();
                for (DynamicObject acct : accts) {
                    Long id = acct.getLong("id");
                    String finorgtype = acct.getString("finorgtype");
                    boolean issetbankinterface = acct.getBoolean("issetbankinterface");
                    // 直连: 金融组织类型为1或3, 或已设置银行接口
                    if ("1".equals(finorgtype) || "3".equals(finorgtype) || issetbankinterface) {
                        directIds.add(id);
                    }
                    else {
                        noDirectIds.add(id);
                    }
                }
                // When the accounts are mixed, each half is queried from its own source and the
                // halves are unioned; the shared column layout is what makes the union valid. Ids
                // in acctIds that am_accountbank does not return fall into neither list; if both
                // lists end up empty, the result stays null.
                if (EmptyUtil.isNoEmpty(noDirectIds) && EmptyUtil.isNoEmpty(directIds)) {
                    QFilter[] journalFilter = getQFilters("bankjournal", balanceDate, balanceCurrency, orgIds, noDirectIds);
                    QFilter[] balanceFilter = getQFilters("bankbalance", balanceDate, balanceCurrency, orgIds, directIds);
                    // The try-with-resources closes both source datasets once union has returned.
                    try (DataSet journal = queryFromBankJournal(BANK_JOURNAL_SELECT_FIELDS, journalFilter);
                        DataSet balance = queryFromBankBalance(BANK_BALANCE_SELECT_FIELDS, balanceFilter)) {
                        dataSet = journal.union(balance);
                    }
                }
                else if (EmptyUtil.isNoEmpty(noDirectIds)) {
                    QFilter[] journalFilter = getQFilters("bankjournal", balanceDate, balanceCurrency, orgIds, noDirectIds);
                    dataSet = queryFromBankJournal(BANK_JOURNAL_SELECT_FIELDS, journalFilter);
                }
                else if (EmptyUtil.isNoEmpty(directIds)) {
                    QFilter[] balanceFilter = getQFilters("bankbalance", balanceDate, balanceCurrency, orgIds, directIds);
                    dataSet = queryFromBankBalance(BANK_BALANCE_SELECT_FIELDS, balanceFilter);
                }
                break;

            default:
                break;
        }
        return dataSet;
    }

    /**
     * 查统计币种的数据集
     *
     * @param datasource       参数：获取余额来源
     * @param balanceDate      参数：日期
     * @param balanceCurrency  参数：币种集合
     * @param orgIds           参数：组织id集合
     * @param acctIds          账户id集合
     * @return
     */
    public static DataSet queryCurrencyDataSet(String datasource, Date balanceDate, DynamicObjectCollection balanceCurrency, List<Long> orgIds,
        List<Long> acctIds) {

        // Reads only the currency column, with the same source choice as queryBalanceDataSet.
        // Unlike that method, there is no early return here when acctIds is empty.
        DataSet result = null;
        switch (datasource) {
            case "bankjournal":
                QFilter[] jFilters = getQFilters(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
                result = queryFromBankJournal("currency", jFilters);
                break;

            case "bankbalance":
                QFilter[] bFilters = getQFilters(datasource, balanceDate, balanceCurrency, orgIds, acctIds);
                result = queryFromBankBalance("currency", bFilters);
                break;

            case "directconnacct":
                DynamicObjectCollection acctList = QueryServiceHelper.query("am_accountbank", "id,finorgtype,issetbankinterface", 
                    new QFilter[] { new QFilter("id", "in", acctIds) });

                logger.info("PoolMoneyService.queryCurrencyDataSet(),datasource=directconnacct,query acctList.size={}",
                    acctList.size());

                List<Long> directIds = new ArrayList<>(), noDirectIds = new ArrayList<>();
                for (DynamicObject acct : acctList) {
                    Long id = acct.getLong("id");
                    String finorgtype = acct.getString("finorgtype");
                    boolean issetbankinterface = acct.getBoolean("issetbankinterface");
                    // 直连: 金融组织类型为1或3, 或已设置银行接口
                    if ("1".equals(finorgtype) || "3".equals(finorgtype) || issetbankinterface) {
                        directIds.add(id);

                    }
                    else {
                        noDirectIds.add(id);
                    }
                }
                // The union of the two single-column datasets may list the same currency more than
                // once, once from each source.
                if (EmptyUtil.isNoEmpty(noDirectIds) && EmptyUtil.isNoEmpty(directIds)) {

                    QFilter[] journalFilter = getQFilters("bankjournal", balanceDate, balanceCurrency, orgIds, noDirectIds);
                    QFilter[] balanceFilter = getQFilters("bankbalance", balanceDate, balanceCurrency, orgIds, directIds);
                    try (DataSet journal = queryFromBankJournal("currency", journalFilter);
                        DataSet balance = queryFromBankBalance("currency", balanceFilter)) {
                        result = journal.union(balance);
                    }
                }
                else if (EmptyUtil.isNoEmpty(noDirectIds)) {
                    QFilter[] journalFilter = getQFilters("bankjournal", balanceDate, balanceCurrency, orgIds, noDirectIds);
                    result = queryFromBankJournal("currency", journalFilter);
                }
                else if (EmptyUtil.isNoEmpty(directIds)) {
                    QFilter[] balanceFilter = getQFilters("bankbalance", balanceDate, balanceCurrency, orgIds, directIds);
                    result = queryFromBankBalance("currency", balanceFilter);
                }
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * 获取明细
     *
     * @param dataSet
     * @param acctIds
     * @return 各账户币种最近日期的明细
     */
    public static DataSet getDetailDataSet(DataSet dataSet, Set<Long> acctIds) {

        // Only the emptiness of acctIds is checked; its contents never filter rows. A null or
        // empty input gives an empty dataset with the FIELDS layout, never null.
        if (null == dataSet || EmptyUtil.isEmpty(acctIds)) {
            return createEmptyDataSet();
        }

        // 最近日期的账户和币种的key值
        Set<String> maxKeySet = new HashSet<>();

        // 过滤账户最大日期
        try (DataSet maxGroupData = dataSet.copy().groupBy(new String[] { "acctid", "cur" }).max("bookdate").finish()) {
            Iterator<Row> maxIterator = maxGroupData.iterator();
            while (maxIterator.hasNext()) {
                Row row = maxIterator.next();
                // The key concatenates acctid, cur and bookdate millis with no separator. For
                // example, account 101, currency 1 and time 5000 give "10115000". The detail loop
                // must build its key the same way.
                String maxRowKey = String.valueOf(row.getLong("acctid")) + String.valueOf(row.getLong("cur"))
                    + String.valueOf(row.getDate("bookdate").getTime());
                maxKeySet.add(maxRowKey);
            }
        }

        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        Iterator<Row> iterator = dataSet.iterator();

        List<Object[]> detailList = new ArrayList<>();
        while (iterator.hasNext()) {
            Row row = iterator.next();

            Long rowAcctId = row.getLong("acctid");
            Long rowCurId = row.getLong("cur");
            Date rowBookDate = row.getDate("bookdate");
            // A row missing any of the three key parts cannot be matched against the max keys, so
            // it is dropped.
            if (null == rowAcctId || null == rowCurId || null == rowBookDate) {
                continue;
            }

            String rowKey = String.valueOf(rowAcctId) + String.valueOf(rowCurId)
                + String.valueOf(rowBookDate.getTime());

            // 剔除不是最大日期的数据
            if (maxKeySet.contains(rowKey)) {
                // Values are copied by field name in rowMeta order, so createDataSet below lines
                // them up with the same RowMeta.
                Object[] arr = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    String name = fields[i].getName();
                    arr[i] = row.get(name);
                }
                detailList.add(arr);
            }
        }

        // The surviving rows are rebuilt in memory. The input dataset has been consumed by the
        // iteration above.
        return Algo.create("PoolMoneyService").createDataSet(detailList, rowMeta);
    }

    /**
     * 获取明细
     *
     * @param dataSet
     * @param acctIds
     * @return dataSet[0] 资金池内，dataSet[1]资金池外
     */
    public static DataSet[] getDetailDataSet(DataSet dataSet, Set<Long> acctIds, Map<Long, Set<Long>> poolMap) {

        // Both slots are filled with empty datasets rather than null, so callers can index [0] and
        // [1] unconditionally.
        if (null == dataSet || EmptyUtil.isEmpty(acctIds)) {
            return new DataSet[] { createEmptyDataSet(), createEmptyDataSet() };
        }

        // 最近日期的账户和币种的key值
        Set<String> maxKeySet = new HashSet<>();

        // 过滤账户最大日期
        try (DataSet maxGroupData = dataSet.copy().groupBy(new String[] { "acctid", "cur" }).max("bookdate").finish()) {
            Iterator<Row> maxIterator = maxGroupData.iterator();
            while (maxIterator.hasNext()) {
                Row row = maxIterator.next();
                String maxRowKey = String.valueOf(row.getLong("acctid")) + String.valueOf(row.getLong("cur"))
                    + String.valueOf(row.getDate("bookdate").getTime());
                maxKeySet.add(maxRowKey);
            }
        }

        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        Iterator<Row> iterator = dataSet.iterator();

        List<Object[]> poolDetailList = new ArrayList<>();
        List<Object[]> outPoolDetailList = new ArrayList<>();
        while (iterator.hasNext()) {
            Row row = iterator.next();

            Long rowAcctId = row.getLong("acctid");
            Long rowCurId = row.getLong("cur");
            Date rowBookDate = row.getDate("bookdate");
            if (null == rowAcctId || null == rowCurId || null == rowBookDate) {
                continue;
            }

            String rowKey = String.valueOf(rowAcctId) + String.valueOf(rowCurId)
                + String.valueOf(rowBookDate.getTime());

            // 剔除不是最大日期的数据
            if (maxKeySet.contains(rowKey)) {
                Object[] arr = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    String name = fields[i].getName();
                    arr[i] = row.get(name);
                }
                // A row is in-pool only if poolMap maps its account to a non-empty set that
                // contains the row's currency. With poolMap {101→{1}}, the row (101,1) goes to the
                // pool, while (101,2) and (102,1) go out of the pool.
                if (poolMap.containsKey(rowAcctId) && EmptyUtil.isNoEmpty(poolMap.get(rowAcctId))
                    && poolMap.get(rowAcctId).contains(rowCurId)) {
                    poolDetailList.add(arr);
                }
                else {
                    outPoolDetailList.add(arr);
                }
            }

        }
        // Both outputs reuse the input RowMeta, so they can later be passed to getAcctGroupDataSet
        // or unioned with other detail sets.
        DataSet poolDetail = Algo.create("PoolMoneyService").createDataSet(poolDetailList, rowMeta);
        DataSet outPoolDetail = Algo.create("PoolMoneyService").createDataSet(outPoolDetailList, rowMeta);
        return new DataSet[] { poolDetail, outPoolDetail };
    }

    /**
     * 查询条件组装
     *
     * @param datasource
     * @param balanceDate
     * @param balanceCurrency
     * @param orgIds
     * @param acctIds
     * @return
     */
    public static QFilter[] getQFilters(String datasource, Date balanceDate, DynamicObjectCollection balanceCurrency, List<Long> orgIds, List<Long> acctIds) {

        // The currency filter is added only when balanceCurrency is non-empty; otherwise every
        // currency passes.
        List<QFilter> qFilters = new ArrayList<QFilter>();
        if (EmptyUtil.isNoEmpty(balanceCurrency)) {
            Long[] curIds = balanceCurrency.stream().map(e -> e.getLong("id")).toArray(Long[]::new);
            qFilters.add(new QFilter("currency", "in", curIds));
        }

        // The date filter is <= rather than =, so earlier records also come back. getDetailDataSet
        // later keeps only the latest one per account and currency.
        if ("bankbalance".equals(datasource)) {
            // For bank balances, the date, account and org are held in bizdate, accountbank and
            // company.
            qFilters.add(new QFilter("bizdate", "<=", balanceDate));
            qFilters.add(new QFilter("accountbank", "in", acctIds));
            qFilters.add(new QFilter("company", "in", orgIds));
        }
        else {
            qFilters.add(new QFilter("bookdate", "<=", balanceDate));
            qFilters.add(new QFilter("bankaccount", "in", acctIds));
            qFilters.add(new QFilter("org", "in", orgIds));
        }

        // An empty orgIds or acctIds list is still passed into an "in" filter here.
        return qFilters.toArray(new QFilter[] {});
    }

    /**
     * Runs the given select string against cas_accountbalance with no ordering. The caller's
     * filters must use the journal field names.
     */
    public static DataSet queryFromBankJournal(String fields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet("PoolMoneyService", "cas_accountbalance", 
            fields, filters, null);
    }

    /**
     * Runs the given select string against bei_bankbalance with no ordering. The caller's filters
     * must use the bank-balance field names (bizdate, accountbank, company).
     */
    public static DataSet queryFromBankBalance(String fields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet("PoolMoneyService", "bei_bankbalance", 
            fields, filters, null);
    }

    /**
     * 查所有账户
     *
     * @param balanceCurrency
     * @param bankFi
     * @param orgFiList       账户归属组织
     * @return 可用账户id集合
     */
    public static Set<Long> queryAcctIds(DynamicObjectCollection balanceCurrency, DynamicObjectCollection bankFi, List<Long> orgFiList,
        boolean statsInnerAcct) {

        List<QFilter> acctFilters = new ArrayList<>();
        // 有组织时按基础资料控制取可用账户, 否则取控制策略为5且状态为C的账户
        QFilter orgFilter;
        // When organizations are given, availability comes from the base-data control filter for
        // bd_accountbanks over those organizations.
        if (!EmptyUtil.isEmpty(orgFiList)) {
            orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", orgFiList, true);
        }
        else {
            orgFilter = new QFilter("ctrlstrategy", "=", "5")
                .and("status", "=", "C")
                .or("id", "in", orgFiList);
        }

        // Closed and virtual accounts are always excluded, whatever other options are set.
        acctFilters.add(orgFilter);
        acctFilters.add(new QFilter("acctstatus", "!=", "closed"));
        acctFilters.add(new QFilter("isvirtual", "=", "0"));

        if (EmptyUtil.isNoEmpty(balanceCurrency)) {
            Long[] curIds = balanceCurrency.stream().map(c -> c.getLong("id")).toArray(Long[]::new);
            // The currency is matched through currency.fbasedataid, so an account passes if any of
            // its currencies is among the chosen ones.
            acctFilters.add(new QFilter("currency.fbasedataid", "in", curIds));
        }

        if (EmptyUtil.isNoEmpty(bankFi)) {
            Long[] bankIds = bankFi.stream().map(b -> b.getLong("id")).toArray(Long[]::new);
            // Bank filtering compares the chosen ids against the bank's category, not against the
            // bank itself.
            acctFilters.add(new QFilter("bank.bank_cate", "in", bankIds));
        }

        if (!statsInnerAcct) {
            // With statsInnerAcct false, only accounts whose inneracct is 0 are kept.
            acctFilters.add(new QFilter("inneracct", "=", 0L));
        }

        DynamicObjectCollection accts = QueryServiceHelper.query("am_accountbank", "id", acctFilters.toArray(new QFilter[] {}));
        // Collecting to a Set collapses duplicate ids.
        return accts.stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 查所有账户组
     *
     * @param balanceCurrency
     * @param bankFi
     * @param orgFiList
     * @param statsInnerAcct
     * @return 账户组下可用的子账户id集合
     */
    public static Map<DynamicObject, Set<Long>> queryAcctGroups(DynamicObjectCollection balanceCurrency, DynamicObjectCollection bankFi,
        List<Long> orgFiList, boolean statsInnerAcct) {

        // Returns an empty map when no usable account exists. Each key is a loaded group object
        // and each value is the set of its sub-account ids.
        Map<DynamicObject, Set<Long>> map = new HashMap<>();
        
        // 子账户id
        Set<Long> acctIds = queryAcctIds(balanceCurrency, bankFi, orgFiList, statsInnerAcct);

        if (EmptyUtil.isNoEmpty(acctIds)) {
            List<QFilter> qFilters = new ArrayList<>();
            // Only enabled groups are kept, and only those whose own group account is among the
            // usable ids and, if currencies are chosen, whose currency is one of them.
            qFilters.add(new QFilter("enable", "=", "1"));
            qFilters.add(new QFilter("accountbank", "in", acctIds));

            if (EmptyUtil.isNoEmpty(balanceCurrency)) {
                Long[] curIds = balanceCurrency.stream().map(c -> c.getLong("id")).toArray(Long[]::new);
                qFilters.add(new QFilter("currency", "in", curIds));
            }

            Map<Object, DynamicObject> acctGroups = BusinessDataServiceHelper
                .loadFromCache(
                    "fca_acctgroup",
                    "id,currency,company,accountbank,name,entrys,entrys.bankacct,entrys.bankacct.id,entrys.bankacct.inneracct.id",
                    qFilters.toArray(new QFilter[] {})
                );

            // 账户组及其可用的子账户id 
            for (DynamicObject acctGroup : acctGroups.values()) {
                DynamicObjectCollection entry = acctGroup.getDynamicObjectCollection("entrys");
                Set<Long> subAcctIds = new HashSet<>();
                if (EmptyUtil.isNoEmpty(entry)) {
                    // Sub-accounts come from the group's stored entries and are not intersected
                    // with acctIds. With statsInnerAcct false, an entry is kept only when its
                    // account's inner-account id is 0.
                    for (DynamicObject eBankAcct : entry) {
                        Long eBankAcctId = eBankAcct.getLong("bankacct.id");
                        Long eInnerAcctId = eBankAcct.getLong("bankacct.inneracct.id");
                        if (statsInnerAcct || eInnerAcctId == 0L) {
                            subAcctIds.add(eBankAcctId);
                        }
                    }
                }

                // A group with no qualifying entries is still mapped, to an empty set, so it still
                // yields a summary row later.
                map.put(acctGroup, subAcctIds);
            }
        }
        
        return map;
    }

    /**
     * 获取账户组数据
     * 
     * @param sonacctispool
     * @param acctGroupMap
     * @param groupDetail
     * @param subDetail
     * @return
     */
    public static DataSet getAcctGroupDataSet(boolean sonacctispool, Map<DynamicObject, Set<Long>> acctGroupMap, DataSet groupDetail,
        DataSet subDetail) {

        // Pre-sizes the per-group maps. groupAcctCurMap, subAcctAmtMap and groupAcctAmtMap are all
        // keyed by group id.
        int size = acctGroupMap.size();

        // 资金组信息
        Set<DynamicObject> acctGroups = acctGroupMap.keySet();
        // 分组关系，账户组id-账户组账户id_币种id
        Map<Long, String> groupAcctCurMap = new HashMap<>(size);
        // 归属组相同的子账户总额.key=账户组id, value=该账户组下子账户的总余额
        Map<Long, BigDecimal> subAcctAmtMap = new HashMap<>(size);
        // 账户组的总额
        Map<Long, BigDecimal> groupAcctAmtMap = new HashMap<>(size);

        Set<Long> gAcctIds = new HashSet<>(size);
        for (DynamicObject acctGroup : acctGroups) {
            Long gId = acctGroup.getLong("id");
            Long gAcctId = acctGroup.getDynamicObject("accountbank").getLong("id");
            Long gCurId = acctGroup.getDynamicObject("currency").getLong("id");
            // Example: group 7 with group account 201 in currency 1 maps to "201_1". Both amount
            // maps start at ZERO, so the later add calls always find a value for a known group.
            groupAcctCurMap.put(gId, (String.valueOf(gAcctId) + "_" + String.valueOf(gCurId)));

            gAcctIds.add(gAcctId);
            subAcctAmtMap.put(gId, BigDecimal.ZERO);
            groupAcctAmtMap.put(gId, BigDecimal.ZERO);

        }

        Map<Long, String> openOrgMap = new HashMap<>(gAcctIds.size());
        Map<Long, String> bankCateMap = new HashMap<>(gAcctIds.size());

        // Fetches open-org and bank-category names for the group accounts only; genDataRowArr
        // fills the org and bank columns from these maps.
        if (EmptyUtil.isNoEmpty(gAcctIds)) {
            // 归属组的账户
            Map<Object, DynamicObject> accts = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id,openorg.name,bank.bank_cate.name", new QFilter[] { new QFilter("id", "in", gAcctIds) });
            for (DynamicObject acct : accts.values()) {
                long acctId = acct.getLong("id");
                openOrgMap.put(acctId, acct.getString("openorg.name"));
                bankCateMap.put(acctId, acct.getString("bank.bank_cate.name"));
            }
        }

        // 子账户余额
        Iterator<Row> subIterator = subDetail.iterator();
        while (subIterator.hasNext()) {
            Row row = subIterator.next();
            Long rowCurId = row.getLong("cur");
            Long rowAcctId = row.getLong("acctid");

            // Each sub-account row is credited to the group whose sub-account set contains it in
            // the same currency. Rows matching no group are ignored.
            Long groupId = getGroupIdBySubAcctId(acctGroupMap, rowAcctId, rowCurId);
            if (EmptyUtil.isNoEmpty(groupId)) {
                BigDecimal subSumAmt = subAcctAmtMap.get(groupId);
                subSumAmt = subSumAmt.add(row.getBigDecimal("amount"));
                subAcctAmtMap.put(groupId, subSumAmt);
            }
        }


        // 账户组账户余额
        RowMeta rowMeta = groupDetail.getRowMeta();
        Field[] fields = rowMeta.getFields();
        Iterator<Row> groupIterator = groupDetail.iterator();
        while (groupIterator.hasNext()) {
            Row row = groupIterator.next();
            Long rowCurId = row.getLong("cur");
            Long rowAcctId = row.getLong("acctid");

            String mapKey = String.valueOf(rowAcctId) + "_" + String.valueOf(rowCurId);
            Long groupId = null;
            // The scan does not stop at the first match, so if two groups share one
            // "account_currency" key, the last one iterated receives the amount.
            for (Map.Entry<Long, String> entry : groupAcctCurMap.entrySet()) {
                if (Objects.equals(mapKey, entry.getValue())) {
                    groupId = entry.getKey();
                }
            }

            if (EmptyUtil.isNoEmpty(groupId)) {
                BigDecimal gAcctAmt = groupAcctAmtMap.get(groupId);
                gAcctAmt = gAcctAmt.add(row.getBigDecimal("amount"));
                groupAcctAmtMap.put(groupId, gAcctAmt);
            }
        }

        // Exactly one row is produced per group, even when both of its sums are still zero.
        List<Object[]> dataList = new ArrayList<>(size);
        for (DynamicObject acctGroup : acctGroups) {
            Object[] rowArr = genDataRowArr(fields, acctGroup, openOrgMap, bankCateMap, groupAcctAmtMap, subAcctAmtMap,
                sonacctispool);
            dataList.add(rowArr);
        }

        return Algo.create("PoolMoneyService").createDataSet(dataList, rowMeta);
    }
    
    /**
     * 根据子账户id获取账户组id
     *
     * @param acctGroupMap
     * @param subAcctId
     * @return
     */
    public static Long getGroupIdBySubAcctId(Map<DynamicObject, Set<Long>> acctGroupMap, Long subAcctId, Long rowCurId) {

        // The linear scan returns the first group in HashMap iteration order whose sub-account set
        // contains the id and whose currency equals rowCurId. When groups overlap, which one wins
        // is therefore unspecified.
        Iterator<Map.Entry<DynamicObject, Set<Long>>> iterator = acctGroupMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DynamicObject, Set<Long>> entry = iterator.next();
            DynamicObject acctGroup = entry.getKey();
            Long gCurId = acctGroup.getDynamicObject("currency").getLong("id");
            Set<Long> subAcctIds = entry.getValue();
            if (subAcctIds.contains(subAcctId) && Objects.equals(gCurId, rowCurId)) {
                return acctGroup.getLong("id");
            }
        }

        // null means the sub-account belongs to no group in this currency; the caller then skips
        // the row.
        return null;
    }

    /**
     * 组装行
     *
     * @param fields
     * @param acctGroup
     * @param openOrgMap
     * @param bankCateMap
     * @param groupAmtMap
     * @param subSumAmtMap
     * @param sonacctispool
     * @return
     */
    public static Object[] genDataRowArr(Field[] fields, DynamicObject acctGroup, Map<Long, String> openOrgMap,
        Map<Long, String> bankCateMap, Map<Long, BigDecimal> groupAmtMap, Map<Long, BigDecimal> subSumAmtMap, boolean sonacctispool) {

        // Account number, account id, group id and currency all come from the group object; the
        // names come from the maps prepared by getAcctGroupDataSet.
        String groupAcctNumber = acctGroup.getDynamicObject("accountbank")
            .getString("bankaccountnumber");
        Long groupAcctId = acctGroup.getDynamicObject("accountbank").getLong("id");
        Long groupId = acctGroup.getLong("id");
        String curName = acctGroup.getDynamicObject("currency").getString("name");

        // 账户组的总额
        BigDecimal groupAmt = groupAmtMap.containsKey(groupId) ? groupAmtMap.get(groupId) : BigDecimal.ZERO;
        // 子账户的总额
        BigDecimal subSumAmt = subSumAmtMap.containsKey(groupId) ? subSumAmtMap.get(groupId) : BigDecimal.ZERO;

        Object[] arr = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            // Columns not handled here, such as acctid and bookdate, stay null in the summary row.
            switch (name) {
                case "currency":
                    arr[i] = curName;
                    break;
                case "org":
                    arr[i] = openOrgMap.get(groupAcctId);
                    break;
                case "bank":
                    arr[i] = bankCateMap.get(groupAcctId);
                    break;
                case "acctnumber":
                    arr[i] = groupAcctNumber;
                    break;
                case "amount":
                    // Example: with a group balance of 100 and sub-account sums of 40, amount is
                    // 140 when sonacctispool is true and 100 when it is false. The two components
                    // stay visible in their own columns either way.
                    arr[i] = sonacctispool ? groupAmt.add(subSumAmt) : groupAmt;
                    break;
                case "sort":
                    // Sort "1" and color "0" match the detail rows, so a group row sorts and
                    // renders like an ordinary account line.
                    arr[i] = "1";
                    break;
                case "color":
                    arr[i] = "0";
                    break;
                case "cur":
                    arr[i] = acctGroup.getDynamicObject("currency").getLong("id");
                    break;
                case "groupacctamount":
                    // 该账户组下账户的总余额
                    arr[i] = groupAmt;
                    break;
                case "subacctamoutsum":
                    // 该账户组下子账户的总余额
                    arr[i] = subSumAmt;
                    break;
                case "acctgroup":
                    arr[i] = acctGroup.getString("name");
                    break;
                default:
                    break;
            }
        }

        return arr;
    }

    /**
     * 汇总账户数据-根据币种
     *
     * @param rptCurrency        报表币种
     * @param balanceDate        余额日期
     * @param dataSet
     * @param sortFields         排序字段
     * @param exchangeRateTableId 汇率表
     * @return
     */
    public static DataSet queryByCurrency(DynamicObject rptCurrency, Date balanceDate, long orgId, DataSet dataSet,
        String[] sortFields, long exchangeRateTableId, String currencyUnit) {

        List<Object[]> curList = new ArrayList<>();
        Long rptCurId = rptCurrency.getLong("id");

        // After this call, amount and the group sums are divided by currencyUnit, and the report*
        // columns hold the values converted into the report currency.
        dataSet = getExChangeRateDs(dataSet, exchangeRateTableId, rptCurId, balanceDate, currencyUnit);

        Field[] fields = dataSet.getRowMeta().getFields();

        // 每种币种合计
        try (DataSet copy = dataSet.copy();
            DataSet curGroup = copy.groupBy(new String[] { "cur", "currency" }).sum("amount")
                .sum("groupacctamount").sum("subacctamoutsum").sum("reportgroupacctamount")
                .sum("reportsubacctamoutsum").sum("reportamount").finish()) {
            Iterator<Row> curIter = curGroup.iterator();

            BigDecimal amtTotal = BigDecimal.ZERO;
            BigDecimal groupAmtTotal = BigDecimal.ZERO;
            BigDecimal subSumAmtTotal = BigDecimal.ZERO;

            while (curIter.hasNext()) {
                Row row = curIter.next();
                // Cross-currency totals are accumulated from the report* columns only, because
                // these are in the single report currency.
                BigDecimal rowAmt = row.getBigDecimal("reportamount");
                BigDecimal rowGroupAmt = row.getBigDecimal("reportgroupacctamount");
                BigDecimal rowSubSumAmt = row.getBigDecimal("reportsubacctamoutsum");
                Object[] curArr = new Object[fields.length];

                for (int i = 0; i < fields.length; i++) {
                    String name = fields[i].getName();
                    switch (name) {
                        case "currency":
                            // The label is the currency name plus the localized subtotal text;
                            // color "1" marks subtotal rows.
                            curArr[i] = row.getString("currency") + " "
                                + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0", "tmc-mon-report");
                            break;
                        case "amount":
                            curArr[i] = row.getBigDecimal("amount");
                            break;
                        case "sort":
                            curArr[i] = "1";
                            break;
                        case "color":
                            curArr[i] = "1";
                            break;
                        case "cur":
                            curArr[i] = row.getLong("cur");
                            break;
                        case "groupacctamount":
                            curArr[i] = row.getBigDecimal("groupacctamount");
                            break;
                        case "subacctamoutsum":
                            curArr[i] = row.getBigDecimal("subacctamoutsum");
                            break;
                        case "reportamount":
                            curArr[i] = rowAmt;
                            break;
                        case "reportgroupacctamount":
                            curArr[i] = rowGroupAmt;
                            break;
                        case "reportsubacctamoutsum":
                            curArr[i] = rowSubSumAmt;
                            break;
                        default:
                            break;
                    }
                }

                curList.add(curArr);
                amtTotal = amtTotal.add(rowAmt);
                groupAmtTotal = groupAmtTotal.add(rowGroupAmt);
                subSumAmtTotal = subSumAmtTotal.add(rowSubSumAmt);

            }

            // 追加报表币种合计
            Object[] rptArr = new Object[fields.length];

            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                switch (name) {
                    case "currency":
                        rptArr[i] = ResManager.loadKDString("统计币种", "AccountMoneySumListDataPlugin_1", "tmc-mon-report") 
                            + " " 
                            + ResManager.loadKDString("合计", "AccountMoneySumListDataPlugin_2", "tmc-mon-report");
                        break;
                    case "reportamount":
                        rptArr[i] = amtTotal;
                        break;
                    case "sort":
                        rptArr[i] = "2";
                        break;
                    case "color":
                        rptArr[i] = "3";
                        break;
                    case "cur":
                        rptArr[i] = rptCurId;
                        break;
                    case "reportgroupacctamount":
                        rptArr[i] = groupAmtTotal;
                        break;
                    case "reportsubacctamoutsum":
                        rptArr[i] = subSumAmtTotal;
                        break;
                    default:
                        break;
                }
            }

            curList.add(rptArr);
        }

        try (DataSet totalDataSet = Algo.create("PoolMoneyService").createDataSet(curList, dataSet.getRowMeta())) {
            // statcurrency is the same constant, the report currency id as text, on every row.
            DataSet allData = dataSet.union(totalDataSet).addField(String.valueOf(rptCurId), "statcurrency");
            // sortFields must hold at least three names. Ordering by sort and then currency places
            // each currency's subtotal among that currency's detail rows.
            return allData.orderBy(new String[] { "sort", "currency", sortFields[0], sortFields[1], sortFields[2] });
        }
    }

    private static DataSet getExChangeRateDs(DataSet dataSet, Long exchangeRateTableId, Long rptCurId, Date balanceDate,
        String currencyUnit) {
        // 币种集合
        List<Long> currencyIdList = new ArrayList<>(10);
        // Collects the distinct currency ids so that rates are fetched only for currencies
        // actually present.
        try (DataSet currencySet = dataSet.copy().groupBy(new String[] { "cur" }).finish()) {
            currencySet.iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("cur")));
        }

        // Rates convert each listed currency into rptCurId as of balanceDate, using the given
        // exchange-rate table.
        DataSet exChangeDataSet = TmcBusinessBaseHelper.getExChangeDataSetByTable(exchangeRateTableId, currencyIdList, rptCurId, balanceDate);

        List<String> dataSetFields = new ArrayList<>(10);
        dataSetFields.addAll(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
        dataSetFields.addAll(Arrays.asList(exChangeDataSet.getRowMeta().getFieldNames()));

        // 账户币种关联转换币种
        return dataSet.leftJoin(exChangeDataSet).on("cur", "tarcurrency").select(dataSetFields.toArray(new String[] {})).finish()
            .addField("(groupacctamount*rate)/" + currencyUnit, "reportgroupacctamount")
            .addField("(subacctamoutsum*rate)/" + currencyUnit, "reportsubacctamoutsum")
            .addField("(amount*rate)/" + currencyUnit, "reportamount")
            .updateField("amount", "amount/" + currencyUnit)
            .updateField("groupacctamount", "groupacctamount/" + currencyUnit)
            .updateField("subacctamoutsum", "subacctamoutsum/" + currencyUnit);
    }

    /**
     * 统计数据-根据类型
     *
     * @param calcStyle   类型
     * @param balanceDate 余额日期
     * @param dataSet
     * @param sortFields  排序字段
     * @return
     */
    public static DataSet queryByOthers(String calcStyle, DynamicObject reportCurrency, Date balanceDate, String[] sortFields,
        long orgId, DataSet dataSet, long exchangeRateTableId, String currencyUnit) {

        Long rptCurId = reportCurrency.getLong("id");

        // Same conversion and unit scaling as queryByCurrency; calcStyle must name a column of the
        // resulting dataset.
        dataSet = getExChangeRateDs(dataSet, exchangeRateTableId, rptCurId, balanceDate, currencyUnit);
        Field[] fields = dataSet.getRowMeta().getFields();

        Map<String, BigDecimal[]> calcAmtMap = new HashMap<>();
        List<Object[]> calcTotalList = new ArrayList<>(10);
        // Groups by currency and by the chosen style column, so each style value gets one subtotal
        // row per currency.
        try (DataSet copy = dataSet.copy();
            DataSet calcGroup =
                copy.groupBy(new String[] { "cur", "currency", calcStyle }).sum("amount").sum("groupacctamount")
                    .sum("subacctamoutsum").sum("reportgroupacctamount").sum("reportsubacctamoutsum")
                    .sum("reportamount").finish()) {
            Iterator<Row> calcIter = calcGroup.iterator();

            while (calcIter.hasNext()) {

                Row row = calcIter.next();
                String rowStyle = row.getString(calcStyle);
                BigDecimal rowAmt = row.getBigDecimal("reportamount");
                BigDecimal rowGroupAmt = row.getBigDecimal("reportgroupacctamount");
                BigDecimal rowSubSumAmt = row.getBigDecimal("reportsubacctamoutsum");

                Object[] calcTotalArr = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    String name = fields[i].getName();
                    switch (name) {
                        case "currency":
                            calcTotalArr[i] = row.getString("currency") + " "
                                + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0", "tmc-mon-report");
                            break;
                        case "amount":
                            calcTotalArr[i] = row.getBigDecimal("amount");
                            break;
                        case "sort":
                            calcTotalArr[i] = "1";
                            break;
                        case "color":
                            calcTotalArr[i] = "1";
                            break;
                        case "cur":
                            calcTotalArr[i] = row.getLong("cur");
                            break;
                        case "groupacctamount":
                            calcTotalArr[i] = row.getBigDecimal("groupacctamount");
                            break;
                        case "subacctamoutsum":
                            calcTotalArr[i] = row.getBigDecimal("subacctamoutsum");
                            break;
                        case "reportamount":
                            calcTotalArr[i] = rowAmt;
                            break;
                        case "reportgroupacctamount":
                            calcTotalArr[i] = rowGroupAmt;
                            break;
                        case "reportsubacctamoutsum":
                            calcTotalArr[i] = rowSubSumAmt;
                            break;
                        default:
                            break;
                    }
                    // The style column keeps the group's value after the switch, even when
                    // calcStyle coincides with a column the switch already set.
                    if (calcStyle.equals(name)) {
                        calcTotalArr[i] = rowStyle;
                    }
                }

                calcTotalList.add(calcTotalArr);

                // 按统计类型累计报表币种余额
                BigDecimal[] calcAmts = new BigDecimal[3];
                if (calcAmtMap.containsKey(rowStyle)) {
                    calcAmts = calcAmtMap.get(rowStyle);
                    calcAmts[0] = calcAmts[0].add(rowAmt);
                    calcAmts[1] = calcAmts[1].add(rowGroupAmt);
                    calcAmts[2] = calcAmts[2].add(rowSubSumAmt);
                }
                else {
                    calcAmts[0] = rowAmt;
                    calcAmts[1] = rowGroupAmt;
                    calcAmts[2] = rowSubSumAmt;
                }
                calcAmtMap.put(rowStyle, calcAmts);
            }
        }

        // 追加各统计类型小计
        BigDecimal amtTotal = BigDecimal.ZERO;
        BigDecimal groupAmtTotal = BigDecimal.ZERO;
        BigDecimal subSumAmtTotal = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal[]> calcAmt : calcAmtMap.entrySet()) {

            String calcKey = calcAmt.getKey();
            BigDecimal[] amtArr = calcAmt.getValue();

            BigDecimal styleAmt = amtArr[0];
            BigDecimal groupAmt = amtArr[1];
            BigDecimal subSumAmt = amtArr[2];

            amtTotal = amtTotal.add(styleAmt);
            groupAmtTotal = groupAmtTotal.add(groupAmt);
            subSumAmtTotal = subSumAmtTotal.add(subSumAmt);

            Object[] styleArr = new Object[fields.length];

            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                switch (name) {
                    case "reportamount":
                        styleArr[i] = styleAmt;
                        break;
                    case "sort":
                        styleArr[i] = "1";
                        break;
                    case "color":
                        styleArr[i] = "2";
                        break;
                    case "cur":
                        styleArr[i] = rptCurId;
                        break;
                    case "reportgroupacctamount":
                        styleArr[i] = groupAmt;
                        break;
                    case "reportsubacctamoutsum":
                        styleArr[i] = subSumAmt;
                        break;
                    default:
                        break;
                }

                if (calcStyle.equals(name)) {
                    // A null style value gets a label of just a space and the subtotal text.
                    styleArr[i] = calcKey == null
                        ? " " 
                            + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0", "tmc-mon-report")
                        : calcKey 
                            + " " 
                            + ResManager.loadKDString("小计", "AccountMoneySumListDataPlugin_0", "tmc-mon-report");
                }
            }

            calcTotalList.add(styleArr);
        }

        // 追加报表币种合计
        Object[] reportArr = new Object[fields.length];

        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            switch (name) {
                case "currency":
                    reportArr[i] = ResManager.loadKDString("统计币种", "AccountMoneySumListDataPlugin_1", "tmc-mon-report") 
                        + " " 
                        + ResManager.loadKDString("合计", "AccountMoneySumListDataPlugin_2", "tmc-mon-report");
                    break;
                case "reportamount":
                    reportArr[i] = amtTotal;
                    break;
                case "sort":
                    reportArr[i] = "2";
                    break;
                case "color":
                    reportArr[i] = "3";
                    break;
                case "cur":
                    reportArr[i] = rptCurId;
                    break;
                case "reportgroupacctamount":
                    reportArr[i] = groupAmtTotal;
                    break;
                case "reportsubacctamoutsum":
                    reportArr[i] = subSumAmtTotal;
                    break;
                default:
                    break;
            }
        }
        calcTotalList.add(reportArr);

        try (DataSet totalDataSet = Algo.create("PoolMoneyService").createDataSet(calcTotalList, dataSet.getRowMeta())) {
            return dataSet.union(totalDataSet)
                .addField(String.valueOf(rptCurId), "statcurrency")
                .orderBy(new String[] { "sort", calcStyle, "currency", sortFields[1], sortFields[2] });
        }
    }

    /**
     * Returns a zero-row dataset with the FIELDS and DATA_TYPES layout. The detail methods use it
     * so that callers never receive null from them.
     */
    public static DataSet createEmptyDataSet() {
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATA_TYPES);
        return Algo.create("PoolMoneyService.createEmptyDataSet").createDataSet(new ArrayList<>(), rowMeta);
    }
}
