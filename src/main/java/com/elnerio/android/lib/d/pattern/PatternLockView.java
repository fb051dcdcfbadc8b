/*
 * Draws a 3×3 grid of touch targets and turns a finger drag across them into an ordered cell list,
 * reported to a listener as start, clear or detected. Touch events go to detectCell, which
 * hit-tests the grid, fills in a skipped middle cell and appends to both the pattern list and the
 * selected table. onDraw strokes a path through the selected cells to the live point, then draws
 * circles and arrows coloured by the display mode. In Animate mode onDraw replays the pattern and
 * keeps invalidating itself; saved state stores the pattern as a digit string.
 */
package com.elnerio.android.lib.d.pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.ResourceLoader;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {
    
    /**
     * Passed to vibrate with repeat index -1, so it plays once; Android reads the values as
     * alternating off and on durations in milliseconds.
     */
    private static final long[] VIBRATE_PATTERN = new long[] {10, 10, 10, 10, 10, 10, 10, 10, 10};
    
    public static int getMinPatternLength() { return 4;}
    public static int getWrongPatternDelay() { return 2000; }
    
    private boolean unusedFlag = false;
    
    // Aspect to use when drawing the view
    private int aspectMode = 0;

    private Bitmap bitmapBtnDefault;
    private Bitmap bitmapBtnTouched;
    private Bitmap bitmapCircleDefault;
    private Bitmap bitmapCircleGreen;
    private Bitmap bitmapCircleRed;
    private Bitmap bitmapPathArrowGreen;
    private Bitmap bitmapPathArrowRed;

    private Paint bitmapPaint = new Paint();
    private Paint pathPaint = new Paint();
    
    private OnPatternListener listener;
    /**
     * Cells in touch order; detectCell never adds a cell already marked in selected, so touch
     * input builds at most nine entries.
     */
    private ArrayList<Cell> pattern = new ArrayList<Cell>(9);
    
    // Lookup table for the circles of the pattern we are currently drawing.
    // This will be the cells of the complete pattern unless we are animating,
    // in which case we use this to hold the cells we are drawing for the in
    // progress animation.
    private boolean[][] selected = new boolean[3][3];
    
    // the in progress point: 
    // - during interaction: where the user's finger is
    // - during animation: the current tip of the animating line
    private float liveX = -1f;
    private float liveY = -1f;
    
    /**
     * Set by setDisplayMode(Animate); onDraw measures the replay position from this
     * elapsedRealtime value.
     */
    private long animationStartTime;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inputEnabled = true;
    /**
     * When true, selected cells and the path stay hidden unless the mode is Wrong.
     */
    private boolean inStealthMode = false;
    private boolean tactileFeedback = true;
    /**
     * Set true only when a listener is attached and the drag has hit a cell. It switches selected
     * circles to the touched look and extends the path to the finger.
     */
    private boolean patternInProgress = false;

    /**
     * Stroke width as a share of the cell width, halved again in use: 100-pixel cells give a 100 ×
     * 0.5 × 0.5 = 25 pixel line.
     */
    private float pathWidthScale = 0.50f; 
    /**
     * Share of each cell's width and height, centred in the cell, that counts as a touch on that
     * cell.
     */
    private float hitSizeRatio = 0.60f;
    
    private float cellWidth;
    private float cellHeight;
    
    /**
     * These stay zero in this class, so the grid spans the whole view, but they still enter every
     * coordinate calculation.
     */
    private int paddingLeft = 0;
    private int paddingRight = 0;
    private int paddingTop = 0;
    private int paddingBottom = 0;

    private final Path path = new Path();
    /**
     * Scratch rectangle that ACTION_MOVE fills and hands to invalidate.
     */
    private final Rect invalidRect = new Rect();

    private int bitmapWidth;
    private int bitmapHeight;

    private Vibrator vibrator;
    private long[] vibratePattern;

    public PatternLockView(Context context) {
        super(context);
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        aspectMode = 0;
        setClickable(true);

        pathPaint.setAntiAlias(true);
        pathPaint.setDither(true);
        pathPaint.setColor(Color.WHITE);
        pathPaint.setAlpha(128);   
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);

        bitmapBtnDefault = ResourceLoader.getBitmap(R.drawable.zooz_btn_code_lock_default);
        bitmapBtnTouched = ResourceLoader.getBitmap(R.drawable.zooz_btn_code_lock_touched);

        bitmapCircleDefault = ResourceLoader.getBitmap(R.drawable.zooz_indicator_code_lock_point_area_default);
        bitmapCircleGreen = ResourceLoader.getBitmap(R.drawable.zooz_indicator_code_lock_point_area_green);
        bitmapCircleRed = ResourceLoader.getBitmap(R.drawable.zooz_indicator_code_lock_point_area_red);

        bitmapPathArrowGreen = ResourceLoader.getBitmap(R.drawable.zooz_indicator_code_lock_drag_direction_green_up);
        bitmapPathArrowRed = ResourceLoader.getBitmap(R.drawable.zooz_indicator_code_lock_drag_direction_red_up);

        // The default button's size is used to centre every circle and button image in its cell.
        bitmapWidth = bitmapBtnDefault.getWidth();
        bitmapHeight = bitmapBtnDefault.getHeight();

        vibratePattern = VIBRATE_PATTERN;
    }

    /**
     * Encodes each cell as row*3+column, one decimal digit per cell, so (0,0),(1,1),(2,2) becomes
     * "048". A null list gives an empty string, which stringToPattern turns back into an empty
     * list.
     */
    public static String patternToString(List<Cell> pattern) {
        if (pattern == null) {
            return "";
        }
        final int patternSize = pattern.size();

        StringBuilder res = new StringBuilder();
        for (int i = 0; i < patternSize; i++) {
            Cell cell = pattern.get(i);
            res.append(cell.getRow() * 3 + cell.getColumn());
        }
        return res.toString();
    }

    public final void setOnPatternListener(OnPatternListener onPatternListener) {
        listener = onPatternListener;
    }

    // only for loading the pattern from instance state
    private void restorePattern(DisplayMode newDisplayMode, List<Cell> newPattern) {
        // Rebuilds the list and the selected table from the same cells, so the two agree before
        // the mode is applied.
        pattern.clear();
        pattern.addAll(newPattern);
        
        clearSelected();
        for (Cell cell : newPattern) {
            selected[cell.getRow()][cell.getColumn()] = true;
        }

        setDisplayMode(newDisplayMode);
    }
    
    /**
     * Animate requires at least one cell and throws otherwise. It records the start time, puts the
     * live point on the first cell's centre and clears selected, so onDraw can reveal cells one at
     * a time. Other modes only store the value and redraw.
     */
    public final void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        if (displayMode == DisplayMode.Animate) {
            if (pattern.size() == 0) {
                throw new IllegalStateException("you must have a pattern to "
                        + "animate if you want to set the display mode to animate");
            }
            animationStartTime = SystemClock.elapsedRealtime();
            final Cell first = pattern.get(0);
            liveX = columnCenterX(first.getColumn());
            liveY = rowCenterY(first.getRow());
            clearSelected();
        }
        invalidate();
    }

    public final void clearPattern() {
        resetPattern();
    }

    /**
     * Clears the list and the table together and returns to Correct; patternInProgress is left for
     * the touch handlers to set.
     */
    private void resetPattern() {
        pattern.clear();
        clearSelected();
        displayMode = DisplayMode.Correct;
        invalidate();
    }
    
    private void clearSelected() {
        for (int i=0; i<3; ++i) {
            for (int j=0; j<3; ++j)
                selected[i][j] = false;
        }
    }
    
    /**
     * Only onTouchEvent reads this flag; drawing and mode changes still work while input is off.
     */
    public final void disableInput() {
        inputEnabled = false;
    }

    public final void enableInput() {
        inputEnabled = true;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Splits the space into three equal fractional cells each way; a 300×300 view gives
        // 100-pixel cells.
        final int width = w - paddingLeft - paddingRight;
        final int height = h - paddingTop - paddingBottom;
        cellWidth = width / 3f;
        cellHeight = height / 3f;
    }
 
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        int viewWidth = width;
        int viewHeight = height;

        // Mode 0, the only value this class sets, makes a square from the smaller side, so 480×800
        // becomes 480×480. Mode 1 keeps the width and caps the height; mode 2 keeps the height and
        // caps the width. Any other value uses the given sizes.
        switch (aspectMode) {
            case 0:
                viewWidth = Math.min(width, height);
                viewHeight = viewWidth;
                break;
            case 1:
                viewWidth = width;
                viewHeight = Math.min(width, height);
                break;
            case 2:
                viewWidth = Math.min(width, height);
                viewHeight = height;
                break;
            default:
                break;
        }

        setMeasuredDimension(viewWidth, viewHeight);
    }
    
    /**
     * Determines whether the point x, y will add a new point to the current
     * pattern (in addition to finding the cell, also makes heuristic choices
     * such as filling in gaps based on current pattern).
     * @param x The x coordinate.
     * @param y The y coordinate.
     */
    private Cell detectCell(float x, float y) {
        Cell match = null;
        final boolean[][] selected = this.selected;

        // The hit area is the centred hitSizeRatio share of each cell. With 100-pixel cells,
        // column 0 accepts x from 20 to 80 and column 1 from 120 to 180; a point in a gap finds no
        // row or column and returns null.
        final float w = cellWidth * hitSizeRatio;
        final float startX = paddingLeft + (cellWidth - w)/2f;
        
        final float h = cellHeight * hitSizeRatio;
        final float startY = paddingTop + (cellHeight - h)/2f;

        int row = -1;
        for (int i=0; i<3; ++i) {
            final float bound = startY + i*cellHeight;
            if (y >= bound && y <= bound + h) {
                row = i;
                break;
            }
        }
        int column = -1;
        for (int i=0; i<3; ++i) {
            final float bound = startX + i*cellWidth;
            if (x >= bound && x <= bound + w) {
                column = i;
                break;
            }
        }
        // An already selected cell never matches, so crossing it again adds nothing.
        if (row >= 0 && column >= 0 && !selected[row][column]) {
            match = Cell.of(row, column);
        }

        if (match != null) {
            final Cell currentCell = match;
            final ArrayList<Cell> pattern = this.pattern;
            Cell lastCell = null;
            if (!pattern.isEmpty()) {
                lastCell = pattern.get(pattern.size()-1);
                // A skipped cell is filled in only for straight or diagonal jumps of two: (0,0) to
                // (2,2) gives (1,1), and (0,0) to (0,2) gives (0,1). A jump such as (0,0) to (2,1)
                // changes neither coordinate, so lastCell stays the previous cell.
                int dRow = currentCell.row - lastCell.row;
                int dColumn = currentCell.column - lastCell.column;

                int fillInRow = lastCell.row;
                int fillInColumn = lastCell.column;

                if (Math.abs(dRow) == 2 && Math.abs(dColumn) != 1) {
                    fillInRow = lastCell.row + ((dRow > 0) ? 1 : -1);
                }

                if (Math.abs(dColumn) == 2 && Math.abs(dRow) != 1) {
                    fillInColumn = lastCell.column + ((dColumn > 0) ? 1 : -1);
                }

                lastCell = Cell.of(fillInRow, fillInColumn);
            }

            // When there is no gap, lastCell is the previous cell, which is already selected and
            // is skipped. A genuine unvisited middle cell is added before the new cell.
            if (lastCell != null && !selected[lastCell.row][lastCell.column]) {
                addCell(lastCell);
            }
            addCell(match);
            // Vibrates once per successful detection, even when a fill-in cell was added too. A
            // missing vibrate permission throws SecurityException, which is logged and otherwise
            // ignored.
            if (tactileFeedback) {
                try {
                    vibrator.vibrate(vibratePattern, -1);
                } catch (SecurityException securityException) {
                    // do not get the permission to do vibration
                    Log.v(PatternLockView.class.getSimpleName(), securityException.getMessage());
                }
            }
            return currentCell;
        } else {
            return null;
        }
    }

    private void addCell(Cell cell) {
        selected[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
        // Returning false lets the event pass on when input or the view itself is disabled.
        if (!inputEnabled || !isEnabled()) {
            return false;
        }

        final float x = event.getX();
        final float y = event.getY();
        Cell cell;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
        		// Each new touch starts a fresh pattern. A hit reports a start and a miss reports
        		// a clear; without a listener, patternInProgress is not changed here.
        		resetPattern();
        		cell = detectCell(x, y);
        		if (cell != null && listener != null) {
        		    patternInProgress = true;
        		    displayMode = DisplayMode.Correct;
        		    listener.onPatternStart();
        		} else if (listener != null) {
                    patternInProgress = false;
                    listener.onPatternCleared();
                }
        		if (cell != null) {
        			final float startX = columnCenterX(cell.column);
        			final float startY = rowCenterY(cell.row);

        			// Only the touched cell's square is redrawn.
        			final float widthOffset = cellWidth / 2f;
        			final float heightOffset = cellHeight / 2f;
        			invalidate((int) (startX - widthOffset), (int) (startY - heightOffset),
        					(int) (startX + widthOffset), (int) (startY + heightOffset));
        		}
        		// The live point follows the finger even on a miss, so ACTION_MOVE measures
        		// movement from here.
        		liveX = x;
        		liveY = y;
        		return true;
                
            case MotionEvent.ACTION_UP:
        		// Only a non-empty pattern is reported, and the view's own list is passed.
        		// Clearing patternInProgress stops onDraw from extending the line to the finger.
        		if (!pattern.isEmpty() && listener != null) {
                    patternInProgress = false;
                    listener.onPatternDetected(pattern);
        			invalidate();
        		}
        		return true;
                
            case MotionEvent.ACTION_MOVE:
        		// The sizes before and after detectCell show how many cells this move added: zero,
        		// one, or two with a fill-in.
        		final int patternSizePreAdd = pattern.size();
        		cell = detectCell(x, y);
        		final int patternSize = pattern.size();
        		// A size of exactly one after a hit means the drag began in a gap and has just
        		// reached its first cell, so the start is reported here instead of on ACTION_DOWN.
        		if (cell != null && listener != null && patternSize == 1) {
        		    patternInProgress = true;
        			listener.onPatternStart();
        		}
               
        		// Only invalidate if we are changing stuff.
                if (Math.abs(x - liveX) + Math.abs(y - liveY) > cellWidth * 0.01f) {
                    float invalidateLeft = liveX;
                    float invalidateTop = liveY;
                    
                    liveX = x;
                    liveY = y;

        			// With no active pattern the whole view is redrawn; otherwise only the area
        			// touched by the moving line is redrawn.
        			if (patternInProgress && patternSize > 0) {
        				final ArrayList<Cell> pattern = this.pattern;
        				// This is the same value onDraw uses as the stroke width, so padding each
        				// box by it covers the line's thickness.
        				final float lineX = cellWidth * pathWidthScale * 0.5f;

        				final Cell lastCell = pattern.get(patternSize - 1);

        				// Invalidate between the pattern's last cell and the finger position
        				final float startX = columnCenterX(lastCell.column);
        				final float startY = rowCenterY(lastCell.row);
        				    
        				float left;
        				float top;
        				float right;
        				float bottom;
        				final Rect invalidRect = this.invalidRect;
        				// Box between the last cell's centre and the new finger position.
        				if (startX < x) {
        					left = startX;
        					right = x;
        				} else {
        					left = x;
        					right = startX;
        				}

        				if (startY < y) {
        					top = startY;
        					bottom = y;
        				} else {
        					top = y;
        					bottom = startY;
        				}

        				invalidRect.set((int) (left - lineX), (int) (top - lineX),
        						(int) (right + lineX), (int) (bottom + lineX));
        				
        				// Grown to include the previous finger position, so the old line segment
        				// is repainted away.
        				if (startX < invalidateLeft) {
        					left = startX;
        					right = invalidateLeft;
        				} else {
        					left = invalidateLeft;
        					right = startX;
        				}

        				if (startY < invalidateTop) {
        					top = startY;
        					bottom = invalidateTop;
        				} else {
        					top = invalidateTop;
        					bottom = startY;
        				}

        				// Invalidate between the pattern's last cell and the previous finger position
        				invalidRect.union((int) (left - lineX), (int) (top - lineX),
        				        (int) (right + lineX), (int) (bottom + lineX));

        				// When a cell was added, the rectangle is replaced by a box from the new
        				// cell to the cell that ended the pattern before this move, padded by half
        				// a cell so both circles repaint.
        				if (cell != null) {
    					   final float width = cellWidth * 0.5f;
                           final float height = cellHeight * 0.5f;
    					    final float centerX = columnCenterX(cell.column);
    					    final float centerY = rowCenterY(cell.row);

	    					// Invalidate between the pattern's new cell and the previous addition
    						if (patternSize >= 2) {
	    					    // (re-using cell as the last cell before this move)
	    					    cell = pattern.get(patternSize - 1 - (patternSize - patternSizePreAdd));
    			                final float pLeft = columnCenterX(cell.column);
    			                final float pTop = rowCenterY(cell.row);
    			                if (centerX < pLeft) {
    			                    left = centerX;
    			                    right = pLeft;
    			                } else {
    			                    left = pLeft;
    			                    right = centerX;
    			                }
    			                if (centerY < pTop) {
    			                    top = centerY;
    			                    bottom = pTop;
    			                } else {
    			                    top = pTop;
    			                    bottom = centerY;
    			                }
    						} else {
    						    // With only one cell, the box is just that cell's own square.
    						    left = right = centerX;
    						    top = bottom = centerY;
    						}

    						// Invalidate between the pattern's new cell and its previous cell
    						invalidRect.set((int) (left - width), (int) (top - height),
   				        	       (int) (right + width), (int) (bottom + height));
    					}
    					invalidate(invalidRect);
        			} else {
        				invalidate();
        			}
        		}
                return true;
                
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture clears the pattern and reports a clear, where ACTION_UP
                // would report the pattern.
                resetPattern();
        		if (listener != null) {
        		    patternInProgress = false;
        			listener.onPatternCleared();
        		}
                return true;
        }
        return false;
    }

    /**
     * Centre of a column in view pixels; with 100-pixel cells, column 2 is at 250, and rows work
     * the same way below.
     */
    private float columnCenterX(int column) {
        return paddingLeft + column * cellWidth + cellWidth/2f;
    }
    
    private float rowCenterY(int row) {
        return paddingTop + row * cellHeight + cellHeight/2f;
    }

    @Override 
    protected void onDraw(Canvas canvas) {
        final ArrayList<Cell> pattern = this.pattern;
        final int patternSize = pattern.size();
        final boolean[][] selected = this.selected;
        if (displayMode == DisplayMode.Animate) {
            
            // figure out which circles to draw
            
            // + 1 so we pause on complete pattern
            final int oneCycle = (patternSize + 1) * 700;
            // A cycle gives 700 ms to each cell plus one extra step that holds the full pattern.
            // With four cells a cycle is 3500 ms; 1000 ms in, numCircles is 1 and msIntoStep is
            // 300.
            final int spotInCycle = (int) (SystemClock.elapsedRealtime() - animationStartTime) % oneCycle;
            final int numCircles = spotInCycle / 700;
            final int msIntoStep = spotInCycle % 700;
            
            clearSelected();
            for (int i=0; i < numCircles; ++i) {
                final Cell cell = pattern.get(i);
                selected[cell.getRow()][cell.getColumn()] = true;
            }
            // The tip moves only between two revealed cells; at 300 ms it is 300/700 of the way to
            // the next cell. In step 0 nothing is lit, so no line is drawn; on the held last step
            // the tip keeps its previous position.
            if (numCircles > 0 && numCircles < patternSize) {
                // figure out in progress portion of ghosting line
                
                final float fraction = msIntoStep / 700f;
                
                final Cell currentCell = pattern.get(numCircles - 1);
                final float centerX = columnCenterX(currentCell.column);
                final float centerY = rowCenterY(currentCell.row);

                final Cell nextCell = pattern.get(numCircles);
                final float dx = fraction * (columnCenterX(nextCell.column) - centerX);
                final float dy = fraction * (rowCenterY(nextCell.row) - centerY);
                liveX = centerX + dx;
                liveY = centerY + dy;
            }
            // Requests a new frame on every draw, so the replay continues until the mode changes.
            invalidate();
        }

        final float squareWidth = cellWidth;
        final float squareHeight = cellHeight;

        final float lineX = squareWidth * pathWidthScale * 0.5f;
        pathPaint.setStrokeWidth(lineX);
        final Path currentPath = path;
        currentPath.rewind();
        // draw the arrow and cells
        boolean drawPath = !inStealthMode || displayMode == DisplayMode.Wrong;
        
        if (drawPath) {
            boolean anyCircles = false;
            for (int i=0; i < patternSize; i++) {
                Cell cell = pattern.get(i);

                // only draw the part of the pattern stored in
                // the lookup table (this is only different in the case
                // of animation).
                if (!selected[cell.row][cell.column]) {
                    break;
                }
                anyCircles = true;
                
                float centerX = columnCenterX(cell.column);
                float centerY = rowCenterY(cell.row);
                
                if (i == 0) {
                    currentPath.moveTo(centerX, centerY);
                } else {
                    currentPath.lineTo(centerX, centerY);
                }
            }

            // add last in progress section
            if (patternInProgress || displayMode == DisplayMode.Animate) {
                // when user is still moving around, we draw the path
                // to the current finger position
                if (anyCircles) {
                    currentPath.lineTo(liveX, liveY);
                }
            }
            
            canvas.drawPath(currentPath, pathPaint);
        }
        
        // draw the circles
        final int paddingTop = this.paddingTop;
        final int paddingLeft = this.paddingLeft;
        
        for (int i=0; i<3; i++) {
            float topY = paddingTop + i*cellHeight;
            for (int j=0; j<3; j++) {
                float leftX = paddingLeft + j*cellWidth;

                boolean isSelected = selected[i][j];
                Bitmap imgCircle=bitmapCircleDefault, imgBtn = bitmapBtnDefault;
                // During a drag, selected circles get the green ring and the touched button.
                // Otherwise they show a red ring in Wrong mode and a green ring in Correct or
                // Animate mode. Stealth mode draws them as default unless the mode is Wrong.
                if (isSelected && (!inStealthMode || displayMode == DisplayMode.Wrong) ) {
                    if (patternInProgress) {
                        imgCircle = bitmapCircleGreen;
                        imgBtn = bitmapBtnTouched;
                    } else if (displayMode == DisplayMode.Wrong) {
                        imgCircle = bitmapCircleRed;
                        imgBtn = bitmapBtnDefault;
                    } else if (displayMode == DisplayMode.Correct ||
                            displayMode == DisplayMode.Animate) {
                        imgCircle = bitmapCircleGreen;
                        imgBtn = bitmapBtnDefault;
                    } else {
                        throw new IllegalStateException("unknown display mode " + displayMode);
                    }
                }

                int w = bitmapWidth;
                int h = bitmapHeight;

                // Centres the bitmap in its cell; a bitmap larger than the cell gets a negative
                // offset and overhangs the cell.
                int left = (int) ((squareWidth - w) / 2f);
                int top = (int) ((squareHeight - h) / 2f);

                canvas.drawBitmap(imgCircle, (int) leftX + left, (int) topY + top, bitmapPaint);
                canvas.drawBitmap(imgBtn, (int) leftX + left, (int) topY + top, bitmapPaint);
            }
        }

        // Filtering is turned on only for the rotated arrows and then set back, so the circles
        // keep the paint's earlier setting on the next frame.
        boolean oldFlag = (bitmapPaint.getFlags() & Paint.FILTER_BITMAP_FLAG) != 0;
        bitmapPaint.setFilterBitmap(true);

        // Each arrow sits on a segment's start cell and points to its end cell. The loop stops at
        // the first end cell not yet revealed, matching the line drawn during replay.
        for(int ii = 0; drawPath && ii < patternSize - 1; ii++) {
            Cell startCell = pattern.get(ii);
            Cell endCell = pattern.get(ii + 1);

            if (!selected[endCell.row][endCell.column]) {
                break;
            }

            float startY = paddingTop + startCell.row * cellHeight;
            float startX = paddingLeft + startCell.column * cellWidth;

            drawArrowForCell(canvas, startX, startY, displayMode != DisplayMode.Wrong,
                    startCell, endCell);
        }

        bitmapPaint.setFilterBitmap(oldFlag);
    }

    /**
     * Places the arrow over the start cell's circle area and turns it toward the end cell about
     * the centre of the circle image.
     */
    private void drawArrowForCell(Canvas canvas, float startX, float startY, boolean correctDirection,
                                  Cell startCell, Cell endCell) {

        int w = (int)cellWidth;
        int h = (int)cellHeight;

        int bmWidth = bitmapWidth;
        int bmHeight = bitmapHeight;
        int left = (w - bmWidth) / 2;
        int top = (h - bmHeight) / 2;

        Bitmap arrow = correctDirection ? bitmapPathArrowGreen : bitmapPathArrowRed;

        int imgW = bitmapCircleDefault.getWidth();
        int imgH = bitmapCircleDefault.getHeight();

        int endRow = endCell.row;
        int startRow = startCell.row;
        int endColumn = endCell.column;
        int startColumn = startCell.column;

        // atan2 of the row and column steps, plus 90 degrees. Moving up (row -1, column 0) gives
        // -90 + 90 = 0, so the bitmap is drawn unrotated; moving right gives 90 and moving down
        // gives 180.
        float angle = (float)Math.atan2(endRow-startRow, endColumn-startColumn);

        angle = (float)Math.toDegrees(angle);
        // Fix the angle.
        angle += 90;


        // The steps apply to the bitmap right to left: centre the arrow horizontally in the circle
        // image, rotate about that image's centre, then move to the cell corner plus the centring
        // offset.
        Matrix matrix = new Matrix();
        matrix.setTranslate(startX + left, startY + top);
        matrix.preRotate(angle, imgW / 2f, imgH / 2f);
        matrix.preTranslate((imgW - arrow.getWidth())/2f, 0);

        canvas.drawBitmap(arrow, matrix, bitmapPaint);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // The display mode is saved by enum ordinal, so restoring depends on DisplayMode keeping
        // the same order.
        return new SavedState(superState, patternToString(pattern),
                displayMode.ordinal(), inputEnabled, inStealthMode, tactileFeedback);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        // restorePattern sets Correct, and the saved mode is then assigned directly, which skips
        // the empty check and animation setup done in setDisplayMode.
        restorePattern(DisplayMode.Correct, stringToPattern(ss.getSerializedPattern()));
        displayMode = DisplayMode.values()[ss.getDisplayMode()];
        inputEnabled = ss.isInputEnabled();
        inStealthMode = ss.isInStealthMode();
        tactileFeedback = ss.isTactileFeedbackEnabled();
    }

    /**
     * Reverses patternToString: each digit d becomes the cell (d/3, d%3), so "5" gives row 1,
     * column 2.
     */
    private static List<Cell> stringToPattern(String string) {
        List<Cell> result = new ArrayList<Cell>();

        final byte[] bytes = string.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            // patternToString writes each cell index as a decimal digit
            int b = bytes[i] - '0';
            result.add(Cell.of(b / 3, b % 3));
        }
        return result;
    }
}
