/*
 * Builds and lays out the breadcrumb row that folderPath shows. createPathBtnsFor splits an
 * absolute path at each slash into one clickable child per prefix, using an icon for prefixes
 * found in iconsByPath and a text label for the rest. Each child carries its prefix File as its
 * tag, and tapping it moves the owning folderPath there. At layout time the row drops leading
 * segments that don't fit its measured width and places the rest left to right, centred
 * vertically. A long-press on the row flips the owner to its text-entry page, so pathView must be
 * set before any click.
 */
package mp.video.videocutter.video.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import mp.video.videocutter.R;

public class folderPathBtn extends LinearLayout implements View.OnLongClickListener {

	/**
	 * Shared by all instances; each constructor puts the same root entry again, which leaves the
	 * map unchanged.
	 */
	public static Map<String, Integer> iconsByPath = new HashMap<String, Integer>();
	public folderPath pathView = null;
	
	public folderPathBtn(Context context) {
		super(context);
		
		setOrientation(LinearLayout.HORIZONTAL);
		setOnLongClickListener(this);
		
		iconsByPath.put("/", R.drawable.ic_home);
	}
	

	public void createPathBtnsFor(File currentPath){
		removeAllViews();
		
		StringBuilder subPath = new StringBuilder();
		String originalPath = currentPath.getAbsolutePath();
		// Example for /storage/emulated/0: segments end at indices 0, 8 and 17 on slashes and at
		// 18, the last char, giving /, /storage/, /storage/emulated/ and /storage/emulated/0. For
		// the root path /, both conditions hold on its single char, so only one segment is made.
		for (int i = 0; i < originalPath.length(); i++) {
			char subChar = originalPath.charAt(i);
			subPath.append(subChar);
			boolean segmentEnds = false;
			segmentEnds = segmentEnds || subChar == '/'; // We found a dir
			segmentEnds = segmentEnds || i == originalPath.length() - 1; // The whole path has been searched on
			if (segmentEnds){
				File testPath = new File(subPath.toString());
				View newIndicator = null;
				// getAbsolutePath drops the trailing slash, so /storage/ is looked up as /storage;
				// only the bare root keeps its slash and matches the "/" key.
				if (iconsByPath.containsKey(testPath.getAbsolutePath())){
					ImageButton btnIndicator = new ImageButton(getContext());
					btnIndicator.setImageResource(iconsByPath.get(testPath.getAbsolutePath()));
					newIndicator = btnIndicator;
				} else {
					TextView btnText = new TextView(getContext());
					// A prefix ending in a slash still yields its last name, so /storage/ is
					// labelled "storage / ".
					btnText.setText(testPath.getName() + " / ");
					btnText.setMaxLines(1);
					btnText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					btnText.setGravity(Gravity.CENTER_VERTICAL);
					newIndicator = btnText;
				}
				newIndicator.setBackground(null);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			    // Converts 0 dip, so the margin is always 0 pixels.
			    int rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
			    layoutParams.rightMargin = rightMargin;
				newIndicator.setLayoutParams(layoutParams);
				// The click handler reads the target back from this tag, so each segment navigates
				// to its own prefix.
				newIndicator.setTag(testPath);
				newIndicator.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Object tagPath = v.getTag();
						if (tagPath instanceof File){
							File path = (File) tagPath;
							pathView.navigateTo(path, null);
						}
					}
				});
				
				addView(newIndicator);
			}
		}
		invalidate();
	}

	
	// CUSTOM LAYOUT
	
	@Override
	public void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // widthUsed and heightUsed are ignored, so each child is measured against the row's full
        // space less padding and its own margins, not against the space left after earlier
        // children.
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec, getPaddingLeft()
                + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec, getPaddingTop()
                + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final int paddingTop = getPaddingTop();
		
		// Trims from the left so the deepest segments stay. Example: measured width 300 and child
		// widths 40, 120, 100, 90 give sums from the end of 90, 190, then 310, which overflows
		// after three are counted. The count drops to two, so the first two children are removed
		// and 100 and 90 remain.
		if (getChildCount() > 0){
			int neededWidth = 0;
			int itemsFitCount = 0;
			for(int i = getChildCount()- 1; i >= 0; i--){
				neededWidth += getChildAt(i).getMeasuredWidth();
				itemsFitCount++;
				if (neededWidth > getMeasuredWidth()){
					break;
				}
			}
			if (neededWidth > getMeasuredWidth()){
				itemsFitCount--;
			}
			final int initialChildCount = getChildCount();
			// Removed children stay gone until the next createPathBtnsFor rebuild, even if the row
			// later gets wider.
			for (int i = 0; i < initialChildCount - itemsFitCount; i++) {
				removeViewAt(0);
			}
		}
		
		final int parentHeight = getBottom() - getTop() - paddingTop - getPaddingBottom();
        final int childCount = getChildCount();

        int childTop;
        int childLeft;
		int childRight = getPaddingLeft();
		
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			if (child == null) {
                // just skip null views
            } else if (child.getVisibility() != GONE) {
				final int childWidth = child.getMeasuredWidth();
				final int childHeight = child.getMeasuredHeight();
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();
				
				// Centres the child in the padded height, shifted down by its top margin and up by
				// its bottom margin.
				childTop = paddingTop + lp.topMargin + (parentHeight - childHeight) / 2 - lp.bottomMargin;
				childLeft = childRight + lp.leftMargin;
				
				child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
				// Moves the cursor past this child and its right margin; GONE children take no
				// space.
				childRight = childLeft + childWidth + lp.rightMargin;
				
			}
		}
		
	}

	@Override
	public boolean onLongClick(View v) {
		// Page 1 of folderPath is the text-entry page; this needs pathView set, which folderPath
		// does right after creating the row.
		pathView.setDisplayedChild(1);
		return true;
	}

	/**
	 * Sets up the same orientation, long-click handling and root icon as the single-argument
	 * constructor, for inflation from XML.
	 */
	public folderPathBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(LinearLayout.HORIZONTAL);
		setOnLongClickListener(this);
		
		iconsByPath.put("/", R.drawable.ic_home);
	}
	
}
