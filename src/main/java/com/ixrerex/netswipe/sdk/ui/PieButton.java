/*
 * Draws a pie-shaped progress indicator near the button's left edge, advanced by a PieTimer
 * thread. The timer is built for 100 steps over 360 degrees in 10 seconds and holds at step 90
 * until startFill releases it; setPercentage only tunes its delay factor. The timer writes
 * sweepAngle and posts redraws, and onDraw paints that angle.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.widget.Button;

import com.ixrerex.netswipe.sdk.util.DisplayUtils;

public class PieButton extends Button {

    private PieTimer timer;
    ProgressPieButtonListener listener;
    
    private boolean showPie = false;
    
    private RectF arcBounds;
    private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    float sweepAngle = 0;
    
    private float percentage;
    
    private int centerX = 0;

    public PieButton(Context context) {
        super(context);
        arcBounds = new RectF();
        
        arcPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        arcPaint.setStrokeWidth(1);
        arcPaint.setTextSize(20);
        arcPaint.setTextAlign(Paint.Align.LEFT);
        arcPaint.setColor(Color.DKGRAY);
        
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        circlePaint.setStrokeWidth(1);
        circlePaint.setTextSize(20);
        circlePaint.setTextAlign(Paint.Align.LEFT);
        circlePaint.setColor(Color.GRAY);
        
        // new Handler() binds to the looper of the thread creating the button, and the redraw and
        // finish tasks then run there.
        timer = new PieTimer(this, 0, 360, 100, new Handler(), 10000);
        timer.setPauseStep(90);
        
        centerX = (int) (30 * DisplayUtils.getDensity(context));
    }
    
    public void setShowPie(boolean showPie) {
        this.showPie = showPie;
        if (showPie) {
            if (!timer.isRunning()) {
                timer.start();
            }
        }
    }
    
    /**
     * Adds 0.5 to the timer's delay factor and releases the hold at step 90.
     */
    public void startFill() {
        timer.adjustSpeed(50);
        timer.setPaused(true);
    }
    
    public void setListener(ProgressPieButtonListener listener) {
        this.listener = listener;
    }
    
    public void setPercentage(float percentage) {
        if (this.percentage != percentage) {
            
            // Percent becomes degrees, e.g. 50 gives 180. A target ahead of the wedge adds 0.1 to
            // the delay factor; otherwise 0.1 is taken off.
            if ((int) (percentage * 3.6) > sweepAngle) {
                timer.adjustSpeed(10);
            } else {
                timer.adjustSpeed(-10);
            }

            this.percentage = percentage;
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (showPie) {
            // Radius is a quarter of the height. The wedge starts at -90 degrees, the top, and
            // grows clockwise.
            float radius = (float) (getHeight() * 0.25);
            arcBounds.set(centerX - radius, (float) (getHeight() * 0.50) - radius, centerX + radius, (float) (getHeight() * 0.50) + radius);
            canvas.drawCircle(centerX, (float) (getHeight() * 0.50), radius, circlePaint);
            canvas.drawArc(arcBounds, -90, sweepAngle, true, arcPaint);
        }
    }
}
