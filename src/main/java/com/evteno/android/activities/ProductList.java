package com.evteno.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evteno.android.EvteNo;
import com.evteno.android.model.Border;
import com.evteno.android.model.Product;
import com.evteno.android.util.Util;
import com.garrotor.droid.journalcourier.R;

import java.util.ArrayList;
import java.util.List;

/** The subscription products the wall offers; the chosen one is bought after sign-in and address. */
public class ProductList extends PPActivity {

	private final List<Product> products = new ArrayList<Product>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_product_list);
		setHeader(R.string.pp_choose_product);

		Border border = EvteNo.getInstance().getActiveBorder();
		List<String> names = new ArrayList<String>();
		if (border != null) {
			for (Product product : border.getProducts()) {
				products.add(product);
				names.add(getString(product.isFree() ? R.string.pp_product_free : R.string.pp_product, product.getID()));
			}
		}
		final ListView list = (ListView) findViewById(android.R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));

		findViewById(R.id.pp_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.pp_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = list.getCheckedItemPosition();
				if (position < 0 || position >= products.size()) {
					Util.doToast(ProductList.this, R.string.pp_please_select);
					return;
				}
				productID = products.get(position).getID();
				startStep(EvteNo.getInstance().loggedIn() ? ChooseAddress.class : SignIn.class);
			}
		});
	}
}
