/*
 * Aggregates a list of sales into report rows and then orders those rows. Rows can be grouped by
 * item, by item plus strength or brand, or by drug class. They can be ordered by name, sales
 * amount, quantity or profit. For each sale, filterReport looks up the current supply item through
 * the read-only database and asks getSaleCost for a unit cost. It then folds the sale into the
 * first existing row it matches, or starts a new row with it. Rows are the input Sale objects
 * themselves, changed in place: amount and quantity become group totals, and the snapshot's
 * preferred supplier cost holds the group's total cost, which the sort step reads back to compute
 * profit.
 */
package com.dravatec.utilities;

import android.text.TextUtils;
import android.util.Log;

import com.dravatec.classes.FilteringSaleReport;
import com.dravatec.classes.Sale;
import com.dravatec.classes.SortingSalesReport;
import com.dravatec.classes.SupplyItem;
import com.dravatec.database.ReadOnlyDatabaseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds only static methods and no fields, so separate calls share no state.
 */
public class SalesReportUtils {

    /**
     * Returns a new list of grouped rows sorted by sortingSalesReport. The input list is not
     * reordered, but its Sale objects are modified and shared with the result. An empty input
     * yields an empty list. A null filteringSaleReport throws NullPointerException at the enum
     * switch. A filter value not listed in the switch adds nothing, so the result is empty.
     */
    public static List<Sale> filterReport(List<Sale> reportSales,
                                          final SortingSalesReport sortingSalesReport,
                                          final FilteringSaleReport filteringSaleReport,
                                          ReadOnlyDatabaseHandler db
    ) {

        // Rows in order of first appearance. Each row keeps the first sale's id, name and other
        // snapshot fields; later merges change only its amount, total cost and quantity.
        List<Sale> sales = new ArrayList<Sale>();
        // Reassigned for each input sale and passed to getSaleCost, which accepts a null item.
        SupplyItem item;

        // Sales matching an already grouped entry are merged into it: amounts, total costs and quantities are summed.
        switch (filteringSaleReport) {

            // Groups by item: a sale merges into a row with the same supply item id or the same
            // snapshot name.
            case ItemNameOnly:
                for (Sale sale : reportSales) {
                    // One database lookup per input sale, done before the branch so every path
                    // below has the item for getSaleCost.
                    item = db.getSupplyItem(sale.getSupplyItemId());
                    // The first sale always starts a row, since there is nothing yet to match
                    // against.
                    if (sales.isEmpty()) {
                        Double price = sale.getAmount();
                        // getSaleCost must run before the snapshot cost is overwritten on the next
                        // lines. When the item is missing it falls back to that snapshot field,
                        // which still holds a unit cost at this point.
                        Double cost = getSaleCost(sale, item);
                        sale.setAmount(price);
                        // From here the snapshot's cost field holds a total rather than a unit
                        // cost: a sale of quantity 4 with unit cost 2.5 stores 10.0.
                        sale.getSupplyItemSnapshot().setPreferredSupplierItemCost((cost) * sale.getSupplyQuantity());
                        sales.add(sale);
                    } else {
                        boolean needToAdd = true;
                        // Rows are checked in creation order and the first match absorbs the sale,
                        // so each sale lands in at most one row. The scan makes the work grow with
                        // rows times sales.
                        for (Sale sale2 : sales) {
                            // Either test alone merges, so items with different ids but an
                            // identical name end up in one row.
                            if ((sale.getSupplyItemId().equals(sale2.getSupplyItemId())) || sale.getSupplyItemSnapshot().getName().equals(sale2.getSupplyItemSnapshot().getName())) {
                                Double price = sale.getAmount();
                                Double cost = getSaleCost(sale, item);
                                Double price2 = sale2.getAmount();
                                // A missing total on the row counts as 0.
                                Double cost2 = (sale2.getSupplyItemSnapshot().getPreferredSupplierItemCost() == null) ? 0 : sale2.getSupplyItemSnapshot().getPreferredSupplierItemCost();
                                Double quantity = sale2.getSupplyQuantity();
                                // Example: a row with amount 10, total cost 6 and quantity 2
                                // absorbs a sale with amount 5, quantity 1 and unit cost 3. The
                                // row becomes amount 15, total cost 3 × 1 + 6 = 9 and quantity 3.
                                // The absorbed sale is not added to the result.
                                sale2.setAmount(price + price2);
                                sale2.getSupplyItemSnapshot().setPreferredSupplierItemCost((cost * sale.getSupplyQuantity()) + cost2);
                                sale2.setSupplyQuantity(quantity + sale.getSupplyQuantity());
                                needToAdd = false;
                                break;
                            }
                        }
                        // No row matched, so this sale starts a new row by the same steps as the
                        // first sale.
                        if (needToAdd) {
                            Double price = sale.getAmount();
                            Double cost = getSaleCost(sale, item);
                            sale.setAmount(price);
                            sale.getSupplyItemSnapshot().setPreferredSupplierItemCost((cost) * sale.getSupplyQuantity());
                            sales.add(sale);
                        }
                    }
                }
                break;
            // Groups by item and strength: a sale merges on the same id, or on the same name with
            // an equal non-null strength.
            case ItemNameStrenght:
                for (Sale sale : reportSales) {
                    item = db.getSupplyItem(sale.getSupplyItemId());
                    if (sales.isEmpty()) {
                        Double price = sale.getAmount();
                        Double cost = getSaleCost(sale, item);
                        sale.setAmount(price);
                        sale.getSupplyItemSnapshot().setPreferredSupplierItemCost((cost) * sale.getSupplyQuantity());
                        sales.add(sale);
                    } else {
                        boolean needToAdd = true;
                        for (Sale sale2 : sales) {
                            // A matching id merges regardless of strength; the name-and-strength
                            // test applies only when the ids differ.
                            if (sale.getSupplyItemId().equals(sale2.getSupplyItemId())) {
                                Double price = sale.getAmount();
                                Double cost = getSaleCost(sale, item);
                                Double price2 = sale2.getAmount();
                                Double cost2 = (sale2.getSupplyItemSnapshot().getPreferredSupplierItemCost() == null) ? 0 : sale2.getSupplyItemSnapshot().getPreferredSupplierItemCost();
                                Double quantity = sale2.getSupplyQuantity();
                                sale2.setAmount(price + price2);
                                sale2.getSupplyItemSnapshot().setPreferredSupplierItemCost((cost * sale.getSupplyQuantity()) + cost2);
                                sale2.setSupplyQuantity(quantity + sale.getSupplyQuantity());
                                needToAdd = false;
                                break;
                            } else if (sale.getSupplyItemSnapshot().getName().equals(sale2.getSupplyItemSnapshot().getName())) {
                                // The incoming sale's strength must be non-null and equal to the
                                // row's. A sale with null strength therefore never joins a row by
                                // name, only through a matching id. When names match but strengths
                                // differ, the scan continues with later rows.
                                if ((sale.getSupplyItemSnapshot().getStrength() != null) &&
                                        sale.getSupplyItemSnapshot().getStrength().equals(sale2.getSupplyItemSnapshot().getStrength())
                                        ) {
                                    Double price = sale.getAmount();
                                    Double cost = getSaleCost(sale, item);
                                    Double price2 = sale2.getAmount();
                                    Double cost2 = (sale2.getSupplyItemSnapshot().getPreferredSupplierItemCost() == null) ? 0 : sale2.getSupplyItemSnapshot().getPreferredSupplierItemCost();
                                    Double quantity = sale2.getSupplyQuantity();
                                    sale2.setAmount(price + price2);
                                    sale2.getSupplyItemSnapshot().setPreferredSupplierItemCost((cost * sale.getSupplyQuantity()) + cost2);
                                    sale2.setSupplyQuantity(quantity + sale.getSupplyQuantity());
                                    needToAdd = false;
                                    break;
                                }
                            }
                        }
                        if (needToAdd) {
                            Double price = sale.getAmount();
                            Double cost = getSaleCost(sale, item);
                            sale.setAmount(price);
                            sale.getSupplyItemSnapshot().setPreferredSupplierItemCost((cost) * sale.getSupplyQuantity());
                            sales.add(sale);
                        }
                    }
                }
                break;

            // Groups by item and brand: a sale merges on the same id, or on the same name with an
            // equal non-null brand.
            case ItemNameBrand:
                for (Sale sale : reportSales) {
                    item = db.getSupplyItem(sale.getSupplyItemId());
                    if (sales.isEmpty()) {
                        Double price = sale.getAmount();
                        Double cost = getSaleCost(sale, item);
                        sale.setAmount(price);
                        sale.getSupplyItemSnapshot().setPreferredSupplierItemCost((cost) * sale.getSupplyQuantity());
                        sales.add(sale);
                    } else {
                        boolean needToAdd = true;
                        for (Sale sale2 : sales) {
                            if (sale.getSupplyItemId().equals(sale2.getSupplyItemId())) {
                                Double price = sale.getAmount();
                                Double cost = getSaleCost(sale, item);
                                Double price2 = sale2.getAmount();
                                Double cost2 = (sale2.getSupplyItemSnapshot().getPreferredSupplierItemCost() == null) ? 0 : sale2.getSupplyItemSnapshot().getPreferredSupplierItemCost();
                                Double quantity = sale2.getSupplyQuantity();
                                sale2.setAmount(price + price2);
                                sale2.getSupplyItemSnapshot().setPreferredSupplierItemCost((cost * sale.getSupplyQuantity()) + cost2);
                                sale2.setSupplyQuantity(quantity + sale.getSupplyQuantity());
                                needToAdd = false;
                                break;
                            } else if (sale.getSupplyItemSnapshot().getName().equals(sale2.getSupplyItemSnapshot().getName())) {
                                // A null brand on the incoming sale prevents a name match.
                                // Differing brands move the scan on to later rows.
                                if ((sale.getSupplyItemSnapshot().getBrand() != null) &&
                                        sale.getSupplyItemSnapshot().getBrand().equals(sale2.getSupplyItemSnapshot().getBrand())
                                        ) {
                                    Double price = sale.getAmount();
                                    Double cost = getSaleCost(sale, item);
                                    Double price2 = sale2.getAmount();
                                    Double cost2 = (sale2.getSupplyItemSnapshot().getPreferredSupplierItemCost() == null) ? 0 : sale2.getSupplyItemSnapshot().getPreferredSupplierItemCost();
                                    Double quantity = sale2.getSupplyQuantity();
                                    sale2.setAmount(price + price2);
                                    sale2.getSupplyItemSnapshot().setPreferredSupplierItemCost((cost * sale.getSupplyQuantity()) + cost2);
                                    sale2.setSupplyQuantity(quantity + sale.getSupplyQuantity());
                                    needToAdd = false;
                                    break;
                                }
                            }
                        }
                        if (needToAdd) {
                            Double price = sale.getAmount();
                            Double cost = getSaleCost(sale, item);
                            sale.setAmount(price);
                            sale.getSupplyItemSnapshot().setPreferredSupplierItemCost((cost) * sale.getSupplyQuantity());
                            sales.add(sale);
                        }
                    }
                }
                break;

            // Groups by item, strength and brand together: a name match also needs both attributes
            // to agree.
            case ItemNameStrenghtBrand:
                for (Sale sale : reportSales) {
                    item = db.getSupplyItem(sale.getSupplyItemId());
                    if (sales.isEmpty()) {
                        Double price = sale.getAmount();
                        Double cost = getSaleCost(sale, item);
                        sale.setAmount(price);
                        sale.getSupplyItemSnapshot().setPreferredSupplierItemCost((cost) * sale.getSupplyQuantity());
                        sales.add(sale);
                    } else {
                        boolean needToAdd = true;
                        for (Sale sale2 : sales) {
                            if (sale.getSupplyItemId().equals(sale2.getSupplyItemId())) {
                                Double price = sale.getAmount();
                                Double cost = getSaleCost(sale, item);
                                Double price2 = sale2.getAmount();
                                Double cost2 = (sale2.getSupplyItemSnapshot().getPreferredSupplierItemCost() == null) ? 0 : sale2.getSupplyItemSnapshot().getPreferredSupplierItemCost();
                                Double quantity = sale2.getSupplyQuantity();
                                sale2.setAmount(price + price2);
                                sale2.getSupplyItemSnapshot().setPreferredSupplierItemCost((cost * sale.getSupplyQuantity()) + cost2);
                                sale2.setSupplyQuantity(quantity + sale.getSupplyQuantity());
                                needToAdd = false;
                                break;
                            } else if (sale.getSupplyItemSnapshot().getName().equals(sale2.getSupplyItemSnapshot().getName())) {
                                // Brand and strength must both be non-null on the incoming sale
                                // and equal to the row's. A mismatch in either keeps the scan
                                // going.
                                if (
                                        (sale.getSupplyItemSnapshot().getBrand() != null) &&
                                                sale.getSupplyItemSnapshot().getBrand().equals(sale2.getSupplyItemSnapshot().getBrand()) &&
                                                (sale.getSupplyItemSnapshot().getStrength() != null) &&
                                                sale.getSupplyItemSnapshot().getStrength().equals(sale2.getSupplyItemSnapshot().getStrength())
                                        ) {
                                    Double price = sale.getAmount();
                                    Double cost = getSaleCost(sale, item);
                                    Double price2 = sale2.getAmount();
                                    Double cost2 = (sale2.getSupplyItemSnapshot().getPreferredSupplierItemCost() == null) ? 0 : sale2.getSupplyItemSnapshot().getPreferredSupplierItemCost();
                                    Double quantity = sale2.getSupplyQuantity();
                                    sale2.setAmount(price + price2);
                                    sale2.getSupplyItemSnapshot().setPreferredSupplierItemCost(cost * sale.getSupplyQuantity() + cost2);
                                    sale2.setSupplyQuantity(quantity + sale.getSupplyQuantity());
                                    needToAdd = false;
                                    break;
                                }
                            }
                        }
                        if (needToAdd) {
                            Double price = sale.getAmount();
                            Double cost = getSaleCost(sale, item);
                            sale.setAmount(price);
                            sale.getSupplyItemSnapshot().setPreferredSupplierItemCost((cost) * sale.getSupplyQuantity());
                            sales.add(sale);
                        }

                    }
                }
                break;
            // Rows stand for drug classes, but each row is still the first Sale seen for its
            // class. Its name and id therefore describe that one sale, not the whole class.
            case DrugClass:
                for (Sale sale : reportSales) {
                    item = db.getSupplyItem(sale.getSupplyItemId());
                    if (sales.isEmpty()) {
                        Double price = sale.getAmount();
                        Double cost = getSaleCost(sale, item);
                        sale.setAmount(price);
                        sale.getSupplyItemSnapshot().setPreferredSupplierItemCost((cost) * sale.getSupplyQuantity());
                        sales.add(sale);
                    } else {
                        boolean needToAdd = true;
                        for (Sale sale2 : sales) {
                            // The name is not compared here. Sales merge when ids match, or when
                            // the incoming sale has a non-null drug class equal to the row's. A
                            // sale with null drug class merges only by id.
                            if ((sale.getSupplyItemId().equals(sale2.getSupplyItemId())) ||
                                    (((sale.getSupplyItemSnapshot().getDrugClass() != null) && sale.getSupplyItemSnapshot().getDrugClass().equals(sale2.getSupplyItemSnapshot().getDrugClass())))

                                    ) {
                                Double price = sale.getAmount();
                                Double cost = getSaleCost(sale, item);
                                Double price2 = sale2.getAmount();
                                Double cost2 = (sale2.getSupplyItemSnapshot().getPreferredSupplierItemCost() == null) ? 0 : sale2.getSupplyItemSnapshot().getPreferredSupplierItemCost();
                                Double quantity = sale2.getSupplyQuantity();
                                sale2.setAmount(price + price2);
                                sale2.getSupplyItemSnapshot().setPreferredSupplierItemCost((cost * sale.getSupplyQuantity()) + cost2);
                                sale2.setSupplyQuantity(quantity + sale.getSupplyQuantity());
                                needToAdd = false;
                                break;
                            }
                        }
                        if (needToAdd) {
                            Double price = sale.getAmount();
                            Double cost = getSaleCost(sale, item);
                            sale.setAmount(price);
                            sale.getSupplyItemSnapshot().setPreferredSupplierItemCost(cost * sale.getSupplyQuantity());
                            sales.add(sale);
                        }
                    }
                }
                break;
        }


        // Collections.sort is stable, so rows that compare as equal keep the order in which their
        // groups were first created. So do all rows when the sort option matches no case and the
        // comparator returns 0.
        Collections.sort(sales, new Comparator<Sale>() {
            @Override
            public int compare(Sale lhs, Sale rhs) {
                int result = 0;
                // Reads both enums captured from the parameters. A null sortingSalesReport throws
                // NullPointerException here once the list has at least two rows.
                switch (sortingSalesReport) {
                    case AlphabeticalAToZ:
                        // When grouping by drug class, rows are ordered by drug class; otherwise
                        // they are ordered by item name.
                        String lhString = (filteringSaleReport == FilteringSaleReport.DrugClass) ? lhs.getSupplyItemSnapshot().getDrugClass() : lhs.getSupplyItemSnapshot().getName();
                        String rhString = (filteringSaleReport == FilteringSaleReport.DrugClass) ? rhs.getSupplyItemSnapshot().getDrugClass() : rhs.getSupplyItemSnapshot().getName();
                        // The comparison is case-sensitive, and an empty or null key sorts
                        // before any other key.
                        result = (TextUtils.isEmpty(lhString) ? "" : lhString).compareTo(TextUtils.isEmpty(rhString) ? "" : rhString);
                        break;
                    case SalesHighToLow:
                        double lhProfit = lhs.getAmount();
                        double rhProfit = rhs.getAmount();
                        // Returning 1 when the left value is smaller puts larger amounts first,
                        // giving a descending order.
                        result = lhProfit < rhProfit ? 1 : lhProfit > rhProfit ? -1 : 0;
                        break;
                    case SalesLowToHigh:
                        lhProfit = lhs.getAmount();
                        rhProfit = rhs.getAmount();
                        // The same comparison with the signs swapped, so smaller amounts come
                        // first.
                        result = lhProfit > rhProfit ? 1 : lhProfit < rhProfit ? -1 : 0;
                        break;
                    case QuantitySoldHighToLow:
                        // After grouping, a row's quantity is the sum over every merged sale,
                        // unboxed here to double.
                        lhProfit = lhs.getSupplyQuantity();
                        rhProfit = rhs.getSupplyQuantity();
                        result = lhProfit < rhProfit ? 1 : lhProfit > rhProfit ? -1 : 0;
                        break;
                    case QuantitySoldLowToHigh:
                        lhProfit = lhs.getSupplyQuantity();
                        rhProfit = rhs.getSupplyQuantity();
                        result = lhProfit > rhProfit ? 1 : lhProfit < rhProfit ? -1 : 0;
                        break;
                    case ProfitHighToLow:
                        // Profit is the row's summed amount minus the total cost stored in its
                        // snapshot during grouping. A row with amount 15 and total cost 9 has
                        // profit 6. Every row had that field set when it was created, so it holds
                        // a value here.
                        lhProfit = lhs.getAmount() - lhs.getSupplyItemSnapshot().getPreferredSupplierItemCost();
                        rhProfit = rhs.getAmount() - rhs.getSupplyItemSnapshot().getPreferredSupplierItemCost();
                        result = lhProfit < rhProfit ? 1 : lhProfit > rhProfit ? -1 : 0;
                        break;
                    case ProfitLowToHigh:
                        lhProfit = lhs.getAmount() - lhs.getSupplyItemSnapshot().getPreferredSupplierItemCost();
                        rhProfit = rhs.getAmount() - rhs.getSupplyItemSnapshot().getPreferredSupplierItemCost();
                        result = lhProfit > rhProfit ? 1 : lhProfit < rhProfit ? -1 : 0;
                        break;
                }
                return result;
            }
        });
        return sales;
    }

    /**
     * Returns the unit cost for a sale. It uses the supply item's preferred supplier cost when an
     * item is given, otherwise the cost recorded in the sale's snapshot. If that is null too, it
     * uses 0, so the result is never null.
     */
    public static Double getSaleCost(Sale sale, SupplyItem item) {
        Double cost;

        // When no item is given, a warning naming the sale's item id and full snapshot name is
        // logged, and the snapshot's own cost is used instead.
        if (item == null) {
            Log.w("MITI", "Warning: Could not find item id" + sale.getSupplyItemId() + " / " + Util.getFullSupplyItemSnapshotName(sale.getSupplyItemSnapshot()));
            cost = sale.getSupplyItemSnapshot().getPreferredSupplierItemCost();
        } else {
            cost = item.getPreferredSupplierItemCost();
        }
        // A null cost from either source becomes 0. Such a sale adds its amount and quantity to a
        // row but nothing to its cost, which raises that row's profit by the sale's full amount.
        if (cost == null) cost = (double) 0;

        return cost;
    }
}
