/*
 * Sort orders for a sales report: by quantity, sales, profit, or name.
 */
package com.dravatec.classes;

public enum SortingSalesReport {
    QuantitySoldHighToLow,
    QuantitySoldLowToHigh,
    SalesHighToLow,
    SalesLowToHigh,
    ProfitHighToLow,
    ProfitLowToHigh,
    AlphabeticalAToZ
}
