/*
 * Feeds ContentItem rows into a ListView. Every row shows its text, and the row kind decides
 * whether the row's clear-cache button is visible. Any such button calls
 * MainActivity.instance.deleteCache(). Row views are inflated once and then recycled, so whatever
 * depends on the position is set again on every getView call.
 */
package com.zenmelin.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class AddItemAdapter extends BaseAdapter {

	/**
	 * Kept by reference rather than copied, so getCount and getView always read the caller's
	 * current contents.
	 */
	public List<ContentItem> listData;
	private LayoutInflater inflater;

	public AddItemAdapter(Context context, ListView listview, List<ContentItem> listData) {
		this.inflater = LayoutInflater.from(context);
		this.listData = listData;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_content, parent, false);
			// Attached only when a view is first inflated. It needs no re-binding, since it
			// ignores the row, and it relies on MainActivity.instance being set before any tap.
			convertView.findViewById(R.id.btn_clearcache).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.instance.deleteCache();
				}
			});
		}

		ContentItem item = listData.get(position);
		((TextView) convertView.findViewById(R.id.txt_from)).setText(item.getFrom());

		// 只有缓存行显示 "清除缓存" 按钮
		convertView.findViewById(R.id.btn_clearcache).setVisibility(item.getFrom_icon() == -1 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
