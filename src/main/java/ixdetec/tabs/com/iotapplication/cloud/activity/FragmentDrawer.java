/*
 * Fragment for the navigation drawer. It fills a plain list from R.array.drawer_items and passes
 * each tapped position to a listener. The host must call setDrawerListener and setUp before any
 * row can be tapped, because the click handler uses the drawer layout, the container view and the
 * listener, all of which start null. setUp also adds the toolbar's drawer toggle to the layout.
 */
package ixdetec.tabs.com.iotapplication.cloud.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import ixdetec.tabs.com.iotapplication.R;

/**
 * The navigation drawer. A list position is the section code MainActivity.showSection takes
 * (0 All packages ... 11 Settings, in the order of R.array.drawer_items).
 */
public class FragmentDrawer extends Fragment {
    private DrawerLayout drawerLayout;
    private View containerView;
    private OnDrawerItemClickListener drawerListener;

    public interface OnDrawerItemClickListener {
        void onDrawerItemClick(View view, int position);
    }

    public void setDrawerListener(OnDrawerItemClickListener listener) {
        this.drawerListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        ListView list = layout.findViewById(R.id.drawer_list);
        // Positions in the adapter match indexes in the string array one to one, and that position
        // is what the listener receives.
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.drawer_items)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed before the listener runs, so the drawer is already closing
                // when the listener acts.
                drawerLayout.closeDrawer(containerView);
                drawerListener.onDrawerItemClick(view, position);
            }
        });
        return layout;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // fragmentId must be the id of the view in the host activity that holds this fragment,
        // since closeDrawer closes that view.
        this.containerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // Posting delays syncState until the drawer layout's queued work has run, so the toggle
        // icon matches the drawer's open or closed state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                toggle.syncState();
            }
        });
    }
}
