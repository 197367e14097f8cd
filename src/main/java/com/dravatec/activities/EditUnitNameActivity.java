/*
 * Lists the facility's unit names with a search box, and lets the user open one for editing, add a
 * new one, or select several and mark them deleted through a contextual action bar. The list,
 * adapter and listeners are rebuilt on every onResume, so returning from the edit screen shows
 * fresh data. Selection lives on each UnitName through setSelected and getSelected; the action
 * mode callback reads it to select all or delete, and when the mode closes it clears the
 * selection, reloads the list and reapplies the current search text.
 */
package com.dravatec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravatec.R;
import com.dravatec.adapters.QuantityLabelAdapter;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.UnitName;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.PublicProcs;

import java.util.ArrayList;
import java.util.List;

public class EditUnitNameActivity extends SherlockActivity{

	private List<UnitName> quantityTypeList;
	private QuantityLabelAdapter adapter;
	private DatabaseHandler db;
	private ListView list;
	private ActionMode actionMode = null;
	/**
	 * Static, so it is shared by every instance; true while the action mode is open.
	 */
	public static boolean actionModeCheck = false;
	/**
	 * Last count passed to updateActionBarTitle; it feeds the title and the delete message.
	 */
	private int selected=0;
	private EditText txtSearchQuantityLabel = null;
	private Metadata md = null;
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        db = DatabaseHandler.getInstance(this);
	       
	    }
	 
	 @Override 
	    protected void onResume() {
		 super.onResume();
		 
		 // The layout is set in onResume rather than onCreate, so views and listeners are created
		 // again on each resume.
		 setContentView(R.layout.edit_quantity_label_list);
		 
		 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 
		 prepareQuantityLabelList();
		 
	     txtSearchQuantityLabel= (EditText)findViewById(R.id.txtSearchQuantityLabel);
	     
	     txtSearchQuantityLabel.addTextChangedListener(new TextWatcher() {
	     
	     @Override
	     public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	 // Each keystroke refilters the adapter with the full current text.
	    	 adapter.getFilter().filter(s);
	     }
	     
	     @Override
	     public void beforeTextChanged(CharSequence s, int start, int count,
	     int after) {}
	     
	     @Override
	     public void afterTextChanged(Editable s){}
	     
	    });

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  public void onItemClick(AdapterView<?> parent, View view,
			    int position, long id) {
			  
				// Tapping a row ends an open action mode before leaving the screen.
				if (actionMode != null) {
					closeActionMode();
				}
			  
			    // The id is read from a text view in the row and passed on as a string extra.
			    TextView tv = (TextView) view.findViewById(R.id.quantity_label_id);
			   
			    String quantityTypeID = tv.getText().toString();
			    
			   	Intent i = new Intent(getApplicationContext(), AddNewUnitNameActivity.class);
				i.putExtra("activity_type", "edit");
				i.putExtra("unit_name", "edit");
				i.putExtra("unit_name_id", quantityTypeID);
				startActivity(i);
				
			  }
			});
		
		Button btnAddQuantityLabel = (Button)findViewById(R.id.btnAddQuantityLabel);
		
		btnAddQuantityLabel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{ 
				Intent i = new Intent(getApplicationContext(), AddNewUnitNameActivity.class);
				i.putExtra("activity_type", "save");
				startActivity(i);
				// This screen finishes when the add screen opens, unlike the edit path, which
				// keeps it in the back stack.
				finish();
			}
		});
	}
	
	private void prepareQuantityLabelList()
	{
		 List<UnitName> lst;
		 
		 Log.d("Reading: ", "Reading all quantity types..");
		 md = Metadata.getInstance(db);
		 lst = db.getAllUnitNames(md.getFacilityID(), false);
		 quantityTypeList = new ArrayList<UnitName>();
		 
		 for (UnitName un : lst) 
		 {
			 // Rows whose sync type is "DELETE" are left out of the list.
			 if (!"DELETE".equals(un.getSyncType())) {
				 quantityTypeList.add(un);
			 }
		 }
		 
		 list = (ListView)findViewById(R.id.quantity_label_list);
		 // A new adapter is made on each reload, so any search filter is dropped until it is
		 // applied again.
		 adapter = new QuantityLabelAdapter(this, R.layout.edit_quantity_label_list_row, quantityTypeList, this);
		 list.setAdapter(adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.mainmenu, menu); 
		PublicProcs.UpdateActionBar(this);
		return true;
	} 
	
	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) 
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) 
	{
		// Menu handling in PublicProcs runs before the superclass sees the item.
		PublicProcs.MenuSettings(this, item);
		return super.onOptionsItemSelected(item);
	}
	
	public void showActionMode() {
		actionModeCheck = true;
		actionMode = startActionMode(new ActionModeCallback());
	}

	/**
	 * Update Title on Action Bar
	 * 
	 * @param selected number of selected quantity labels
	 */
	public void updateActionBarTitle(int selected) 
	{
		
		this.selected = selected;
		if (actionMode != null) 
		{
			// A count of 0 or less leaves the title unchanged.
			if (selected > 1) 
			{
				actionMode.setTitle(String.valueOf(selected)+ " quantity labels selected");
			}

			if (selected == 1) 
			{
				actionMode.setTitle(String.valueOf(selected)+ " quantity label selected");
			}

		}
	}
	
	public void closeActionMode() 
	{
		// Precondition: actionMode must be non-null, i.e. the mode must be open.
		actionModeCheck = false;
		actionMode.finish();
	}
	
	final class ActionModeCallback implements ActionMode.Callback 
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) 
		{
			mode.getMenuInflater().inflate(R.menu.contextmenu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
		{
			if (mode != null) 
			{
				// Titles the mode from the last selection count.
				mode.setTitle(String.valueOf(selected) + (selected == 1 ? " quantity type selected" : " quantity labels selected"));
			}
			return false; // Return false if nothing is done
		}

		
		@Override
		public boolean onActionItemClicked(final ActionMode mode,MenuItem item) 
		{
			boolean ret = false;
			UnitName unit;
									
		     int itemId = item.getItemId();
		     if (itemId == R.id.menu_select_all) {
		    	 // Ticks every row the search shows.
		    	 for (int i = 0; i < adapter.getCount(); i++) {
		    		 adapter.getItem(i).setSelected(true);
		    	 }
		    	 adapter.notifyDataSetChanged();
		    	 // The count is the number of rows the adapter currently holds, which under a
		    	 // search is the filtered rows.
		    	 updateActionBarTitle(adapter.getCount());
		    	 ret = true;
		     }
		     if(itemId == R.id.menu_delete)
		      {
		    	  // list's adapter is the same adapter set in prepareQuantityLabelList, so both
		    	  // counts agree.
		    	  for (int i = 0; i < list.getAdapter().getCount(); i++) { //loop through listview rows
		    		  unit = adapter.getItem(i);
			    	  if (unit.getSelected()) {
			    		  unit = unit.clone(); // work on a copy so the adapter's item stays unchanged
			    		  // Deletion is soft: a copy is marked deleted with sync type "EDIT" and
			    		  // saved, one row at a time.
			    		  unit.setDeleted(true);
			    		  unit.setSyncType("EDIT");
			    		  db.updateUnitName(unit);
			    	  }
		    	  }
		    	  
		        // mode.finish() then triggers onDestroyActionMode, which reloads again and
		        // reapplies the search.
		        prepareQuantityLabelList();
		  		adapter.notifyDataSetChanged();
		  		
				mode.finish(); // Action picked, so close the CAB
				
				// The message uses the last count from updateActionBarTitle, not the number of
				// rows written.
				Toast.makeText(EditUnitNameActivity.this, "" + selected + " quantity label(s) deleted successfully.", Toast.LENGTH_SHORT).show();
							  		 

		    	  ret = true;
		      }
			return ret;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) 
		{
			// Selection is cleared before the reload so no row stays ticked.
			adapter.removeSelection();
			
			prepareQuantityLabelList();
    		adapter.notifyDataSetChanged();
    		adapter.getFilter().filter(txtSearchQuantityLabel.getText());
    		
			actionModeCheck = false;
			// The field is cleared only if it still refers to the mode that just closed.
			if (mode == actionMode) {
				actionMode = null;
			}
		}
	}
}
