package com.dravatec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatec.R;
import com.dravatec.adapters.TransactionsDetailsAdapter;
import com.dravatec.classes.Country;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.SupplyItem;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.Util;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Shows one transaction built entirely from intent extras, plus the currency of the metadata
 * country.
 */
public class TransactionDetailActivity extends DravaTecBaseActivity {

	ListView list;
	TransactionsDetailsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_transaction_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent 	= getIntent();
		String transactionAmount = intent.getStringExtra("TRANSACTION_AMOUNT");
		String transactionID 	 = intent.getStringExtra("TRANSACTION_ID");
		DateTime transactionDate = Util.parseDateTime(intent.getStringExtra("TRANSACTION_DATE"));
		String transactionItems  = intent.getStringExtra("TRANSACTION_ITEMS");

		// This is a 12-hour clock with an AM/PM marker. For example, 14:05 shows as "02:05 PM".
		DateTimeFormatter fmt = DateTimeFormat.forPattern("hh:mm a");
		
		String parsedTime = transactionDate.toString(fmt);

		LinkedList<TransactionsDetailsAdapter.DetailsHolder> data = parseItems(transactionItems);
		

		((TextView) findViewById(R.id.transaction_id)).setText(transactionID);
        ((TextView) findViewById(R.id.transaction_time)).setText(parsedTime);
		((TextView) findViewById(R.id.transaction_date)).setText(Util.dateAsString(transactionDate));
		((TextView) findViewById(R.id.transaction_total_amount)).setText(transactionAmount);

        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(this);
        Metadata md = Metadata.getInstance(db);
        Country country = db.getCountry(md.getCountryID());
        ((TextView) findViewById(R.id.currency_column_header)).setText(country.getCurrencyCode());
		
		list = (ListView) findViewById(R.id.transactions_items_list);
		adapter = new TransactionsDetailsAdapter(this, data);
		list.setAdapter(adapter);
		
	} 
	
	private LinkedList<TransactionsDetailsAdapter.DetailsHolder> parseItems(String items){
		LinkedList<TransactionsDetailsAdapter.DetailsHolder> result = new LinkedList<TransactionsDetailsAdapter.DetailsHolder>();
		
		// The optional ", " separates entries. Group 2 is the item id, then one whitespace and one
		// non-space character. Group 3 is the quantity, followed by one more non-space character.
		// For example, "12 (3.0), 7 (2.5)" yields item 12 ×3 and item 7 ×2.5.
		String REGEX = "(,\\s)?(\\d*)\\s\\S([\\d.]*)\\S";
        Pattern p = Pattern.compile(REGEX);
	       
        // items must be non-null. Text that does not fit the pattern is skipped, and an empty
        // quantity group would make Double.valueOf throw.
        Matcher m = p.matcher(items);
        
        // Running a while loop to find the item IDs and quantities, and collecting them into the result list.
        while (m.find()) {

            TransactionsDetailsAdapter.DetailsHolder temp = new TransactionsDetailsAdapter.DetailsHolder(SupplyItem.Id.parse(m.group(2)), 
        			Double.valueOf(m.group(3)));
        	result.add(temp);      	
        } 
        return result;
	}
}
