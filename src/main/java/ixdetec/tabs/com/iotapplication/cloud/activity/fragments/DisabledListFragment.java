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

import b.g.k.g;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import disabler.app.core.shared.base.actions.PackageActions;
import disabler.app.core.shared.base.adapter.PackageListAdapter;
import disabler.app.core.shared.base.model.PackageRecord;

import ixdetec.tabs.com.iotapplication.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored PackageRecord rows that PackageActions reports as not disabled. Rows are sorted
 * by the user's sort preferences and can be narrowed by search.
 */
public class DisabledListFragment extends b.j.a.c_2 implements SearchView.OnQueryTextListener{
	
	private List<PackageRecord> loader;
	private PackageListAdapter adapter;
	
	/**
	 * Matches the query as a case-insensitive substring of the package name or label, so an empty
	 * query keeps every record. A record whose lookups throw is skipped. The result is a new list
	 * and the input is not changed.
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
	 * A notify broadcast only asks the adapter to refresh. Realm is not queried again and loader
	 * is not rebuilt.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList();
		}
	};

	/**
	 * Maps the stored preference to a Realm field name. For example, "0" gives installDate, "1"
	 * packageName, "2" packageLabel and "3" versionCode. A missing or unknown value falls back to
	 * packageLabel.
	 */
	private String getSortKey(){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(p());
		final String sort_key = prefs.getString(F(R.string.key_sort_items),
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
	 * "1" sorts descending; any other or missing value sorts ascending.
	 */
	private Sort getSortOrder(){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(p());
		final String order = prefs.getString(F(R.string.key_sort_order),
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
	public void Y(Bundle instance){
		super.Y(instance);
		loader = new ArrayList<PackageRecord>();
	}
	
	@Override
	public void o0(){
		super.o0();
		if(refreshReceiver != null){
			p().unregisterReceiver(refreshReceiver);
		}
	}
	
	@Override
	public void s0(){
		super.s0();
		p().registerReceiver(refreshReceiver, new IntentFilter("com.ospolice.packagedisablerpro.notify"));
	}
	
	@Override
	public boolean b(String query) {
		// Always filters the full loader list, so each new query starts from all rows rather than
		// from the previous result.
		final List<PackageRecord> list = filterItems(loader, query);
		
		adapter.setItems(list);
		return true;
	}

	@Override
	public boolean c(String newText) {
		return false;
	}

	@Override
	public void b0(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_main, menu);
	    MenuItem menuSearch = menu.findItem(R.id.action_search);
	    SearchView searchView = (SearchView) g.a(menuSearch);
	    searchView.setOnQueryTextListener(this);
	    
	    //if search is collapsed, reset the filter
	    g.h(menuSearch, new g.b_2(){

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing the search puts the complete unfiltered list back.
				adapter.setItems(loader);
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}
	    });
	}
	
	@Override
    public View c0(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_general, container, false);
        
        a1(true);
        
        // Any failure in Realm setup, the query or the disabled check is swallowed. The inflated
        // view is then returned without an adapter.
        try{
        	
        final RecyclerView recyc = (RecyclerView)v.findViewById(R.id.rv_recycler_view);
        recyc.setHasFixedSize(true);
        
        	Realm.init(p());

			final Realm realm = Realm.getDefaultInstance();

			final RealmQuery<PackageRecord> query = realm.where(PackageRecord.class);
			query.t(getSortKey(), getSortOrder());
			final RealmResults<PackageRecord> puzzles = query.l();

        	// Records keep the Realm sort order, and only those not reported disabled go into
        	// loader.
        	for(int count = 0; count < puzzles.size(); count++){
        		final PackageRecord record = (PackageRecord) puzzles.get(count);
        		final boolean disabled = PackageActions.getInstance().isPackageDisabled(record.getPackageName(), p());
        		if(!disabled){
        			loader.add(puzzles.get(count));
        		}
        	}
        	
        	adapter = new PackageListAdapter(loader, p());
            recyc.setAdapter(adapter);


            recyc.setLayoutManager(new WrapContentLinearLayoutManager(p()));
        }catch(Exception e){
        	
        }


        
        return v;
    }
	
	public void refreshList(){
		if(adapter != null){
			adapter.g();
	    }
	}

	/**
	 * Layout exceptions are caught, so a pass that fails is skipped instead of crashing the
	 * screen.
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
	public void g0(){
		super.g0();
	}
}
