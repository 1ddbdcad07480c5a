/*
 * Shows a fixed list of book categories and starts BookSouGouChannelActivity for the one tapped.
 * View setup creates an empty category list that the adapter shares. loadCategories then builds
 * the categories in memory and wraps them in the same response objects a parsed reply would use.
 * It hands them to showCategories, which converts them to BookCategory entries and notifies the
 * adapter. A tap reads the entry at the clicked position from that same list and sends its title
 * and id as intent extras.
 */
package com.drabelix.reader.internal.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.activity.BookSouGouChannelActivity;
import com.drabelix.reader.internal.adapter.BookCategoryAdapter;
import com.drabelix.reader.internal.json.entity.BaiDuBookCateItem;
import com.drabelix.reader.internal.json.entity.BaiDuBookResult;
import com.drabelix.reader.internal.json.entity.BookCategory;
import com.drabelix.reader.internal.json.response.BaiDuBookResultResponse;
import com.drabelix.reader.internal.util.BookConverter;

import java.util.ArrayList;
import java.util.List;

public class BookCategoryFragment extends BaseFragment implements AdapterView.OnItemClickListener{
	
	private ContentWidget contentWidget;
	private PTRListView listView;
	private BookCategoryAdapter adapter;
	/**
	 * Shared by reference with the adapter, so it is cleared and refilled in place rather than
	 * replaced; onItemClick indexes into it by row position.
	 */
	private List<BookCategory> categories;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_book_category"), container,false);
		initViews(contentView);
		return contentView;
	}
	
	private void initViews(View contentView) {
		contentWidget = (ContentWidget) contentView.findViewById(ResourceUtil
				.getId(getActivity(), "content_widget"));
		listView = (PTRListView) contentView.findViewById(ResourceUtil.getId(
				getActivity(), "list_view"));
		categories = new ArrayList<BookCategory>();
		adapter = new BookCategoryAdapter(getActivity(), categories);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Pull-to-refresh is off; the rows come from loadCategories, not from a request that could
		// be repeated.
		listView.setEnableRefresh(false);
		// Must follow the adapter setup above, because showCategories fills categories and
		// notifies the adapter.
		loadCategories();
	}
	
	/**
	 * Builds 23 category items whose ids run from 313 to 335 in display order, with no network
	 * request. Wrapping them in a BaiDuBookResultResponse lets them take the same display path as
	 * a parsed reply.
	 */
	private void loadCategories() {
		List<BaiDuBookCateItem> items = new ArrayList<BaiDuBookCateItem>();
		items.add(new BaiDuBookCateItem().setCatename("玄幻").setCateid("313"));
		items.add(new BaiDuBookCateItem().setCatename("奇幻").setCateid("314"));
		items.add(new BaiDuBookCateItem().setCatename("武侠").setCateid("315"));
		items.add(new BaiDuBookCateItem().setCatename("仙侠").setCateid("316"));
		items.add(new BaiDuBookCateItem().setCatename("都市").setCateid("317"));
		items.add(new BaiDuBookCateItem().setCatename("职场").setCateid("318"));
		items.add(new BaiDuBookCateItem().setCatename("军事").setCateid("319"));
		items.add(new BaiDuBookCateItem().setCatename("历史").setCateid("320"));
		items.add(new BaiDuBookCateItem().setCatename("游戏").setCateid("321"));
		items.add(new BaiDuBookCateItem().setCatename("体育").setCateid("322"));
		items.add(new BaiDuBookCateItem().setCatename("科幻").setCateid("323"));
		items.add(new BaiDuBookCateItem().setCatename("灵异").setCateid("324"));
		items.add(new BaiDuBookCateItem().setCatename("二次元").setCateid("325"));
		items.add(new BaiDuBookCateItem().setCatename("短篇").setCateid("326"));
		items.add(new BaiDuBookCateItem().setCatename("其它").setCateid("327"));
		items.add(new BaiDuBookCateItem().setCatename("古代言情").setCateid("328"));
		items.add(new BaiDuBookCateItem().setCatename("仙侠奇缘").setCateid("329"));
		items.add(new BaiDuBookCateItem().setCatename("现代言情").setCateid("330"));
		items.add(new BaiDuBookCateItem().setCatename("浪漫青春").setCateid("331"));
		items.add(new BaiDuBookCateItem().setCatename("玄幻言情").setCateid("332"));
		items.add(new BaiDuBookCateItem().setCatename("悬疑灵异").setCateid("333"));
		items.add(new BaiDuBookCateItem().setCatename("科幻空间").setCateid("334"));
		items.add(new BaiDuBookCateItem().setCatename("游戏竞技").setCateid("335"));
		
		BaiDuBookResultResponse queryResult = new BaiDuBookResultResponse();
		BaiDuBookResult baiDuBookResult = new BaiDuBookResult();
		baiDuBookResult.setCates(items);
		queryResult.setResult(baiDuBookResult);
		showCategories(queryResult);
	}
	
	/**
	 * A null response, null result or null category list takes the empty-view branch with a
	 * network-error toast. A non-null but empty list still takes the content branch and simply
	 * shows no rows.
	 */
	private void showCategories(BaiDuBookResultResponse queryResult){
		listView.notifyRefreshComplete();
		contentWidget.showContent();
		categories.clear();
		List<BaiDuBookCateItem> oCategories = null;
		if(queryResult != null && queryResult.getResult() != null){
			oCategories = queryResult.getResult().getCates();
		}
		if (oCategories != null) {
			contentWidget.showContent();
			categories.clear();
			// The converted entries replace the previous ones, and the adapter is notified so the
			// rows match the list.
			categories.addAll(BookConverter.fromBaiDuCategories(oCategories));
			adapter.notifyDataSetChanged();
			// Load-more is switched off because the whole category list is present at once.
			listView.setHasMore(false);
		}else {
			contentWidget.showEmpty();
			APUtil.toast(getActivity(), getString(ResourceUtil.getStringId(
					getActivity(), "net_error")), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked position indexes categories directly; for example, tapping the third row
		// reads categories.get(2).
		BookCategory oCategory = categories.get(position);
		Intent intent = new Intent(getActivity(), BookSouGouChannelActivity.class);
		// channel_sub_category is the value BookListFragment checks before posting a categoryId;
		// here it travels with the tapped category's title and id.
		intent.putExtra("channel", "channel_sub_category");
		intent.putExtra("cname", oCategory.getTitle());
		intent.putExtra("cid", oCategory.getId());
		startActivity(intent);
	}
	
	/**
	 * Empty override of the base callback; this fragment starts no background work of its own.
	 */
	@Override
	public void onAsyncTaskFinish(String action, Object result) {
	}
}
