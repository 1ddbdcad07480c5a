/*
 * Drives a filter bar: a grid with one cell per filter key, plus a drop-down of up to two lists
 * that pick a value and, where that value has sub-options, a sub-value. setFilterData builds a
 * summary FilterItem per key holding its current id, sub id and display name. Tapping a cell opens
 * the lists for that key through selectFilterItem, and choosing a leaf writes back into the
 * summary, closes the drop-down and notifies the listener. Callers read each key's choice with
 * getIdByKey and getSubIdByKey, while the raw FilterData supplies the full options.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.adapter.FilterItemAdapter;
import com.drabelix.reader.internal.adapter.FilterParamAdapter;
import com.drabelix.reader.internal.adapter.FilterParamAdapter2;
import com.drabelix.reader.internal.json.entity.FilterData;
import com.drabelix.reader.internal.json.entity.FilterItem;
import com.drabelix.reader.internal.json.entity.FilterParam;

import java.util.ArrayList;
import java.util.List;

public class FilterPanel implements AdapterView.OnItemClickListener {
    Context context;
    OnFilterChangeListener listener;

    // root view container
    View rootView;
    FrameLayout wrapper;
    LinearLayout container;

    // section grid view
    GridView gridView;
    List<FilterItem> filterItems;
    FilterItemAdapter filterAdapter;

    // first list view
    ListView firstList;
    /**
     * Index into firstParams of the highlighted value; defaults to 0 when the stored id matches
     * none.
     */
    int selectedParamIndex;
    List<FilterParam> firstParams;
    FilterParamAdapter2 firstAdapter;

    // second list view
    ListView secondList;
    /**
     * Index into secondParams of the chosen sub-value, or -1 when none is chosen.
     */
    int selectedSubIndex;
    List<FilterParam> secondParams;
    FilterParamAdapter secondAdapter;
    FilterData data;

    /**
     * Raw entry from data for the key whose lists are open; its key is checked against the grid
     * selection before any write.
     */
    FilterItem selectedItem; // selected filter item

    public FilterPanel(Context context, View view) {
        this.context = context;
        this.rootView = view;

        gridView = (GridView) view.findViewById(ResourceUtil.getId(context, "grid_view_fp_section"));
        wrapper = (FrameLayout) view.findViewById(ResourceUtil.getId(context, "layout_fp_list_wrapper"));
        container = (LinearLayout) view.findViewById(ResourceUtil.getId(context,"layout_fp_list_container"));
        firstList = (ListView) view.findViewById(ResourceUtil.getId(context, "list_view_fp_first"));
        secondList = (ListView) view.findViewById(ResourceUtil.getId(context, "list_view_fp_second"));

        filterItems = new ArrayList<>();
        filterAdapter = new FilterItemAdapter(context, filterItems);
        gridView.setAdapter(filterAdapter);
        gridView.setOnItemClickListener(this);

        firstParams = new ArrayList<>();
        firstAdapter = new FilterParamAdapter2(context, firstParams);
        firstList.setAdapter(firstAdapter);
        firstList.setOnItemClickListener(this);

        secondParams = new ArrayList<>();
        secondAdapter = new FilterParamAdapter(context, secondParams);
        secondList.setAdapter(secondAdapter);
        secondList.setOnItemClickListener(this);

        // A click on the wrapper around the lists closes the drop-down and clears the grid
        // highlight without changing any choice.
        wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterAdapter.setSelectedPosition(-1);
                filterAdapter.notifyDataSetChanged();
                hide();
            }
        });

        int itemHeight = context.getResources().getDimensionPixelSize(ResourceUtil.getDimenId(context, "filter_param_list_item_height"));
        // Limits the drop-down to five list rows plus 4 px, e.g. 48 px rows give 244 px.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 5 * itemHeight + 4);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        container.setLayoutParams(layoutParams);

        hide();
    }

    public void setOnFilterChangeListener(OnFilterChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the summaries from scratch, skipping keys whose value list is null or empty, so the
     * grid can hold fewer cells than data has entries.
     */
    public void setFilterData(FilterData data) {
        this.data = data;
        filterItems.clear();
        List<FilterItem> items = data.getData();

        for (int i = 0; i < items.size(); i++) {
            FilterItem item = items.get(i);
            if (item.getValues() == null || item.getValues().size() <= 0){
                continue;
            }

            FilterItem fi = new FilterItem();
            fi.setKey(item.getKey());

            boolean idFound = false;
            List<FilterParam> values = item.getValues();
            for (int k = 0; k < values.size(); k++) {
                // Default choice, tried in order: the first value flagged isdef "1", with its own
                // name; else the first value with id "-1", shown under the key's own name; else
                // the first value.
                if ("1".equals(values.get(k).getIsdef())) {
                    idFound = true;
                    fi.setId(values.get(k).getId());
                    fi.setName(values.get(k).getName());
                    break;
                }
            }

            if (!idFound) {
                for (int k = 0; k < values.size(); k++) {
                    if ("-1".equals(values.get(k).getId())) {
                        idFound = true;
                        fi.setId(values.get(k).getId());
                        fi.setName(item.getName());
                        break;
                    }
                }
            }

            if (idFound == false) {
                FilterParam param = values.get(0);
                fi.setId(param.getId());
                fi.setName(param.getName());

                // Only in that last case is a sub id filled in: "-1" if any sub has that id, else
                // the first sub's id.
                if (param.getSubs() != null && param.getSubs().size() > 0) {
                    List<FilterParam> subs = param.getSubs();
                    boolean subidFound = false;
                    for (int k = 0; k < subs.size(); k++) {
                        if ("-1".equals(subs.get(k).getId())) {
                            subidFound = true;
                            fi.setSubid(subs.get(k).getId());
                        }
                    }

                    if (subidFound == false) {
                        fi.setSubid(subs.get(0).getId());
                    }
                }

            }

            filterItems.add(fi);
        }

        filterAdapter.setSelectedPosition(-1);
        filterAdapter.notifyDataSetChanged();

        // One column per summary keeps all keys on a single row; the listener is told at once so
        // callers can load with the defaults.
        gridView.setNumColumns(filterItems.size());
        notifyListener();

        hide();
    }

    /**
     * Requires setFilterData to have run. Null ids become empty strings so the comparisons below
     * cannot throw; an unknown key returns early and leaves visibility as it was.
     */
    public void selectFilterItem(FilterItem item) {
        String id = item.getId();
        String subid = item.getSubid();

        if (id == null)
            id = "";

        if (subid == null)
            subid = "";

        FilterItem selected = null;
        for (int i = 0; i < data.getData().size(); i++) {
            if (item.getKey().equals(data.getData().get(i).getKey())) {
                selected = data.getData().get(i);
                break;
            }

        }

        if (selected == null) {
            return;
        }

        selectedItem = selected;
        List<FilterParam> list = selected.getValues();

        // The second list appears if any value of this key has sub-options, even when the chosen
        // value has none, in which case it is shown empty.
        boolean hasSecondList = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getSubs() != null && list.get(i).getSubs().size() > 0) {
                hasSecondList = true;
                break;
            }
        }

        selectedParamIndex = 0;
        selectedSubIndex = -1;
        // Finds the stored id among the values and, inside it, the stored sub id; with id "2"
        // matching the third value, selectedParamIndex becomes 2 and selectedSubIndex stays -1
        // unless a sub matches.
        for (int i = 0; i < list.size(); i++) {
            FilterParam param = list.get(i);
            if (id.equals(param.getId())) {
                selectedParamIndex = i;

                if (param.getSubs() != null && param.getSubs().size() > 0) {
                    List<FilterParam> subs = list.get(i).getSubs();
                    for (int j = 0; j < subs.size(); j++) {
                        if (subid.equals(subs.get(j).getId())) {
                            selectedSubIndex = j;
                            break;
                        }
                    }
                }

                break;
            }
        }

        firstParams.clear();
        firstParams.addAll(list);

        firstAdapter.setSelectedPosition(selectedParamIndex);
        firstAdapter.notifyDataSetChanged();

        firstList.setSelection(selectedParamIndex);

        if (hasSecondList) {
            secondParams.clear();
            if (list.get(selectedParamIndex).getSubs() != null && list.get(selectedParamIndex).getSubs().size() > 0) {
                secondParams.addAll(list.get(selectedParamIndex).getSubs());
            }

            secondAdapter.setSelectedPosition(selectedSubIndex);
            secondAdapter.notifyDataSetChanged();

            // With no chosen sub-value the list scrolls to its top row.
            if (-1 == selectedSubIndex) {
                secondList.setSelection(0);
            } else {
                secondList.setSelection(selectedSubIndex);
            }

            secondList.setVisibility(View.VISIBLE);
        } else {
            secondList.setVisibility(View.GONE);
        }

        wrapper.setVisibility(View.VISIBLE);
    }

    public void hide() {
        wrapper.setVisibility(View.GONE);
    }

    /**
     * Passes the panel itself so the listener can query ids by key.
     */
    public void notifyListener() {
        if (this.listener != null) {
            listener.onFilterChanged(this);
        }
    }

    /**
     * Linear search by key over the summaries; returns "" when no summary has that key, and the
     * key must be non-null.
     */
    public String getIdByKey(String key) {
        for (int i = 0; i < filterItems.size(); i++) {
            if (key.equals(filterItems.get(i).getKey())) {
                return filterItems.get(i).getId();
            }
        }

        return "";
    }

    public String getSubIdByKey(String key) {
        for (int i = 0; i < filterItems.size(); i++) {
            if (key.equals(filterItems.get(i).getKey())) {
                return filterItems.get(i).getSubid();
            }
        }

        return "";
    }

    /**
     * Tapping the open cell again closes the drop-down; tapping another cell highlights it and
     * opens its lists.
     */
    private void onGridItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (filterAdapter.getSelectedPosition() == position) {
            filterAdapter.setSelectedPosition(-1);
            filterAdapter.notifyDataSetChanged();
            hide();
        } else {
            filterAdapter.setSelectedPosition(position);
            filterAdapter.notifyDataSetChanged();
            selectFilterItem(filterItems.get(position));
        }
    }

    private void onFirstListItemClick(AdapterView<?> parent, View view, int position, long id) {
        FilterParam param = firstParams.get(position);
        // A value with sub-options only swaps the second list and waits for a sub-value; tapping
        // the already highlighted one does nothing.
        if (param.getSubs() != null && param.getSubs().size() > 0) {
            if (position != selectedParamIndex) {
                selectedParamIndex = position;
                selectedSubIndex = -1;

                firstAdapter.setSelectedPosition(selectedParamIndex);
                firstAdapter.notifyDataSetChanged();

                secondParams.clear();
                secondParams.addAll(param.getSubs());
                secondAdapter.setSelectedPosition(selectedSubIndex);
                secondAdapter.notifyDataSetChanged();

                secondList.setSelection(0);
            }
        } else {
            // A leaf value is committed only while a grid cell is highlighted and its key matches
            // the open entry; the sub id is cleared, and id "-1" shows the key's own name.
            if (selectedItem != null) {
                String key = selectedItem.getKey();

                int selectedPosition = filterAdapter.getSelectedPosition();
                if (-1 != selectedPosition) {
                    if (key.equals(filterItems.get(selectedPosition).getKey())) {
                        filterItems.get(selectedPosition).setId(param.getId());
                        filterItems.get(selectedPosition).setSubid("");

                        if ("-1".equals(param.getId())) {
                            filterItems.get(selectedPosition).setName(selectedItem.getName());
                        } else {
                            filterItems.get(selectedPosition).setName(param.getName());
                        }

                        filterAdapter.setSelectedPosition(-1);
                        filterAdapter.notifyDataSetChanged();

                        hide();

                        notifyListener();
                    }
                }
            }


        }
    }

    /**
     * Commits the highlighted first value with the tapped sub-value; sub id "-1" shows the first
     * value's name instead of the sub's. Committing clears the grid highlight, closes the
     * drop-down and notifies the listener.
     */
    private void onSecondListItemClick(AdapterView<?> parent, View view, int position, long id) {
        FilterParam first = firstParams.get(selectedParamIndex);
        FilterParam second = secondParams.get(position);

        if (selectedItem != null) {
            String key = selectedItem.getKey();

            int selectedPosition = filterAdapter.getSelectedPosition();
            if (-1 != selectedPosition) {
                if (key.equals(filterItems.get(selectedPosition).getKey())) {
                    filterItems.get(selectedPosition).setId(first.getId());
                    filterItems.get(selectedPosition).setSubid(second.getId());

                    if ("-1".equals(second.getId())) {
                        filterItems.get(selectedPosition).setName(first.getName());
                    } else {
                        filterItems.get(selectedPosition).setName(second.getName());
                    }

                    filterAdapter.setSelectedPosition(-1);
                    filterAdapter.notifyDataSetChanged();

                    hide();

                    notifyListener();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // All three views share this listener, so the source is told apart by reference.
        if (gridView == parent) {
            onGridItemClick(parent, view, position, id);
        } else if (firstList == parent) {
            onFirstListItemClick(parent, view, position, id);
        } else if (secondList == parent) {
            onSecondListItemClick(parent, view, position, id);
        }
    }

    public interface OnFilterChangeListener {
        void onFilterChanged(FilterPanel panel);
    }
}
