package com.dravatec;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dravatec.classes.Facility;
import com.dravatec.classes.PurchaseOrder;
import com.dravatec.classes.PurchaseOrderItem;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.UnitName;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.Util;
import com.dravatec.utilities.V;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Builds PDF and CSV copies of a purchase order in the attachments directory and emails them to
 * the supplier.
 */
public class PurchaseOrderPdfWriter {
    public static File generatePdf(Activity context, Map<UnitName.Id, UnitName> unitNameMap,
	    Map<Supplier.Id, Supplier> supplierMap, PurchaseOrder po, Facility facility) {
	// Create a new PrintAttributes object
	// Portrait A4 mode with a 0.5" margin on each side
	PrintAttributes printAttr = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
		.setMinMargins(new PrintAttributes.Margins(500, 500, 500, 500)).build();
	// Create a new pdf document
	PrintedPdfDocument document = new PrintedPdfDocument(context, printAttr);
	// Create a page
	PdfDocument.Page page = document.startPage(0);
	Canvas canvas = page.getCanvas();
	// Content width in points (1/72 inch): A4 is 595 points wide, less 0.5 inch (36 points) on
	// each side, gives 595 - 72 = 523.
	int width = 523;
	// Create PdfView
	LayoutInflater inflater = context.getLayoutInflater();
	View pdf = inflater.inflate(R.layout.purchase_order_pdf, null);
	// Load header data
	V.textView(pdf, R.id.value_1).setText(Util.stringValue(po.getId().val()));
	V.textView(pdf, R.id.value_6).setText(Util.dateAsString(po.getPurchaseDate()));
	// The supplier map must contain the order's supplier; a missing entry throws
	// NullPointerException here and on the next lines.
	V.textView(pdf, R.id.value_2).setText(supplierMap.get(po.getSupplierId()).getName());
	V.textView(pdf, R.id.value_3).setText(supplierMap.get(po.getSupplierId()).getPhoneNumber());
	V.textView(pdf, R.id.value_4).setText(supplierMap.get(po.getSupplierId()).getLocation());
	V.textView(pdf, R.id.value_5).setText(supplierMap.get(po.getSupplierId()).getEmail());
	V.textView(pdf, R.id.value_7).setText(facility.getName());
	V.textView(pdf, R.id.value_8).setText(facility.getPhoneNumber());
	V.textView(pdf, R.id.value_9).setText(facility.getAddress());
	// Get table (for adding rows)
	LinearLayout table = (LinearLayout) pdf.findViewById(R.id.table);
	// Add row for each purchase order item
	for (PurchaseOrderItem item : po.getChildren()) {
	    View row = inflater.inflate(R.layout.purchase_order_pdf_row, null);
	    // Add stock code
	    V.textView(row, R.id.col_1).setText("");
	    // Add item name
	    String strength = "";
	    // The name joins the non-null parts with " - ", e.g. name "X" with strength "500mg" and no
	    // brand gives "X - 500mg".
	    if (item.getSupplyItemSnapshot().getStrength() != null) {
		strength = " - " + item.getSupplyItemSnapshot().getStrength();
	    }
	    String brand = "";
	    if (item.getSupplyItemSnapshot().getBrand() != null) {
		brand = " - " + item.getSupplyItemSnapshot().getBrand();
	    }
	    V.textView(row, R.id.col_2)
		    .setText(item.getSupplyItemSnapshot().getName() + strength + brand);
	    // Add item strength
	    V.textView(row, R.id.col_3).setText(item.getSupplyItemSnapshot().getStrength());
	    // Add item brand
	    V.textView(row, R.id.col_4).setText(item.getSupplyItemSnapshot().getBrand());
	    // Add item unit pack
	    if (!UnitName.Id.NULL.equals(item.getSupplyItemSnapshot().getUnitNameId())) {
		// Unit names are looked up only for ids other than UnitName.Id.NULL; the map must hold
		// every such id.
		V.textView(row, R.id.col_5)
			.setText(unitNameMap.get(item.getSupplyItemSnapshot().getUnitNameId()).getSingleNotation());
	    }
	    // Compute item unit cost and default to the line's reorder cost, the
	    // cost set in step 2 that the total is also built from
	    Double unitCost;
	    // Unit cost is derived from the line total when both total and quantity are set, e.g.
	    // 120.0 / 10 = 12.0. A zero quantity gives Infinity or NaN rather than an exception.
	    if (item.getTotalCost() != null && !Util.doubleEquals(item.getTotalCost(), 0.0)
		    && item.getReorderQuantity() != null) {
		unitCost = item.getTotalCost() / item.getReorderQuantity();
	    } else {
		unitCost = item.getReorderCost();
	    }
	    if (unitCost == null)
		unitCost = 0.0;
	    V.textView(row, R.id.col_6).setText(Util.priceAsString(unitCost));
	    // Add quantity
	    V.textView(row, R.id.col_7).setText(Util.quantityAsString(item.getReorderQuantity()));
	    // Add value. If a total cost is set, use it; otherwise unit cost times quantity
	    if (item.getTotalCost() != null && !Util.doubleEquals(item.getTotalCost(), 0.0)) {
		V.textView(row, R.id.col_8).setText(Util.priceAsString(item.getTotalCost()));
	    } else {
		V.textView(row, R.id.col_8)
			.setText(Util.priceAsString(unitCost
				* (item.getReorderQuantity() == null ? 0 : item.getReorderQuantity())));
	    }
	    // Add row to the table
	    table.addView(row, table.getChildCount() - 1);
	}
	// Load total cost
	Double totalCost = po.getTotalPurchaseCost();
	V.textView(table, R.id.total_cost).setText(Util.priceAsString(totalCost));
	// TODO: Calculate the height requirement for the view
	// Measuring/Laying out the textview
	pdf.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
		View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
	pdf.layout(0, 0, width, 1000);
	pdf.draw(canvas);
	document.finishPage(page);
	// Attempt to write to file
	File file;
	try {
	    // The file name depends only on the order id, so each export overwrites the previous file
	    // for the same order.
	    file = new File(Util.getAttachmentsPath(context), "purchase_order_" + po.getId() + ".pdf");
	    FileOutputStream fop = new FileOutputStream(file);
	    try {
		document.writeTo(fop);
	    } finally {
		fop.close();
	    }
	} catch (IOException e) {
	    Log.d("Kestrel", "Exception while creating PDF", e);
	    file = null;
	} finally {
	    document.close();
	}
	// Null when writing failed.
	return file;
    }

    public static File generateCsv(Activity context, Map<UnitName.Id, UnitName> unitNames,
	    Map<Supplier.Id, Supplier> suppliers, PurchaseOrder po, Facility facility) {
	// Create file to write csv to
	File csvFile = new File(Util.getAttachmentsPath(context), "purchase_order_" + po.getId() + ".csv");
	// Excel dialect: comma-separated, CRLF line endings, fields quoted only when needed.
	final CSVFormat csvFileFormat = CSVFormat.EXCEL;
	// Initialize CSVPrinter object
	CSVPrinter csvFilePrinter = null;
	try {
	    // The writer below opens with append false, so any existing content is truncated either
	    // way.
	    csvFile.createNewFile();
	    // Write into csv
	    FileWriter fw = new FileWriter(csvFile, false);
	    csvFilePrinter = new CSVPrinter(fw, csvFileFormat);
	    ArrayList<String> header = new ArrayList<String>();
	    // Write po metadata
	    header.add("PURCHASE ORDER #");
	    header.add(Util.stringValue(po.getId().val()));
	    header.add("");
	    header.add("DATE");
	    header.add(Util.dateAsString(po.getPurchaseDate()));
	    csvFilePrinter.printRecord(header);
	    header.clear();
	    // An empty record prints a blank line, separating the order number row from the party
	    // details.
	    csvFilePrinter.printRecord(header);
	    // Each details row pairs a supplier field with a facility field, separated by one empty
	    // column.
	    header.add("SUPPLIER NAME");
	    header.add(suppliers.get(po.getSupplierId()).getName());
	    header.add("");
	    header.add("CHEMIST NAME");
	    header.add(facility.getName());
	    csvFilePrinter.printRecord(header);
	    header.clear();
	    header.add("SUPPLIER CONTACT #");
	    header.add(suppliers.get(po.getSupplierId()).getPhoneNumber());
	    header.add("");
	    header.add("CHEMIST CONTACT #");
	    header.add(facility.getPhoneNumber());
	    csvFilePrinter.printRecord(header);
	    header.clear();
	    header.add("SUPPLIER ADDRESS");
	    header.add(suppliers.get(po.getSupplierId()).getLocation());
	    header.add("");
	    header.add("CHEMIST ADDRESS");
	    header.add(facility.getAddress());
	    csvFilePrinter.printRecord(header);
	    header.clear();
	    header.add("SUPPLIER EMAIL");
	    header.add(suppliers.get(po.getSupplierId()).getEmail());
	    csvFilePrinter.printRecord(header);
	    header.clear();
	    // Two spacer rows separate the metadata block from the item table.
	    header.add("");
	    csvFilePrinter.printRecord(header);
	    header.clear();
	    csvFilePrinter.printRecord(header);
	    // Write column headers
	    ArrayList<String> columnHeaders = new ArrayList<String>();
	    columnHeaders.add("STOCK CODE");
	    columnHeaders.add("ITEM NAME");
	    columnHeaders.add("STRENGTH OR SIZE");
	    columnHeaders.add("BRAND");
	    columnHeaders.add("UNIT PACK");
	    columnHeaders.add("COST");
	    columnHeaders.add("QTY");
	    columnHeaders.add("VALUE");
	    csvFilePrinter.printRecord(columnHeaders);
	    // Write a row for each purchase order item
	    for (PurchaseOrderItem item : po.getChildren()) {
		ArrayList<String> itemRecord = new ArrayList<String>();
		// Add stock code
		itemRecord.add("");
		// Add item name
		String strength = "";
		if (item.getSupplyItemSnapshot().getStrength() != null) {
		    strength = " - " + item.getSupplyItemSnapshot().getStrength();
		}
		String brand = "";
		if (item.getSupplyItemSnapshot().getBrand() != null) {
		    brand = " - " + item.getSupplyItemSnapshot().getBrand();
		}
		itemRecord.add(item.getSupplyItemSnapshot().getName() + strength + brand);
		// Add item strength
		itemRecord.add(item.getSupplyItemSnapshot().getStrength());
		// Add item brand
		itemRecord.add(item.getSupplyItemSnapshot().getBrand());
		// Add item unit pack, keeping the column empty when there is none
		if (!UnitName.Id.NULL.equals(item.getSupplyItemSnapshot().getUnitNameId())) {
		    itemRecord.add(unitNames.get(item.getSupplyItemSnapshot().getUnitNameId()).getSingleNotation());
		} else {
		    // Keeps the column count at eight so later cells stay aligned under their headers.
		    itemRecord.add("");
		}
		// Compute item unit cost and default to the line's reorder cost, the
		// cost set in step 2 that the total is also built from
		Double unitCost;
		if (item.getTotalCost() != null && !Util.doubleEquals(item.getTotalCost(), 0.0)
			&& item.getReorderQuantity() != null) {
		    unitCost = item.getTotalCost() / item.getReorderQuantity();
		} else {
		    unitCost = item.getReorderCost();
		}
		if (unitCost == null)
		    unitCost = 0.0;
		itemRecord.add(Util.priceAsString(unitCost));
		// Add quantity
		itemRecord.add(Util.quantityAsString(item.getReorderQuantity()));
		System.out.println(item);
		System.out.println(item.getTotalCost());
		// Add value. If a total cost is set, use it; otherwise unit cost times quantity
		if (item.getTotalCost() != null && !Util.doubleEquals(item.getTotalCost(), 0.0)) {
		    itemRecord.add(Util.priceAsString(item.getTotalCost()));
		} else {
		    itemRecord.add(Util.priceAsString(unitCost
			    * (item.getReorderQuantity() == null ? 0 : item.getReorderQuantity())));
		}
		csvFilePrinter.printRecord(itemRecord);
	    }
	    // Write total row
	    ArrayList<String> totalRecord = new ArrayList<String>();
	    // Six empty cells put TOTAL under the QTY column and the amount under VALUE, matching the
	    // eight column headers.
	    for (int i = 0; i < 6; i++)
		totalRecord.add("");
	    totalRecord.add("TOTAL");
	    Double totalCost = po.getTotalPurchaseCost();
	    totalRecord.add(Util.priceAsString(totalCost));
	    csvFilePrinter.printRecord(totalRecord);
	    // Closing the printer also flushes and closes the underlying FileWriter.
	    csvFilePrinter.close();
	} catch (IOException e) {
	    Log.d("Kestrel", "Exception when opening file for writing: " + csvFile, e);
	    if (csvFilePrinter != null) {
		try {
		    csvFilePrinter.close();
		} catch (IOException closeError) {
		    Log.d("Kestrel", "Exception when closing file: " + csvFile, closeError);
		}
	    }
	}
	// Returned even when writing failed, so the file may be partial or empty.
	return csvFile;
    }

    public static void createEmailWithPdfAndCsvAttachments(final Activity context, Supplier supplier, PurchaseOrder po,
	    Facility.Id facilityId, final ReadOnlyDatabaseHandler db) {
	// Map all unit names by id
	LinkedHashMap<UnitName.Id, UnitName> unitNames = new LinkedHashMap<UnitName.Id, UnitName>();
	// Lookup maps are built from all of the facility's records so both writers can resolve unit
	// names and the order's supplier by id.
	for (UnitName u : db.getAllUnitNames(facilityId, true)) {
	    unitNames.put(u.getId(), u);
	}
	// Map all suppliers by id
	LinkedHashMap<Supplier.Id, Supplier> suppliers = new LinkedHashMap<>();
	for (Supplier s : db.getAllSuppliers(facilityId)) {
	    suppliers.put(s.getId(), s);
	}
	Facility facility = db.getFacility(facilityId);
	// Combine csv attachment with pdf (if version is at least kit kat) and
	// fire intent
	File csvFile = generateCsv(context, unitNames, suppliers, po, facility);
	// Get uris of attachments
	ArrayList<Uri> uris = new ArrayList<>();
	// The authority must match the FileProvider declared for the app, and the file must lie under
	// one of its configured paths, or getUriForFile throws.
	uris.add(FileProvider.getUriForFile(context, "com.dravatec.fileprovider", csvFile));
	final boolean showPdf = false;
	// Attach pdf if possible, just show if requested
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    File pdfDoc = generatePdf(context, unitNames, suppliers, po, facility);
	    final Uri pdfDocUri = pdfDoc == null ? null
		    : FileProvider.getUriForFile(context, "com.dravatec.fileprovider", pdfDoc);
	    if (pdfDocUri != null)
		uris.add(pdfDocUri);
	    if (showPdf && pdfDocUri != null) {
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(viewIntent,
			PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resInfoList) {
		    String packageName = resolveInfo.activityInfo.packageName;
		    context.grantUriPermission(packageName, pdfDocUri,
			    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		viewIntent.setDataAndType(pdfDocUri, "application/pdf");
		viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(viewIntent);
	    }
	} else {
	    Toast.makeText(context,
		    "Kestrel does not support creating PDFs on this version of Android; only creating CSV",
		    Toast.LENGTH_LONG).show();
	}
	if (!showPdf) {
	    // Send email
	    String emailSubject = supplier.getName() + " Purchase Order #" + po.getId();
	    String emailText = "Purchase order attached.";
	    Util.sendEmailWithAttachments(context, emailSubject, supplier.getEmail(), emailText, null, uris);
	}
    }
}
