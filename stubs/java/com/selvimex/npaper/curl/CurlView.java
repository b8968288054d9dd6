// Stand-in for the page-curl renderer's CurlView (it drew pages with OpenGL; not rebuilt): a
// plain View that draws the current page's front bitmap, turns one page per horizontal drag and
// hands taps to the RegionsLayout under them, telling CurlActivity as the renderer did.
package com.selvimex.npaper.curl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.smallviews.RegionsLayout;

public class CurlView extends View implements View.OnTouchListener {

    public static final int SHOW_ONE_PAGE = 1;
    public static final int SHOW_TWO_PAGES = 2;
    private static final int DRAG_SLOP = 20;

    public interface PageProvider {
        int getPageCount();

        void updatePage(CurlPage page, int width, int height, int index);
    }

    public interface SizeChangedObserver {
        void onSizeChanged(int width, int height);
    }

    public int mViewMode = SHOW_ONE_PAGE;
    /** 0 while no page moves, 1 while one is dragged to the left, 2 to the right. */
    public int mCurlState = 0;
    public int mPageBitmapWidth = -1;
    public int mPageBitmapHeight = -1;
    public PageProvider mPageProvider;

    private SizeChangedObserver mSizeChangedObserver;
    private int mCurrentIndex = 0;
    private CurlPage mPage = new CurlPage();
    private float mDownX;

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public void setPageProvider(PageProvider pageProvider) {
        mPageProvider = pageProvider;
        mCurrentIndex = 0;
    }

    public void setSizeChangedObserver(SizeChangedObserver observer) {
        mSizeChangedObserver = observer;
    }

    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
        mPageBitmapWidth = viewMode == SHOW_TWO_PAGES ? getWidth() / 2 : getWidth();
        mPageBitmapHeight = getHeight();
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /** Keeps the index within 0..getPageCount(), updates the page and tells the activity. */
    public void setCurrentIndex(int index) {
        int count = mPageProvider == null ? 0 : mPageProvider.getPageCount();
        mCurrentIndex = Math.max(0, Math.min(index, count));
        updatePage();
        CurlActivity activity = DataManager.sharedManager().curlActivity;
        if (activity != null) activity.onPageTurn();
    }

    public void setEnableTouchPressure(boolean enabled) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    private void updatePage() {
        mPage = new CurlPage();
        if (mPageProvider != null && mPageBitmapWidth > 0 && mPageBitmapHeight > 0
                && (mViewMode == SHOW_ONE_PAGE || mCurrentIndex < mPageProvider.getPageCount())) {
            mPageProvider.updatePage(mPage, mPageBitmapWidth, mPageBitmapHeight, mCurrentIndex);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        mPageBitmapWidth = w;
        mPageBitmapHeight = h;
        if (mSizeChangedObserver != null) mSizeChangedObserver.onSizeChanged(w, h);
        setCurrentIndex(mCurrentIndex);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPage.front != null) canvas.drawBitmap(mPage.front, null, new Rect(0, 0, getWidth(), getHeight()), null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        CurlActivity activity = DataManager.sharedManager().curlActivity;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mCurlState == 0 && Math.abs(event.getX() - mDownX) > DRAG_SLOP) {
                    mCurlState = event.getX() < mDownX ? 1 : 2;
                    if (activity != null) activity.onPageMovement();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mCurlState != 0) {
                    int next = mCurlState == 1 ? mCurrentIndex + 1 : mCurrentIndex - 1;
                    mCurlState = 0;
                    setCurrentIndex(next);
                } else if (activity != null) {
                    RegionsLayout layout = (RegionsLayout) (mViewMode == SHOW_ONE_PAGE ? activity.theLayout
                            : event.getRawX() < getRootView().getWidth() / 2 ? activity.theLayout1 : activity.theLayout2);
                    int[] from = new int[2], to = new int[2];
                    v.getLocationOnScreen(from);
                    layout.getLocationOnScreen(to);
                    MotionEvent tap = MotionEvent.obtain(event);
                    tap.offsetLocation(from[0] - to[0], from[1] - to[1]);
                    layout.performClick(tap);
                    tap.recycle();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mCurlState = 0;
                return true;
        }
        return false;
    }
}
