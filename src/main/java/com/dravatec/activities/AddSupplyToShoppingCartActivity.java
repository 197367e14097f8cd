/*
 * Lets the user set quantity, unit price and a percentage discount for one supply item, then
 * either appends it to the shared shopping cart list or replaces an existing cart line, depending
 * on the "activity_type" extra ("add" or "update"). onResume builds the screen from the database
 * and the intent extras. Text watchers keep the total field equal to unit price times quantity,
 * less the discount. The button runs the static checkFields validation chain, which can pause on a
 * confirmation dialog. Only its success callback writes to PublicProcs.shoppingCartList and moves
 * on to ShoppingCartSupplyListActivity.
 */
package com.dravatec.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravatec.R;
import com.dravatec.adapters.MultipleCheckOutAdapter;
import com.dravatec.classes.Country;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.ShoppingCartItem;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.UnitName;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;

public class AddSupplyToShoppingCartActivity extends
		SherlockFragmentActivity
{
	private EditText txtSupplyName = null;
	private EditText txtSupplyDescription = null;
	private EditText txtSupplyUnitPrice = null;
	private EditText txtSupplyQuantity = null;
	private EditText txtSupplyTotalPrice = null;
	private EditText txtSupplyDiscount = null;
	private TextView lblQuantityLabel = null;
	private TextView lblUnitPrice = null;
	private TextView lblTotalPrice = null;

	/**
	 * Singleton handle set in onCreate; onResume and checkFields read supply items, unit names and
	 * the country from it.
	 */
	private ReadOnlyDatabaseHandler db;
	/**
	 * One dialog helper reused for every validation message on this screen, and passed into
	 * checkFields.
	 */
	private AlertDialogManager alert = new AlertDialogManager();

	/**
	 * md supplies the country ID used to look up country, whose currency code is appended to both
	 * price labels.
	 */
	private Metadata md = null;
	private Country country = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		db = ReadOnlyDatabaseHandler.getInstance(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Inflating here rather than in onCreate gives fresh views on every resume, so the label
		// text appended below does not pile up when the activity returns to the foreground.
		setContentView(R.layout.add_supplies_to_shopping_cart);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		txtSupplyName = (EditText) findViewById(R.id.txtCheckOutSupplyName);
		txtSupplyDescription = (EditText) findViewById(R.id.txtCheckOutSupplyDescription);
		txtSupplyUnitPrice = (EditText) findViewById(R.id.txtCheckOutSupplyUnitPrice);
		txtSupplyQuantity = (EditText) findViewById(R.id.txtCheckOutSupplyQuantity);
		txtSupplyTotalPrice = (EditText) findViewById(R.id.txtCheckOutSupplyTotalPrice);
		txtSupplyDiscount = (EditText) findViewById(R.id.txtCheckOutSupplyDiscount);

		lblQuantityLabel = (TextView) findViewById(R.id.lblCheckOutSupplyQuantity);

		lblUnitPrice = (TextView) findViewById(R.id.lblCheckOutSupplyUnitPrice);
		lblTotalPrice = (TextView) findViewById(R.id.lblCheckOutSupplyTotalPrice);

		// Numeric input with decimal point
		txtSupplyTotalPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		txtSupplyUnitPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		Intent in = getIntent();
		// supply_id and activity_type must be present in the intent; every branch below compares
		// activity_type against "add" or "update".
		SupplyItem.Id supply_id = SupplyItem.Id.parse(in.getStringExtra("supply_id"));
		SupplyItem sp = db.getSupplyItem(supply_id);

		md = Metadata.getInstance(db);
		country = db.getCountry(md.getCountryID());
		// sp is read only for its unit name; the separate supply instance fetched next is the one
		// whose quantity gets adjusted.
		UnitName unitName = db.getUnitName(sp.getUnitNameId());
		final String activity_type = in.getStringExtra("activity_type");
		final SupplyItem supply = db.getSupplyItem(supply_id);
		// In update mode the edited cart line's own quantity is not taken off the stock.
		final double cartLineQuantity = activity_type.equalsIgnoreCase("update")
				? PublicProcs.shoppingCartList.get(Integer.parseInt(in.getStringExtra("supply_position"))).getQuantity() : 0;
		// Example: stock 10 and an edited cart line of 3 gives 13, which the availability checks
		// below then receive as supply.getQuantity().
		supply.setQuantity(supply.getQuantity() + cartLineQuantity);

		// Recomputes the total on each unit price edit; nothing is written unless both the typed
		// price and the current quantity parse to non-null values.
		txtSupplyUnitPrice.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
			{
				if (cs != null)
				{
					try
					{
						Double supplyUnitPrice = Util.parseDouble(cs.toString());
						Double supplyQuantity = Util.parseDouble(txtSupplyQuantity.getText().toString().trim());
						if ((supplyUnitPrice != null) && (supplyQuantity != null))
						{
							// Example: price 2.50 and quantity 4 give 10.00 before getFinalPrice
							// takes off any discount.
							Double totalPrice = supplyUnitPrice * supplyQuantity;
							txtSupplyTotalPrice.setText(getFinalPrice(totalPrice));
						}
					}
					catch (NumberFormatException e)
					{
						Log.d("Miti", "Invalid string entered", e);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void afterTextChanged(Editable arg0)
			{
			}
		});

		// Mirrors the unit price watcher, but here the typed text is the quantity and the price is
		// read from its field.
		txtSupplyQuantity.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
			{
				if (cs != null)
				{
					try
					{
						Double supplyUnitPrice = Util.parseDouble(txtSupplyUnitPrice.getText().toString());
						Double supplyQuantity = Util.parseDouble(cs.toString());
						if ((supplyUnitPrice != null) && (supplyQuantity != null))
						{
							try
							{
								Double totalPrice = supplyUnitPrice * supplyQuantity;
								txtSupplyTotalPrice.setText(getFinalPrice(totalPrice));
							}
							catch (NumberFormatException e)
							{
								// Silent break
							}
						}
					}
					catch (NumberFormatException e)
					{
						Log.d("Miti", "Invalid string entered", e);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				try
				{
					// A lone minus sign is erased, so a negative quantity cannot be started.
					if (s.toString().equals("-"))
					{
						s.replace(0, s.length(), "");
					}
					else if ((txtSupplyQuantity.getText().toString().trim().length() > 0) && ((Util.parseDouble(txtSupplyQuantity
							.getText().toString().trim())) > (PublicProcs.getItemQuantityAfterShoppingCart(supply.getId(), supply.getQuantity()))))
					{
						// Example: with 5 available, typing 6 shows this alert with 5 and the
						// supply name, then clears the field. The clearing re-enters this watcher
						// with an empty string, and the length check lets that through without
						// another alert.
						alert.showAlertDialog(AddSupplyToShoppingCartActivity.this,
								getString(R.string.invalid_quantity_msg_title),
								String.format(
										getString(R.string.invalid_quantity_msg_description),
										PublicProcs.getItemQuantityAfterShoppingCart(supply.getId(), supply.getQuantity()),
										supply.getName().trim()),
								AlertDialogManager.AlertIconType.FAIL);
						txtSupplyQuantity.requestFocus();
						txtSupplyQuantity.setText("");
					}
				}
				catch (NumberFormatException e)
				{
					// Silent break
				}
			}
		});

		// Shows 0 while the discount field is idle and blanks it on focus, so the user can type a
		// discount without first deleting the zero.
		txtSupplyDiscount.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			@SuppressLint("NewApi")
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					if (txtSupplyDiscount.getText().toString().isEmpty())
					{
						txtSupplyDiscount.setText("0");
					}
				}
				else
				{
					if (txtSupplyDiscount.getText().toString().equals("0"))
					{
						txtSupplyDiscount.setText("");
					}
				}
			}
		});

		// Any discount edit recomputes the total from the current price and quantity fields, since
		// getFinalPrice reads the discount straight from its field.
		txtSupplyDiscount.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
			{
				if (cs != null)
				{
					try
					{
						Double supplyUnitPrice = Util.parseDouble(txtSupplyUnitPrice.getText().toString());
						Double supplyQuantity = Util.parseDouble(txtSupplyQuantity.getText().toString());
						if ((supplyUnitPrice != null) && (supplyQuantity != null))
						{
							try
							{
								Double totalPrice = supplyUnitPrice * supplyQuantity;
								txtSupplyTotalPrice.setText(getFinalPrice(totalPrice));
							}
							catch (NumberFormatException e)
							{
								// Silent break
							}
						}
					}
					catch (NumberFormatException e)
					{
						Log.d("Miti", "Invalid string entered", e);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				try
				{
					// The percentage is capped at 100. Replacing the text fires onTextChanged
					// again, so the total is recomputed with the capped value. A decimal discount
					// fails Integer.parseInt here and is left as typed.
					if (s.toString().equals("-"))
					{
						s.replace(0, s.length(), "");
					}
					else if ((Integer.parseInt(s.toString())) > 100)
					{
						s.replace(0, s.length(), "100");
					}
				}
				catch (NumberFormatException e)
				{
					// Silent break
				}
			}
		});

		final Button btnAddToShoppingCart = (Button) findViewById(R.id.btnAddSupplyToShopingCart);

		// Add mode builds the display name as name, optional strength and brand, and shows the
		// available count with the unit's plural form.
		if (activity_type.equalsIgnoreCase("add"))
		{
			String strength = "";
			if (supply.getStrength() != null)
			{
				strength = " - " + supply.getStrength();
			}
			txtSupplyName.setText(supply.getName() + strength + " - " + supply.getBrand());
			txtSupplyDescription.setText(supply.getDescription());
			// The available count shown here is the same figure the quantity watcher checks
			// entries against.
			lblQuantityLabel.append(" (" + PublicProcs.getItemQuantityAfterShoppingCart(supply.getId(), supply.getQuantity()) + " " + unitName.getPluralNotation()
					+ " available)");
			lblUnitPrice.append(" ( In " + country.getCurrencyCode() + " )");
			lblTotalPrice.append(" ( In " + country.getCurrencyCode() + " )");
			txtSupplyQuantity.setText("");
			txtSupplyDiscount.setText("");
			// Two decimals with any comma turned into a dot, matching how the other fields are
			// parsed back later.
			txtSupplyUnitPrice.setText(String.format("%.2f", supply.getPrice()).replace(",", "."));
			btnAddToShoppingCart.setText("Add To Shopping Cart");
		}

		// Update mode takes name, discount and quantity from the caller's extras, while the unit
		// price still comes from the database record.
		if (activity_type.equalsIgnoreCase("update"))
		{
			txtSupplyName.setText(in.getStringExtra("supply_name"));
			lblQuantityLabel.append(" ( " + unitName.getPluralNotation() + " )");
			lblUnitPrice.append(" ( In " + country.getCurrencyCode() + " )");
			lblTotalPrice.append(" ( In " + country.getCurrencyCode() + " )");

			// The discount is filled in before the total is computed below, because getFinalPrice
			// reads it from this field.
			txtSupplyDiscount.setText(in.getStringExtra("supply_discount"));

			try
			{
				// Only the first space-separated token is used, e.g. "1.5 kgs" gives 1.5. A
				// non-numeric token or a missing extra skips the rest of this block, leaving unit
				// price and total unset.
				String[] sq = in.getStringExtra("supply_quantity").split(" ");
				txtSupplyQuantity.setText(sq[0]);
				double quantity = Util.parseDouble(sq[0]);
				double price = supply.getPrice();
				txtSupplyUnitPrice.setText(String.format("%.2f", price).replace(",", "."));
				double total_price = price * quantity;
				// Example: price 2.00, quantity 1.5 and discount 10 give 3.00 less 10 percent,
				// shown as "2.70".
				txtSupplyTotalPrice.setText(getFinalPrice(total_price));
			}
			catch (Exception e)
			{
				// Do nothing
			}
			btnAddToShoppingCart.setText("Update Shopping Cart");
		}

		btnAddToShoppingCart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The single form is wrapped in the holder type that checkFields takes for several
				// orders. It carries cartLineQuantity so validation adds it back, just as onResume
				// did.
				final MultipleCheckOutAdapter.ViewHolder holder = new MultipleCheckOutAdapter.ViewHolder();
				holder.supplyItemId = supply_id;
				holder.cartLineQuantity = cartLineQuantity;
				holder.txtSupplyName = txtSupplyName;
				holder.txtSupplyQuantity = txtSupplyQuantity;
				holder.txtSupplyUnitPrice = txtSupplyUnitPrice;
				holder.txtSupplyTotalPrice = txtSupplyTotalPrice;
				Runnable onSuccess = new Runnable()
				{
					@Override
					public void run()
					{
						SupplyItem.Id item_id = supply_id;
						// Fields are read again only once validation finishes, which can be after
						// a confirmation dialog. Commas are turned into dots before parsing.
						final String item_name = txtSupplyName.getText().toString().trim();
						Double item_quantity = Util.parseDouble(txtSupplyQuantity.getText().toString().trim());
						Double item_discount = Util.parseDouble(txtSupplyDiscount.getText().toString().trim().replace(",", "."));
						Double item_unit_price = Util.parseDouble(txtSupplyUnitPrice.getText().toString().trim().replace(",", "."));
						Double item_total_price = Util.parseDouble(txtSupplyTotalPrice.getText().toString().trim().replace(",", "."));
						ShoppingCartItem sc = new ShoppingCartItem(
								ShoppingCartItem.Id.UNASSIGNED, item_id, item_name, item_quantity, item_discount, item_unit_price,
								item_total_price, null, false);
						if (activity_type.equalsIgnoreCase("add"))
						{
							AddSupplyToShoppingCartActivity.AddSuppliesToShoppingCartList(AddSupplyToShoppingCartActivity.this, new ShoppingCartItem[] { sc });
						}

						if (activity_type.equalsIgnoreCase("update"))
						{
							// Replaces the line at the index the caller passed as supply_position.
							UpdateSupplyInShoppingCartList(sc, in.getStringExtra("supply_position"));
						}
					}
				};
				// Validation starts at index 0 of a one-element array, so onSuccess runs only
				// after this item passes.
				checkFields(new MultipleCheckOutAdapter.ViewHolder[] { holder }, 0, AddSupplyToShoppingCartActivity.this, db, alert, onSuccess);
			}
		});
	}

	/**
	 * Applies the discount field as a whole percentage to totalPrice and formats the result with
	 * two decimals and a dot. A discount that is blank, non-integer, zero or above 100 leaves the
	 * total unchanged; a parse failure is also logged. Example: total 50 with discount 20 gives 50
	 * - (20 * 50 / 100) = 40, returned as "40.00".
	 */
	private String getFinalPrice(double totalPrice)
	{
		int discount = 0;
		try
		{
			discount = Integer.parseInt(txtSupplyDiscount.getText().toString());
		}
		catch (Exception e)
		{
			Log.e("DravaTec getFinalPrice", e.toString());
		}
		return ((discount > 0) && (discount <= 100)) ? String.format("%.2f", totalPrice - ((discount * totalPrice) / 100)).replace(",", ".") : String.format(
				"%.2f", totalPrice).replace(",", ".");
	}

	/**
	 * Validates supplyOrders one at a time from position, recursing to position + 1 after each
	 * passes. onSuccess runs once position reaches the array length, e.g. after index 2 of three
	 * orders. Recursion rather than a loop lets a confirmation dialog pause the chain until the
	 * user answers. A failed check shows an alert, focuses the field and ends the chain, so
	 * onSuccess is not run.
	 */
	public static void checkFields(final MultipleCheckOutAdapter.ViewHolder[] supplyOrders, final int position, final Activity activity, final ReadOnlyDatabaseHandler db,
			final AlertDialogManager alert,
			final Runnable onSuccess)
	{
		if (position >= supplyOrders.length)
		{
			onSuccess.run();
		}
		else
		{
			MultipleCheckOutAdapter.ViewHolder order = supplyOrders[position];
			// The supply is reloaded for each order, and that order's own cart line quantity is
			// added back as onResume does.
			SupplyItem supply = db.getSupplyItem(order.supplyItemId);
			supply.setQuantity(supply.getQuantity() + order.cartLineQuantity);
			EditText txtSupplyTotalPrice = order.txtSupplyTotalPrice;
			final EditText txtSupplyQuantity = order.txtSupplyQuantity;
			EditText txtSupplyUnitPrice = order.txtSupplyUnitPrice;
			double supplyTotalPrice;
			try
			{
				// A null parse result fails when it is unboxed to double, which is why
				// NullPointerException is caught alongside NumberFormatException.
				supplyTotalPrice = Util.parseDouble(txtSupplyTotalPrice.getText().toString().trim());
			}
			catch (NumberFormatException | NullPointerException e)
			{
				alert.showAlertDialog(activity, "Invalid Total Price",
						"Total Price can't be empty, please enter a valid quantity or price!", AlertDialogManager.AlertIconType.FAIL);
				txtSupplyTotalPrice.requestFocus();
				return;
			}
			double supplyQuantity;
			try
			{
				supplyQuantity = Util.parseDouble(txtSupplyQuantity.getText().toString().trim());
			}
			catch (NumberFormatException | NullPointerException e)
			{
				alert.showAlertDialog(activity, "Invalid Quantity",
						"The item quantity must be greater than zero, please enter a valid quantity!", AlertDialogManager.AlertIconType.FAIL);
				txtSupplyQuantity.requestFocus();
				return;
			}
			double supplyUnitPrice;
			try
			{
				supplyUnitPrice = Util.parseDouble(txtSupplyUnitPrice.getText().toString());
			}
			catch (NumberFormatException | NullPointerException e)
			{
				alert.showAlertDialog(activity, "Invalid Price", "The item price must be greater than zero, please enter a valid price!",
						AlertDialogManager.AlertIconType.FAIL);
				txtSupplyUnitPrice.requestFocus();
				return;
			}

			// Each non-positive field gets its own alert. Focus is requested in order, so the last
			// failing field checked keeps it.
			if (supplyTotalPrice <= 0
					|| supplyQuantity <= 0
					|| supplyUnitPrice <= 0)
			{
				if (supplyTotalPrice <= 0)
				{
					alert.showAlertDialog(activity, "Invalid Total Price", "The total item price must be greater than zero, please enter a valid quantity or price!",
							AlertDialogManager.AlertIconType.FAIL);
					txtSupplyTotalPrice.requestFocus();
				}

				if ((supplyQuantity) <= 0)
				{
					alert.showAlertDialog(activity, "Invalid Quantity", "The item quantity must be greater than zero, please enter a valid quantity!",
							AlertDialogManager.AlertIconType.FAIL);
					txtSupplyQuantity.requestFocus();
				}

				if ((supplyUnitPrice) <= 0)
				{
					alert.showAlertDialog(activity, "Invalid Price", "The item price must be greater than zero, please enter a valid price!",
							AlertDialogManager.AlertIconType.FAIL);
					txtSupplyUnitPrice.requestFocus();
				}
			}
			else
			{
				// Taking exactly the whole available quantity needs confirmation. Yes continues
				// the chain; No returns focus to quantity and stops it.
				if (Util.doubleEquals(Util.parseDouble(txtSupplyQuantity.getText().toString().trim()), PublicProcs.getItemQuantityAfterShoppingCart(supply.getId(),
						supply.getQuantity())))
				{
					new AlertDialog.Builder(activity)
							.setTitle(activity.getString(R.string.quantity_confirm_msg_title))
							.setMessage(String.format(activity.getString(R.string.quantity_confirm_msg_description), supply.getName(),
									txtSupplyQuantity.getText().toString().trim(), PublicProcs.getItemQuantityAfterShoppingCart(supply.getId(),
											supply.getQuantity()).toString())).setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int whichButton)
								{
									// Continue with the next order
									checkFields(supplyOrders, position + 1, activity, db, alert, onSuccess);
								}
							}).setNegativeButton("No", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(final DialogInterface dialog, final int whichButton)
								{
									txtSupplyQuantity.requestFocus();
									dialog.dismiss();
								}
							}).show();
				}
				else
				{
					// Otherwise continue straight to the next order.
					checkFields(supplyOrders, position + 1, activity, db, alert, onSuccess);
				}
			}
		}
	}

	/**
	 * Appends every item to the shared cart list in array order, then opens the cart list screen
	 * and closes the given activity. The toast says "Supplies" when more than one item was added.
	 * Being static, it takes the activity to use as its context.
	 */
	public static void AddSuppliesToShoppingCartList(Activity a, ShoppingCartItem[] supplyArray)
	{
		for (ShoppingCartItem sc : supplyArray)
		{
			PublicProcs.shoppingCartList.add(sc);
		}
		Intent i = new Intent(a.getApplicationContext(), ShoppingCartSupplyListActivity.class);
		a.startActivity(i);
		a.finish();
		Toast.makeText(a, (supplyArray.length > 1 ? "Supplies" : "Supply") + " successfully added to shopping cart", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Swaps in a clone at the same index by removing and then inserting, so the cart keeps its
	 * order. position is the string extra and must parse to a valid index.
	 */
	private void UpdateSupplyInShoppingCartList(ShoppingCartItem sc, String position)
	{
		ShoppingCartItem item = sc.clone();
		PublicProcs.shoppingCartList.remove(Integer.parseInt(position));
		PublicProcs.shoppingCartList.add(Integer.parseInt(position), item);
		Intent i = new Intent(getApplicationContext(), ShoppingCartSupplyListActivity.class);
		startActivity(i);
		finish();
		Toast.makeText(this, "Supply successfully updated in shopping cart", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Inflates the shared main menu and lets PublicProcs refresh the action bar; returning true
	 * shows the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu1)
	{
		getSupportMenuInflater().inflate(R.menu.mainmenu, menu1);
		PublicProcs.UpdateActionBar(this);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu handling goes to PublicProcs first, then the default handling runs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		PublicProcs.MenuSettings(this, item);
		return super.onOptionsItemSelected(item);
	}
}
