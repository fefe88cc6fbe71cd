/*
 * Draws one outlined dot per ViewPager page in a centered row, with a filled dot over the current
 * page. setViewPager registers it as the pager's page listener and starts the filled dot at the
 * current item. With snap off, the filled dot follows scrolling by the fractional offset; with
 * snap on, it jumps only when a page is selected.
 */
package com.dornetor.sdk.base.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class DotsPageIndicator extends View implements ViewPager.OnPageChangeListener {

	private final float mRadius;
	private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private ViewPager mViewPager;
	private boolean mSnap;
	// Page position of the filled dot, fractional while scrolling without snap
	private float mPosition;

	public DotsPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRadius = 3 * context.getResources().getDisplayMetrics().density;
		mFillPaint.setColor(Color.WHITE);
		mStrokePaint.setColor(Color.WHITE);
		mStrokePaint.setStyle(Paint.Style.STROKE);
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		// setOnPageChangeListener replaces any listener already set on the pager.
		mViewPager.setOnPageChangeListener(this);
		mPosition = viewPager.getCurrentItem();
		invalidate();
	}

	public void setSnap(boolean snap) {
		mSnap = snap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null || mViewPager.getAdapter() == null)
			return;
		int count = mViewPager.getAdapter().getCount();
		float spacing = mRadius * 3;
		// Centers the row of dots. For example, width 300, radius 6 and 4 pages give spacing 18, a
		// first center at (300 - 54) / 2 = 123 and a last center at 177. Dot centers are three
		// radii apart, which leaves a one-radius gap between dots.
		float left = (getWidth() - spacing * (count - 1)) / 2;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++)
			canvas.drawCircle(left + i * spacing, cy, mRadius, mStrokePaint);
		// mPosition may be fractional, for example 1.5 halfway through a scroll, which puts the
		// filled dot between two outlines.
		if (count > 0)
			canvas.drawCircle(left + mPosition * spacing, cy, mRadius, mFillPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for a height of four radii, twice a dot's diameter, plus vertical padding; the
		// width is whatever the parent offers.
		int height = (int) (mRadius * 4) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Without snap, for example position 1 with offset 0.25, the filled dot is drawn at 1.25.
		if (!mSnap) {
			mPosition = position + positionOffset;
			invalidate();
		}
	}

	@Override
	public void onPageSelected(int position) {
		// With snap, only a settled selection moves the dot, so it never rests between pages.
		if (mSnap) {
			mPosition = position;
			invalidate();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
