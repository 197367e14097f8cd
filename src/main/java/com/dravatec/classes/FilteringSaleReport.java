/*
 * Five named constants, ItemNameOnly through DrugClass, with no fields.
 */
package com.dravatec.classes;

public enum FilteringSaleReport {
    ItemNameOnly,
    ItemNameStrenght,
    ItemNameBrand,
    ItemNameStrenghtBrand,
    DrugClass
}
