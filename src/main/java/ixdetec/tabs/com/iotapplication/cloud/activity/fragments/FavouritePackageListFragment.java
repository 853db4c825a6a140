/*
 * Lists favourite packages. onCreateView reads every PackageSettings row from the default Realm
 * and wraps each one in a new PackageRecord. These go into items, which is bound to a
 * PackageListAdapter. Submitting a search gives the adapter a filtered list, and collapsing the
 * search view restores items. Between onResume and onPause, a receiver for the notify action
 * redraws the adapter.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import io.realm.RealmResults;

import disabler.app.core.base.shared.adapter.PackageListAdapter;
import disabler.app.core.base.shared.model.PackageRecord;
import disabler.app.core.base.shared.model.PackageSettings;

import ixdetec.tabs.com.iotapplication.R;

import java.util.ArrayList;
import java.util.List;

public class FavouritePackageListFragment extends androidx.fragment.app.Fragment implements SearchView.OnQueryTextListener{
	
	/**
	 * Full favourites list; searches build separate lists, so this stays intact for the restore on
	 * collapse.
	 */
	List<PackageRecord> items;
	private PackageListAdapter adapter;


	/**
	 * Lowercases the query and keeps rows whose package name or label contains it. For example,
	 * "MAPS" becomes "maps" and matches "com.example.maps". Every row needs a non-null name and
	 * label, since both are lowercased.
	 */
	private List<PackageRecord> filterItems(List<PackageRecord> in, String query){
		query = query.toLowerCase();
		
		final List<PackageRecord> list = new ArrayList<PackageRecord>();
		for (PackageRecord r : in) {
			final String packageName = r.getPackageName().toLowerCase();
			final String label = r.getPackageLabel().toLowerCase();
			if (packageName.contains(query) || label.contains(query)) {
				list.add(r);
			}
		}
		return list;
	}

	/**
	 * Only asks the adapter to redraw; items is not rebuilt from Realm, so rows change only when
	 * the view is created again.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList();
		}
		
	};
	
	@Override
	public void onCreate(Bundle instance){
		super.onCreate(instance);
		items = new ArrayList<PackageRecord>();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Matches the registration in onResume, keeping the receiver live only while resumed.
		if(refreshReceiver != null){
			getActivity().unregisterReceiver(refreshReceiver);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		getActivity().registerReceiver(refreshReceiver, new IntentFilter("com.ospolice.packagedisablerpro.notify"));
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Always filters the full items list, so each query starts from every favourite.
		final List<PackageRecord> list = filterItems(items, query);
		
		adapter.setItems(list);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Text changes are left to the SearchView, and filtering runs only on submit.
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
				// Restores the unfiltered list when the search view closes.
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
        
        // Needed for onCreateOptionsMenu to be called, and that is where the search listener is
        // attached.
        setHasOptionsMenu(true);
        
    	final RecyclerView recyclerView = v.findViewById(R.id.rv_recycler_view);
        recyclerView.setHasFixedSize(true);
        
			// Initialising with a context must come before the default instance is opened.
			Realm.init(getActivity());

			final Realm realm = Realm.getDefaultInstance();

			// No sort is requested, so items follow the order of the query results. items holds
			// copies, so Realm is closed once they are made; a recreated view fills it afresh.
			final RealmResults<PackageSettings> favourites = realm.where(PackageSettings.class).findAll();
			items.clear();
			for (int count = 0; count < favourites.size(); count++) {
				final PackageRecord record = new PackageRecord(favourites.get(count));
				items.add(record);
			}
			realm.close();

			adapter = new PackageListAdapter(items, getActivity());
			recyclerView.setAdapter(adapter);

			// The custom layout manager keeps a failing layout pass from throwing.
			recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
		return v;
    }
	
	/**
	 * Redraws the adapter's current rows without reading Realm again.
	 */
	public void refreshList(){
		if(adapter != null){
			adapter.notifyDataSetChanged();
	    }
	}

	/**
	 * Any exception thrown during layout is caught and dropped, and the rows are left as they
	 * were.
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
