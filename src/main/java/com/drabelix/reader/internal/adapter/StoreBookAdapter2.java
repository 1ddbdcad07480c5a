/*
 * Fills search result rows from two sources in one list: ZWZXBook entries come first, then
 * StoreBook entries. getCount, getItem and getView all use the ZWZXBook list size to split
 * positions between them. Each kind has its own bind method that writes cover, title, a bracketed
 * status or source label, author, a word-count line and description into the same row layout.
 * StoreBook rows also show an ad label and report an exposure for entries tagged as ads. The
 * ZWZXBook list starts empty in the constructor.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.entity.ZWZXBook;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class StoreBookAdapter2 extends BaseAdapter{

	protected Context context;
	private LayoutInflater inflater;
	
	// 全网检索的书籍列表
	private List<StoreBook> storeBooks;
	
	private List<ZWZXBook> zwzxBooks;
	
	public StoreBookAdapter2(Context context, List<StoreBook> books){
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.storeBooks = books;
		this.zwzxBooks = new ArrayList<ZWZXBook>();
	}
	
	public int getZwzxBookCount(){
		return zwzxBooks.size();
	}
	
	/**
	 * The finish flag, ad label and word-count line are written on every call, empty text
	 * included, because rows are reused across books with different server tags.
	 */
	public void bindStoreBook(View convertView, StoreBook book){
		TextView adTag = (TextView)convertView.findViewById(ResourceUtil.getId(context, "ad_tag"));
		ImageView cover = (ImageView)convertView.findViewById(ResourceUtil.getId(context, "image_cover"));
		// Clearing the drawable stops a reused row from showing the previous cover until Picasso
		// delivers the new image.
		cover.setImageDrawable(null);
		Picasso.with(context).load(book.getImage()).into(cover);

		TextView titleText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_title"));
		titleText.setText(book.getTitle());
		
		TextView textFinishFlag = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_finish_flag"));
		if(!book.isForeignServer()){	// 如果是本地检索，则根据返回字段判断是否已经完结
			// Any flag other than "1", null included, gets the ongoing label.
			if("1".equals(book.getFinishflag())){
				textFinishFlag.setText("[已完结]");
			}else{
				textFinishFlag.setText("[连载中]");
			}
		}else{	// 如果是全网检索，则根据返回字段作调整
			
			// For network results the label depends on the server tag. One tag shows the returned
			// status in brackets, and another maps "1" and "0" to the finished and ongoing labels
			// and anything else to empty. Most other tags show a fixed source name, while unknown
			// tags and one named tag get empty text.
			if("baidu".equals(book.getServertag())){
				if(!TextUtils.isEmpty(book.getStatus())){
					textFinishFlag.setText("[" + book.getStatus() + "]");
				}else{
					textFinishFlag.setText("");
				}
				
			}else if("sougou".equals(book.getServertag())){
				if("1".equals(book.getFinishflag())){
					textFinishFlag.setText("[已完结]");
				}else if("0".equals(book.getFinishflag())){
					textFinishFlag.setText("[连载中]");
				}else{
					textFinishFlag.setText("");
				}
			}
			else if("zhuishu".equals(book.getServertag())){
				textFinishFlag.setText("");
			}
			else if("biquge".equals(book.getServertag())){
				textFinishFlag.setText("[笔趣阁]");
			}else if("luoqiu".equals(book.getServertag())){
				textFinishFlag.setText("[落秋]");
			}else if("shuqi".equals(book.getServertag())){
				textFinishFlag.setText("[书旗]");
			}
			else if("dingdian".equals(book.getServertag())){
				textFinishFlag.setText("[顶点]");
			}
			else if("miaobige".equals(book.getServertag())){
				textFinishFlag.setText("[妙笔阁]");
			}
			else if("250sy".equals(book.getServertag())){
				textFinishFlag.setText("[二五零书院]");
			}
			else if("35zw".equals(book.getServertag())){
				textFinishFlag.setText("[三五中文网]");
			}
			else if("80dzs".equals(book.getServertag())){
				textFinishFlag.setText("[八零电子书]");
			}
			else if("dingdian_two".equals(book.getServertag())){
				textFinishFlag.setText("[顶点]");
			}else if("dingdian_three".equals(book.getServertag())){
				textFinishFlag.setText("[顶点]");
			}else if("45xs".equals(book.getServertag())){
				textFinishFlag.setText("[四五小说]");
			}else if("nunusf".equals(book.getServertag())){
				textFinishFlag.setText("[努努书坊]");
			}else if("yueduku".equals(book.getServertag())){
				textFinishFlag.setText("[阅读库]");
			}else if("mcwx".equals(book.getServertag())){
				textFinishFlag.setText("[慕残文学]");
			}else if("liumao".equals(book.getServertag())){
				textFinishFlag.setText("[6毛小说网]");
			}
			else if("youyisi".equals(book.getServertag())){
				textFinishFlag.setText("[有意思书院]");
			}
			else if("mianhuatang".equals(book.getServertag())){
				textFinishFlag.setText("[棉花糖]");
			}
			else if("wksz".equals(book.getServertag())){
				textFinishFlag.setText("[我看书斋]");
			}
			else if("klxsw".equals(book.getServertag())){
				textFinishFlag.setText("[可乐小说网]");
			}
			else if("xxsw".equals(book.getServertag())){
				textFinishFlag.setText("[小小书屋]");
			}
			else{
				textFinishFlag.setText("");
			}
			
		}
		// The ad check runs for every row whatever branch ran above; each bind of an ad row calls
		// onExposured with the row view, so a row that scrolls back into view reports again.
		if("ad".equals(book.getServertag())){
			adTag.setVisibility(View.VISIBLE);
			NativeADDataRef adData =  book.getNativeADDataRef();
			if(adData != null){
				adData.onExposured(convertView);
			}
		}else{
			adTag.setVisibility(View.GONE);
		}
		
		TextView authorText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_author"));
		authorText.setText(book.getAuthor());
		
		TextView wordCountText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_word_count"));
		String wordCount="";
		if("sougou".equals(book.getServertag())){	// 只有搜狗返回字数统计
			wordCount = book.getWordcount();
		}
		
		if(!TextUtils.isEmpty(wordCount)){	// 字数统计，超过1万字时以万为单位显示
			try{
				long lnWordCount = Long.parseLong(wordCount);
				// Only values strictly above 10000 are shortened, and the division drops the
				// remainder: 12345 becomes "1万", 25999 becomes "2万", while 10000 stays "10000".
				if(lnWordCount > 10000){
					lnWordCount /= 10000;
					wordCount = Long.toString(lnWordCount) + "万";
				}
			}catch(NumberFormatException e){
				// 非纯数字时按原样显示
			}
		}
		
		if(!TextUtils.isEmpty(wordCount)){
			
			wordCountText.setText("字数: " + wordCount);
		}else{
			// Null text leaves the word-count view empty when no count came back or the tag is not
			// the one that sends counts.
			wordCountText.setText(null);
		}
		
		TextView descText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_description"));
		descText.setText(book.getDescription());
	}
	
	public void bindZwzxBook(View convertView, ZWZXBook book){
		
		ImageView cover = (ImageView)convertView.findViewById(ResourceUtil.getId(context, "image_cover"));
		cover.setImageDrawable(null);
		Picasso.with(context).load(book.getBookcover()).into(cover);
		
		TextView titleText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_title"));
		titleText.setText(book.getBookname());
		
		TextView textFinishFlag = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_finish_flag"));

		// Only isend equal to 1 is treated as finished; any other value gets the ongoing label.
		if(book.getIsend() == 1){
			textFinishFlag.setText("[已完结]");
		}else{
			textFinishFlag.setText("[连载中]");
		}
					
		TextView authorText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_author"));
		authorText.setText(book.getAuthorname());
		
		TextView wordCountText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_word_count"));
		
		// For these books the word-count view carries a fixed source label instead of a count.
		wordCountText.setText("中文在线");
		
		TextView descText = (TextView)convertView.findViewById(ResourceUtil.getId(context, "text_description"));
		descText.setText(book.getIntroduction());
	}
	
	@Override
	public int getCount() {
		
		int count = getZwzxBookCount();
		if(null != storeBooks){
			count += storeBooks.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		
		// Positions below the ZWZXBook count map straight into that list, and later ones are
		// shifted down by it. For example, with 2 such books, position 3 reads storeBooks index 1.
		if(getZwzxBookCount() > 0){
			
			if(position < getZwzxBookCount()){
				return zwzxBooks.get(position);
			}else{
				position = position - getZwzxBookCount();
			}
		}
		return storeBooks.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(null == convertView){
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_list_store_book"), null);
		}
		
		// This uses the same split as getItem to pick the bind method, so each cast matches the
		// list its position comes from.
		if( (getZwzxBookCount() > 0) && (position < getZwzxBookCount()) ){
			ZWZXBook book = (ZWZXBook)getItem(position);
			bindZwzxBook(convertView, book);
		}else{
			StoreBook book = (StoreBook)getItem(position);
			bindStoreBook(convertView, book);
		}
		
		return convertView;
	}

}
