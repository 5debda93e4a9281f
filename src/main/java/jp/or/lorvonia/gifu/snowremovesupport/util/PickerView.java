/*
 * A wheel-style picker: a ListView of strings with a highlighted bar over the middle row, where
 * the item scrolled under the bar is the selection. Items come from the pickerItems attribute or
 * setList, and setSelectedIndex records the starting item; both only store state until the first
 * window-focus event, when the list height is known. That event sizes the rows and the bar to the
 * height divided by visibleCount, pads the list with blank rows, attaches the adapter and installs
 * a listener that snaps the list to whole rows after each scroll. getSelected reads the item
 * visibleCount / 2 rows below the first visible one.
 */
package jp.or.lorvonia.gifu.snowremovesupport.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import jp.or.lorvonia.gifu.snowremovesupport.R;

public class PickerView extends RelativeLayout {
    private ListView listView = null;
    private View chooserView = null;
    private Context context;
    private PickerAdapter adapter = null;
    private boolean initialized = false;
    /**
     * Number of rows shown at once, replaced by the pickerRows attribute when it is present; the
     * row at visibleCount / 2 is the one under the bar.
     */
    private int visibleCount = 8;
    private int itemHeight;
    /**
     * Adapter position of the first visible row, not of the selected item; the selection sits
     * visibleCount / 2 rows below it.
     */
    private int selectedPosition = 0;
    private int highlightColor = Color.parseColor("#703F51B5");
    private ArrayList<String> items = null;
    private int centerOffset;
    /**
     * Index of the starting item in the unpadded list; because the padding shifts every item down
     * by visibleCount / 2, putting this position at the top centers that item.
     */
    private int initialIndex = 0;

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PickerView);
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                // string array resource with the items
                case R.styleable.PickerView_pickerItems:
                    int resId = a.getResourceId(attr, 0);
                    String[] items = getResources().getStringArray(resId);
                    this.items = new ArrayList<>(Arrays.asList(items));
                    break;

                // number of visible items
                case R.styleable.PickerView_pickerRows:
                    visibleCount = a.getInt(attr, 5);
                    break;

                // highlight color of the chooser
                case R.styleable.PickerView_pickerSelectorColor:
                    String clrCode = a.getString(attr);
                    highlightColor = Color.parseColor(clrCode);
                    break;
            }
        }
        a.recycle();

        // Runs after the attributes are read so the chooser gets the configured color and any
        // pickerItems are passed to setList.
        initView(context);


    }

    private void initView(Context context) {
        // Stored before setList runs, because PickerAdapter and getView use this context.
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.picker_view, this, true);
        listView = (ListView) findViewById(R.id.listview);
        chooserView = findViewById(R.id.chooser);
        chooserView.setBackgroundColor(highlightColor);

        if (items != null) {
            setList(items);
        }
    }

    public String getSelected() {
        if (adapter == null) {
            return "";
        }
        // With the default 8 rows this is the item 4 positions below the first visible row, which
        // the 4 leading blanks make the item under the bar.
        return adapter.getItem(selectedPosition + visibleCount / 2);
    }

    public int getSelectedIndex() {
        if (adapter == null) {
            return 0;
        }
        // Gives the padded adapter position of the centered item, which is its index in the
        // caller's list plus visibleCount / 2.
        return selectedPosition + visibleCount / 2;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Runs once, on the first focus change after an adapter exists, because
        // listView.getHeight() is 0 until layout has happened.
        if (!initialized && adapter != null) {
            initialized = true;
            // Integer division: an 805-pixel list with 8 rows gives 100-pixel rows, and the
            // remaining 5 pixels are unused.
            itemHeight = listView.getHeight() / visibleCount;

            centerOffset = visibleCount / 2;
            if (chooserView.getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams listItemParams = (MarginLayoutParams) chooserView.getLayoutParams();
                listItemParams.height = itemHeight;
                // A top margin of centerOffset rows places the bar over row 4 (0-based) of 8.
                listItemParams.setMargins(0, centerOffset * listItemParams.height, 0, 0);
                chooserView.requestLayout();
            }

            // blank items so that the first and last items can reach the center
            adapter.addPadding(visibleCount / 2);
            // set the new list
            listView.setAdapter(adapter);
            // The padding already shifts real items down by visibleCount / 2, so making
            // initialIndex the first visible position puts that item under the bar.
            listView.setSelection(initialIndex);
            selectedPosition = initialIndex;

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // If the scrolling is completed, set the selection of the item
                    // in the center of the list.
                    if (scrollState == SCROLL_STATE_IDLE) {
                        View currentView = view.getChildAt(0);
                        if (currentView != null) {
                            selectedPosition = listView.getFirstVisiblePosition();

                            // Estimate the top visible position
                            Rect r = new Rect(0, 0, currentView.getWidth(),
                                    currentView.getHeight());
                            float zone = currentView.getHeight();
                            view.getChildVisibleRect(currentView, r, null);
                            // If less than half of the top row is still visible, the next row
                            // becomes the top: with 100-pixel rows, 40 visible pixels moves on by
                            // one and 60 does not.
                            if (Math.abs(r.height()) < (int) (zone / 2)) {
                                selectedPosition++;
                            }

                            // Snaps the chosen row to the top edge so the bar covers exactly one
                            // item.
                            listView.setSelection(selectedPosition);
                        }
                    }
                }
            });

        }
    }

    public void setList(ArrayList<String> items) {
        // The adapter keeps this same list, so the padding added later is inserted into the
        // caller's ArrayList.
        adapter = new PickerAdapter(context, R.layout.list_item, items);
    }

    public void setSelectedIndex(int initialIndex) {
        this.initialIndex = initialIndex;
    }

    private class PickerAdapter extends ArrayAdapter<String> {
        private ArrayList<String> items;

        public PickerAdapter(Context context, int textViewResourceId,
                             ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        public void addPadding(int padding) {
            // Adds padding blanks at the front and padding - 1 at the end: with 8 rows, padding 4
            // gives 4 blanks, the items, then 3 blanks, so centering the last item fills the
            // window exactly to the end.
            for (int i = 0; i < padding - 1; i++) {
                items.add("");
                items.add(0, "");
            }

            items.add(0, "");
        }

        public long getItemId(int position) {
            return position;
        }

        public int getCount() {
            return items.size();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.item_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder != null) {
                holder.textView.setText("" + items.get(position));

                if (holder.textView.getLayoutParams() instanceof MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.textView.getLayoutParams();
                    // Each row is forced to itemHeight so that the rows line up with the chooser
                    // bar, which has the same height.
                    layoutParams.height = itemHeight;
                    holder.textView.setLayoutParams(layoutParams);
                    holder.textView.requestLayout();
                }
            }
            return convertView;
        }

        /**
         * Ids equal positions, as getItemId returns, and this declares them stable.
         */
        public boolean hasStableIds() {
            return true;
        }

        private class ViewHolder {
            TextView textView;
        }
    }
}
