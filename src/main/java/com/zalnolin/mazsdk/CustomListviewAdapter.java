package com.zalnolin.mazsdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;

import java.util.ArrayList;

/**
 * @hide
 *
 * Adapter of the popup lists in the sharing dialog (stream privacy, Evernote notebooks). Each row
 * is the given layout, whose root is a checkable text view, and the selected row is shown
 * checked. The item list is kept by reference, so callers may change it in place and then call
 * notifyDataSetChanged.
 */
class CustomListviewAdapter extends ArrayAdapter<String> {

    /** Position of the row shown checked */
    private int mSelectedPosition = 0;

    public CustomListviewAdapter(Context context, int layoutResId, ArrayList<String> items) {
        super(context, layoutResId, items);
    }

    /**
     * Marks the row at the position as the selected one
     *
     * @param rowView - The clicked row if any. Can be null
     * @param position - The position of the selected row
     */
    public void setSelected(View rowView, int position) {
        mSelectedPosition = position;
        if (rowView instanceof Checkable) {
            ((Checkable) rowView).setChecked(true);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = super.getView(position, convertView, parent);

        // A list in a choice mode applies its own checked state to each row after this call, so
        // that state is kept on the selected position as well.
        if (parent instanceof AbsListView) {
            AbsListView listView = (AbsListView) parent;
            if (listView.getChoiceMode() != AbsListView.CHOICE_MODE_NONE && !listView.isItemChecked(mSelectedPosition)) {
                listView.setItemChecked(mSelectedPosition, true);
            }
        }
        if (rowView instanceof Checkable) {
            ((Checkable) rowView).setChecked(position == mSelectedPosition);
        }
        return rowView;
    }
}
