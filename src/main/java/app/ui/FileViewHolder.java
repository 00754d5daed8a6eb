/*
 * A RecyclerView holder whose view fields start null. The constructor only stores the row, so the
 * code that creates it must look up and assign each field before binding.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;

import androidx.recyclerview.widget.RecyclerView;

public final class FileViewHolder extends RecyclerView.ViewHolder {
	public ImageView iconView;
	public TextView titleView;
	public TextView descriptionView;
	public ImageView actionView;

	public MaterialSwitch switchView;

	public FileViewHolder(View v) {
		super(v);
	}
}
