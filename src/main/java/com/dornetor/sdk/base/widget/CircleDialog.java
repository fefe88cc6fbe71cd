package com.dornetor.sdk.base.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dornetor.sdk.base.GameConsts;
import com.dornetor.sdk.base.R;
import com.dornetor.sdk.base.toolbar.DornetorWidgetService;
import com.dornetor.sdk.base.widget.utils.IconUtil;
import com.dornetor.sdk.base.widget.view.DotsPageIndicator;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleDialog extends Dialog{
	
	/**
	 * The context given to the constructor, used for resources, preferences, intents and child
	 * dialogs.
	 */
	private Context mContext;
	private ViewPager mViewPager;
	private LinearLayout mContent;
	private WidgetAdapter mAdapter;
	CustomPagerAdapter mCustomPagerAdapter;
	/**
	 * Set only when the response code is 1 and has a "news" field; while null, the news web view
	 * stays sized but empty.
	 */
	private String mNewsUrl;
	/**
	 * Dialog holding the web page of a type 2 button; replaced on every showDialogWebView call and
	 * shown only after the page finishes loading.
	 */
	private Dialog mBanner;
	/**
	 * Spinner created by a type 2 click; the web client dismisses it through this field once the
	 * page load settles.
	 */
	private ProgressDialog mProgress;
	
	/**
	 * Only mResources[0] is read in the code here; its size is the reference for the widths of the
	 * pager, list and web view.
	 */
	int[] mResources = {
				R.drawable.event,
				R.drawable.message,
				R.drawable.service,
				R.drawable.vip
		};
	
	private static final String TAG = CircleDialog.class.getSimpleName();
	public CircleDialog(Context context) {
		super(context);
		mContext = context;
	}
	public CircleDialog(Context context, int theme){
		super(context, theme);
		mContext = context;
		
	}
	
	public static final String TASK_CLIENT = "dornetor";
	public static final String TASK_SECRET = "YOUR_TASK_SECRET";

	private static View mItemView;
	/**
	 * Hooks read from DornetorWidgetService.lib in onCreate; they may be null, so each click
	 * checks them first.
	 */
	private LibraryInterface mLib;
	private ListView mList;
	
	/**
	 * Makes the window background transparent so only the inflated layout shows; onCreate calls it
	 * before setContentView.
	 */
	private void initUI() {
		getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
	}
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    initUI();
        setContentView(R.layout.dornetor_widget);
	    
        // Get the ViewPager and size it to fit a row of four icons
		mViewPager = (ViewPager) findViewById(R.id.view_pager);		
		
	    // These params are changed in place and take effect at the next layout pass.
	    ViewGroup.LayoutParams params = mViewPager.getLayoutParams();
	    
	    IconUtil.ImageData imgData = IconUtil.getResourceConfig(mContext, mResources[0]);
	    
	    Log.d(TAG, "width: " + imgData.width +" height: "+ imgData.height);
	    
	    // Width is four icon widths plus 110 dp in pixels. For example, a 120 px icon at a scale
	    // of 2 gives 480 + 220 = 700 px. The height passes the icon's height through the same dp
	    // conversion.
	    params.width = imgData.width * 4 + (int)IconUtil.changeDpToPixel(mContext, 110f);
	    params.height = (int)IconUtil.changeDpToPixel(mContext, imgData.height);

	    // The list gets the pager's width but is hidden at once.
	    addListView(params.width).setVisibility(View.GONE);
	    
	    // The web view is only sized here; onSuccess loads a page later, and only if the response
	    // had a news URL.
	    sizeMarqueeWebView().requestLayout();
	    
	    // The request runs in the background, so the pager stays empty until onSuccess sets its
	    // adapter.
	    new QueryToolbarTask(mContext).execute();
	    
	    Log.d("DEX", "execute");
	    
	    // Set after the request starts; click listeners read mLib at click time, so they see this
	    // value.
	    mLib = DornetorWidgetService.lib;
	}
	
	/**
	 * A width of 0 keeps the layout's own width. The list is filled with two fixed strings through
	 * ActivityAdapter.
	 */
	public ListView addListView (int width){
		
    	ListView list = (ListView) findViewById(R.id.list);
    	
    	ViewGroup.LayoutParams params = list.getLayoutParams();
    	
    	if(width != 0)
    		params.width = width;
        
        ArrayList<String> array = new ArrayList<String>();
        
        array.add("飛飛明星大亂鬥預熱活動開跑");
        array.add("LINE分享好有抽大獎");
        ActivityAdapter adapter = new ActivityAdapter(mContext, array);
        
        list.setAdapter(adapter);
        
        return list;
    }
	
	/**
	 * Ties the dot indicator to the pager with snapping on; onSuccess calls it once and only
	 * changes its visibility.
	 */
	public DotsPageIndicator addDotsPageIndicator (ViewPager viewPager){
    	DotsPageIndicator indicator = (DotsPageIndicator)findViewById(R.id.indicator);
    	indicator.setViewPager(viewPager);
    	indicator.setSnap(true);
    	
    	return indicator;
	}
	
	/**
	 * Sets the click flow for one button: beforeOnclick, clear the show-widget flag, pulse the
	 * button, run the tagged Action, then afterOnclick.
	 */
	public void addScaleAnimation (final TextView button, final String url, final int action){

        
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X,  1.05f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y,  1.05f);
        
        final ObjectAnimator scaleAnimation = ObjectAnimator.ofPropertyValuesHolder(button, pvhX, pvhY);
        
        scaleAnimation.setDuration(75);
        // One reversed repeat scales to 1.05 in 75 ms and back in 75 ms, 150 ms in all.
        scaleAnimation.setRepeatCount(1);
        scaleAnimation.setRepeatMode(ValueAnimator.REVERSE);
        
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(mLib != null)
					mLib.beforeOnclick(v, mContext);
				
				// instantiateItem shows unread dots only while this flag is set, so pages built
				// after any click show none.
				SDKUtils.saveIsShowWidget(mContext, false);

				scaleAnimation.start();
				
				// The tag must be an Action; instantiateItem sets it before attaching this
				// listener.
				CustomPagerAdapter.Action act = (CustomPagerAdapter.Action)button.getTag();

				act.execute();

				if(mLib != null)
					mLib.afterOnclick(v, mContext);
				
			}
		});
    }
    
    /**
     * Sizes the web view the same way as sizeMarqueeWebView, then loads the URL and records a
     * "widget_marquee" event.
     */
    public WebView addMarqueeWebView (String url){
    	
    	WebView myWebView = (WebView) findViewById(R.id.web);
    	myWebView.setBackgroundColor(Color.parseColor("#313133"));
    	
    	ViewGroup.LayoutParams params = myWebView.getLayoutParams();
	    
	    IconUtil.ImageData imgData = IconUtil.getResourceConfig(mContext, mResources[0]);
	    
	    params.width = imgData.width * 4 + (int)IconUtil.changeDpToPixel(mContext, 110f);
    	
    	// Enable JavaScript
    	myWebView.getSettings().setJavaScriptEnabled(true);

    	myWebView.loadUrl(url);
    	
    	GameConsts.recordEvent("widget_marquee", "url", url);
    	
    	return myWebView;
    }
    
    /**
     * Builds a WebView in a new banner dialog that stays hidden until a page load ends without a
     * pending redirect. Then mProgress is dismissed and the banner shown.
     */
    public void showDialogWebView (String url, final ProgressDialog progress){

    	final WebView myWebView = new WebView(mContext);
    	
    	// Enable JavaScript
    	myWebView.getSettings().setJavaScriptEnabled(true);

    	// Set the client so that when clicking on urls, don't go to the browser
    	myWebView.loadUrl(url);
    	  myWebView.setWebViewClient(new WebViewClient() {


              // mLoadingFinished is false while a load is pending. mRedirect marks a navigation
              // that began before the last one finished. mSuccessive becomes true after the first
              // complete load, so later page starts no longer hide the banner.
              private Boolean mLoadingFinished = true;
              private Boolean mRedirect = false;
              private Boolean mSuccessive = false;

              @Override
              public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {

                  if (!mLoadingFinished) {
                      mRedirect = true;
                  }

                  mLoadingFinished = false;
                  view.loadUrl(urlNewString);
                  return true;
              }

              @Override
              public void onPageStarted(WebView view, String url, Bitmap favicon) {
                
                  mLoadingFinished = false;
                  if(!mSuccessive)
                	  mBanner.hide();
              }

              @Override
              public void onPageFinished(WebView view, String url) {
                  // Trace: page A starts, finished=false. A redirects to B before finishing, so
                  // redirect=true. A's finish goes to the else branch and clears redirect. B's
                  // finish sets finished=true, dismisses the spinner and shows the banner.
                  if (!mRedirect) {
                      mLoadingFinished = true;
                  }

                  if(mLoadingFinished && !mRedirect){
                	  mSuccessive = true;
                	  if(mProgress != null)
                		  mProgress.dismiss();
                	  mBanner.show();
                  }
                  else{
                      mRedirect = false;
                  }

              }

          });

    	FrameLayout.LayoutParams params =
    			new FrameLayout.LayoutParams(
    			FrameLayout.LayoutParams.WRAP_CONTENT,
    			FrameLayout.LayoutParams.WRAP_CONTENT);
    	params.gravity = Gravity.CENTER;

    	// requestWindowFeature must come before content is added, so it runs before
    	// addContentView.
    	mBanner = new Dialog(mContext);
    	mBanner.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	mBanner.addContentView(myWebView, params);
    	
    }
    
    /**
     * Requests the toolbar items for the game; its callbacks fill the dialog's shared fields and
     * views.
     */
    private class QueryToolbarTask extends BaseApiAsyncTask {
    	Context mContext;
		public QueryToolbarTask(Context context) {
			super(context);
			mContext = context;
		}

		@Override
		protected List<Pair<String, String>> getParameters() {
			// The same client value goes into both the signature and the parameters.
			String client = "pgmobile";
			
			// A missing internal ID is stored as "0", so the signature and parameters never get
			// null.
			if(SDKUtils.getInternalID(mContext) == null)
				SDKUtils.saveInternalID(mContext, "0");
			
			// The signature combines client, game code and internal ID with a key that
			// ConvertUtils.doReverse derives from a fixed string.
			String sig = toSIG(client, GameConsts.GC, SDKUtils.getInternalID(mContext),
					ConvertUtils.doReverse("494745524844484693448690394082843980303628763475"));

			// The server gets the same client, gameCode and internalId values that were signed.
			List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
			
			result.add(Pair.create("client", client));
			result.add(Pair.create("gameCode", GameConsts.GC));
			result.add(Pair.create("internalId", SDKUtils.getInternalID(mContext)));
			result.add(Pair.create("sig", sig));

			return result;
		}

		@Override
		protected String getApiURL() {
			// For a game code "ab", the path after the API base is "v2/tb/ab.do".
			return SDKUtils.getApiURL(getContext()) + "v2/tb/" + GameConsts.GC +".do";
		}

		@Override
		protected void onResponse(String responseString) throws Exception {
			LogUtils.d(TAG, responseString);
			// The returned adapter is ignored; handleRes keeps it in mAdapter, which onSuccess
			// uses.
			handleRes(responseString);
		}

		@Override
		protected void onSuccess() {

	    	// Built after the response so that getCount reads the parsed mAdapter.
	    	mCustomPagerAdapter = new CustomPagerAdapter(mContext); 
	        mViewPager.setAdapter(mCustomPagerAdapter);
	        
	        // INVISIBLE rather than GONE, so the indicator keeps its space when there is at most
	        // one page.
	        if (mCustomPagerAdapter.getCount() > 1)
	        	addDotsPageIndicator(mViewPager).setVisibility(View.VISIBLE);
	    	else
	    		addDotsPageIndicator(mViewPager).setVisibility(View.INVISIBLE);
	    	
	    	if(mNewsUrl != null)
	    		addMarqueeWebView(mNewsUrl).requestLayout();
		}

		@Override
		protected void onFailure(ApiException ex) {
			// Only logs the error code and text; the pager gets no adapter.
			LogUtils.d("TAG", "("+ex.getErrorCode()+") "+ex.getErrorText());
		}
    }
    
    // 处理工具栏查询返回的 response
	private WidgetAdapter handleRes(String responseStr) {

		// Stays null unless the code is 1; WidgetAdapter is then built with null.
		JSONArray jArray = null;
		
		try {
			JSONObject jObject = new JSONObject(responseStr);
			// A missing or non-integer "code" throws JSONException, which the catch below only
			// logs.
			int code = jObject.getInt("code");

			Log.d("response", String.valueOf(code));

			if (code == 1) {

				jArray = jObject.getJSONArray("data");
				// If "news" is missing, getString throws after jArray is set, so the items still
				// load but mNewsUrl keeps its old value.
				mNewsUrl = jObject.getString("news");

				Log.d("response", jArray.toString());
				Log.d("response", mNewsUrl);
				
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Built even after a parse failure or a code other than 1.
		mAdapter = new WidgetAdapter(mContext, jArray);
		
		Log.d(TAG, "test"+mAdapter.getItem(0).getDescription());
		
		return mAdapter;
	}
    
    // Sizes the marquee web view without loading any page yet
    private WebView sizeMarqueeWebView(){
    	
    	WebView myWebView = (WebView) findViewById(R.id.web);
    	myWebView.setBackgroundColor(Color.parseColor("#313133"));
    	
    	ViewGroup.LayoutParams params = myWebView.getLayoutParams();
	    
	    IconUtil.ImageData imgData = IconUtil.getResourceConfig(mContext, mResources[0]);
	    
	    // Same width formula as in onCreate, so the web view lines up with the pager.
	    params.width = imgData.width * 4 + (int)IconUtil.changeDpToPixel(mContext, 110f);
    	
    	// Enable JavaScript
    	myWebView.getSettings().setJavaScriptEnabled(true);

    	return myWebView;
    }
    
    /**
     * Splits mAdapter's items into pages of four, fills each page's four slots and tags every
     * button with an Action.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;
        
        Drawable msgDrawable;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Each page shows up to four items
        @Override
        public int getCount() {
        	
        	// Ceiling division: 10 items give 10/4 = 2 with remainder 2, so 3 pages; 8 give 2; 0
        	// give 0.
        	int numPage = mAdapter.getCount()/4;
        	if (mAdapter.getCount()%4 != 0)
        		numPage++;
        	
            return numPage;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the inflated view itself, so identity decides the match; the cast
            // expects a LinearLayout root.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            
        	// Inflated without attaching, then added by hand before returning.
        	View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);
        	Log.d(TAG, "count: "+mAdapter.getCount());
        	// Page p holds items 4p to 4p+3 in the slots activity, message, vip and service. For
        	// example, page 2 holds items 8 to 11, and slots beyond the item count keep their
        	// layout defaults.
        	int index = position*4;
        	
        	if(mAdapter.getCount() > index){
        		TextView activity = (TextView) itemView.findViewById(R.id.activity);
            	// An unread dot shows when the description contains 訊息 and the show-widget flag is
            	// still set.
            	if (mAdapter.getItem(index).getDescription().contains("訊息") && SDKUtils.getIsShowWidget(mContext)){
            		ImageView Circle = (ImageView)itemView.findViewById(R.id.unread0);
            		Circle.setVisibility(View.VISIBLE);
            	}
            	
            	IconUtil.getBitmapFromURL(mContext, activity, mAdapter.getItem(index).getIcon());
            	// The tag is set before addScaleAnimation attaches the listener that reads it.
            	activity.setTag(new Action(mAdapter, index));
            	activity.setText(mAdapter.getItem(index).getDescription());
            	
            	addScaleAnimation (activity, mAdapter.getItem(index).getUrl(), mAdapter.getItem(index).getAction());
        	}
        	
        	if (mAdapter.getCount() > index+1){
        		TextView message = (TextView) itemView.findViewById(R.id.message);
            	LogUtils.e (TAG, String.valueOf(SDKUtils.getIsShowWidget(mContext)));
            	if(mAdapter.getItem(index+1).getDescription().contains("訊息") && SDKUtils.getIsShowWidget(mContext)){
            		ImageView Circle = (ImageView)itemView.findViewById(R.id.unread1);
            		Circle.setVisibility(View.VISIBLE);
            	}
            	
            	IconUtil.getBitmapFromURL(mContext, message, mAdapter.getItem(index+1).getIcon());
            	message.setTag(new Action(mAdapter, index+1));
            	message.setText(mAdapter.getItem(index+1).getDescription());
            	
            	addScaleAnimation (message, mAdapter.getItem(index+1).getUrl(), mAdapter.getItem(index+1).getAction());
        	}

        	if (mAdapter.getCount() > index+2){
        		TextView vip = (TextView) itemView.findViewById(R.id.vip);
        		if (mAdapter.getItem(index+2).getDescription().contains("訊息") && SDKUtils.getIsShowWidget(mContext)){
        			ImageView Circle = (ImageView)itemView.findViewById(R.id.unread2);
            		Circle.setVisibility(View.VISIBLE);
        		}
        		
        		IconUtil.getBitmapFromURL(mContext, vip, mAdapter.getItem(index+2).getIcon());
            	vip.setTag(new Action(mAdapter, index+2));
            	vip.setText(mAdapter.getItem(index+2).getDescription());
            	
            	addScaleAnimation (vip, mAdapter.getItem(index+2).getUrl(), mAdapter.getItem(index+2).getAction());
        	}

        	if (mAdapter.getCount() > index+3){
        		TextView service = (TextView) itemView.findViewById(R.id.service);
        		
            	if (mAdapter.getItem(index+3).getDescription().contains("訊息") && SDKUtils.getIsShowWidget(mContext)){
            		ImageView Circle = (ImageView)itemView.findViewById(R.id.unread3);
            		Circle.setVisibility(View.VISIBLE);
            	}
            	
            	IconUtil.getBitmapFromURL(mContext, service, mAdapter.getItem(index+3).getIcon());
            	service.setTag(new Action(mAdapter, index+3));
            	service.setText(mAdapter.getItem(index+3).getDescription());
            	
            	addScaleAnimation (service, mAdapter.getItem(index+3).getUrl(), mAdapter.getItem(index+3).getAction());
            	
        	}
        	
            container.addView(itemView);
            
            return itemView;
          }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added; the cast expects a LinearLayout.
            container.removeView((LinearLayout) object);
        }
        
        /**
         * Holds the adapter and an item index, and looks the item up only when clicked.
         */
        class Action{
        	WidgetAdapter mAdapter;
        	int mPosition;
        	
        	public Action(WidgetAdapter adapter, int position){
        		mAdapter = adapter;
        		mPosition = position;
        	}
        	
        	void execute(){
                
            	boolean isIntentSafe = false;
        		
        		switch(mAdapter.getItem(mPosition).getAction()){
                case 1:
                    
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    // Needed to start an activity from a context that is not an Activity.
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    	
                    	String browserUrl = mAdapter.getItem(mPosition).getUrl();
                    	
                    	// 判断是否有access key
                    	if(SDKUtils.getAccessKey(mContext) != null)
                    		browserUrl = browserUrl.replace("#accessKey#", SDKUtils.getAccessKey(mContext));
                    	
                        browserIntent.setData(Uri.parse(browserUrl));
                        mContext.startActivity(browserIntent);
                        
                        GameConsts.recordEvent("widget_", "url", browserUrl);
                        
                        break;
                case 2:
                    
                	mProgress = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
                    mProgress.setMessage("網頁處理中...");
                    // The spinner can't be cancelled; it closes only when the web client dismisses
                    // it after loading.
                    mProgress.setCancelable(false);
                    mProgress.show();

                    String url = mAdapter.getItem(mPosition).getUrl();
                    
                    
                    // 判断是否有access key
                	if(SDKUtils.getAccessKey(mContext) != null) {
                		// With a stored key, the placeholder is replaced before the page is
                		// loaded.
                		showDialogWebView (url.replace("#accessKey#", SDKUtils.getAccessKey(mContext)), mProgress);
                		break;
                	}
                	
                	showDialogWebView (url, mProgress);
                	
                	GameConsts.recordEvent("widget_", "url", url);
                	
                	break;
                default:
                	
                	Uri uri = Uri.parse("fb://page/" + mAdapter.getItem(mPosition).getAppId());
            		Intent pageIntent = new Intent(Intent.ACTION_VIEW, uri);
            		pageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		
            		final PackageManager packageManager = mContext.getPackageManager();
            		// Checks that some installed app handles the link; if none does, the click
            		// does nothing.
            		List<ResolveInfo> activities = packageManager.queryIntentActivities(pageIntent, 0);
            		
            		if(activities.size() > 0) {
                	    isIntentSafe = true;
                	}
            		
            		if (isIntentSafe) {
            		    // open the Facebook page in an installed app
                		mContext.startActivity(pageIntent);
                		GameConsts.recordEvent("widget_", "deeplink", "fb://page/" + mAdapter.getItem(mPosition).getAppId());
            		}
                    
        		}

        	}

        }
    }
}
