/*
 * Shows a section's items one per page in a ViewPager, with previous/next buttons and a title for
 * the current item. renderData wraps the model's item list in the inner adapter and attaches it
 * when the pager exists. The page-change listener and the two button handlers then keep the title
 * and button states in step with the current page. getUiState records the current item's database
 * id so that restoreUiState can move back to the page holding that id. onDestroyView clears the
 * view references and the adapter, so each method checks them for null first.
 */
package ru.solnonix.kiosk;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import ru.solnonix.kiosk.data.Section;
import ru.solnonix.kiosk.engine.SEngine;
import ru.solnonix.kiosk.views.ItemView;
import ru.solnonix.kiosk.views.PagerItemView;

public class FMainPager extends FMain {
	private ItemsPagerAdapter mAdapter;
	private ViewPager mViewPager;
	private View mBtnPrev;
	private View mBtnNext;
	private TextView mViewTitle;
	
	/**
	 * Only page selection matters here: a newly selected page changes the title and which
	 * navigation buttons are enabled, so the other two callbacks are left empty.
	 */
	private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected (int position) {
			updateItemSpecificUi();
		}
		
		@Override
		public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged (int state) {
		}
	};
	
	/**
	 * Appends the section name so that log lines from pagers for different sections can be told
	 * apart; with no section the tag is just "FMainPager".
	 */
	private String TAG() {
		return ("FMainPager" + (getSection() == null ? "" : getSection().name()));
	}
	
	/**
	 * The section is packed into the fragment arguments by constructArguments; a null section
	 * fails at once with a NullPointerException named "section".
	 */
	public static FMainPager newInstance (@NonNull final Section section) {
		if (section == null) throw new NullPointerException("section");
		FMainPager res = new FMainPager();
		res.setArguments(constructArguments(section));
		return res;
	}
	
	@Override
	public void onActivityCreated (final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * No adapter is set here; the pager only gets one when renderData runs while this view exists.
	 */
	@Override
	public View onCreateContentView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.f_main_pager, container, false);
		assert (res != null);
		mViewPager = (ViewPager)res.findViewById(R.id.content);
		mBtnPrev = res.findViewById(R.id.page_prev);
		mBtnNext = res.findViewById(R.id.page_next);
		mViewTitle = (TextView)res.findViewById(R.id.title);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		mBtnPrev.setOnClickListener(mOnPrevClickListener);
		mBtnNext.setOnClickListener(mOnNextClickListener);
		return res;
	}
	
	/**
	 * Dropping these references makes the null checks in the listeners, updateItemSpecificUi and
	 * getUiState skip all work until a new view is created.
	 */
	@Override
	public void onDestroyView () {
		super.onDestroyView();
		mViewPager = null;
		mBtnPrev = null;
		mBtnNext = null;
		mViewTitle = null;
		mAdapter = null;
	}
	
	/**
	 * With no items the title is blanked and both buttons are disabled. Otherwise, for example,
	 * with 5 items at position 0 only Next is enabled, and at position 4 only Prev is enabled.
	 */
	private void updateItemSpecificUi () {
		if ((mAdapter != null) && (mViewPager != null)) {
			if (mAdapter.getCount() == 0) {
				mViewTitle.setText("");
				mBtnPrev.setEnabled(false);
				mBtnNext.setEnabled(false);
			} else {
				int position = mViewPager.getCurrentItem();
				ListDataModel.ItemModel model = mAdapter.getItem(position);
				mViewTitle.setText(model.getItem().getTitle());
				mBtnPrev.setEnabled(position > 0);
				mBtnNext.setEnabled((position < mAdapter.getCount() - 1));
			}
		}
	}
	
	/**
	 * Returns null when there is no pager, no adapter or no items, meaning there is nothing to
	 * remember; otherwise it keeps only the current item's database id and passes 0 for the other
	 * two values.
	 */
	@Override
	public UiState getUiState () {
		UiState res;
		if ((mViewPager == null) || (mAdapter == null) || (mAdapter.getCount() == 0)) {
			Log.d(TAG(), "getUiState:null");
			res = null;
		} else {
			int position = mViewPager.getCurrentItem();
			ListDataModel.ItemModel model = mAdapter.getItem(position);
			res = new UiState(model.getItem().getDbId(), 0, 0);
			Log.d(TAG(), "getUiState:" + res.toString());
		}
		return res;
	}
	
	@Override
	protected void restoreUiState (@NonNull UiState uiState) {
		if (uiState == null) throw new NullPointerException("uiState");
		Log.d(TAG(), "restoreUiState:" + uiState.toString());
		// The loop scans every item without stopping early, so if several items share the id the
		// last match wins; with no match the pager goes to page 0. Passing false jumps without the
		// scroll animation.
		if ((mViewPager != null) && (mAdapter != null)) {
			int idx = -1;
			for (int i = 0; i < mAdapter.getCount(); i++) {
				if (mAdapter.getItem(i).getItem().getDbId() == uiState.getFirstVisibleItemId()) {
					idx = i;
				}
			}
			mViewPager.setCurrentItem((idx < 0 ? 0 : idx), false);
		}
	}
	
	/**
	 * A new adapter is built on every call, and null data clears it so the pager shows no pages.
	 */
	@Override
	protected void renderData (ListDataModel data) {
		if (data == null) mAdapter = null;
		else mAdapter = new ItemsPagerAdapter(data.items);
		if (mViewPager != null) mViewPager.setAdapter(mAdapter);
		updateItemSpecificUi();
	}
	
	/**
	 * Only pages the pager has instantiated are its children, because instantiateItem adds views
	 * and destroyItem removes them, so this returns the currently built pages rather than one view
	 * per item.
	 */
	@Override
	protected List<ItemView> getItemViews () {
		List<ItemView> res = new ArrayList<>();
		if (mViewPager != null) {
			for (int i = 0; i < mViewPager.getChildCount(); i++) {
				View child = mViewPager.getChildAt(i);
				if (child instanceof ItemView) res.add((ItemView)child);
			}
		}
		return res;
	}
	
	@NonNull
	private SEngine engine () {
		return SEngine.getRunningInstance();
	}
	
	/**
	 * Steps one page back with a smooth scroll unless already on the first page; the page-change
	 * listener then refreshes the title and buttons.
	 */
	private View.OnClickListener mOnPrevClickListener = new View.OnClickListener() {
		@Override
		public void onClick (View v) {
			if ((mAdapter != null) && (mViewPager != null)) {
				int curPage = mViewPager.getCurrentItem();
				if (curPage > 0) {
					mViewPager.setCurrentItem(curPage - 1, true);
				}
			}
		}
	};
	
	/**
	 * Steps one page forward unless on the last page; for example, with 3 items on page 2 the
	 * check 2 < 2 fails and nothing happens.
	 */
	private View.OnClickListener mOnNextClickListener = new View.OnClickListener() {
		@Override
		public void onClick (View v) {
			if ((mAdapter != null) && (mViewPager != null)) {
				int curPage = mViewPager.getCurrentItem();
				if (curPage < mAdapter.getCount() - 1) {
					mViewPager.setCurrentItem(curPage + 1, true);
				}
			}
		}
	};
	
	/**
	 * Each page's key object is its ItemModel rather than its view. The view carries the item id
	 * as its plain tag and the model under tag_bound_object, and destroyItem and isViewFromObject
	 * use these to find the view again.
	 */
	private class ItemsPagerAdapter extends PagerAdapter {
		
		List<ListDataModel.ItemModel> items;
		
		public ItemsPagerAdapter (List<ListDataModel.ItemModel> items) {
			this.items = items;
		}
		
		public void setData (List<ListDataModel.ItemModel> items) {
			this.items = items;
			notifyDataSetChanged();
		}
		
		public ListDataModel.ItemModel getItem (int i) {
			return items.get(i);
		}
		
		@Override
		public int getCount () {
			// A null list counts as zero pages.
			return (items == null ? 0 : items.size());
		}
		
		@Override
		public Object instantiateItem (ViewGroup container, int position) {
			// A fresh view is built for each page and filled with the model and the engine's
			// current state for that item; its item commands go to this fragment.
			PagerItemView view = new PagerItemView(getActivity());
			view.setItemCommandHandler(FMainPager.this);
			ListDataModel.ItemModel itemModel = items.get(position);
			view.setItemModel(itemModel, engine().getItemState(itemModel.getItem()));
			view.setTag(itemModel.getItem().getId());
			view.setTag(R.id.tag_bound_object, itemModel);
			mViewPager.addView(view);
			// Returning the model instead of the view is why isViewFromObject has to match views
			// through their bound model.
			return itemModel;
		}
		
		@Override
		public void destroyItem (ViewGroup container, int position, Object object) {
			// Look for layout view by its tag
			View view = container.findViewWithTag(((ListDataModel.ItemModel)object).getItem().getId());
			if (view != null) container.removeView(view);
		}
		
		/**
		 * Matches by equal item ids, not by object identity, so a view still matches after its
		 * model object has been replaced by another one for the same item.
		 */
		@Override
		public boolean isViewFromObject (View view, Object object) {
			boolean res = false;
			if (object instanceof ListDataModel.ItemModel) {
				// Check whether the view is bound to the same item as the object
				ListDataModel.ItemModel bound = (ListDataModel.ItemModel)view.getTag(R.id.tag_bound_object);
				res = ((ListDataModel.ItemModel)object).getItem().getId().equals(bound.getItem().getId());
			}
			return res;
		}
	}
}
