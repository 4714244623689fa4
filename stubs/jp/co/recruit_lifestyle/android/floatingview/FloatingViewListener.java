/*
 * Stand-in for FloatingView's (recruit-lifestyle, not served) FloatingViewListener: the one
 * callback the app implements, made when the floating view is dropped on the trash.
 */
package jp.co.recruit_lifestyle.android.floatingview;

public interface FloatingViewListener {
	void onFinishFloatingView();
}
