/*
 * Holds the views of one package card. The root view is the card itself, and the name, slogan,
 * days and price text views are looked up once.
 */
package app.membership;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import androidx.recyclerview.widget.RecyclerView;

import top.ralravex.script.R;

public final class PackageViewHolder extends RecyclerView.ViewHolder {
	public final MaterialCardView card;
	public final TextView price;
	public final TextView days;
	public final TextView slogan;
	public final TextView title;

	public PackageViewHolder(View view) {
		super(view);
		// The layout root must be a MaterialCardView, or this cast throws.
		this.card = (MaterialCardView) view;
		this.title = (TextView) view.findViewById(R.id.pack_name);
		this.slogan = (TextView) view.findViewById(R.id.pack_slogan);
		this.days = 
				(TextView) view.findViewById(R.id.pack_days);
		this.price =
				(TextView) view.findViewById(R.id.pack_price);
	}

}
