/*
 * Maps page class simple names to display titles and reports page start and end to two analytics
 * services under those titles. The Object overloads find the title from the instance's class
 * simple name and delegate to the String overloads. Those drop empty titles, log, and report only
 * when APConfig.DEBUG is false. A start reports page start plus session resume and an end reports
 * page end plus pause, so callers should pair each start with an end for the same page.
 */
package com.drabelix.reader.internal.util;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.util.APConfig;
import com.lanlemex.util.LogUtil;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class PageStatTracker {
	/**
	 * Keyed by getSimpleName() rather than the full class name, so two classes with the same
	 * simple name share one title. Entries mapped to an empty string are kept but never reported,
	 * because the String overloads skip empty titles.
	 */
	private HashMap<String, String> pageTitles = new HashMap<String, String>();

	
	public static PageStatTracker getInstance(){
		// Builds a new tracker, and with it the whole title map, on every call; no instance is
		// cached.
		return new PageStatTracker();
	}
	
	private PageStatTracker(){
		pageTitles.put("AboutActivity", "关于");
		pageTitles.put("AddCommentForBookActivity", "发表评价");
		pageTitles.put("AddReplyForThreadActivity", "回复帖子");
		pageTitles.put("AddThreadActivity", "发布帖子");
		pageTitles.put("BookBaiDuChannelActivity", "");
		pageTitles.put("BookCatalogActivity", "目录");
		pageTitles.put("BookCategoryActivity", "");
		pageTitles.put("BookCategoryQiDianActivity", "起点中文");
		pageTitles.put("BookCommentListActivity", "书籍评论列表");
		pageTitles.put("BookDetailActivity", "书籍详情");
		pageTitles.put("BookHistoryActivity", "浏览历史");
		pageTitles.put("BookImportActivity", "本地导入");
		pageTitles.put("BookRankActivity", "排行");
		pageTitles.put("BookReaderActivity", "阅读");
		pageTitles.put("BookReaderSettingActivity", "阅读设置");
		pageTitles.put("BookReaderTypeFaceActivity", "字体设置");
		pageTitles.put("BookSearchActivity", "搜索");
		pageTitles.put("BookSearchResultActivity", "搜索结果");
		pageTitles.put("BookServerBranchActivity", "换源");
		pageTitles.put("BookSouGouChannelActivity", "");
		pageTitles.put("ChangeCoverActivity", "切换封面");
		pageTitles.put("ForumActivity", "");
		pageTitles.put("MyCropImageActivity", "图片裁剪");
		pageTitles.put("OtherUserInfoActivity", "其他用户信息");
		pageTitles.put("SelectBookShelfActivity", "拷贝书架");
		pageTitles.put("SignActivity", "");
		pageTitles.put("SplashActivity", "闪屏");
		pageTitles.put("TabHostActivity", "首页");
		pageTitles.put("ThreadDetailActivity", "帖子详情");
		pageTitles.put("ThreadReplyListActivity", "帖子回复列表");
		pageTitles.put("UserBookListActivity", "书单");
		pageTitles.put("UserFollowListActivity", "关注和粉丝");
		pageTitles.put("UserInfoActivity", "用户中心");
		pageTitles.put("WebActivity", "浏览器");
		
		pageTitles.put("BookCategoryBaiDuFragment", "百度分类");
		pageTitles.put("BookCategoryFragment", "快听分类");
		pageTitles.put("BookCategorySubBaiDuFragment", "百度子分类");
		pageTitles.put("BookCategorySubFragment", "快听子分类");
		pageTitles.put("BookHotFragment", "快听热门");
		pageTitles.put("BookRankBaiDuFragment", "百度排行");
		pageTitles.put("BookRankFragment", "快听排行");
		pageTitles.put("BookRecommendBaiDuFragment", "百度推荐");
		pageTitles.put("BookRecommendFragment", "快听推荐");
		pageTitles.put("ForumTaolunquFragment", "综合讨论区");
		pageTitles.put("ModifyUserInfoFragment", "修改用户资料");
		pageTitles.put("SignInFragment", "登录");
		pageTitles.put("SignUpFragment", "注册");
		pageTitles.put("SouGouBookCategoryFragment", "分类");
		pageTitles.put("SouGouBookChannelListFragment", "");
		pageTitles.put("TabAppFragment", "快听应用");
		pageTitles.put("TabBookShelfFragment", "");
		pageTitles.put("TabBookStoreFragment", "");
		pageTitles.put("TabForumFragment", "");
		pageTitles.put("TabUserFragment", "");
		
		
	}
	
	public void onPageStart(Context context, Object obj){
		if(obj != null){
			// A class missing from the map yields null, which the String overload treats as empty,
			// so unmapped pages are ignored without any log. For example, an object of class
			// BookDetailActivity reports its mapped title, while TabBookShelfFragment maps to an
			// empty string and is skipped.
			String str = pageTitles.get(obj.getClass().getSimpleName());
			onPageStart(context, str);
		}
	}
	
	public void onPageStart(Context context, String pageTitle){
		if(TextUtils.isEmpty(pageTitle)){
			return ;
		}
		
		LogUtil.i("LifeCycle", "stat: " + pageTitle + " onPageStart");
		
		// In debug builds the page is only logged, so no analytics call is made.
		if(!APConfig.DEBUG){
			MobclickAgent.onPageStart(pageTitle);
			MobclickAgent.onResume(context);
			StatService.onResume(context);
		}
	}
	
	public void onPageEnd(Context context, Object obj){
		if(obj != null){
			// The lookup matches onPageStart, so the same object produces the same title at both
			// ends of a page.
			String str = pageTitles.get(obj.getClass().getSimpleName());
			onPageEnd(context, str);
		}
	}
	
	public void onPageEnd(Context context, String pageTitle){
		if(TextUtils.isEmpty(pageTitle)){
			return ;
		}
		
		LogUtil.i("LifeCycle", "stat: " + pageTitle + " onPageEnd");
		
		if(!APConfig.DEBUG){
			MobclickAgent.onPageEnd(pageTitle);
			MobclickAgent.onPause(context);
			StatService.onPause(context);
		}
	}
	
}
