/*
 * Builds its list in onCreateView and reuses it for search. All PackageRecord rows are read from
 * the default Realm, sorted by a key and order taken from default shared preferences. Only those
 * PackageActions reports as disabled go into items, which is handed to a PackageListAdapter.
 * Submitting a search gives the adapter a filtered copy, and collapsing the search view gives
 * items back. While the fragment is resumed, a receiver for the notify action redraws the adapter.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import disabler.app.core.base.shared.actions.PackageActions;
import disabler.app.core.base.shared.adapter.PackageListAdapter;
import disabler.app.core.base.shared.model.PackageRecord;

import ixdetec.tabs.com.iotapplication.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored PackageRecord rows that PackageActions reports as disabled. Rows are sorted
 * by the user's sort preferences and can be narrowed by search.
 */
public class DisabledListFragment extends androidx.fragment.app.Fragment implements SearchView.OnQueryTextListener{
	
	/**
	 * Holds the full unfiltered list, and search results are always separate lists, so collapsing
	 * search can restore every row.
	 */
	List<PackageRecord> items;
	PackageListAdapter adapter;
	
	/**
	 * Matches a case-insensitive substring of the package name or the label. For example, "Cam"
	 * becomes "cam" and matches the label "Camera". A row whose name or label throws is skipped.
	 * An empty query keeps every row, since contains("") is true.
	 */
	private List<PackageRecord> filterItems(List<PackageRecord> in, String query){
		query = query.toLowerCase();
		
		final List<PackageRecord> list = new ArrayList<PackageRecord>();
		for (PackageRecord r : in) {
			try {
				final String packageName = r.getPackageName().toLowerCase();
				final String label = r.getPackageLabel().toLowerCase();
				if (packageName.contains(query) || label.contains(query)) {
					list.add(r);
				}
			}catch(Exception e){
				
			}
		}
		return list;
	}

	/**
	 * A notify broadcast only asks the adapter to refresh. Realm is not queried again and items
	 * is not rebuilt.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList();
		}
	};

	/**
	 * Maps the stored value "0" to "3" onto installDate, packageName, packageLabel and
	 * versionCode; for example "3" gives versionCode. Any other value, including the default
	 * "packageLabel", falls through to packageLabel.
	 */
	String getSortKey(){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final String sort_key = prefs.getString(getString(R.string.key_sort_items),
				"packageLabel");
		String key = "packageLabel";
		if(sort_key.contentEquals("0")){
			key = "installDate";
		}
		if(sort_key.contentEquals("1")){
			key = "packageName";
		}
		if(sort_key.contentEquals("2")){
			key = "packageLabel";
		}
		if(sort_key.contentEquals("3")){
			key = "versionCode";
		}
		return key;
	}

	/**
	 * Only "1" gives DESCENDING; the default "0" and any unknown value sort ascending.
	 */
	Sort getSortOrder(){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final String order = prefs.getString(getString(R.string.key_sort_order),
				"0");

		Sort sort = Sort.ASCENDING;
		if(order.contentEquals("0")){
			sort = Sort.ASCENDING;
		}
		if(order.contentEquals("1")){
			sort = Sort.DESCENDING;
		}
		return sort;
	}
	
	@Override
	public void onCreate(Bundle instance){
		super.onCreate(instance);
		items = new ArrayList<PackageRecord>();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		if(refreshReceiver != null){
			// Balances the registration made in each onResume, so the receiver is live only while
			// the fragment is resumed.
			getActivity().unregisterReceiver(refreshReceiver);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Broadcasts with this action only trigger refreshList.
		getActivity().registerReceiver(refreshReceiver, new IntentFilter("com.ospolice.packagedisablerpro.notify"));
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Always filters the full items list, so each new query starts from all rows rather than
		// from the previous result.
		final List<PackageRecord> list = filterItems(items, query);
		
		adapter.setItems(list);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the SearchView, so filtering happens only on submit.
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_main, menu);
	    MenuItem menuSearch = menu.findItem(R.id.action_search);
	    SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuSearch);
	    searchView.setOnQueryTextListener(this);
	    
	    //if search is collapsed, reset the filter
	    MenuItemCompat.setOnActionExpandListener(menuSearch, new MenuItemCompat.OnActionExpandListener(){

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Hands back the full list that was built when the view was created.
				adapter.setItems(items);
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}
	    });
	}
	
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_general, container, false);
        
        setHasOptionsMenu(true);
        
        // Any exception while querying or binding is swallowed, and the inflated view is returned
        // as it is.
        try{
        	
        final RecyclerView recyclerView = v.findViewById(R.id.rv_recycler_view);
        recyclerView.setHasFixedSize(true);
        
        	// Realm must be initialised with a context before getDefaultInstance is called.
        	Realm.init(getActivity());

			final Realm realm = Realm.getDefaultInstance();

			final RealmQuery<PackageRecord> query = realm.where(PackageRecord.class);
			query.sort(getSortKey(), getSortOrder());
			// Unlike copies, the records added to items come straight from these results.
			final RealmResults<PackageRecord> records = query.findAll();

        	// Records keep the Realm sort order, and only those reported disabled go into
        	// items, which a recreated view fills afresh.
        	items.clear();
        	for(int count = 0; count < records.size(); count++){
        		final PackageRecord record = records.get(count);
        		// Each record's disabled state is asked of the PackageActions singleton one at a
        		// time, so the work grows with the number of stored rows.
        		final boolean disabled = PackageActions.getInstance().isPackageDisabled(record.getPackageName(), getActivity());
        		if(disabled){
        			items.add(records.get(count));
        		}
        	}
        	
        	adapter = new PackageListAdapter(items, getActivity());
            recyclerView.setAdapter(adapter);


            recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        }catch(Exception e){
        	
        }


        
        return v;
    }
	
	/**
	 * Redraws whatever list the adapter currently holds; items itself is left as it is.
	 */
	public void refreshList(){
		if(adapter != null){
			adapter.notifyDataSetChanged();
	    }
	}

	/**
	 * Swallows any exception from a layout pass, so a failed pass leaves the rows unlaid instead
	 * of ending the app.
	 */
	public class WrapContentLinearLayoutManager extends LinearLayoutManager {
		public WrapContentLinearLayoutManager(Context ctx){ super(ctx); }

		@Override
		public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
			try {
				super.onLayoutChildren(recycler, state);
			} catch (Exception e) {}
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
