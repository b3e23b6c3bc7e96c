/*
 * Shows a folder path as a two-page flipper: page 0 is a tappable breadcrumb row built by
 * folderPathBtn inside a horizontal scroller, and page 1 is a text field with a go button for
 * typing a path. Every move goes through navigateTo, which accepts only existing directories. It
 * then updates currentDir, rebuilds the breadcrumb, scrolls it toward its end and copies the path
 * into the text field. Typed paths reach navigateTo through goToPath, which also hides the
 * keyboard and flips back to page 0 on success. The constructor gives the breadcrumb its
 * back-reference pathView, so segment taps and the long-press can drive this view.
 */
package mp.video.videocutter.video.widget;

import android.content.Context;
import android.os.Environment;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.model2.Placeholder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import mp.video.videocutter.R;

public class folderPath extends ViewFlipper {
	public interface PathListener {
	}
	
	public String tag = getClass().getName();
	/**
	 * Starts at the external storage root, but the breadcrumb row has no segments until navigateTo
	 * is first called.
	 */
	public File currentDir = null;
	public Map<String, Placeholder> cache = new HashMap<String, Placeholder>();
	
	public ImageButton editButton = null;
	public folderPathBtn pathBar = null;
	public HorizontalScrollView scrollView = null;
	public EditText pathInput = null;
	public ImageButton goButton = null;
	
	/**
	 * navigateTo passes this to Objects.requireNonNull, so setting it to null makes every later
	 * navigation throw.
	 */
	public PathListener listener = new PathListener() {
	};
	
	public folderPath(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		currentDir = Environment.getExternalStorageDirectory();
		

		// These fades play whenever setDisplayedChild switches between the two pages.
		this.setInAnimation(getContext(), R.anim.fade_in);
		this.setOutAnimation(getContext(), R.anim.fade_out);
		
		//Params 1. Path View
		RelativeLayout pathHolder = new RelativeLayout(getContext());
		pathHolder.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(pathHolder);
		
		editButton = new ImageButton(getContext());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		editButton.setLayoutParams(layoutParams);
		// Ids are set because the scroller's RelativeLayout rules refer to the side buttons by id.
		editButton.setId(R.id.folder_edit_btn);
		editButton.setVisibility(View.GONE);
		pathHolder.addView(editButton);
		
		ImageButton rootButton = new ImageButton(getContext());
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rootButton.setLayoutParams(layoutParams);
		rootButton.setId(R.id.folder_root_btn);
		rootButton.setImageResource(R.drawable.ic_home);
		rootButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		rootButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateTo(Environment.getExternalStorageDirectory(), null);
			}
		});
		// Both side buttons start GONE; with alignWithParent set on the scroller, it then anchors
		// to the parent's edges instead of to them.
		rootButton.setVisibility(View.GONE);
		pathHolder.addView(rootButton);
		
		scrollView = new HorizontalScrollView(getContext());
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.LEFT_OF, editButton.getId());
		layoutParams.addRule(RelativeLayout.RIGHT_OF, rootButton.getId());
		layoutParams.alignWithParent = true;
		scrollView.setLayoutParams(layoutParams);
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setHorizontalFadingEdgeEnabled(true);
		pathHolder.addView(scrollView);
		
		pathBar = new folderPathBtn(getContext());
		LinearLayout.LayoutParams pathBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		pathBar.setLayoutParams(pathBarParams);
		// Gives the breadcrumb its way back here, both for segment taps and for the long-press
		// that opens the edit page.
		pathBar.pathView = this;
		scrollView.addView(pathBar);
		
		//Params 2. Edit View
		RelativeLayout editHolder = new RelativeLayout(getContext());
		editHolder.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Added second, so this is child 1; setEnabled, goToPath and the breadcrumb's long-press
		// select pages by these indices.
		addView(editHolder);
		
		goButton = new ImageButton(getContext());
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		goButton.setLayoutParams(layoutParams);
		goButton.setId(R.id.folder_go_btn);
		goButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		goButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToPath(pathInput.getText().toString());
			}
		});
		editHolder.addView(goButton);
		
		pathInput = new EditText(getContext());
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// alignWithParent lets the field reach the right edge when setEnabled(false) hides the go
		// button.
		layoutParams.alignWithParent = true;
		layoutParams.addRule(RelativeLayout.LEFT_OF, goButton.getId());
		pathInput.setLayoutParams(layoutParams);
		pathInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		pathInput.setImeOptions(EditorInfo.IME_ACTION_GO);
		pathInput.setId(R.id.folder_editext);
		pathInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					goToPath(v.getText().toString());
				}
				// Returning false leaves the action unhandled, so the framework's default
				// processing still runs after the navigation attempt.
				return false;
			}
		});
		editHolder.addView(pathInput);
		
	}

	/**
	 * Returns whether newCurrentDir exists and is a directory; on false, currentDir, the
	 * breadcrumb and the text stay as they were. For example, a path naming a regular file fails
	 * isDirectory and changes nothing. forcedPlaceholder is not read.
	 */
	public boolean navigateTo(final File newCurrentDir, final Placeholder forcedPlaceholder) {
		boolean validDir = true;
		validDir &= newCurrentDir.exists();
		validDir &= newCurrentDir.isDirectory();
		if (validDir){
			currentDir = newCurrentDir;
			pathBar.createPathBtnsFor(newCurrentDir);
			// Posted so the scroll runs on a later UI-thread pass, after the rebuilt row has had a
			// chance to be measured; scrolling right brings the deepest segments toward view.
			scrollView.post(new Runnable() {
			    @Override
			    public void run() {
			    	scrollView.scrollTo(scrollView.getMaxScrollAmount(), scrollView.getTop());
			    }
			});
			pathInput.setText(newCurrentDir.getAbsolutePath());
		}
		
		Objects.requireNonNull(listener);
		return validDir;
	}

	/**
	 * The string goes straight into File, so a relative path resolves against the process working
	 * directory. On failure the edit page and the keyboard are left as they are, so the text can
	 * be corrected.
	 */
	public boolean goToPath(String path) {
		File testPath = new File(path);
		if (navigateTo(testPath, null)){
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			
			// Flips back to the breadcrumb page only after a successful move.
			setDisplayedChild(0);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (enabled){
			setDisplayedChild(0);
		} else {
			setDisplayedChild(1);
		}
		pathInput.setEnabled(enabled);
		goButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
		super.setEnabled(enabled);
	}

}
