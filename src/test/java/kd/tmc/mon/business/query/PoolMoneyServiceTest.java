/*
 * Tests PoolMoneyService against the sample store, checking account selection, balance reading per
 * source, the pool and out-of-pool split, group rows and the two report shapes. Most checks turn a
 * dataset into "|"-joined strings and sort them, so row order does not matter. The report tests
 * use lines() without sorting because there the order of detail, subtotal and total rows is part
 * of the result. Each test reloads the store first, since one test edits the loaded group
 * entities.
 */
package kd.tmc.mon.business.query;

import static kd.tmc.mon.business.query.PoolMoneyService.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

/** Runs PoolMoneyService on the stand-in store loaded from example/pool-sample.json, balance date 2026-12-15. */
class PoolMoneyServiceTest {
    /**
     * An empty collection passed as the currencies or banks argument; the tests use it where no
     * currency or bank narrows the result.
     */
    private static final DynamicObjectCollection ALL = new DynamicObjectCollection();
    private static final List<Long> ORGS = List.of(1L, 2L);
    /**
     * The accounts queryAcctIds keeps for orgs 1 and 2 with inner accounts allowed, reused as the
     * account list of the balance queries.
     */
    private static final List<Long> USABLE = List.of(101L, 102L, 103L, 104L, 107L, 108L);
    /**
     * The pool map as the example program builds it: group 1's account 108 and its sub-accounts
     * 101 and 107, all in currency 1.
     */
    private static final Map<Long, Set<Long>> POOL = Map.of(108L, Set.of(1L), 101L, Set.of(1L), 107L, Set.of(1L));
    private Date date;

    /**
     * The reload matters because queryAcctGroupsDropsInnerSubAccountsAndKeepsAGroupWithNone clears
     * the group entries in the store. Without it, a later test would see group 1 with no
     * sub-accounts.
     */
    @BeforeEach
    void load() throws Exception {
        EntityStore.load(Path.of("example/pool-sample.json"));
        date = new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-15");
    }

    @Test
    void queryAcctIdsKeepsOpenUsableAccountsOfTheOrgs() {
        // 105 is closed, 106 virtual
        assertEquals(Set.copyOf(USABLE), queryAcctIds(ALL, ALL, ORGS, true));
    }

    @Test
    void queryAcctIdsFiltersByStrategyCurrencyBankAndInnerAccount() {
        // without orgs, ctrlstrategy 5 and status C: 103 has status B, 104 ctrlstrategy 2
        assertEquals(Set.of(101L, 102L, 107L, 108L), queryAcctIds(ALL, ALL, List.of(), true));
        // 102 holds CNY and USD, 103 USD only
        assertEquals(Set.of(102L, 103L), queryAcctIds(byId("bd_currency", 2L), ALL, ORGS, true));
        // Bank category 2 keeps only 102, 104 and 107 of the usable accounts.
        assertEquals(Set.of(102L, 104L, 107L), queryAcctIds(ALL, byId("bd_bankcate", 2L), ORGS, true));
        // With inner=false, 107 drops out of USABLE, so 107 is the inner account.
        assertEquals(Set.of(101L, 102L, 103L, 104L, 108L), queryAcctIds(ALL, ALL, ORGS, false));
    }

    @Test
    void queryAcctGroupsMapsEnabledGroupsToTheirSubAccounts() {
        // With inner accounts allowed, group 1 is the only key and holds sub-accounts 101 and 107.
        Map<DynamicObject, Set<Long>> groups = queryAcctGroups(ALL, ALL, ORGS, true);
        assertEquals(List.of(1L), groups.keySet().stream().map(g -> g.getLong("id")).toList());
        assertEquals(List.of(Set.of(101L, 107L)), List.copyOf(groups.values()));
    }

    @Test
    void queryAcctGroupsDropsInnerSubAccountsAndKeepsAGroupWithNone() {
        // Without inner accounts the group keeps only 101. After its entries are cleared, the
        // group still appears, mapped to an empty set.
        assertEquals(List.of(Set.of(101L)), List.copyOf(queryAcctGroups(ALL, ALL, ORGS, false).values()));
        EntityStore.find("fca_acctgroup", null).forEach(g -> g.getDynamicObjectCollection("entrys").clear());
        assertEquals(List.of(Set.of()), List.copyOf(queryAcctGroups(ALL, ALL, ORGS, true).values()));
    }

    /**
     * "bankjournal" gives every journal row up to the date, here two rows per account.
     * "bankbalance" gives one row per account.
     */
    @Test
    void queryBalanceDataSetReadsTheChosenEntityUpToTheBalanceDate() {
        List<Long> ids = List.of(101L, 104L);
        String[] fields = { "acctid", "currency", "org", "bank", "acctnumber", "amount", "bookdate" };
        assertEquals(List.of("101|CNY|Org A|Bank Alpha|A-101|1000|2026-11-30", "101|CNY|Org A|Bank Alpha|A-101|1200|2026-12-10",
            "104|CNY|Org B|Bank Beta|A-104|400|2026-11-30", "104|CNY|Org B|Bank Beta|A-104|450|2026-12-10"),
            sorted(queryBalanceDataSet("bankjournal", date, ALL, ALL, ORGS, ids), fields));
        assertEquals(List.of("101|CNY|Org A|Bank Alpha|A-101|1210|2026-12-10", "104|CNY|Org B|Bank Beta|A-104|460|2026-12-10"),
            sorted(queryBalanceDataSet("bankbalance", date, ALL, ALL, ORGS, ids), fields));
    }

    @Test
    void directconnacctReadsDirectAccountsFromBankBalanceAndTheOthersFromTheJournal() {
        // 101 finorgtype 1, 102 finorgtype 3, 103 a bank interface: bank balance; 104 none of them: journal
        assertEquals(List.of("101|1210", "102|310", "102|510", "103|220", "104|400", "104|450"),
            sorted(queryBalanceDataSet("directconnacct", date, ALL, ALL, ORGS, List.of(101L, 102L, 103L, 104L)), "acctid", "amount"));
        assertEquals(List.of("104|400", "104|450"),
            sorted(queryBalanceDataSet("directconnacct", date, ALL, ALL, ORGS, List.of(104L)), "acctid", "amount"));
        assertEquals(List.of("103|220"),
            sorted(queryBalanceDataSet("directconnacct", date, ALL, ALL, ORGS, List.of(103L)), "acctid", "amount"));
    }

    @Test
    void balanceQueryFiltersCurrencyAndGivesNullWithoutAccountsOrAKnownSource() {
        // Currency 2 keeps only the USD rows, 310 on 102 and 220 on 103.
        assertEquals(List.of("102|310", "103|220"),
            sorted(queryBalanceDataSet("bankbalance", date, byId("bd_currency", 2L), ALL, ORGS, USABLE), "acctid", "amount"));
        // An empty account list and an unknown source both give null, not an empty dataset.
        assertNull(queryBalanceDataSet("bankjournal", date, ALL, ALL, ORGS, List.of()));
        assertNull(queryBalanceDataSet("ledger", date, ALL, ALL, ORGS, USABLE));
    }

    @Test
    void queryCurrencyDataSetReadsTheCurrencyOfEachSource() {
        // 102 from bank balance, 104 from the journal
        assertEquals(List.of("1", "1", "1", "2"),
            sorted(queryCurrencyDataSet("directconnacct", date, ALL, ORGS, List.of(102L, 104L)), "currency"));
    }

    @Test
    void getDetailDataSetKeepsTheLatestRowPerAccountAndCurrency() {
        DataSet balance = queryBalanceDataSet("bankjournal", date, ALL, ALL, ORGS, USABLE);
        // Of 101's journal rows dated 2026-11-30 (1000) and 2026-12-10 (1200), only the 1200 row
        // stays.
        assertEquals(List.of("101|1|1200", "102|1|500", "102|2|300", "103|2|200", "104|1|450", "107|1|70", "108|1|2000"),
            sorted(getDetailDataSet(balance, Set.copyOf(USABLE)), "acctid", "cur", "amount"));
    }

    @Test
    void emptyInputGivesEmptyDetailDataSetsOfThirteenColumns() {
        DataSet balance = queryBalanceDataSet("bankjournal", date, ALL, ALL, ORGS, USABLE);
        // Both overloads are covered, with a null balance and with an empty id set. Each must
        // still carry the full 13-column layout, so that later unions and joins find their fields.
        for (DataSet empty : List.of(getDetailDataSet(null, Set.of(101L)), getDetailDataSet(balance, Set.of()),
            getDetailDataSet(null, Set.of(101L), POOL)[0], getDetailDataSet(balance, Set.of(), POOL)[1])) {
            assertEquals(List.of(), sorted(empty, "acctid"));
            assertEquals(13, empty.getRowMeta().getFields().length);
        }
    }

    @Test
    void getDetailDataSetPutsARowInThePoolOnlyForItsAccountAndCurrency() {
        DataSet balance = queryBalanceDataSet("bankjournal", date, ALL, ALL, ORGS, List.of(102L, 104L));
        // 102 is pooled in currency 1 only, so its currency-2 row goes out of the pool. 104's pool
        // currency 2 does not match its row's currency 1, so that row goes out too.
        DataSet[] split = getDetailDataSet(balance, Set.of(102L, 104L), Map.of(102L, Set.of(1L), 104L, Set.of(2L)));
        assertEquals(List.of("102|1|500"), sorted(split[0], "acctid", "cur", "amount"));
        assertEquals(List.of("102|2|300", "104|1|450"), sorted(split[1], "acctid", "cur", "amount"));
    }

    @Test
    void getAcctGroupDataSetGivesOneRowPerGroupWithOrWithoutItsSubAccounts() {
        Map<DynamicObject, Set<Long>> groups = queryAcctGroups(ALL, ALL, ORGS, true);
        DataSet inPool = getDetailDataSet(queryBalanceDataSet("directconnacct", date, ALL, ALL, ORGS, USABLE), Set.copyOf(USABLE), POOL)[0];
        String[] fields = { "acctgroup", "org", "bank", "acctnumber", "currency", "cur", "amount", "groupacctamount", "subacctamoutsum" };
        // group account 108 has 2100; sub-accounts 101 (1210) and 107 (70, from the journal)
        assertEquals(List.of("Pool Group 1|Org A|Bank Alpha|A-108|CNY|1|3380|2100|1280"),
            sorted(getAcctGroupDataSet(true, groups, inPool.copy(), inPool.copy()), fields));
        // With sonpool false, amount stays at the group's own 2100, but subacctamoutsum still
        // reports 1280.
        assertEquals(List.of("Pool Group 1|Org A|Bank Alpha|A-108|CNY|1|2100|2100|1280"),
            sorted(getAcctGroupDataSet(false, groups, inPool.copy(), inPool), fields));
    }

    @Test
    void getGroupIdBySubAcctIdMatchesTheSubAccountInTheGroupCurrency() {
        Map<DynamicObject, Set<Long>> groups = queryAcctGroups(ALL, ALL, ORGS, true);
        // 101 belongs to group 1 only in currency 1. Another currency, or an account outside every
        // group, gives null.
        assertEquals(1L, getGroupIdBySubAcctId(groups, 101L, 1L));
        assertNull(getGroupIdBySubAcctId(groups, 101L, 2L));
        assertNull(getGroupIdBySubAcctId(groups, 102L, 1L));
    }

    @Test
    void queryByCurrencyConvertsAndAddsSubtotalsAndAGrandTotal() {
        String[] fields = { "currency", "acctnumber", "amount", "reportamount", "sort", "color" };
        // Rate table 1 turns USD 310 into 2232, a rate of 7.2. Subtotals carry "小计" after the
        // currency name, with color 1. The grand total carries sort 2 and color 3. Its 8156 is
        // 4340 + 3816, summed in the report currency only, so its amount is null.
        assertEquals(List.of("CNY|A-108|3380|3380|1|0", "CNY|A-102|510|510|1|0", "CNY|A-104|450|450|1|0", "CNY 小计|null|4340|4340|1|1",
            "USD|A-102|310|2232|1|0", "USD|A-103|220|1584|1|0", "USD 小计|null|530|3816|1|1", "统计币种 合计|null|null|8156|2|3"),
            lines(queryByCurrency(byId("bd_currency", 1L).get(0), date, 1L, reportData(), new String[] { "org", "bank", "acctnumber" }, 1L, "1"),
                fields));
        // a unit of 1000 divides the amounts, before and after the rate
        assertEquals(List.of("CNY|A-108|3.38|3.38|1|0", "CNY|A-102|0.51|0.51|1|0", "CNY|A-104|0.45|0.45|1|0", "CNY 小计|null|4.34|4.34|1|1",
            "USD|A-102|0.31|2.232|1|0", "USD|A-103|0.22|1.584|1|0", "USD 小计|null|0.53|3.816|1|1", "统计币种 合计|null|null|8.156|2|3"),
            lines(queryByCurrency(byId("bd_currency", 1L).get(0), date, 1L, reportData(), new String[] { "org", "bank", "acctnumber" }, 1L,
                "1000"), fields));
    }

    @Test
    void queryByOthersAddsSubtotalsPerCurrencyWithinEachValueThenPerValue() {
        // Rows are grouped by bank. Inside each bank, per-currency subtotals have color 1, then a
        // bank subtotal in the report currency has color 2. Bank Alpha gives 3380 + 1584 = 4964
        // and Bank Beta 960 + 2232 = 3192. The final row, with a null bank and color 3, totals
        // 8156.
        assertEquals(List.of("Bank Alpha|CNY|A-108|3380|0", "Bank Alpha|CNY 小计|null|3380|1", "Bank Alpha|USD|A-103|1584|0",
            "Bank Alpha|USD 小计|null|1584|1", "Bank Alpha 小计|null|null|4964|2",
            "Bank Beta|CNY|A-102|510|0", "Bank Beta|CNY|A-104|450|0", "Bank Beta|CNY 小计|null|960|1", "Bank Beta|USD|A-102|2232|0",
            "Bank Beta|USD 小计|null|2232|1", "Bank Beta 小计|null|null|3192|2", "null|统计币种 合计|null|8156|3"),
            lines(queryByOthers("bank", byId("bd_currency", 1L).get(0), date, new String[] { "org", "bank", "acctnumber" }, 1L, reportData(),
                1L, "1"), "bank", "currency", "acctnumber", "reportamount", "color"));
    }

    /** The out-of-pool rows and the group rows of the sample, as the report plug-in joins them. */
    private DataSet reportData() {
        DataSet[] split = getDetailDataSet(queryBalanceDataSet("directconnacct", date, ALL, ALL, ORGS, USABLE), Set.copyOf(USABLE), POOL);
        // The pooled rows go to getAcctGroupDataSet twice, once as a copy, and the group rows are
        // then appended to the out-of-pool rows.
        return split[1].union(getAcctGroupDataSet(true, queryAcctGroups(ALL, ALL, ORGS, true), split[0], split[0].copy()));
    }

    private static DynamicObjectCollection byId(String entity, Long id) {
        return QueryServiceHelper.query(entity, "id,name", new QFilter[] { new QFilter("id", "=", id) });
    }

    private static List<String> sorted(DataSet dataSet, String... fields) {
        List<String> lines = new ArrayList<>(lines(dataSet, fields));
        // A null comparator sorts the strings in natural order.
        lines.sort(null);
        return lines;
    }

    /** Each row as its fields' values joined by "|"; amounts without trailing zeros, dates as yyyy-MM-dd. */
    private static List<String> lines(DataSet dataSet, String... fields) {
        List<String> lines = new ArrayList<>();
        dataSet.iterator().forEachRemaining(row -> {
            StringJoiner line = new StringJoiner("|");
            for (String field : fields) {
                Object v = row.get(field);
                // stripTrailingZeros alone would print 1200 as 1.2E+3, so toPlainString follows to
                // keep 1200.
                line.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                    : v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) v) : String.valueOf(v));
            }
            lines.add(line.toString());
        });
        return lines;
    }
}
