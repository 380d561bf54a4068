/*
 * Signature capture view that draws into an offscreen bitmap and copies it to the screen in
 * onDraw. Touch events draw line segments and also record each point in the signature buffer as
 * "type:x:y,", so a signature can be saved with getSig and redrawn with paintFromSignatureString.
 * The bitmap exists only after the first onSizeChanged, so drawing methods do nothing before
 * layout. onSizeChanged also replays the recorded points after growing the bitmap. clearSig
 * empties the record and repaints the background with a yellow border and "Sign Here" prompt.
 */
package com.renronor.droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

class PaintView extends View
{
   public PaintView( Context context )
   {
      super(context);
      initPaintView();
   }
   
   public PaintView( Context context, AttributeSet attrs )
   {
      super(context, attrs);
      initPaintView();
   }
   
   /**
    * Scales the given image to the backing bitmap's size and draws it with mPaint, so
    * onSizeChanged must have run first.
    */
   public void setBitmap(Bitmap bitmap)
   {
      bitmap = Bitmap.createScaledBitmap(bitmap, mBitmap.getWidth(), mBitmap.getHeight(), false);
      mCanvas.drawBitmap(bitmap, 0, 0, mPaint);
      invalidate();
   }
   
   /**
    * Empties the recorded points, then fills the background and draws the border; before layout
    * only the record is cleared.
    */
   public void clearSig()
   {
      this.signature = new StringBuffer();
      clear();
      drawBorder();
   }
   
   public String getSig()
   {
      return this.signature.toString();
   }
   
   public boolean hasSig()
   {
      // True once any point is recorded, whether by touch or by setSignatureString.
      return this.signature.length() != 0;
   }
   
   public int getSigWidth()
   {
      return this.mBitmap.getWidth();
   }
   
   public int getSigHeight()
   {
      return this.mBitmap.getHeight();
   }

   /**
    * The drawBorder call here has no effect while mCanvas is still null; the border first appears
    * from onSizeChanged.
    */
   public void initPaintView()
   {
      setFocusable(true);
      
      mPaint = new Paint();
      mPaint.setAntiAlias(true);
      mPaint.setStrokeWidth(5f);
      mPaint.setColor(FOREGROUND_COLOR);
      
      mFadePaint = new Paint();
      mFadePaint.setColor(BACKGROUND_COLOR);
      mFadePaint.setAlpha(FADE_ALPHA);
      
      drawBorder();
   }
   
   /**
    * Borrows mPaint for the yellow border and prompt, then restores the 5 px width, foreground
    * colour and FILL style that strokes rely on. The text starts 90 px left of centre: on a
    * 600x300 canvas it begins at x 210 with its baseline at y 160.
    */
   public void drawBorder()
   {
      if (mCanvas != null)
      {
         mPaint.setColor(Color.YELLOW);
         mPaint.setStrokeWidth(15);
         mPaint.setStyle(Paint.Style.STROKE);
         Rect rect = new Rect();
         // The border follows the view's visible rectangle, not the bitmap, and the 15 px stroke
         // is centred on its edge.
         getLocalVisibleRect(rect);
         mCanvas.drawRect(rect, mPaint);
         mPaint.setStyle(Paint.Style.FILL);
         
         mPaint.setTextSize(40);
         mCanvas.drawText("Sign Here", mCanvas.getWidth()/2-90, mCanvas.getHeight()/2+10, mPaint);
         
         mPaint.setStrokeWidth(5f);
         mPaint.setColor(FOREGROUND_COLOR);
         
         mFadeSteps = MAX_FADE_STEPS;
      }
   }
   
   public void clear()
   {
      if (mCanvas != null)
      {
         // mPaint is left black here; the drawBorder call below puts the foreground colour back,
         // so without it later strokes would be black on black.
         mPaint.setColor(BACKGROUND_COLOR);
         mCanvas.drawPaint(mPaint);
         invalidate();
         drawBorder();
      }
   }

   /**
    * Each step covers everything with background at alpha 6 of 255. It draws only while mFadeSteps
    * is below MAX_FADE_STEPS, and drawBorder and onSizeChanged set it to that maximum.
    */
   public void fade()
   {
      if (mCanvas != null && mFadeSteps < MAX_FADE_STEPS)
      {
         mCanvas.drawPaint(mFadePaint);
         invalidate();
         mFadeSteps++;
      }
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh)
   {
      int curW = mBitmap != null ? mBitmap.getWidth() : 0;
      int curH = mBitmap != null ? mBitmap.getHeight() : 0;
      // The bitmap only grows: going from 480x800 to 800x480 gives 800x800, with the old content
      // copied at the origin.
      if (curW < w || curH < h)
      {
         if (curW < w) curW = w;
         if (curH < h) curH = h;
         
         Bitmap newBitmap = Bitmap.createBitmap(curW, curH, Bitmap.Config.ARGB_8888);
         Canvas newCanvas = new Canvas();
         newCanvas.setBitmap(newBitmap);
         if (mBitmap != null)
         {
            newCanvas.drawBitmap(mBitmap, 0, 0, null);
         }
         mBitmap = newBitmap;
         mCanvas = newCanvas;
         mFadeSteps = MAX_FADE_STEPS;
         
         drawBorder();
         
         // Replayed on top of the copied content, so existing strokes are drawn again at the same
         // coordinates.
         if (hasSig())
         {
            paintFromSignatureString(getSig());
         }
      }
   }

   @Override
   protected void onDraw(Canvas canvas)
   {
      // Nothing is drawn before the first size change creates the bitmap.
      if (mBitmap != null)
      {
         canvas.drawBitmap(mBitmap, 0, 0, null);
      }
   }

   @Override
   public boolean onTrackballEvent(MotionEvent event)
   {
      final int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN)
      {
         advanceColor();
      }

      // Historical samples are replayed before the current one so the path keeps its order; each
      // delta is scaled by device precision times TRACKBALL_SCALE.
      if (action == MotionEvent.ACTION_DOWN
            || action == MotionEvent.ACTION_MOVE)
      {
         final int N = event.getHistorySize();
         final float scaleX = event.getXPrecision() * TRACKBALL_SCALE;
         final float scaleY = event.getYPrecision() * TRACKBALL_SCALE;
         for (int i = 0; i < N; i++)
         {
            moveTrackball(event.getHistoricalX(i) * scaleX,
                  event.getHistoricalY(i) * scaleY);
         }
         moveTrackball(event.getX() * scaleX, event.getY() * scaleY);
         return true;
      }
      return true;
   }

   /**
    * Shares mCurX and mCurY with touch tracking. Clamps to the range 0 to size minus one: with
    * width 480, mCurX 470 and delta 20, min(490, 479) gives 479. With no bitmap the bound is -1
    * and max pulls it back to 0.
    */
   private void moveTrackball(float deltaX, float deltaY)
   {
      final int w = mBitmap != null ? mBitmap.getWidth() : 0;
      final int h = mBitmap != null ? mBitmap.getHeight() : 0;

      lastX = mCurX;
      lastY = mCurY;
      mCurX = Math.max(Math.min(mCurX + deltaX, w - 1), 0);
      mCurY = Math.max(Math.min(mCurY + deltaY, h - 1), 0);

      paint(PaintMode.Draw, mCurX, mCurY);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      return onTouchOrHoverEvent(event, true /* touch */);
   }

   @Override
   public boolean onHoverEvent(MotionEvent event)
   {
      return onTouchOrHoverEvent(event, false /* touch */);
   }

   
   
   /**
    * Appends to v without clearing it. StringTokenizer skips empty tokens, so "a,,b" with "," adds
    * a and b. A null s returns v unchanged.
    */
   public static Vector splitToVector(Vector v, String s, String delim)
   {
      if (v == null)
         v = new Vector();
      try
      {
         if (s != null)
         {
            StringTokenizer st = new StringTokenizer(s, delim);
            while (st.hasMoreTokens())
            {
               v.add(st.nextToken());
            }
         }
      }
      catch (Exception e)
      {
         System.err.println("StringUtils ERROR while tokenizing " + delim+" from "+s);
         e.printStackTrace();
      }
      return v;
   }

   /**
    * A non-numeric token throws NumberFormatException to the caller, and tokens added before it
    * stay in v.
    */
   public static Vector splitToVectorOfIntegers(Vector v, String s, String delim)
   {
      if (v == null)
         v = new Vector();
      StringTokenizer st = new StringTokenizer(s, delim);
      while (st.hasMoreTokens())
      {
         v.add(new Integer(st.nextToken()));
      }
      return v;
   }
   
   /**
    * Appends without painting, so call clearSig first to replace the record and
    * paintFromSignatureString to show it.
    */
   public void setSignatureString(String sig)
   {
      this.signature.append(sig);
   }
   
   /**
    * Type 0 only moves the pen, and any other type draws a line from the previous point:
    * "0:10:20,1:30:40" draws from (10,20) to (30,40). Tokens without exactly three integer fields
    * are skipped. If the string does not start with type 0, the first line starts at (-1,-1).
    */
   public void paintFromSignatureString(String signature)
   {
      try
      {
         int lastx = -1;
         int lasty = -1;
         if (mCanvas != null)
         {
            StringTokenizer st = new StringTokenizer(signature, ",");
            while (st.hasMoreTokens())
            {
               try
               {
                  String point = st.nextToken();
                  String[] ints = point.split(":");
                  if (ints != null && ints.length == 3)
                  {
                     int type = Integer.parseInt(ints[0]);
                     int x = Integer.parseInt(ints[1]);
                     int y = Integer.parseInt(ints[2]);
                     if (type == POINTER_PRESS)
                     {
                        lastx = x;
                        lasty = y;
                     }
                     else
                     {
                        mCanvas.drawLine(lastx, lasty, x, y, mPaint);
                        lastx = x;
                        lasty = y;
                     }
                  }
               }
               catch (Exception pe)
               {
               }
            }
            invalidate();
         }
         else
         {
            System.err.println("mCanvas == null in paintFromSignatureString: "+mCanvas);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   
   private boolean onTouchOrHoverEvent(MotionEvent event, boolean isTouch)
   {
      final int action = event.getActionMasked();
      // Only the primary pointer's current position is used. An mCurX of 0 means no stroke is in
      // progress, so a point at x 0 also begins a new stroke.
      // Hover moves reach here too but draw nothing: only a touching pointer signs.
      if (isTouch && (action == MotionEvent.ACTION_DOWN
            || action == MotionEvent.ACTION_MOVE
            || action == MotionEvent.ACTION_HOVER_MOVE
      ))
      {
         // each point is recorded as "type:x:y," where type 0 starts a new stroke
         if (mCurX != 0)
         {
            // A stroke is under way, so a segment is drawn from the last position, and the first
            // point after a press is tagged as a drag.
            mCanvas.drawLine(mCurX,mCurY, event.getX(), event.getY(), mPaint);
            if (pointerCurrent == POINTER_PRESS)
               pointerCurrent = POINTER_DRAG;
            // Coordinates are truncated to whole pixels in the record, while the drawn line uses
            // the exact floats.
            signature.append(pointerCurrent+":"+(int)event.getX()+":"+(int)event.getY()+",");
         }
         else
         {
            pointerCurrent = POINTER_PRESS;
            signature.append("0:"+(int)event.getX()+":"+(int)event.getY()+",");
         }
         mCurX = event.getX();
         mCurY = event.getY();
         invalidate();
      } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
      {
         // Up or cancel ends the stroke, so the next down writes a type 0 point; returning true
         // keeps the gesture's events coming to this view.
         mCurX = 0;
         mCurY = 0;
         pointerCurrent = POINTER_PRESS;
      }
      return true;
   }

   private PaintMode getPaintModeForTool(int toolType, PaintMode defaultMode)
   {
      // An eraser tool maps to Erase; every other tool keeps the given default.
      if (toolType == MotionEvent.TOOL_TYPE_ERASER)
      {
         return PaintMode.Erase;
      }
      return defaultMode;
   }

   private void advanceColor()
   {
      // Cycles through the seven COLORS entries, wrapping from index 6 back to 0.
      mColorIndex = (mColorIndex + 1) % COLORS.length;
   }

   private void paint(PaintMode mode, float x, float y)
   {
      // Fills in full pressure and zero size, orientation, distance and tilt.
      paint(mode, x, y, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
   }

   private void paint(PaintMode mode, float x, float y, float pressure,
         float major, float minor, float orientation, float distance,
         float tilt)
   {
   }

   private void drawOval(Canvas canvas, float x, float y, float major,
         float minor, float orientation, Paint paint)
   {
      // Rotates about (x, y) by orientation converted from radians to degrees, so the minor axis
      // lies along x and the major axis along y before turning; restore undoes the rotation.
      canvas.save(Canvas.MATRIX_SAVE_FLAG);
      canvas.rotate((float) (orientation * 180 / Math.PI), x, y);
      mReusableOvalRect.left = x - minor / 2;
      mReusableOvalRect.right = x + minor / 2;
      mReusableOvalRect.top = y - major / 2;
      mReusableOvalRect.bottom = y + major / 2;
      canvas.drawOval(mReusableOvalRect, paint);
      canvas.restore();
   }

   private void drawSplat(Canvas canvas, float x, float y, float orientation,
         float distance, float tilt, Paint paint)
   {
      // Models the pointer hovering at height 10 plus twice its distance along an axis set by
      // orientation and tilt. Axes with a vertical part under 0.05 are rejected. cx and cy mark
      // where the axis meets the plane and are subtracted so the dots centre on (x, y). With tilt
      // 0, nx and ny are 0 and cx and cy are 0.
      final float z = 10 + distance * 2;
      float nx = (float) (Math.sin(orientation) * Math.sin(tilt));
      float ny = (float) (-Math.cos(orientation) * Math.sin(tilt));
      float nz = (float) (Math.cos(tilt));
      if (nz < 0.05)
         return; // tilted too close to plane

      // Extrapolate the intersection point of the axis of this "pointer"
      // with the canvas plane.
      float cd = z / nz;
      float cx = cd * nx;
      float cy = cd * ny;

      // Generate several vectors with different origins and orientations
      // around
      // the axis toward the pointer.
      for (int i = 0; i < SPLAT_VECTORS; i++)
      {
         // Each of the SPLAT_VECTORS rays gets a random direction and a Gaussian spread with
         // standard deviation 0.2, then is turned by tilt and orientation before being projected
         // onto the plane.
         double direction = mRandom.nextDouble() * Math.PI * 2.0;
         double dispersion = mRandom.nextGaussian() * 0.2;
         double vx = dispersion * Math.cos(direction);
         double vy = dispersion * Math.sin(direction);
         double vz = 1.0f;

         // Rotate by tilt angle.
         double temp = vy;
         vy = temp * Math.cos(tilt) - vz * Math.sin(tilt);
         vz = temp * Math.sin(tilt) + vz * Math.cos(tilt);

         // Rotate by orientation angle.
         temp = vx;
         vx = temp * Math.cos(orientation) - vy * Math.sin(orientation);
         vy = temp * Math.sin(orientation) + vy * Math.cos(orientation);

         // Compute the intersection of this vector with the canvas.
         if (vz < 0.05)
            continue; // vector is parallel to plane

         float pd = (float) (z / vz);
         float px = (float) (pd * vx);
         float py = (float) (pd * vy);
         mCanvas.drawCircle(x + px - cx, y + py - cy, 1.0f, paint);
      }
   }

    enum PaintMode
    {
      Draw, Splat, Erase,
   }

   private final RectF mReusableOvalRect = new RectF();
   private final Random mRandom = new Random();

   static final int[] COLORS = { Color.WHITE, Color.RED, Color.YELLOW,
         Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, };

   
   private static final int TRACKBALL_SCALE = 10;
   private static final int SPLAT_VECTORS = 40;
   /**
    * Alpha 6 of 255 for each fade step; BACKGROUND_COLOR is opaque black and FOREGROUND_COLOR
    * opaque white.
    */
   private static final int FADE_ALPHA = 0x06;
   static final int BACKGROUND_COLOR = 0xff000000;
   static final int FOREGROUND_COLOR = 0xffffffff;
   private static final int MAX_FADE_STEPS = 46;
   /**
    * Point type codes written into the signature record: 0 starts a stroke, 1 continues it.
    */
   public static final int   POINTER_PRESS = 0;
   public static final int   POINTER_DRAG = 1;

   private Bitmap mBitmap;
   private Canvas mCanvas;
   private Paint mPaint;
   private Paint mFadePaint;
   StringBuffer signature = new StringBuffer("");
   /**
    * Type used for the next recorded point; set to press on each new stroke and to drag after its
    * first segment.
    */
   int pointerCurrent = POINTER_DRAG;

   /**
    * An mCurX of 0 marks that no stroke is in progress.
    */
   private float mCurX;
   private float mCurY;
   private float lastX;
   private float lastY;
   private int mOldButtonState;
   private int mFadeSteps = MAX_FADE_STEPS;
   int mColorIndex;
}
