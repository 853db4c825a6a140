package ixdetec.tabs.com.iotapplication.cloud.activity.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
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

import disabler.app.core.base.shared.adapter.PackageListAdapter;
import disabler.app.core.base.shared.model.PackageRecord;

import ixdetec.tabs.com.iotapplication.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the stored PackageRecord rows that the "command" argument selects (see keep), sorted by
 * the user's sort preferences and narrowed by search, like DisabledListFragment.
 */
public class GeneralPackagesFragment extends androidx.fragment.app.Fragment implements SearchView.OnQueryTextListener{

	private List<PackageRecord> items;
	private PackageListAdapter adapter;

	public static GeneralPackagesFragment newInstance(String command, String parameter){
		final Bundle args = new Bundle();
		args.putString("command", command);
		args.putString("parameter", parameter);
		final GeneralPackagesFragment fragment = new GeneralPackagesFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Whether the command selects the record. A package that can no longer be read from the
	 * PackageManager is left out.
	 */
	private boolean keep(PackageRecord record, String command, String parameter){
		final PackageManager pm = getActivity().getPackageManager();
		try{
			final PackageInfo info = pm.getPackageInfo(record.getPackageName(), PackageManager.GET_PERMISSIONS);
			final ApplicationInfo app = info.applicationInfo;
			final boolean system = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			final List<String> permissions = info.requestedPermissions == null
					? new ArrayList<String>() : Arrays.asList(info.requestedPermissions);
			final boolean startup = permissions.contains(Manifest.permission.RECEIVE_BOOT_COMPLETED);
			switch(command){
				case "command_list_all_packages":
					return true;
				case "command_list_installed":
					return !system;
				case "command_list_system":
					return system;
				case "command_list_bloatware":
					return record.getAppCategory() == 100;
				case "command_list_outside_play":
					return !system && !"com.android.vending".equals(pm.getInstallerPackageName(record.getPackageName()));
				case "command_list_startup_all":
					return startup;
				case "command_list_startup_installed":
					return startup && !system;
				case "command_list_dangerous_app":
					for(String permission : permissions){
						try{
							final PermissionInfo p = pm.getPermissionInfo(permission, 0);
							if((p.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS){
								return true;
							}
						}catch(PackageManager.NameNotFoundException e){
						}
					}
					return false;
				case "command_list_suspicious_apps":
					return !system && pm.getLaunchIntentForPackage(record.getPackageName()) == null;
				case "command_list_large_heap":
					return (app.flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
				case "command_list_native_libs":
					final File[] libs = app.nativeLibraryDir == null ? null : new File(app.nativeLibraryDir).listFiles();
					for(File lib : libs == null ? new File[0] : libs){
						if(lib.getName().endsWith(".so")){
							return true;
						}
					}
					return false;
				case "command_list_match_all_certificate":
					return parameter != null && parameter.equals(record.getSha1Signature());
			}
		}catch(Exception e){
		}
		return false;
	}

	/**
	 * Case-insensitive substring of the package name or label; the input is not changed.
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

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList();
		}
	};

	/**
	 * The same mapping as DisabledListFragment: "0" installDate, "1" packageName, "2"
	 * packageLabel, "3" versionCode, else packageLabel.
	 */
	private String getSortKey(){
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
		if(sort_key.contentEquals("3")){
			key = "versionCode";
		}
		return key;
	}

	/**
	 * "1" sorts descending; any other or missing value sorts ascending.
	 */
	private Sort getSortOrder(){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final String order = prefs.getString(getString(R.string.key_sort_order),
				"0");
		return order.contentEquals("1") ? Sort.DESCENDING : Sort.ASCENDING;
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
		final List<PackageRecord> list = filterItems(items, query);

		adapter.setItems(list);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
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

        final String command = getArguments().getString("command");
        final String parameter = getArguments().getString("parameter");

        final RecyclerView recyclerView = v.findViewById(R.id.rv_recycler_view);
        recyclerView.setHasFixedSize(true);

        Realm.init(getActivity());

        final Realm realm = Realm.getDefaultInstance();

        final RealmQuery<PackageRecord> query = realm.where(PackageRecord.class);
        query.sort(getSortKey(), getSortOrder());
        final RealmResults<PackageRecord> records = query.findAll();

        items.clear();
        for(PackageRecord record : records){
        	if(keep(record, command, parameter)){
        		items.add(record);
        	}
        }

        adapter = new PackageListAdapter(items, getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return v;
    }

	public void refreshList(){
		if(adapter != null){
			adapter.notifyDataSetChanged();
	    }
	}
}
