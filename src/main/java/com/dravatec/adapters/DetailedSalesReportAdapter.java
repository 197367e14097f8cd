package com.dravatec.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravatec.classes.FilteringSaleReport;
import com.dravatec.classes.Sale;
import com.dravatec.classes.SupplyItemSnapshot;
import com.dravatec.utilities.Util;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The detailed sales report table: one row per group that SalesReportUtils.filterReport made, in
 * the order it sorted them. The first column labels the group by what it was grouped on (item name,
 * or drug class), followed by strength and/or brand when the grouping includes them, then quantity
 * sold, sales, cost of goods sold and profit. Each group's snapshot cost is already the group's
 * total cost, so profit is amount minus that cost, as in the fragment's totals and export.
 */
public class DetailedSalesReportAdapter extends BaseTableAdapter {

    /**
     * The columns after the label column, with their header text (the export's column names).
     */
    private enum Column {
        STRENGTH("Strength"),
        BRAND("Brand"),
        QUANTITY_SOLD("Quantity Sold"),
        SALES("Sales (KES)"),
        COST_OF_GOODS_SOLD("Cost of Goods Sold (KES)"),
        PROFIT("Profit (KES)");

        final String title;

        Column(String title) {
            this.title = title;
        }
    }

    /**
     * Padding around the text of each cell, in dp.
     */
    private static final int CELL_PADDING_DP = 8;

    private final Context context;
    private FilteringSaleReport filtering;
    private List<Sale> data;

    public DetailedSalesReportAdapter(Context context, List<Sale> data, FilteringSaleReport filtering) {
        this.context = context;
        this.filtering = filtering;
        this.data = data;
    }

    /**
     * Shows new rows, grouped by the given filtering, and redraws the table.
     */
    public void updateFiltering(FilteringSaleReport filtering, List<Sale> data) {
        this.filtering = filtering;
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * The rows now shown, one grouped Sale each, in table order.
     */
    public List<Sale> getData() {
        return data;
    }

    /**
     * The columns the filtering shows, in table order.
     */
    private List<Column> columns() {
        List<Column> columns = new ArrayList<Column>();
        if (filtering == FilteringSaleReport.ItemNameStrenght
                || filtering == FilteringSaleReport.ItemNameStrenghtBrand) {
            columns.add(Column.STRENGTH);
        }
        if (filtering == FilteringSaleReport.ItemNameBrand
                || filtering == FilteringSaleReport.ItemNameStrenghtBrand) {
            columns.add(Column.BRAND);
        }
        columns.add(Column.QUANTITY_SOLD);
        columns.add(Column.SALES);
        columns.add(Column.COST_OF_GOODS_SOLD);
        columns.add(Column.PROFIT);
        return columns;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        return columns().size();
    }

    /**
     * Row -1 is the header row and column -1 the label column.
     */
    @Override
    public View getView(int row, int column, ViewGroup parent) {
        TextView cell = new TextView(context);
        int padding = (int) (CELL_PADDING_DP * context.getResources().getDisplayMetrics().density);
        cell.setPadding(padding, padding, padding, padding);

        // Numbers are right-aligned so their digits line up.
        boolean numeric = column >= 0 && columns().get(column).ordinal() >= Column.QUANTITY_SOLD.ordinal();
        cell.setGravity(numeric ? Gravity.RIGHT : Gravity.LEFT);

        if (row == -1) {
            cell.setTypeface(Typeface.DEFAULT_BOLD);
            if (column == -1) {
                cell.setText(filtering == FilteringSaleReport.DrugClass ? "Drug Class" : "Item Name");
            } else {
                cell.setText(columns().get(column).title);
            }
        } else {
            cell.setText(cellText(data.get(row), column));
        }
        return cell;
    }

    private String cellText(Sale sale, int column) {
        SupplyItemSnapshot snapshot = sale.getSupplyItemSnapshot();
        if (column == -1) {
            return filtering == FilteringSaleReport.DrugClass ? snapshot.getDrugClass() : snapshot.getName();
        }

        switch (columns().get(column)) {
            case STRENGTH:
                return snapshot.getStrength();
            case BRAND:
                return snapshot.getBrand();
            case QUANTITY_SOLD:
                return Util.quantityAsString(sale.getSupplyQuantity());
            case SALES:
                return Util.priceAsString(sale.getAmount());
            case COST_OF_GOODS_SOLD:
                return Util.priceAsString(snapshot.getPreferredSupplierItemCost());
            default: // PROFIT
                return Util.priceAsString(sale.getAmount() - snapshot.getPreferredSupplierItemCost());
        }
    }
}
