/*
 * Binds a list of PackageRecord rows to RecyclerView rows. The icon is decoded from the stored
 * bytes on every bind. The click listener is re-attached on every bind and starts
 * PackageDetailDialogActivity with the package's name and label. The list is held by reference:
 * setItems swaps it and redraws every row.
 */
package disabler.app.core.base.shared.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import disabler.app.core.base.shared.model.PackageRecord;

import ixdetec.tabs.com.iotapplication.R;
import ixdetec.tabs.com.iotapplication.cloud.detailview.PackageDetailDialogActivity;

import java.util.List;

/**
 * One row per package: icon, label and package name. Tapping a row opens its detail dialog.
 */
public class PackageListAdapter extends RecyclerView.Adapter<PackageListAdapter.ViewHolder> {
    /**
     * Held by reference, not copied, so changes the caller makes show after the next notify.
     */
    private List<PackageRecord> items;
    private final Context context;

    public PackageListAdapter(List<PackageRecord> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setItems(List<PackageRecord> items) {
        this.items = items;
        // notifyDataSetChanged rebinds every visible row, because no finer change is known.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_package, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final PackageRecord record = items.get(position);
        byte[] icon = record.getIcon();
        // A null icon clears the image, so a recycled row does not keep the previous package's
        // icon. decodeByteArray returns null for bytes it cannot decode, which also leaves the
        // image blank.
        holder.icon.setImageBitmap(icon == null ? null : BitmapFactory.decodeByteArray(icon, 0, icon.length));
        holder.label.setText(record.getPackageLabel());
        holder.packageName.setText(record.getPackageName());
        // The listener is replaced on each bind, so a recycled row opens the record it currently
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the constructor's context. The caller in this document passes its
                // activity, so no new-task flag is needed.
                Intent intent = new Intent(context, PackageDetailDialogActivity.class);
                // The extras are looked up by these plain string keys, so the receiving activity
                // must use the same ones.
                intent.putExtra("packagename", record.getPackageName());
                intent.putExtra("name", record.getPackageLabel());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the three views once per inflated row, so binding does no findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;
        final TextView packageName;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.package_icon);
            label = view.findViewById(R.id.package_label);
            packageName = view.findViewById(R.id.package_name);
        }
    }
}
