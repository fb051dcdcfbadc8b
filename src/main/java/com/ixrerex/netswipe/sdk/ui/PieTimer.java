/*
 * Thread that grows the owner's sweepAngle from startAngle toward endAngle in equal steps, posting
 * a redraw to the handler before each step. After the loop it posts a PieFinishRunnable when the
 * owner has a listener. Each step sleeps stepDelay times speedFactor, and at pauseStep the loop
 * waits until paused is set.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.os.Handler;

public class PieTimer extends Thread {

    final PieButton owner;
    
    int steps;
    float startAngle, endAngle, stepAngle;
    long stepDelay;
    volatile boolean paused;
    boolean running;
    boolean finished;
    Handler handler;
    double speedFactor;
    int pauseStep;
    
    public PieTimer(PieButton owner, int startAngle, int endAngle, int steps, Handler handler, long stepDelay) {
        super();
        this.owner = owner;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.steps = steps;
        // Per-step values, e.g. 0 to 360 over 100 steps in 10000 ms gives 3.6 degrees and 100 ms.
        this.stepAngle = ((float) endAngle - startAngle) / steps;
        this.stepDelay = stepDelay / (long) steps;
        this.speedFactor = 1.0d;
        this.pauseStep = -1;
        this.handler = handler;
        this.finished = false;
        this.running = false;
        this.paused = false;
    }
    
    @Override
    public void run() {
        running = true;
        try {
            owner.sweepAngle = startAngle;
            for (int i = 0; i < steps; i++) {
                if (i == pauseStep && !paused) {
                    // hold at the pause step until setPaused(true) is called
                    sleep(stepDelay);
                    i--;
                    continue;
                }
                handler.post(new InvalidateTask(this));
                owner.sweepAngle += stepAngle;
                // With speedFactor 1.5 a 100 ms step sleeps 150 ms; adjustSpeed adds its argument
                // divided by 100.
                sleep((long) (stepDelay * speedFactor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finished = true;
        if (owner.listener != null) {
            handler.post(new PieFinishRunnable(this));
        }
    }
    
    /**
     * 
     * @param pauseStep the step in which to pause the timer (0 <= pauseStep < number of steps)
     * 
     */
    public void setPauseStep(int pauseStep) {
        this.pauseStep = pauseStep;
    }
    
    public boolean isRunning() {
        return running;
    }
    
    public void setPaused(boolean paused) {
        this.paused = paused;
    }
    
    public void adjustSpeed(int speedFactor) {
        this.speedFactor += speedFactor / 100f;
    }
}
