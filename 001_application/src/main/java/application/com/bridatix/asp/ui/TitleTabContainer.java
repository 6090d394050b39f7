/*
 * A horizontally scrolling row of title tabs that follows a ViewPager: as a page change listener
 * it scrolls so the current tab sits near the left edge, and on selection it recolors every tab.
 * setViewPagerAdapter inflates one tab per adapter page into the TitleTabStrip child, choosing the
 * layout from this view's tag. Tab clicks call the adapter's setCurrentItem(int), and for untagged
 * tabs also setDevice(String), through reflection, so the adapter class must declare those as
 * public methods. mCurrentPosition is the shared selection that onPageSelected, getSelectText,
 * nextFilePage and prevFilePage read and move. Tab widths come from the process-wide static
 * nItemWidth or from setWidth.
 */
package application.com.bridatix.asp.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

import java.lang.reflect.Method;
import java.util.ArrayList;

import uicommon.com.bridatix.asp.util.Log;

public class TitleTabContainer extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
	private TitleTabStrip mTabStrip = null;
	private boolean mOnScrolling = false;
	private int mPrePosition = -1;
	private int mCurrentPosition = -1;
	public PagerAdapter mPageAapter = null;
	private int mLastScrollTo;	
	public static final int TAB_ID = 1000;
	/**
	 * Pixel gap kept to the left of any scroll target except the first tab at rest; read from a
	 * dimension resource.
	 */
	private final int mTitleOffset;
	/**
	 * Static, so it is computed once from the first context's display and reused by every
	 * instance; zero means not yet computed.
	 */
	public static int nItemWidth = 0;
	
	public TitleTabContainer(Context context) {
		this(context, null);
	}

	public TitleTabContainer(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Disable the Scroll Bar
		setHorizontalScrollBarEnabled(false);
		// The strip is the only direct child, as a HorizontalScrollView requires, and it holds one
		// RelativeLayout per tab.
		mTabStrip = new TitleTabStrip(context);
		addView(mTabStrip);

		mTitleOffset = context.getResources().getDimensionPixelSize(R.dimen.title_tab_strip_title_offset);

	}

	private void scrollToChild(int position, int offset) {

		if (mTabStrip == null || mTabStrip.getChildCount() == 0) {
			// no-op
			return;
		}

		int newScrollX = mTabStrip.getChildAt(position).getLeft() + offset;

		// Example: tab left 480, offset 60 and mTitleOffset 16 give scrollX 524; position 0 with
		// offset 0 gives 0, so the first tab sits flush.
		if (position > 0 || offset > 0) {
			// Not the first tab position, so need to take margin offset into
			// account
			newScrollX -= mTitleOffset;
		}

		// Skips scrollTo when the target equals the last one requested here; setStartPixel scrolls
		// without updating mLastScrollTo.
		if (newScrollX != mLastScrollTo) {
			mLastScrollTo = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * Tabs on either side of the current drag, whose backgrounds fade in onPageScrolled when the
	 * non-default style is used.
	 */
	private View mLeftTab, mRightTab;

	@Override
	public void onPageScrollStateChanged(int state) {
		// SETTLING recolors the tabs and then falls through to clear mOnScrolling, as IDLE does;
		// only DRAGGING sets it.
		switch (state) {
		case ViewPager.SCROLL_STATE_DRAGGING:
			mOnScrolling = true;
			break;
		case ViewPager.SCROLL_STATE_SETTLING:
			resetTitleTabColor();
		default:
			mOnScrolling = false;
			break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Background fading runs only when useDefaultStyle is false: while dragging, the left
		// tab's alpha falls from 255 and the right tab's rises, e.g. positionOffset 0.4 gives 153
		// and 102.
		if (!useDefaultStyle()) {
			if (!mOnScrolling) {
				mRightTab = null;
				mLeftTab = null;
				mPrePosition = mCurrentPosition;
			} else {
				// Tabs are looked up again only when the drag moves onto a new left position; a
				// right tab exists only if position is not the last.
				if (mLeftTab == null || position != mPrePosition) {
					mPrePosition = position;
					mLeftTab = mTabStrip.getChildAt(position);
					mLeftTab.findViewById(R.id.title_tab_strip_body).setBackgroundResource(R.drawable.title_bar_item_text_color_selector);
					if (position < mTabStrip.getChildCount() - 1) {
						mRightTab = mTabStrip.getChildAt(position + 1);
						mRightTab.findViewById(R.id.title_tab_strip_body).setBackgroundResource(R.drawable.title_bar_item_text_color_selector);
					}
				}
				
				mLeftTab.findViewById(R.id.title_tab_strip_body).getBackground().setAlpha(255 - (int) (positionOffset * 255f));
				if (mRightTab != null) {
					mRightTab.findViewById(R.id.title_tab_strip_body).getBackground().setAlpha((int) (positionOffset * 255f));
				}
			}
		}

		// The scroll offset is that fraction of the current tab's width; e.g. width 240 and
		// positionOffset 0.25 scroll 60 px past the tab's left edge.
		int newPagerOffset = 0;
		float tabStripChildWidth = mTabStrip.getChildAt(position).getWidth();
		int pagerOffset = (int) (tabStripChildWidth * positionOffset);
		
		newPagerOffset = position;
		scrollToChild(newPagerOffset, pagerOffset);
	}

	@Override
	public void onPageSelected(int position) {
		// Also called directly by tab clicks and by nextFilePage and prevFilePage, not only by the
		// ViewPager.
		mCurrentPosition = position;
		mOnScrolling = false;
		resetTitleTabColor();
	}

	private void resetTitleTabColor() {
		// The selected tab gets the selected color and a selected underline, and every other tab
		// the normal color; with mCurrentPosition at -1 every tab is normal. The casts expect each
		// strip child to be a RelativeLayout holding both ids.
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			RelativeLayout tabItem = (RelativeLayout) mTabStrip.getChildAt(i);
			TextView textBody = (TextView) tabItem.findViewById(R.id.title_tab_strip_body);
			TextView textUnderLine = (TextView) tabItem.findViewById(R.id.title_tab_strip_underline);
			if (i == mCurrentPosition) {
				if (useDefaultStyle()) {
					textBody.setTextColor(getResources().getColorStateList(R.color.title_tab_default_text_selected));
					textUnderLine.setSelected(true);
				} else {
					textBody.setTextColor(getResources().getColorStateList(R.color.title_tab_text_selected));
					textBody.setBackgroundResource(R.drawable.title_bar_item_text_color_selector);
					textBody.getBackground().setAlpha(255);
				}
			} else {
				if (useDefaultStyle()) {
					textBody.setTextColor(getResources().getColorStateList(R.color.title_tab_default_text_normal));
					textUnderLine.setSelected(false);
				} else {
					textBody.setTextColor(getResources().getColorStateList(R.color.title_tab_text_normal));
					textBody.setBackgroundResource(R.drawable.highlight_overlay_title_menu);
				}
			}
		}
	}

	/**
	 * Fixed to true, which picks the text-color and underline style in resetTitleTabColor and
	 * skips the background fading in onPageScrolled.
	 */
	private boolean useDefaultStyle() { return true; } 
	
	public void setSelectedIndicatorColor(int logColor){
		mTabStrip.setSelectedIndicatorColor(logColor);
	}
	
	private int m_nPhoneWidth = 0;
	private int m_nCellWidth = 0;
	private int m_nCloudSize = 0; 
	private final ArrayList<RelativeLayout> m_tabStrips = new ArrayList<RelativeLayout>(); 
	private final ArrayList<TextView> m_textStrips = new ArrayList<TextView> ();
	
	/**
	 * Applies the cell width to tabs the untagged branch has already built; tabs built later use
	 * it only once nPhoneWidth is non-zero.
	 */
	public void setWidth(int nPhoneWidth, int nTotalWidth, int nCellWidth) {
		m_nPhoneWidth = nPhoneWidth;
		m_nCellWidth = nCellWidth;	
		for (int nCnt=0;nCnt<m_textStrips.size();nCnt++) {
			TextView textView = m_textStrips.get(nCnt);
			if (null != textView) textView.setWidth(m_nCellWidth);
		}
		postInvalidate();
	}
	
	public void setStartPixel(int nStartPixel) {
		scrollTo(nStartPixel, 0);
	}
	
	public void setStartItem(int nItem) {
	}
	
	/**
	 * Linear search by visible title; returns the first match, so duplicate titles resolve to the
	 * lowest index, and -1 when none matches.
	 */
	public int getTabIndex(String szName) {
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			RelativeLayout tabItem = (RelativeLayout) mTabStrip.getChildAt(i);
			TextView textBody = (TextView) tabItem.findViewById(R.id.title_tab_strip_body);
			if(szName.equals(textBody.getText().toString()))
				return i;
		}
		
		return -1;
	}
	
	/**
	 * PagerAdapter must overrides getPageTitle.
	 */
	public void setViewPagerAdapter(PagerAdapter adapter, Context context) {
		
		// Starts from an empty strip and empty width lists, so calling this again replaces all
		// tabs.
		mTabStrip.removeAllViews();
		// The tag selects the tab layout: null gives full tabs whose click also selects a device,
		// "RegisterHelpActivity" gives weighted tabs that only change page, and any other tag adds
		// no tabs.
		String Tag = (String) this.getTag();
		mPageAapter = adapter;
		
		LayoutInflater layoutinflater = LayoutInflater.from(getContext());
		m_tabStrips.clear();
		m_textStrips.clear();
		for (int i = 0; ; i++) {
			// getCount is read again on every pass, so the loop ends at whatever count the adapter
			// reports at that moment.
			m_nCloudSize = adapter.getCount();
			Log.i("TEST","adapter.getCount()="+m_nCloudSize);		
			if (i >= m_nCloudSize) {
				break;
			}
			// A per-iteration copy captured by the click listener, so each tab selects its own
			// page.
			int indexToSelect = i;
			if (Tag == null) {

				RelativeLayout viewTabItem = (RelativeLayout) layoutinflater.inflate(R.layout.title_tab_strip_text, mTabStrip, false);
				TextView textView = (TextView) viewTabItem.findViewById(R.id.title_tab_strip_body);
				textView.setTextColor(getResources().getColorStateList(R.color.title_tab_text_normal));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TitleTabContainer.this.getResources().getDimensionPixelSize(R.dimen.actionbar_subtitle_text_size));
				CharSequence title = adapter.getPageTitle(i);
				Log.i("TEST","adapter.getPageTitle()="+title);
				textView.setText(title);

				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// If either reflected method is missing, the exception is printed and
							// the rest of this handler is skipped. Otherwise the highlight index
							// comes from getTabIndex on the tab's title, not from indexToSelect.
							Method method = adapter.getClass().getMethod("setCurrentItem", int.class);
							method.invoke(adapter, indexToSelect);
							method  = adapter.getClass().getMethod("setDevice", String.class);
							method.invoke(adapter, ((TextView)v).getText());
							TitleTabContainer.this.onPageSelected(getTabIndex(((TextView)v).getText().toString()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				// Ids count up from TAB_ID, e.g. tabs 0 and 2 get 1000 and 1002.
				viewTabItem.setId(i+TAB_ID);
				
				// First use computes a third of the screen width, e.g. 1080 px gives 360 px per
				// tab.
				if (nItemWidth==0) {
					WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);            
					DisplayMetrics metrics = new DisplayMetrics();            
					wm.getDefaultDisplay().getMetrics(metrics);  
					nItemWidth = metrics.widthPixels/3;
				}
				if (0 == m_nPhoneWidth) 
					textView.setWidth(nItemWidth);
				else 
					textView.setWidth(m_nCellWidth);
				// This 15 sp size replaces the pixel size set earlier.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				mTabStrip.addView(viewTabItem);
				// Only untagged tabs are tracked here, so setWidth resizes only those.
				m_tabStrips.add(viewTabItem);	
				m_textStrips.add(textView);

			} else if (Tag.equals("RegisterHelpActivity")){
				RelativeLayout viewTabItem = (RelativeLayout) layoutinflater.inflate(R.layout.title_tab_strip_text_weight, mTabStrip, false);
				TextView textView = (TextView) viewTabItem.findViewById(R.id.title_tab_strip_body);
				CharSequence title = adapter.getPageTitle(i);
				textView.setText(title);
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Method method = adapter.getClass().getMethod("setCurrentItem", int.class);
							method.invoke(adapter, indexToSelect);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				
				viewTabItem.setId(i+TAB_ID);
				mTabStrip.addView(viewTabItem);
			}
		}
		mTabStrip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    		
    		@Override
    		public void onGlobalLayout() {
				mTabStrip.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    		}
		});
	}
	public String getSelectText() {
		// Needs mCurrentPosition to index an existing tab.
		RelativeLayout viewTabItem = (RelativeLayout)mTabStrip.getChildAt(mCurrentPosition);
		TextView textView = (TextView) viewTabItem.findViewById(R.id.title_tab_strip_body);
		return textView.getText().toString();
	}
	
	public void nextFilePage() {
		// Moves the highlight forward and passes the new tab title to the adapter's setDevice;
		// setCurrentItem is not called. At the last tab nothing happens.
		if (mCurrentPosition!= (mTabStrip.getChildCount()-1)) {
			onPageSelected(mCurrentPosition+1);
			if (mPageAapter != null) {
				try {
					Method method  = mPageAapter.getClass().getMethod("setDevice", String.class);
					method.invoke(mPageAapter, getSelectText());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void prevFilePage() {
		// At the first tab, or before any selection while mCurrentPosition is -1, nothing happens.
		if (mCurrentPosition > 0) {
			onPageSelected(mCurrentPosition-1);
			
			if (mPageAapter != null) {
				try {
					Method method  = mPageAapter.getClass().getMethod("setDevice", String.class);
					method.invoke(mPageAapter, getSelectText());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
