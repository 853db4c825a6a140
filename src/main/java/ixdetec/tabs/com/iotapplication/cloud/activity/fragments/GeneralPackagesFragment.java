/*
 * Shows the stored PackageRecord rows that one command selects. The command, plus an optional
 * parameter, arrives as fragment arguments from newInstance. onCreateView reads every record from
 * Realm, sorted by the parent's key and order. It runs keep on each record, which looks the
 * package up in the PackageManager, and fills the inherited items list before handing it to a new
 * PackageListAdapter. All lookups happen synchronously while the view is created.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity.fragments;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import disabler.app.core.base.shared.adapter.PackageListAdapter;
import disabler.app.core.base.shared.model.PackageRecord;

import ixdetec.tabs.com.iotapplication.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the stored PackageRecord rows that the "command" argument selects (see keep). Sorting,
 * search, refresh and the menu are DisabledListFragment's; only the rows differ.
 */
public class GeneralPackagesFragment extends DisabledListFragment{

	/**
	 * The parameter is used only by "command_list_match_all_certificate", as the SHA-1 string to
	 * match, and may be null for every other command.
	 */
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
		// Uses the activity's PackageManager, so this only works while the fragment is attached,
		// as it is during onCreateView.
		final PackageManager pm = getActivity().getPackageManager();
		try{
			// GET_PERMISSIONS fills requestedPermissions. A package that is not installed throws
			// NameNotFoundException, which the outer catch turns into false.
			final PackageInfo info = pm.getPackageInfo(record.getPackageName(), PackageManager.GET_PERMISSIONS);
			final ApplicationInfo app = info.applicationInfo;
			final boolean system = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			// requestedPermissions is null when the package requests none. An empty list then
			// makes the startup and dangerous checks false.
			final List<String> permissions = info.requestedPermissions == null
					? new ArrayList<String>() : Arrays.asList(info.requestedPermissions);
			final boolean startup = permissions.contains(Manifest.permission.RECEIVE_BOOT_COMPLETED);
			// An unknown command matches no case and falls through to false. A null command makes
			// the switch throw, which the catch also turns into false.
			switch(command){
				case "command_list_all_packages":
					return true;
				case "command_list_installed":
					return !system;
				case "command_list_system":
					return system;
				case "command_list_bloatware":
					// Category 100 is the bloatware marker stored on PackageRecord.
					return record.getAppCategory() == 100;
				case "command_list_outside_play":
					// getInstallerPackageName returns null for a package with no recorded
					// installer, so such a non-system package counts as outside.
					return !system && !"com.android.vending".equals(pm.getInstallerPackageName(record.getPackageName()));
				case "command_list_startup_all":
					return startup;
				case "command_list_startup_installed":
					return startup && !system;
				case "command_list_dangerous_app":
					for(String permission : permissions){
						try{
							final PermissionInfo p = pm.getPermissionInfo(permission, 0);
							// PROTECTION_MASK_BASE strips the flag bits, so a permission whose
							// level is dangerous with extra flags still matches.
							if((p.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS){
								return true;
							}
						}catch(PackageManager.NameNotFoundException e){
						}
					}
					return false;
				case "command_list_suspicious_apps":
					// Non-system packages with no launcher entry.
					return !system && pm.getLaunchIntentForPackage(record.getPackageName()) == null;
				case "command_list_large_heap":
					return (app.flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
				case "command_list_native_libs":
					// A missing folder name or a folder that cannot be listed both give an empty
					// array, so the result is false.
					final File[] libs = app.nativeLibraryDir == null ? null : new File(app.nativeLibraryDir).listFiles();
					for(File lib : libs == null ? new File[0] : libs){
						if(lib.getName().endsWith(".so")){
							return true;
						}
					}
					return false;
				case "command_list_match_all_certificate":
					// An exact string comparison with the stored signature, so the parameter must
					// use the same text form.
					return parameter != null && parameter.equals(record.getSha1Signature());
			}
		}catch(Exception e){
		}
		return false;
	}

	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_general, container, false);

        // Lets the fragment add items to the options menu.
        setHasOptionsMenu(true);

        final String command = getArguments().getString("command");
        final String parameter = getArguments().getString("parameter");

        final RecyclerView recyclerView = v.findViewById(R.id.rv_recycler_view);
        recyclerView.setHasFixedSize(true);

        // Realm must be initialised before getDefaultInstance, which throws otherwise.
        Realm.init(getActivity());

        final Realm realm = Realm.getDefaultInstance();

        final RealmQuery<PackageRecord> query = realm.where(PackageRecord.class);
        // Records are sorted before filtering, so the kept rows stay in that order.
        query.sort(getSortKey(), getSortOrder());
        final RealmResults<PackageRecord> records = query.findAll();

        // items is inherited and reused, so it is cleared to keep a recreated view from listing
        // records twice.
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
}
