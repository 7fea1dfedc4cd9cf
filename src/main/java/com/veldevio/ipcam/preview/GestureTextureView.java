/*
 * Lets a TextureView be pinch-zoomed, double-tap zoomed and dragged, and moved into and out of a
 * full-screen slot under the root view. Touch events go first to a ScaleGestureDetector and a
 * GestureDetector, whose listeners post changes onto mMatrix and apply them with setTransform.
 * onTouchEvent then copies the view's current transform back into mMatrix and handles one-finger
 * drags itself. Changes are clamped by limitTranslation and pass through the overridden
 * setTransform, which rewrites currentScale from the matrix's X scale so the two stay in step.
 * Entering full screen records the parent, child index and layout params that exiting needs to put
 * the view back.
 */
package com.veldevio.ipcam.preview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * 支持双指缩放和移动的TextureView
 */

public class GestureTextureView extends TextureView {

    private static final String TAG = "GestureTextureView";

    // 缩放模式
    private static final int NONE = 0;
    /**
     * Touch states: DRAG from the first finger down, ZOOM once a second finger lands, NONE after
     * any finger lifts; only DRAG moves the image.
     */
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    // 缩放比例限制
    private static final float MIN_SCALE = 1.0f;
    /**
     * Bounds for currentScale in onScale; 1.0 keeps the content at least as large as the view, so
     * it can never shrink below its own size.
     */
    private static final float MAX_SCALE = 5.0f;

    // 缩放矩阵
    private Matrix mMatrix = new Matrix();
    /**
     * Copy of mMatrix taken on ACTION_DOWN; each drag step rebuilds from it, so offsets are
     * measured from the touch start rather than added up move by move.
     */
    private Matrix mSavedMatrix = new Matrix();

    // 触摸事件相关
    private int mode = NONE;
    /**
     * Position of the first finger on ACTION_DOWN, the origin for drag deltas.
     */
    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Zoom factor; the overridden setTransform resets it to the matrix's X scale whenever a
     * transform is applied.
     */
    private float currentScale = 1.0f;

    // 矩阵值数组
    private float[] matrixValues = new float[9];

    // 视图尺寸
    private RectF viewRect = new RectF();
    private RectF contentRect = new RectF();

    // 手势检测器
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    // 全屏相关
    private boolean isFullScreenMode = false;
    private OnFullScreenChangeListener fullScreenChangeListener;

    // 原始布局参数
    private ViewGroup originalParent;
    /**
     * Saved by enterFullScreenMode so exitFullScreenMode can reinsert the view at the same child
     * position with the same layout params.
     */
    private int originalIndex;
    private ViewGroup.LayoutParams originalParams;
 
    // 全屏模式切换监听器接口
    public interface OnFullScreenChangeListener {
        void onEnterFullScreen();
        void onExitFullScreen();
    }

    public GestureTextureView(Context context) {
        this(context, null);
    }

    public GestureTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // 初始化手势检测器
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());

        // 设置可聚焦
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // viewRect holds the view's own bounds; limitTranslation reads its width and height as the
        // visible area.
        viewRect.set(0, 0, w, h);
    }

    /**
     * 限制平移范围，确保图像不会完全移出屏幕
     */
    private void limitTranslation() {
        // 获取当前矩阵值
        float[] values = new float[9];
        // Clamps the translation so scaled content covers the view: content wider than the view
        // may move only until its edge meets the view edge, and content no wider is centred. For a
        // 1000x500 view at scale 2 the content is 2000x1000, so transX is kept in [-1000, 0]; a
        // transX of -1200 is corrected by postTranslate(200, 0).
        mMatrix.getValues(values);

        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];

        // 计算图像内容尺寸
        float contentWidth = getWidth() * scaleX;
        float contentHeight = getHeight() * scaleY;
        contentRect.set(0, 0, contentWidth, contentHeight);

        // 当前平移值
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];

        // 计算最小最大平移值
        float minX, maxX, minY, maxY;

        // 宽度约束
        if (contentWidth <= viewRect.width()) {
            // 内容宽度小于视图宽度，居中显示
            minX = maxX = (viewRect.width() - contentWidth) / 2;
        } else {
            // 内容宽度大于视图宽度，限制不能看到空白区域
            minX = viewRect.width() - contentWidth;
            maxX = 0;
        }

        // 高度约束
        if (contentHeight <= viewRect.height()) {
            // 内容高度小于视图高度，居中显示
            minY = maxY = (viewRect.height() - contentHeight) / 2;
        } else {
            // 内容高度大于视图高度，限制不能看到空白区域
            minY = viewRect.height() - contentHeight;
            maxY = 0;
        }

        // 应用限制
        float newTransX = Math.min(Math.max(transX, minX), maxX);
        float newTransY = Math.min(Math.max(transY, minY), maxY);

        // Posts a correction only when a clamp changed a value, leaving the scale terms untouched.
        if (newTransX != transX || newTransY != transY) {
            mMatrix.postTranslate(newTransX - transX, newTransY - transY);
        }
    }

    /**
     * 缩放手势监听器
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Turns the detector's per-event factor into a step that keeps the running scale
            // within MIN_SCALE..MAX_SCALE. At currentScale 4 a factor of 1.5 would give 6, so the
            // factor becomes 5 / 4 = 1.25 and the new scale is 5; below 1 the step likewise lands
            // exactly on 1.
            float scaleFactor = detector.getScaleFactor();
            float newScale = currentScale * scaleFactor;

            // 限制缩放范围
            if (newScale < MIN_SCALE) {
                scaleFactor = MIN_SCALE / currentScale;
                newScale = MIN_SCALE;
            } else if (newScale > MAX_SCALE) {
                scaleFactor = MAX_SCALE / currentScale;
                newScale = MAX_SCALE;
            }

            // 以双指中心点为缩放中心
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            //postScale这是在当前矩阵的基础上追加这次要再次进行缩放，而不是直接变成scaleFactor
            mMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            // setTransform below recomputes currentScale from mMatrix anyway.
            currentScale = newScale;

            // 限制平移范围，确保视图始终填满
            limitTranslation();

            setTransform(mMatrix);
            // Returning true marks the factor as consumed, so the detector's next factor is
            // relative to this event.
            return true;
        }
    }

    /**
     * 手势监听器（处理双击和单击）
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float focusX = e.getX();
            float focusY = e.getY();

            // When zoomed, a double tap returns to identity; otherwise it zooms to 2x about the
            // tap point with a step of 2 / currentScale, which is 2 from the unzoomed scale of 1.
            float targetScale;
            //这里判断当前的缩放倍率，
            // 如果已经放大（大于1.0）则缩放至原状（1.0）
            // 否则，缩放至2.0倍
            if (currentScale > MIN_SCALE) {
                resetScale();
            } else {
                targetScale = 2.0f;
                float scaleFactor = targetScale / currentScale;

                // 以双击点为缩放中心
                Matrix newMatrix = new Matrix();  // 注意：这里是新矩阵，不是mMatrix
                // A fresh matrix gives an absolute 2x about the tap point, dropping any old
                // translation. With a 1000 px wide view and a tap at x = 900, transX = 900 - 2 *
                // 900 = -900, inside the allowed [-1000, 0].
                newMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);

                currentScale = targetScale; // 直接设置目标缩放值
                setTransform(newMatrix);    // 应用到TextureView

                // 同步到主矩阵
                Matrix currentTransform = getTransform(null);
                mMatrix.set(currentTransform);

                // 限制平移范围
                limitTranslation();
                setTransform(mMatrix);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap (not part of a double tap) acts only in full-screen mode,
            // where it restores the normal layout.
            if (isFullScreenMode) {
                exitFullScreenMode();
            } 
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 首先让手势检测器处理事件
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        // 同步变换矩阵，确保我们有最新的变换状态
        Matrix currentTransform = getTransform(null);
        if (currentTransform != null) {
            mMatrix.set(currentTransform);
        }

        mMatrix.getValues(matrixValues);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // 当前矩阵保存为起始状态
                mSavedMatrix.set(mMatrix);
                // 记录拖动起点
                start.set(event.getX(), event.getY());

                // The saved matrix and start point taken here are the base for every later
                // ACTION_MOVE of this gesture.
                mode = DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Switching to ZOOM stops single-finger drag handling while the scale detector
                // owns the gesture.
                mode = ZOOM;
                break;

            case MotionEvent.ACTION_MOVE:
                // At scale 1 limitTranslation would pin the translation to 0 anyway, so dragging
                // is skipped.
                if (mode == DRAG && currentScale > MIN_SCALE) {
                    // 只有在放大状态下才允许拖动
                    // 起点与新位置的差值
                    float deltaX = event.getX() - start.x;
                    float deltaY = event.getY() - start.y;
                    //在起始坐标的基础上进行追加位移，即可使图像跟随手指移动
                    mMatrix.set(mSavedMatrix);
                    // The delta is applied to the saved matrix, not the current one: a finger 50
                    // px right of its start always gives a 50 px offset from the start state.
                    mMatrix.postTranslate(deltaX, deltaY);

                    // 限制平移范围
                    limitTranslation();

                    setTransform(mMatrix);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // After any lift the mode stays NONE until the next ACTION_DOWN, so the finger
                // left after a pinch does not drag.
                mode = NONE;
                break;
        }

        // 返回true表示我们处理了事件，这样后续事件会继续传递到这里
        return true;
    }

    /**
     * 重置缩放到初始状态
     */
    public void resetScale() {
        // Both matrices go to identity; setTransform then brings currentScale back to 1.0.
        mMatrix.reset();
        mSavedMatrix.reset();
        currentScale = MIN_SCALE;
        setTransform(mMatrix);
        Log.d(TAG, "TextureView scale reset to default");
    }

    /**
     * 进入全屏模式
     */
    public void enterFullScreenMode() {
        // Repeated calls while already full screen do nothing.
        if (isFullScreenMode) return;

        ViewParent parent = getParent();
        if (!(parent instanceof ViewGroup)) return;

        // 保存原始布局信息
        originalParent = (ViewGroup) parent;
        // The index and params captured before removal are what exitFullScreenMode uses to restore
        // the view.
        originalIndex = originalParent.indexOfChild(this);
        originalParams = getLayoutParams();

        // 从原父容器中移除自己
        originalParent.removeView(this);

        // 添加到根视图并全屏
        View rootView =  originalParent.getRootView();
        // The scale reset, the mode flag and the listener callback happen only when the root view
        // is a ViewGroup that takes the view.
        if (rootView instanceof ViewGroup) {
            ((ViewGroup) rootView).addView(this,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );

            // 重置缩放以确保在全屏模式下显示正常
            resetScale();

            isFullScreenMode = true;

            if (fullScreenChangeListener != null) {
                fullScreenChangeListener.onEnterFullScreen();
            }

            Log.d(TAG, "Entered full-screen mode");
        } 
    }

    /**
     * 退出全屏模式
     */
    public void exitFullScreenMode() {
        if (!isFullScreenMode) return;

        // Detaches the view from whatever parent now holds it and reinserts it into originalParent
        // at the saved index with the saved params, then resets zoom and notifies the listener.
        ViewParent parent = getParent();
        if (!(parent instanceof ViewGroup)) return;

        // 从当前父容器中移除自己
        ((ViewGroup) parent).removeView(this);

        // 恢复到原始位置
        originalParent.addView(this, originalIndex, originalParams);

        // 重置缩放
        resetScale();

        isFullScreenMode = false;

        if (fullScreenChangeListener != null) {
            fullScreenChangeListener.onExitFullScreen();
        }

        Log.d(TAG, "Exited full-screen mode");
         
    }

    /**
     * 检查是否处于全屏模式
     */
    public boolean isFullScreenMode() {
        return isFullScreenMode;
    }

    /**
     * 设置全屏模式变化监听器
     */
    public void setOnFullScreenChangeListener(OnFullScreenChangeListener listener) {
        this.fullScreenChangeListener = listener;
    }

    public float getCurrentScale() {
        return currentScale;
    }

    public void setCurrentScale(float scale) {
        // Sets only the field; the matrix is not changed, and the next setTransform replaces the
        // value with the matrix's X scale.
        this.currentScale = scale;
    }

    public boolean isZoomed() {
        // Same test that onDoubleTap and drag handling use to decide whether zoom is in effect.
        return currentScale > MIN_SCALE;
    }

    // 确保矩阵状态与currentScale一致
    @Override
    public void setTransform(Matrix transform) {
        super.setTransform(transform);
        // 同步更新currentScale
        if (transform != null) {
            // Any transform applied through this view updates currentScale from MSCALE_X; a null
            // transform leaves it unchanged.
            float[] values = new float[9];
            transform.getValues(values);
            currentScale = values[Matrix.MSCALE_X];
        }
    }
}
