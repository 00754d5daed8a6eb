package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.panel.SettingsItem;
import app.ui.FileViewHolder;
import app.ui.ItemCallback;
import app.ui.ItemListener;
import app.ui.SwitchCheckListener;
import top.ralravex.script.R;

/**
 * The account page's settings list. A row click goes through ActionClickListener type 2 to
 * listener, a switch change through SwitchCheckListener to fragment; both then act on the
 * fragment's item at the row's position.
 */
public final class MenuAdapter extends RecyclerView.Adapter<FileViewHolder> {
    public final Context context;
    public final List<?> items;
    public ItemCallback listener;
    public ItemListener fragment;

    public MenuAdapter(Context context, List<?> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(ItemCallback listener) {
        this.listener = listener;
    }

    public void setOnSwitchChangeListener(ItemListener fragment) {
        this.fragment = fragment;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_menu_setting, parent, false);
        FileViewHolder holder = new FileViewHolder(view);
        holder.iconView = view.findViewById(R.id.setting_icon);
        holder.titleView = view.findViewById(R.id.setting_title);
        holder.descriptionView = view.findViewById(R.id.setting_description);
        holder.actionView = view.findViewById(R.id.setting_action);
        holder.switchView = view.findViewById(R.id.setting_switch);
        return holder;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        SettingsItem item = (SettingsItem) items.get(position);
        holder.iconView.setImageResource(item.getIconResId());
        holder.titleView.setText(item.getTitle());
        String description = item.getDescription();
        holder.descriptionView.setText(description);
        holder.descriptionView.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
        // The old listener is removed first, so setting the stored state does not count as a change.
        holder.switchView.setOnCheckedChangeListener(null);
        if (item.hasSwitch) {
            holder.switchView.setVisibility(View.VISIBLE);
            holder.actionView.setVisibility(View.GONE);
            holder.switchView.setChecked(item.getSwitchState());
            holder.switchView.setOnCheckedChangeListener(new SwitchCheckListener(1, this, holder));
        } else {
            holder.switchView.setVisibility(View.GONE);
            holder.actionView.setVisibility(View.VISIBLE);
        }
        holder.itemView.setOnClickListener(new ActionClickListener(this, holder, item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
