/*
 * Static helpers that walk Android view trees recursively: collecting views by class, class-name
 * prefix or id, hit-testing screen points, reading display text, printing debug dumps, and
 * serializing a tree into ViewNode JSON. Position checks rely on getLocationOnScreen plus measured
 * width and height, so they match the raw touch coordinates TouchHelper passes in. The JSON export
 * masks the text of hidden and password fields and drops hidden subtrees. It also prunes nodes
 * that are invisible or lie wholly outside the screen frame, while gathering the text of kept,
 * unmasked text views into a caller-supplied set.
 */
package com.lanviza.utils;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanviza.modules.capture.HiddenViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {
	public static List filter(View root, Class filterClass) {
		return filter(root, filterClass, new ArrayList());
	}
    
	/**
	 * Pre-order walk: the root is tested before its children, and isInstance means subclasses of
	 * filterClass match too.
	 */
	private static List filter(View root, Class filterClass, List matches) {
		Class functionClass = filterClass;
		boolean isMatch = functionClass.isInstance(root);
		if(isMatch) {
			matches.add(root);
		}
		if(root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			final int childCount = group.getChildCount();
			for (int i = 0; i < childCount; ++i) {
				View child = group.getChildAt(i);
				filter(child, filterClass, matches);
			}
		}
		return matches;
	}

	public static List filterPrefix(View root, String prefix) {
		return filterPrefix(root, prefix, new ArrayList());
	}

	/**
	 * Matches on the fully qualified class name, so a package prefix selects every view class in
	 * that package.
	 */
	private static List filterPrefix(View root, String prefix, List matches) {
		String name = root.getClass().getName();
		boolean isMatch = name.startsWith(prefix);
		if(isMatch) {
			matches.add(root);
		}
		if(root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			final int childCount = group.getChildCount();
			for (int i = 0; i < childCount; ++i) {
				View child = group.getChildAt(i);
				filterPrefix(child, prefix, matches);
			}
		}
		return matches;
	}

	public static List<View> findById(View root, int id) {
		ArrayList matches = new ArrayList<View>();
		findById(root, id, matches);
		return matches;
	}

	/**
	 * Collects every match rather than the first, since ids need not be unique within a tree.
	 */
	private static List<View> findById(View root, int id, List<View> matches) {
		if(root.getId() == id) {
			matches.add(root);
		}
		if(root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); ++i) {
				View child = group.getChildAt(i);
				findById(child, id, matches);
			}
		}
		return matches;
	}

	/**
	 * Requires the child to have a ViewGroup parent; a null parent or one that is not a ViewGroup
	 * throws.
	 */
	public static int findViewIndex(View child) {
		ViewGroup parent = (ViewGroup) (child.getParent());
		int childCount = parent.getChildCount(); 
		for(int i = 0; i < childCount; i++) {
			View possibleChild = parent.getChildAt(i);
			if(possibleChild == child) {
				return i;
			}
		}
		// this should not be possible, but as a fallback return 0
		return 0;
	}


	final private static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	@TargetApi(17)
    public static int generateViewId() {
		if (Build.VERSION.SDK_INT < 17) {
			// Returns the counter value from before the increment; e.g. at 0x00FFFFFF it returns
			// 0x00FFFFFF and stores 1. If another thread changed the counter between get and
			// compareAndSet, the loop retries with the fresh value.
			for (;;) {
				final int result = sNextGeneratedId.get();
				// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
				int newValue = result + 1;
				if (newValue > 0x00FFFFFF) {
					newValue = 1; // Roll over to 1, not 0.
				}
				if (sNextGeneratedId.compareAndSet(result, newValue)) {
					return result;
				}
			}
		}
		else {
			return View.generateViewId();
		}
	}

	/**
	 * Repeats getRootView until it returns the same view, or null, and returns the last view
	 * reached.
	 */
	public static View getRootView(View view) {
		while(true) {
			View v = view.getRootView();
			if(v == null)
				return view;
			if(v == view)
				return v;
			view = v;
		}
	}

	/**
	 * Prefers non-empty TextView text, then non-empty content description; empty strings count as
	 * absent, so the result is null or non-empty.
	 */
	public static String getTextFromView(View view) {
		if (view == null)
			return null;
		CharSequence textFromView = null;
		if (view instanceof TextView) {
			textFromView = ((TextView) view).getText();
			if (textFromView != null && textFromView.length() == 0)
				textFromView = null;
		}
		if (textFromView == null) {
			textFromView = view.getContentDescription();
			if (textFromView != null && textFromView.length() == 0)
				textFromView = null;
		}
		return textFromView == null ? null : textFromView.toString();
	}

	/**
	 * Returns a JSONObject representing the tree structure that starts at the
	 * view, and each view node contains all other properties described in the
	 * ViewNode object.
	 */
	private static ViewNode getViewTreeJson(View view, HiddenViews hiddenViews, Rect frame, Set<String> listOfTextViewStrings) {
		ViewNode viewNode = new ViewNode();
		viewNode.setName(view.getClass().toString());
		viewNode.setVisibility(view.getVisibility());
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		viewNode.setX(location[0]);
		viewNode.setY(location[1]);
		viewNode.setWidth(view.getMeasuredWidth());
		viewNode.setHeight(view.getMeasuredHeight());
		viewNode.setContentDescription((view.getContentDescription() == null) ? ""
				: view.getContentDescription().toString());
		viewNode.setId(view.getId());
		viewNode.setAlpha((Build.VERSION.SDK_INT >= 14) ? view.getAlpha() : 1.0f);
		viewNode.setIsFocusable(view.isFocusable());
		viewNode.setIsEnabled(view.isEnabled());
		if(view instanceof TextView) {
			TextView textView = (TextView) view;
			final int passwordType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			final int numberPasswordType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			// Mask the text of hidden views and password fields, text or numeric
			if (hiddenViews.isHidden(view)
					|| (textView.getInputType() & passwordType) == passwordType
					|| (textView.getInputType() & numberPasswordType) == numberPasswordType) {
				viewNode.setText("*****");
			} else {
				viewNode.setText((textView.getText() == null) ? ""
						: textView.getText().toString());
				// Text is collected when this node itself is visible and on screen, even if an
				// ancestor is later pruned; the set collapses repeated strings.
				if (textView.getText() != null && shouldAddViewNode(viewNode, frame)) {
					listOfTextViewStrings.add(textView.getText().toString());
				}
			}
		}
		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); ++i) {
				View child = group.getChildAt(i);
				// A hidden child is dropped with its entire subtree, not just masked.
				if (!hiddenViews.isHidden(child)) {
					ViewNode childViewNode = getViewTreeJson(child, hiddenViews, frame, listOfTextViewStrings);
					if (shouldAddViewNode(childViewNode, frame))
						viewNode.addChild(childViewNode);
				}
			}
		}
		return viewNode;
	}

	/**
	 * The frame is the whole screen from (0,0), and each top-level view that throws while being
	 * described is left out rather than aborting the export.
	 */
	public static ViewNode getViewTreeJson(final List<View> views, HiddenViews hiddenViews, int screenWidth, int screenHeight, Set<String> listOfTextViewStrings) {
		Rect frame = new Rect(0, 0, screenWidth, screenHeight);
		ViewNode appViewNode = new ViewNode();
		appViewNode.setName("app");
		appViewNode.setWidth(screenWidth);
		appViewNode.setHeight(screenHeight);
		for (View sibling : views) {
			try {
				ViewNode desc = getViewTreeJson(sibling, hiddenViews, frame, listOfTextViewStrings);
				if (shouldAddViewNode(desc, frame))
					appViewNode.addChild(desc);
			} catch (Exception ex) {
				// skip views that fail to be described
			}
		}

		return appViewNode;
	}

	/**
	 * Descends into the first child in index order whose box contains the point and returns the
	 * deepest such view; visibility is not checked, and the root is returned when no child
	 * contains the point.
	 */
	public static View hittestView(View root, int x, int y) {
		if(pointInView(root, x, y) == false)
			return null;
		if(root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			final int childCount = group.getChildCount();
			for (int i = 0; i < childCount; ++i) {
				View child = group.getChildAt(i);
				if(pointInView(child, x, y)) {
					return hittestView(child, x, y);
				}
			}
		}
		return root;
	}
	
	/**
	 * Returns true when potentialParent is child itself or appears anywhere in child's subtree.
	 */
	public static boolean isChildOf(View child, View potentialParent) {
		if(child == potentialParent)
			return true;
		if(child instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) child;
			final int childCount = group.getChildCount();
			for (int i = 0; i < childCount; ++i) {
				View grandchild = group.getChildAt(i);
				if(isChildOf(grandchild, potentialParent))
					return true;
			}
		}
		return false;
	}

	private static boolean pointInView(View view, int x, int y) {
		int location[] = new int[2];
		view.getLocationOnScreen(location);
		int vx = location[0];
		int vy = location[1];
		// Half-open box: a view at (100,200) measuring 50x40 contains x from 100 to 149 and y from
		// 200 to 239.
		if(x >= vx && y >= vy) {
			int viewWidth = view.getMeasuredWidth();
			int viewHeight = view.getMeasuredHeight();
			return (x < vx + viewWidth) && (y < vy + viewHeight);
		}
		return false;
	}

	public static String printViewTree(View view) {
		return printViewTree(view, 0);
	}
	
	/**
	 * Each level indents four more spaces; each line shows class, id, type tags, screen position,
	 * measured size, flags and, for a WebView, its URL.
	 */
	private static String printViewTree(View view, int tab) {
		StringBuilder sb = new StringBuilder(32);
		while(sb.length() < tab) {
			sb.append(' ');
		}
		sb.append(view.getClass().toString());
		sb.append(" #");
		sb.append(view.getId());
        sb.append(' ');
        int location[] = new int[2];
        view.getLocationOnScreen(location);
		String extra = "";
		if(view instanceof TextView) {
			extra += " TextView.text='" + ((TextView) view).getText() + "'";
		}
		if(view.willNotCacheDrawing()) {
			extra += " willNotCacheDrawing";
		}
		if(view.willNotDraw()) {
			extra += " willNotDraw";
		}
		if(view.getVisibility() != View.VISIBLE) {
			extra += " visibility=" + view.getVisibility();
		}
		if(view.isShown() == false) {
			extra += " !isShown";
		}
		if(view instanceof GLSurfaceView) {
			sb.append(" GLSurfaceView");
		}
		if(view instanceof SurfaceView) {
			sb.append(" SurfaceView");
			String cls = view.getClass().getName();
			// Surface views whose class name starts with "maps." get an extra tag.
			if(cls.startsWith("maps.")) {
				sb.append(" GoogleMaps");
			}
		}
		if(Build.VERSION.SDK_INT >= 14) {
			if(view instanceof TextureView) {
				sb.append(" TextureView");
			}
		}
        sb.append(" (" + location[0] + "," + location[1]
        		+ " " + view.getMeasuredWidth() + "x" + view.getMeasuredHeight() +  ")");
		sb.append(extra);
		if(view instanceof WebView) {
			WebView webView = (WebView) view;
			sb.append(" url: ");
			sb.append(webView.getUrl());
		}
		sb.append("\n");
		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for(int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				String childStr = printViewTree(child, tab + 4);
				sb.append(childStr);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns true if the view should be reported as part of the view tree structure.
	 */
	private static boolean shouldAddViewNode(ViewNode node, Rect frame) {
		// Skip nodes that are hidden
		// Skip nodes that do not fit into the frame
		return node.isVisible() && node.fitsInside(frame);
	}

	// Lists the shown view and its shown children; child groups are printed as whole trees.
	public static List visibleTreeList(View view) {
		// The result is empty for a view that is not shown, holds just the class name for a shown
		// leaf, and for a shown group adds a nested list with one entry per shown child.
		List result = new ArrayList();
		if (view.isShown()) {
			result.add(view.getClass().getName());
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				List childList = new ArrayList();
				for(int i = 0; i < group.getChildCount(); i++) {
					View child = group.getChildAt(i);
					if (child.isShown()) {
						if (child instanceof ViewGroup) {
							childList.add(printViewTree(child));
						} else {
							childList.add(child.getClass().getName());
						}
					}
				}
				result.add(childList);
			}
		}
		return result;
	}
}
