package dev.daltavik.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Choreographer;
import android.view.View;

/**
 * Banana backdrop: tilted bananas on a slow diagonal drift. The vector drawable is rasterized once, and the drift
 * advances from Choreographer frames only while the view is wanted, attached and system animations are enabled.
 */
public final class BananaBackgroundView extends View implements Choreographer.FrameCallback {

    private static final float TILE_DP = 76f;
    private static final float STEP_DP = 124f;
    private static final float ROW_DP = 96f;
    private static final float SPEED_X_DP = 9f;
    private static final float SPEED_Y_DP = 6f;
    private static final float GRID_DEG = -14f;
    /** Tick no faster than this. */
    private static final long MIN_FRAME_NS = 15_000_000L;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private double phase;
    private long lastNs;
    private boolean wanted;
    private boolean attached;
    private boolean posted;
    private Bitmap banana;

    public BananaBackgroundView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        boolean night = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        paint.setAlpha(night ? 40 : 72);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Starts or stops the drift. */
    public void setRunning(boolean running) {
        wanted = running;
        update();
    }

    private boolean running() {
        return wanted && attached && ValueAnimator.areAnimatorsEnabled();
    }

    private void update() {
        boolean run = running();
        if (run && !posted) {
            // Zero marks a fresh start: the next frame only sets the baseline, so time spent
            // stopped never moves the drift.
            lastNs = 0;
            posted = true;
            Choreographer.getInstance().postFrameCallback(this);
        } else if (!run && posted) {
            posted = false;
            Choreographer.getInstance().removeFrameCallback(this);
        }
    }

    @Override
    public void doFrame(long frameNs) {
        // Cleared before the early return, or update() would think a callback is still queued and
        // never post again.
        posted = false;
        if (!running()) return;            // detached while the frame was queued: die out
        if (lastNs == 0) lastNs = frameNs;
        long dt = frameNs - lastNs;
        // Advance at most once per MIN_FRAME_NS; a long gap counts as 100 ms.
        if (dt >= MIN_FRAME_NS) {
            // phase counts seconds: a 2 s stall advances it by only 0.1, so the drift does not
            // jump.
            phase += Math.min(dt, 100_000_000L) / 1_000_000_000.0;
            lastNs = frameNs;
            invalidate();
        }
        // Keep receiving vsyncs.
        posted = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        update();
        super.onDetachedFromWindow();
    }

    private Bitmap banana() {
        if (banana == null) {
            // At least 1 px, since createBitmap throws on a zero size.
            int px = Math.max(1, Math.round(TILE_DP * density));
            // Rasterize the banana drawable at the tile size.
            Drawable vector = getContext().getDrawable(R.drawable.ic_banana);
            Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            vector.setBounds(0, 0, px, px);
            vector.draw(new Canvas(bitmap));
            banana = bitmap;
        }
        return banana;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        Bitmap b = banana();
        float step = STEP_DP * density, row = ROW_DP * density, half = b.getWidth() / 2f;
        // Odd rows sit half a step over, so the pattern repeats every step across and every two
        // rows down, and wrapping at those periods keeps the drift seamless.
        float dx = (float) (phase * SPEED_X_DP * density % step);
        float dy = (float) (phase * SPEED_Y_DP * density % (row * 2));
        float cx = w / 2f, cy = h / 2f;
        // Overdraw far enough that no rotated corner reveals empty space.
        float reach = (float) Math.hypot(w, h) / 2f + step;
        // Example: 1080x2400 at density 3 gives step 372, row 288 and reach about 1688, so cols 6
        // and rows 8.
        int cols = (int) Math.ceil(reach / step) + 1;
        int rows = ((int) Math.ceil(reach / row / 2) + 1) * 2;
        canvas.save();
        // Rotate the whole grid about the centre.
        canvas.rotate(GRID_DEG, cx, cy);
        for (int r = -rows; r <= rows; r++) {
            boolean odd = (r & 1) != 0;
            float y = cy + r * row + dy - row; // -row = the extra drift row the per-tile wrap would reveal
            for (int c = -cols; c <= cols; c++) {
                // -step mirrors the -row shift: dx lies in [0, step), so the grid never drifts
                // away from the left edge.
                float x = cx + c * step + (odd ? step / 2 : 0) + dx - step;
                canvas.save();
                canvas.translate(x, y);
                canvas.rotate(odd ? 28f : -8f);
                canvas.drawBitmap(b, -half, -half, paint);
                canvas.restore();
            }
        }
        canvas.restore();
    }
}
