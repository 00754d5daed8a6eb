/*
 * RecyclerView adapter that lists membership plans as cards and tracks one selected plan by index.
 * setItems replaces the list and selects the first entry, and getSelectedItem reads the selection
 * with a bounds check. onBindViewHolder fills each card from its MembershipPlan, using the
 * activity for the duration text and the price format. The selected card gets a thicker stroke and
 * the primary and secondary-container theme colors.
 */
package app.membership;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.card.MaterialCardView;

import app.auth.MembershipPlan;
import app.util.ActivityUtils;
import app.util3.AppUtils2;

import java.util.ArrayList;

import androidx.recyclerview.widget.RecyclerView;

import top.ralravex.script.ui.home.activity.MembershipPackPayActivity;
import top.ralravex.script.R;

public final class PackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final MembershipPackPayActivity activity;
    /**
     * Raw list. Every element is read back as MembershipPlan, so any other object added through
     * setItems fails at bind time with ClassCastException.
     */
    public final ArrayList items = new ArrayList();
    /**
     * -1 means nothing is selected. setItems sets it to -1 for an empty list and to 0 otherwise.
     */
    public int selectedIndex = -1;

    public PackAdapter(MembershipPackPayActivity activity) {
        this.activity = activity;
    }

    public MembershipPlan getSelectedItem() {
        final int index = selectedIndex;
        // Returns null for the -1 sentinel or for any index outside the current list, instead of
        // throwing.
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return (MembershipPlan) items.get(selectedIndex);
    }

    public void setItems(ArrayList packages) {
        items.clear();
        items.addAll(packages);
        // Example: three plans give selectedIndex 0, and the first card is drawn as selected. An
        // empty list gives -1, and getSelectedItem then returns null. notifyDataSetChanged rebinds
        // every card, so stroke and colors follow the new index.
        selectedIndex = (items.isEmpty() ? -1 : 0);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View layout = inflater.inflate(R.layout.item_pack_price, parent, false);
        return new PackageViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final PackageViewHolder vh = (PackageViewHolder) holder;
        final MembershipPlan item = (MembershipPlan) items.get(position);
        vh.title.setText(item.name);
        if (TextUtils.isEmpty(item.slogan)) {
            vh.slogan.setVisibility(View.GONE);
        } else {
            vh.slogan.setVisibility(View.VISIBLE);
            vh.slogan.setText(item.slogan);
        }
        vh.days.setText(activity.getDurationText(item.membershipDays, item.bonusDays));
        String duration = item.price;
        // The cached value for the plan id replaces item.price only when no activation code is
        // stored and the cache holds a non-empty entry for that id.
        if (TextUtils.isEmpty(AppUtils2.getActivationCode(activity))) {
            String cachedDuration = (String) activity.queryCache.get(item.id);
            if (!TextUtils.isEmpty(cachedDuration)) {
                duration = cachedDuration;
            }
        }
        vh.price.setText(activity.getString(R.string.pack_price_format, duration));
        
        MaterialCardView card = vh.card;
        final float density = card.getResources().getDisplayMetrics().density;
        final boolean isSelected = (position == selectedIndex);
        // The width is in pixels scaled from dp. With density 2.75, a selected card gets (int) 5.5
        // = 5 px and an unselected one gets (int) 2.75 = 2 px.
        card.setStrokeWidth((int) (density * (isSelected ? 2 : 1)));
        if (isSelected) {
            int strokeColor = ActivityUtils.resolveThemeColor(com.google.android.material.R.attr.colorPrimary, card);
            int cardColor = ActivityUtils.resolveThemeColor(com.google.android.material.R.attr.colorSecondaryContainer, card);
            card.setStrokeColor(ColorStateList.valueOf(strokeColor));
            card.setCardBackgroundColor(ColorStateList.valueOf(cardColor));
        } else {
            int strokeColor = ActivityUtils.resolveThemeColor(com.google.android.material.R.attr.colorOutline, card);
            int cardColor = ActivityUtils.resolveThemeColor(com.google.android.material.R.attr.colorSurface, card);
            card.setStrokeColor(ColorStateList.valueOf(strokeColor));
            card.setCardBackgroundColor(ColorStateList.valueOf(cardColor));
        }

        // A new listener is made on every bind, carrying the adapter and the position as bound at
        // that moment.
        vh.itemView.setOnClickListener(new PackageSelectListener(this, position));
    }
}
