/*
 * Shows welcome pages in a ViewPager, each with a background image chosen by name, a row of dots
 * marking the current page, and an enter text that leads to the main tabs. onCreate fills the
 * shared static layout list, inflates one page per id and then calls initDots, which picks up dot
 * views from the bottom layout. Page changes move the disabled dot through setCurrentDot. Tapping
 * enter clears the first-login flag and opens TabHostActivity, either aimed at the bookshelf or
 * with the default-book flag set when the shelf is empty.
 */
package com.drabelix.reader.internal.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.ViewPagerAdapter2;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.ShelfBook;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity 
	implements ViewPager.OnPageChangeListener, View.OnClickListener{

    /**
     * Static list whose size sets both the page count and the dot count; onCreate clears it before
     * refilling so that repeated creation does not add pages.
     */
    private static final List<Integer> pageLayoutIds; 
    static{
    	pageLayoutIds = new ArrayList<Integer>();
    }
    private List<View> pageViews;

	/**
	 * Index of the page whose dot is currently disabled.
	 */
	private int currentPage;

    private ImageView[] dotViews;

    private TextView enterText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_welcome_layout"));
        pageLayoutIds.clear();
        pageLayoutIds.add(ResourceUtil.getLayoutId(context, "welcome_item_1"));
        ViewPager pager = (ViewPager)findViewById(ResourceUtil.getId(context, "welcome_viewpage"));
        LayoutInflater inflater = getLayoutInflater();
        pageViews = new ArrayList<View>();
        for(int i = 0; i < pageLayoutIds.size(); i++){
        	// The currentView field is reused as a scratch holder for each inflated page.
        	currentView = inflater.inflate(pageLayoutIds.get(i), null);
        	ImageView view = (ImageView)currentView.findViewById(ResourceUtil.getId(context, "bg_welcome"));
			// Page i uses the image named "welcome_i.png", for example welcome_0.png, which is
			// looked up as a mipmap after the extension is cut off.
			view.setImageDrawable(loadBitmapDrawable(this, "welcome_" + i+".png"));
            pageViews.add(currentView);
        }
        ViewPagerAdapter2 adapter = new ViewPagerAdapter2(this, pageViews);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
        enterText = (TextView)findViewById(ResourceUtil.getId(context, "enter_text"));
        enterText.setOnClickListener(this);
        initDots();
        enterText.setVisibility(View.VISIBLE);
    }
    
    View currentView;    
    
    /**
     * Opens the named mipmap as a raw stream and decodes it with the purgeable and input-shareable
     * options before wrapping it in a drawable.
     */
    public Drawable loadBitmapDrawable(Context context, String bgName) {

      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inPurgeable = true;
      opts.inInputShareable = true;
      InputStream is = context.getResources().openRawResource(
    		  getResourceIdByName(context, bgName, "mipmap", context.getPackageName()));

      Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
      Drawable bg = new BitmapDrawable(bm);
      return bg;
    }
    
    /**
     * The name must contain a '.', since everything from the first dot on is removed;
     * "welcome_0.png" becomes "welcome_0". getIdentifier returns 0 when no resource matches.
     */
    public int getResourceIdByName(Context context,String name,String defType,String packageName) {
    	name = name.substring(0, name.indexOf("."));
    	Resources r = context.getResources();
    	int id = r.getIdentifier(name, defType, packageName);
    	return id;
    }
    
    /**
     * Dots are the existing children of the bottom_dot layout, matched by index. Missing children
     * leave null entries, which are skipped. An enabled dot is inactive, and the current page's
     * dot is disabled.
     */
    private void initDots() {  
        LinearLayout layout = (LinearLayout)findViewById(ResourceUtil.getId(context, "bottom_dot"));  
        dotViews = new ImageView[pageLayoutIds.size()];  
        
        for (int i = 0; i < pageLayoutIds.size(); i++) {  
            dotViews[i] = (ImageView) layout.getChildAt(i);
            if(dotViews[i] != null){
            	dotViews[i].setEnabled(true);
            	dotViews[i].setTag(i);
            }
        }  
          
        currentPage = 0;  
        if(dotViews[currentPage] != null){
        	dotViews[currentPage].setEnabled(false);
        }
    }

	/**
	 * Ignores positions that are out of range, equal to the current page, or without a dot;
	 * otherwise it swaps the enabled states of the new dot and the old one.
	 */
	private void setCurrentDot(int positon) {  
        if (positon < 0 || positon > pageLayoutIds.size() - 1 || currentPage == positon
        		|| dotViews[positon] == null) {  
            return;  
        }  
          
        dotViews[positon].setEnabled(false);
        dotViews[currentPage].setEnabled(true);
          
        currentPage = positon;  
    } 

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentDot(position);
		if(position == 2){
			enterText.setVisibility(View.VISIBLE);
		}else{
			enterText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the enter text is handled; other clicks are ignored.
		if(enterText == v){
			PreferenceStore.setAppFirstLogin(this, false);
			Intent intent = new Intent(this, TabHostActivity.class);
			// A shelf with books opens the tabs on the bookshelf; an empty shelf sets the flag
			// asking for a default book instead.
			if(!isShelfEmpty()){
				intent.putExtra("todo", "todo_book_shelf");
			} else {
				PreferenceStore.setNeedDefaultBook(context, true);
			}
			startActivity(intent);
			finish();
		}
	}
	
	protected boolean isShelfEmpty(){
		List<ShelfBook> list = BookshelfDao.getInstance(context).getAllBooks();
		// A null list is treated the same as an empty shelf.
		return (list == null || list.size() <= 0);
	}
}
