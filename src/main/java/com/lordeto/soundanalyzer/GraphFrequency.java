/*
 * Renders an Android view that plots sound levels in several modes: a banded spectrum, a fine-bin
 * spectrum, level against time, a frequency characteristic, and two editors for a per-band
 * correction curve. Callers push data through the setters and setExtraParameters, then invalidate.
 * onDraw rebuilds a cached grid bitmap only when reDrawBack is set or the view size changes,
 * copies it onto a working bitmap, draws the mode's curve and text over it, and copies the result
 * to the screen. Touch input moves the selected band marker, scrolls or rescales the level axis,
 * and drags correction values that are applied when the finger lifts. The band frequency, level,
 * min/max and correction arrays are static, so every instance of the view shares them.
 */
package com.lordeto.soundanalyzer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Date;

public class GraphFrequency extends View {
	
	/**
	 * Chooses the grid that onDraw builds and the overlay drawn on it. DRAW_OSCILL gets a time
	 * axis and every other mode gets the log-frequency axis. Both calibration modes also keep a
	 * right margin for the correction scale.
	 */
	public enum WorkMode {DRAW_SPECTRUM, DRAW_SPECTRUM_HD, DRAW_OSCILL, DRAW_FRQ_CHAR, DRAW_CALIBRATION_T, DRAW_CALIBRATION_AFC};
	/**
	 * OCTAVE3_RANGE draws each band as its own bar. OCTAVE_RANGE merges three neighbouring bands
	 * into one bar by summing their powers, so band arrays are then read in steps of three.
	 */
	public enum RangeDivision {OCTAVE_RANGE, OCTAVE3_RANGE};
	
	/**
	 * Recomputed from the view size at each grid rebuild. dX is 5% of the width and dY is 1/14 or
	 * 1/25 of the height, and every margin and text size is a multiple of them.
	 */
	private int dX, dY;	// sizes of text	

	private Paint paint;
	/**
	 * Both are set to the full bitmap size on each resize, so copying the grid onto the working
	 * bitmap does not scale it.
	 */
	private Rect rDst, rSrc; // Area where you get a picture to resize
	/**
	 * bFirstDraw makes onDraw recreate the bitmaps. reDrawBack makes it repaint the grid into
	 * mImgBitmap.
	 */
	private boolean bFirstDraw, reDrawBack;

	private float canvasHeight=0, canvasWidth=0;
	private Canvas mCanvas=null;
	private Canvas mImgCanvas;
	/**
	 * mImgBitmap holds only the grid and fixed labels and is reused across frames. mBitmap is the
	 * working frame that gets the curves and live numbers.
	 */
	private Bitmap mBitmap=null, mImgBitmap=null;
	private Paint mBitmapPaint = null;
	/**
	 * Pixel bounds of the plot. yMin is the top edge and yMax the bottom edge, so higher levels
	 * map to smaller y.
	 */
	private float xMin=0, yMin=0, xMax=10, yMax=10;
	private float scaleX, scaleY;	
	/**
	 * Static level-axis range and grid step in dB, shared by every instance and reset by each
	 * constructor call.
	 */
	private static float yMinValue=0, yMaxValue=80, yStep=10;  //available values for user
	public static final float MAX_FREQUENCY = 20000;      	  //Max frequency to correction line
	public static final float MIN_FREQUENCY = 20;            //Min frequency to correction line
	public static final float MAX_LEVEL= 150;              //Max level to correction line
	public static final float MIN_LEVEL= -50;             //Min level to correction line
	public static final float MAX_CORRECTION= 50;        //Max correction level line
	public static final float MIN_CORRECTION= -30;      //Min correction level line
	/**
	 * The visible level range spans this many grid steps. Auto-scale, double-tap rescaling and
	 * scroll clamping all set max = min + 8 * step.
	 */
	public static final float Y_NUM_STEP = 8;          //Line count by Y
	public static final float CALIBR_AFC_MAX_LEVEL = 50;  //Max level for AFC calibration
	public static final float CALIBR_AFC_MIN_LEVEL = -30;   //Min level for AFC calibration
	public static final float CALIBR_AFC_STEP = 10;			 //Discretisation value AFC 
	/**
	 * Centre frequency of each band. It positions the markers and the curve points on the log
	 * axis.
	 */
	private static float xViewLineFrq[]; 
	private static float xViewLimitLineFrq[];     		//Frq limit for different divider of octave
	private static float yValueLine[];                 //Values of line
	private static final int ARRAY_SIZE_LEVEL_BY_TIME = 60*60;  //array 1 hour
	private float[] yTotalLevelTime = new float[ARRAY_SIZE_LEVEL_BY_TIME];				  //Array total level value 
	/**
	 * Fine spectrum bins. drawSpectrumHD places bin i at i * stepFrqHD Hz.
	 */
	private float[] yValueHD;				  			 //Array for Hd
	private float stepFrqHD;							//Step frequency for Hd
	/**
	 * Per-band extremes, updated only inside drawSpectrum while permissionCalculate is true. In
	 * octave mode only the centre index of each three-band group is updated.
	 */
	private static float yValueLineMax[];    //Max value line of spectrum 
	private static float yValueLineMin[];   //Min value line of spectrum 
	/**
	 * One correction value per band in dB, drawn on its own -30..50 scale.
	 */
	private static float yUserCorrection[]; //user line  correction 
	/**
	 * log10 of 20 Hz, the left edge of the log frequency axis.
	 */
	private static float MATH_LOG10_MIN_FREQUENCY;
	/**
	 * Index of the selected band, set by defineSelectLine from touch position or after a
	 * range-division change.
	 */
	private int marker;
	private float totalLevel, totalLevelMin, totalLevelMax, maxLevel, maxLevelFrequency;
	/**
	 * Pending correction offset in dB during a drag. It is shown at once but added to
	 * yUserCorrection only on ACTION_UP.
	 */
	private float addCorrectionValue;
	private float yShiftValue;
    /**
     * Snapshot of the axis range taken at ACTION_DOWN. Scroll offsets are measured from it, so the
     * shift reflects the whole drag, not each move event.
     */
    private float yExMaxValue;
    private float yExMinValue;
	/**
	 * Ring of per-frame level extremes, one slot per setExtraParameters call. The auto-scale range
	 * is the envelope of all 150 slots.
	 */
	public float[] autoScaleArrayMin;
	public float[] autoScaleArrayMax;
	public boolean autoScale;
	/**
	 * Next ring slot to fill.
	 */
	public int autoScalePt;
	public float autoScaleMin;
	public float autoScaleMax;
	private float yMinValueCrnt = MIN_LEVEL;
	private float yMaxValueCrnt = MAX_LEVEL;
	/**
	 * Turns min/max tracking and the min/max text on or off. resetValue turns it off.
	 */
	private boolean permissionCalculate;
	private RangeDivision rangeDivision;
	/**
	 * scaleTimeSec is the width of the time axis in seconds. runTimeSec is the second shown at its
	 * left edge.
	 */
	private int scaleTimeSec, runTimeSec;
	private static final int AXE_X_NUM_TIME_POINT = 5;
	private WorkMode workMode;
	private Date dateCrnt;
	private boolean firstDate;
	/**
	 * Whole seconds since the first time sample, and the index of the latest entry in
	 * yTotalLevelTime.
	 */
	private int point;
	private Context mContext;
	private AttributeSet mAttrSet;  
	private static final int AUTOSCALE_ARRAY_SIZE = 150;
	private static float TEXT_SZ_X_FIELD = (float) 0.05; // part the text of the sides
	private static float TEXT_SZ_Y_FIELD = (float)(1.0/14.0); 
	private static float TEXT_AXE_SIZE = (float) 0.8;
	private static float TEXT_INF_SIZE = (float) 0.9;
	private static final float TEXT_DN_FIELD = 1;
	private static final float TEXT_LT_FIELD = 1;
	private static final float TEXT_UP_FIELD = 2;
	private static final float TEXT_INF_POS1 = 0;
	/**
	 * Horizontal anchors of the header text fields, as fractions of the view width.
	 */
	private static final float TEXT_INF_POS2 = 0.36f;
	private static final float TEXT_INF_POS3 = 0.47f;
	private static final float TEXT_INF_POS4 = 0.51f;
	private static final float TEXT_INF_POS5 = 0.86f;
	private static final float TEXT_INF_POS6 = 0.99f;
	/**
	 * Receives every touch event forwarded from onTouchEvent.
	 */
	private final GestureDetector detector;
	private Typeface fontComic;
		
	public GraphFrequency(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mAttrSet = attrs;
		paint = new Paint();

		rDst = new Rect();
		rSrc = new Rect();

		bFirstDraw = true;
		reDrawBack = true;
		
		canvasHeight= 0;
		canvasWidth = 0;

		mCanvas = null;
		mBitmap = null;
		mImgBitmap = null;
		mBitmapPaint = null;
		
		xMin=0;
		yMin=0;
		xMax=10;
		yMax=10;
		
		
		// These fields are static, so constructing any instance resets the axis for all instances.
		yMinValue=0;
		yMaxValue=80;
		yStep=10;
		  
		// Single-entry placeholders. drawSpectrum and drawFrqChar need at least three entries, so
		// nothing is plotted until real arrays arrive.
		yValueLine = new float[1];
		yValueLine[0] = 50;
		yValueLineMax = new float[1];
		yValueLineMax[0] = -1000;
		yValueLineMin = new float[1];
		yValueLineMin[0] = 1000;
		xViewLineFrq = new float[1];
		xViewLineFrq[0] = 1010;

		workMode = WorkMode.DRAW_SPECTRUM;

		marker=0;
		
		totalLevel = 0;
		totalLevelMin = (float)1e3;
		totalLevelMax = 0;
		addCorrectionValue = 0;
		yShiftValue = 0;
		yExMaxValue = 0;
		yExMinValue = 0;
		autoScaleArrayMin = new float[AUTOSCALE_ARRAY_SIZE];
		autoScaleArrayMax = new float[AUTOSCALE_ARRAY_SIZE];
		autoScalePt = 0;	

		yMinValueCrnt = MIN_LEVEL;
		yMaxValueCrnt = MAX_LEVEL;
		permissionCalculate = false;

		MATH_LOG10_MIN_FREQUENCY = (float)Math.log10(MIN_FREQUENCY);
		rangeDivision = RangeDivision.OCTAVE_RANGE;	

		scaleTimeSec = 0;
		runTimeSec = 0;
		firstDate = true;

		TEXT_SZ_X_FIELD = (float) 0.05; // part the text of the sides
		TEXT_SZ_Y_FIELD = (float)(1.0/14.0); 
		TEXT_AXE_SIZE = (float) 0.8;
		TEXT_INF_SIZE = (float) 0.9;
		detector = new GestureDetector(context, new MyGestureListener());
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		// A size change since the last frame forces the bitmaps to be rebuilt at the new size.
		if (canvasWidth!=getWidth() || canvasHeight!=getHeight()) {
			bFirstDraw = true;
		}	

		if (bFirstDraw) {
			canvasWidth = getWidth();
			canvasHeight= getHeight();
	
			// Both bitmaps match the view size, so rSrc and rDst below cover the same area.
			mBitmap = Bitmap.createBitmap((int)canvasWidth, (int)canvasHeight, Bitmap.Config.ARGB_8888);
			mImgBitmap = Bitmap.createBitmap((int)canvasWidth, (int)canvasHeight, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	
			mImgCanvas = new Canvas(mImgBitmap);
	
			rSrc.left = 0;
			rSrc.top = 0;
			rSrc.right = mImgBitmap.getWidth();
			rSrc.bottom = mImgBitmap.getHeight();
	
			rDst.left = 0;
			rDst.top = 0;
			rDst.right = (int)canvasWidth;
			rDst.bottom = (int)canvasHeight;		
			
			bFirstDraw = false;
			// A new image bitmap is blank, so the grid must be painted again.
			reDrawBack = true;
		}
		if (reDrawBack) {
			mImgCanvas.drawColor(Color.BLACK);
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setStrokeWidth(1);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setTypeface(fontComic);
			paint.setColor(Color.GRAY);
			paint.setTextSize(canvasHeight/6);
			paint.setTextAlign(Align.CENTER);
			//Calculate size and  position the x axis
			if (canvasWidth/canvasHeight>1.7f) {
				TEXT_SZ_X_FIELD = (float) 0.05; // part the text of the sides
				TEXT_SZ_Y_FIELD = (float)(1.0/14.0); 
			}
			else {
				TEXT_SZ_X_FIELD = (float)0.05;   // part the text of the size
				TEXT_SZ_Y_FIELD = (float)(1.0/25.0); 
			}
			TEXT_AXE_SIZE = (float)0.8; 
			TEXT_INF_SIZE = (float)0.9;
			dX = (int) (canvasWidth * TEXT_SZ_X_FIELD);     //dX ,dY - size of text just space	
			dY = (int) (canvasHeight * TEXT_SZ_Y_FIELD);
			xMin =  TEXT_LT_FIELD*dX;         // space for left text bounds 
			// Calibration modes keep 2*dX on the right for the correction scale labels.
			if (workMode==WorkMode.DRAW_CALIBRATION_T || workMode==WorkMode.DRAW_CALIBRATION_AFC) {
				xMax = canvasWidth - TEXT_UP_FIELD*dX;
			}
			else {
				xMax = canvasWidth;       //xMin,xMax, yMin, yMax - boundary graph by pixels
			}
			// The top leaves two text rows plus 2 px for the header. For example, a 1400x700 view
			// gives dY=50, yMin=102 and yMax=650.
			yMin = 2 + TEXT_DN_FIELD*2*dY;    //xMin,xMax, yMin, yMax - boundary graph by pixels
			yMax = canvasHeight-TEXT_LT_FIELD*dY;     //yMin and yMax - Position Y axis
			// Pixels per dB. With yMin=102, yMax=650 and a 0..80 dB range, scaleY = 548/80 = 6.85.
			scaleY = (yMax-yMin)/(yMaxValue-yMinValue);  	// Calculate conversion ratio
			paint.setTextSize(dY*TEXT_AXE_SIZE);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(1);
			//Draw the axis y
			for (float y=yMin; y<=yMax; y+=yStep*scaleY)
				mImgCanvas.drawLine(xMin, y, xMax, y, paint);
			mImgCanvas.drawLine(xMin, yMax, xMax, yMax, paint);
			//Draw values of axis y
			float iy = (int)(yMax+0.7*dY/2-yStep*scaleY);
			float ix = xMin;
			paint.setTextAlign(Align.RIGHT);
			for (float i=yMinValue+yStep; i<yMaxValue; i+=yStep) {
				String str =  String.format("%d ", (int)i);
				DrawString(str, mImgCanvas,ix,iy);
				iy -= yStep*scaleY;
			}
			DrawString("dB  ", mImgCanvas,ix,iy);
		
			// Every mode except DRAW_OSCILL shares the log-frequency grid, which also sets scaleX
			// for the overlays.
			if (workMode == WorkMode.DRAW_FRQ_CHAR || workMode == WorkMode.DRAW_SPECTRUM ||
			   workMode == WorkMode.DRAW_SPECTRUM_HD || workMode == WorkMode.DRAW_CALIBRATION_T ||
			   workMode == WorkMode.DRAW_CALIBRATION_AFC) {
				drawBackFrequencyGraphX();
			}
			else if (workMode == WorkMode.DRAW_OSCILL) {
				drawBackTimeGraphX();
			}
			
			//Draw values of axis y color of correction line
			if (workMode==WorkMode.DRAW_CALIBRATION_T || workMode==WorkMode.DRAW_CALIBRATION_AFC)	{
				paint.setStrokeWidth(1);
				paint.setColor(getResources().getColor(R.color.correction_color));
				iy = (int)(yMax+0.7*dY/2-yStep*scaleY);
				ix = xMax+dX;
				paint.setTextAlign(Align.RIGHT);
				for (float i=MIN_CORRECTION+CALIBR_AFC_STEP; i<MAX_CORRECTION; i+=CALIBR_AFC_STEP) {
					String str =  String.format("%d", (int)i);
					DrawString(str, mImgCanvas,ix,iy);
					iy -= yStep*scaleY;
				}
			}
			// Baseline of the first header row.
			iy = (int) (TEXT_INF_SIZE*dY);
		
			//Print indication level interest line
			paint.setTextAlign(Align.LEFT);
			if (workMode != WorkMode.DRAW_FRQ_CHAR) {
				paint.setColor(Color.GREEN);
				String str = "Total level";
				DrawString(str, mImgCanvas, xMin+TEXT_INF_POS1*canvasWidth, iy);  //"Total level"
			}
			paint.setColor(Color.YELLOW);
			String str = "Select band";
			
			// Only DRAW_SPECTRUM_HD changes the label; the calibration branch assigns the default
			// text again.
			if (workMode == WorkMode.DRAW_SPECTRUM_HD) str = "Max level";  //"Max level" 
			else if (workMode==WorkMode.DRAW_CALIBRATION_T || workMode==WorkMode.DRAW_CALIBRATION_AFC)
				str = "Select band";
			DrawString(str, mImgCanvas,  TEXT_INF_POS4*canvasWidth, iy);
			
			if (workMode==WorkMode.DRAW_CALIBRATION_T || workMode==WorkMode.DRAW_CALIBRATION_AFC)	{
				paint.setTextAlign(Align.RIGHT);
				paint.setColor(Color.YELLOW);
				DrawString("Value", mImgCanvas,  TEXT_INF_POS5*canvasWidth, (int)(dY*TEXT_INF_SIZE));
				paint.setColor(getResources().getColor(R.color.correction_color));
				DrawString("Correction", mImgCanvas, TEXT_INF_POS5*canvasWidth, (int)(dY+dY*TEXT_INF_SIZE));
			}
			reDrawBack = false;
		}
		
		// Each frame starts from a fresh copy of the grid, which erases the previous curves and
		// numbers.
		mCanvas.drawBitmap(mImgBitmap, rSrc, rDst, mBitmapPaint);
		if (workMode == WorkMode.DRAW_FRQ_CHAR) {
			drawFrqChar();	
			drawSelectBandLevelInformation();	
		}
		else if (workMode == WorkMode.DRAW_SPECTRUM) {			
			drawSpectrum();
			drawTotalInformation();
			drawTotalMinMaxInformation();
			drawSelectBandLevelInformation();
			drawSelectBandMinMaxInformation();
		}
		else if (workMode == WorkMode.DRAW_SPECTRUM_HD) {			
			drawSpectrumHD();
			drawTotalInformation();
			drawTotalMinMaxInformation();
			drawMaxValueInformation();
		}
		else if (workMode == WorkMode.DRAW_CALIBRATION_T) {
			drawSpectrum();
			drawFrqUser();
			drawTotalInformation();
			drawCorrectionInformation();
		}
		else if (workMode == WorkMode.DRAW_CALIBRATION_AFC) {
			drawSpectrum();
			drawFrqUser();
			drawTotalInformation();
			drawCorrectionInformation();
		}
		else if (workMode == WorkMode.DRAW_OSCILL) {		
			drawOscill();
			drawTotalInformation();
			drawTotalMinMaxInformation();
		}	
		
		// Sends the finished frame to the screen canvas.
		canvas.save();
		canvas.drawBitmap( mBitmap, 0, 0,	mBitmapPaint);
		canvas.restore();
	}

	
	  //Print mark grid axis x 
	  private void drawBackFrequencyGraphX() {
			// Pixels per decade. With xMin=70 and xMax=1400 the three decades from 20 Hz to 20 kHz
			// give scaleX = 443.3, so 1000 Hz lands at 70 + 443.3*1.699 = 823.
			scaleX = (float)((xMax-xMin)/(Math.log10(MAX_FREQUENCY)-MATH_LOG10_MIN_FREQUENCY));
			int dxPt = 10;
			// Grid lines fall at 20..100 in steps of 10, then 200..1000, 2000..10000 and 20000.
			// The step grows tenfold after 100, 1000 and 10000.
			for (int fxPt=20; fxPt<=MAX_FREQUENCY; fxPt += dxPt) {
				int x = (int) (xMin + scaleX*(Math.log10(fxPt)-MATH_LOG10_MIN_FREQUENCY));
				mImgCanvas.drawLine(x, yMin, x, yMax, paint);
				if (fxPt==100 || fxPt==1000 || fxPt==10000) dxPt*=10;
			}
			
			paint.setTextAlign(Align.CENTER);
			dxPt = 10;
			// At 30, 300 and 3000 the loop jumps ahead by seven steps and widens the step. This
			// labels only 20, 100, 200, 1000, 2000 and 10000.
			for (int fxPt=20; fxPt<MAX_FREQUENCY; fxPt += dxPt) {
				if (fxPt==30) {
					fxPt += 7*dxPt;
					dxPt *= 10;
				}
				else if (fxPt==300) {
					fxPt += 7*dxPt;
					dxPt *= 10;
				}
				else if (fxPt==3000) {
					fxPt += 7*dxPt;
					dxPt *= 10;
				}
				int x = (int) (xMin+scaleX*(Math.log10(fxPt)-MATH_LOG10_MIN_FREQUENCY));				
				String str =  String.format("%d", fxPt);
				DrawString(str, mImgCanvas,x, yMax + dY - 2);
			}
			paint.setTextAlign(Align.RIGHT);
			DrawString(getResources().getString(R.string.Hz), mImgCanvas, xMax-5, yMax + dY - 2);
		}
	  	  
	  //For mode oscillogram
	  private void drawBackTimeGraphX() {
		    // Six lines divide the axis into five parts. The first five are labelled hh:mm:ss, for
		    // example 00:02:00 to 00:06:00 when runTimeSec=120 and scaleTimeSec=300. When
		    // scaleTimeSec is 0 nothing is drawn and scaleX keeps its old value.
		    paint.setTextAlign(Align.CENTER);
			if (scaleTimeSec!=0) {
				// Pixels per second, which drawOscill uses to place its points.
				scaleX = (xMax-xMin)/scaleTimeSec;
				int time = runTimeSec;
				for (int i=0; i<=AXE_X_NUM_TIME_POINT; i++) {
					//Draw the axis x
					int x = (int) (xMin + i*(xMax-xMin)/AXE_X_NUM_TIME_POINT);
					mImgCanvas.drawLine(x, yMin, x, yMax, paint);
					// Draw time values of axis x
					time = runTimeSec + scaleTimeSec*i/AXE_X_NUM_TIME_POINT;  
					if (i!=AXE_X_NUM_TIME_POINT) {
						int h = (time/3600);
						int m = (time%3600)/60;
						int s = time%60;
						String str =  String.format("%02d:%02d:%02d", h,m,s);
						DrawString(str, mImgCanvas,x, yMax + dY - 2);
					}
				}
			}
	  }

	
	 //Print information about the spectrum   
	 private void drawTotalInformation() {
			//Print common level
			paint.setColor(Color.GREEN);

			// Large right-aligned total level, two rows tall, ending at 36% of the width.
			paint.setTextAlign(Align.RIGHT);
			paint.setTextSize(2 * dY * TEXT_INF_SIZE);
			DrawString(String.format("%.1f dB",totalLevel), mCanvas,
			TEXT_INF_POS2*canvasWidth, (int) (2*dY * TEXT_INF_SIZE));
	 }

	 private void drawTotalMinMaxInformation() {
			//Max/min total level
			if (permissionCalculate) {
				//Print Max total level
				paint.setTextAlign(Align.RIGHT);
				paint.setTextSize(dY * TEXT_INF_SIZE);
				paint.setColor(getResources().getColor(R.color.level_max_color));
				DrawString(String.format(" %.1f dB",totalLevelMax),
				mCanvas, TEXT_INF_POS3*canvasWidth, (int) (dY *TEXT_INF_SIZE));
				//Print Min total level
				paint.setColor(getResources().getColor(R.color.level_min_color));
				DrawString(String.format(" %.1f dB",totalLevelMin),
				mCanvas, TEXT_INF_POS3*canvasWidth, (int) (dY+dY*TEXT_INF_SIZE));
			}
	 }
	 

	 private void drawMaxValueInformation() {
			//Print indication max level 
			paint.setTextSize(dY * TEXT_INF_SIZE);
			paint.setColor(Color.YELLOW);
			paint.setTextAlign(Align.LEFT);
			// Frequency of the strongest bin in the lower row, with its level in large text ending
			// at 86%.
			DrawString(String.format("%.0f Hz ",maxLevelFrequency),
			mCanvas, TEXT_INF_POS4*canvasWidth, (int) (dY+dY*TEXT_INF_SIZE));
			paint.setTextSize(2 * dY * TEXT_INF_SIZE);
			paint.setTextAlign(Align.RIGHT);
			DrawString(String.format("%.1f dB",maxLevel),mCanvas,
			TEXT_INF_POS5*canvasWidth, (int) (2*dY * TEXT_INF_SIZE));
	 }

	 
	 private void drawSelectBandMinMaxInformation() {
			// Level Max Min in band of frequency
			if (permissionCalculate) {
				//Print Max 
				paint.setTextSize(dY * TEXT_INF_SIZE);
				paint.setTextAlign(Align.RIGHT);
				paint.setColor(getResources().getColor(R.color.level_max_color));
				DrawString(String.format(" %.1f dB",yValueLineMax[marker]), 
						mCanvas, TEXT_INF_POS6*canvasWidth, (int)(dY*TEXT_INF_SIZE));
				//Print Min
				paint.setColor(getResources().getColor(R.color.level_min_color));
				DrawString(String.format(" %.1f dB",yValueLineMin[marker]),
				    mCanvas, TEXT_INF_POS6*canvasWidth, (int)(dY+dY*TEXT_INF_SIZE));	
			}
		}
	
	 private void drawSelectBandLevelInformation() {
			float level;
			// Octave mode sums the powers of bands marker-1..marker+1. For example, three 60 dB
			// bands give 10*log10(3e6) = 64.8 dB.
			if (rangeDivision==RangeDivision.OCTAVE3_RANGE)	level = yValueLine[marker];
			else level = (float)(10*Math.log10((Math.pow(10.0, yValueLine[marker-1]/10) + 
						 Math.pow(10.0, yValueLine[marker]/10) + 
						 Math.pow(10.0, yValueLine[marker+1]/10)))); 
			//Print markers 
			paint.setTextSize(dY * TEXT_INF_SIZE);
			paint.setColor(Color.YELLOW);
			paint.setTextAlign(Align.LEFT);
			DrawString(String.format("%.1f Hz ",xViewLineFrq[marker]),
			mCanvas, TEXT_INF_POS4*canvasWidth, (int) (dY+dY*TEXT_INF_SIZE));
			paint.setTextSize(2 * dY * TEXT_INF_SIZE);
			paint.setTextAlign(Align.RIGHT);
			DrawString(String.format("%.1f dB",level),mCanvas, TEXT_INF_POS5*canvasWidth,
					(int) (2*dY * TEXT_INF_SIZE));
	 }

	 
	 /**
	  * The correction shown includes the pending drag offset, so the number follows the finger
	  * before ACTION_UP.
	  */
	 private void drawCorrectionInformation() {
			//identifier value
			//Print markers
			paint.setTextSize(dY * TEXT_INF_SIZE);
			paint.setColor(Color.YELLOW);
			paint.setTextAlign(Align.LEFT);
			DrawString(String.format("%.1f Hz ",xViewLineFrq[marker]),
			mCanvas, TEXT_INF_POS4*canvasWidth, (int) (dY+dY*TEXT_INF_SIZE));
			//Print spectrum value
			paint.setTextAlign(Align.RIGHT);
			DrawString(String.format(" %.1f dB ",yValueLine[marker]),
			mCanvas, TEXT_INF_POS6*canvasWidth, (int) (dY*TEXT_INF_SIZE));
			//Print correction value
			paint.setColor(getResources().getColor(R.color.correction_color));
			DrawString(String.format(" %.1f dB ",yUserCorrection[marker]+addCorrectionValue),
			mCanvas, TEXT_INF_POS6*canvasWidth, (int) (dY+dY*TEXT_INF_SIZE));
	 }

	 
	 void drawFrqChar() {
		 if (yValueLine.length>=3) {
			 paint.setStrokeWidth(2);	
			 // Draw line
			 float y = yMax-scaleY*(yValueLine[0]-yMinValue);
			 float x = (float) (xMin + scaleX*(Math.log10(xViewLineFrq[0])-MATH_LOG10_MIN_FREQUENCY));
			 float xE=x, yE=y;
			 paint.setColor(Color.GREEN);	
			 mCanvas.drawCircle(x, y, 4, paint);
			 for (int i=1; i<yValueLine.length; i++) {
				 if (yValueLine[i]>yMaxValue) y = yMin;      //Draw points over the limit
				 else { 
					 if (yValueLine[i]<yMinValue) y = yMax;
					 else y = yMax-scaleY*(yValueLine[i]-yMinValue);
				 }
				 x = (float) (xMin + scaleX*(Math.log10(xViewLineFrq[i])-MATH_LOG10_MIN_FREQUENCY));
				 mCanvas.drawLine(xE, yE, x, y, paint);	
				 mCanvas.drawCircle(x, y, 4, paint);
				 xE=x; yE=y;
			 }
			 paint.setColor(Color.YELLOW);
			 // The yellow vertical line marks the selected band.
			 x = (float) (xMin + scaleX*(Math.log10(xViewLineFrq[marker])-MATH_LOG10_MIN_FREQUENCY));
			 mCanvas.drawLine(x, yMin, x, yMax, paint);	
		 }
	 }

	 
	 void drawFrqUser() {
		 if (yUserCorrection.length>=3) {
			 // Maps -30..50 dB onto the full plot height. With a 548 px plot that is 6.85 px per
			 // dB, so a correction of 0 sits 205.5 px above yMax.
			 float locScaleY = (yMax-yMin)/(MAX_CORRECTION-MIN_CORRECTION);
			 paint.setStrokeWidth(2);
			 // Draw line
			 float y = yMax-(yUserCorrection[0]-MIN_CORRECTION)*locScaleY;
			 float x = (float) (xMin + scaleX*(Math.log10(xViewLineFrq[0])-MATH_LOG10_MIN_FREQUENCY));
			 float xE=x, yE=y;
			 paint.setColor(getResources().getColor(R.color.correction_color));
			 if (yUserCorrection[0]==MAX_CORRECTION || yUserCorrection[0]==MIN_CORRECTION) paint.setColor(Color.RED);
			 mCanvas.drawCircle(x, y, 4, paint);
			 for (int i=1, rad=4; i<yUserCorrection.length; i++) {
				 if (yUserCorrection[i]>MAX_CORRECTION) y = yMin;      //Draw points over the limit
				 else { 
					 if (yUserCorrection[i]<MIN_CORRECTION) y = yMax;
					 else y = yMax-(yUserCorrection[i]-MIN_CORRECTION)*locScaleY;
				 }
				 x = (float) (xMin + scaleX*(Math.log10(xViewLineFrq[i])-MATH_LOG10_MIN_FREQUENCY));
				 // The colour is reset for each segment because the previous point may have
				 // switched the paint to red.
				 paint.setColor(getResources().getColor(R.color.correction_color));
				 mCanvas.drawLine(xE, yE, x, y, paint);
				 // Red color for critical points
				 if (yUserCorrection[i]==MAX_CORRECTION || yUserCorrection[i]==MIN_CORRECTION) paint.setColor(Color.RED);
				 rad = 4;
				 // Indices 1, 4, 7 and so on are the control points that calculateUserCorrection
				 // interpolates around, so they get larger dots.
				 if ((i-1)%3==0 || i==1) { //Larger radius point
					 rad = 7;
				 }
				 mCanvas.drawCircle(x, y, rad, paint);
				 xE=x; yE=y;
			 }
			 paint.setColor(Color.YELLOW);
			 x = (float) (xMin + scaleX*(Math.log10(xViewLineFrq[marker])-MATH_LOG10_MIN_FREQUENCY));
			 mCanvas.drawLine(x, yMin, x, yMax, paint);	
		 }	
	 }


	 void drawSpectrum() {
		 if (yValueLine.length>=3) {
			 paint.setStrokeWidth(2);
			 paint.setColor(Color.GREEN);
			 float level;
			 Rect r = new Rect();
			 int shiftFreqLine;
			 int divideFrq;
			 // In octave mode a bar covers three bands, edge i to edge i+3. Its extremes are
			 // stored at the group's centre index i+1, which is the index the marker uses.
			 if (rangeDivision==RangeDivision.OCTAVE3_RANGE) {
				 shiftFreqLine = 0; //Shift line for selection 3rd octave
				 divideFrq = 1;
			}
			 else {
				 divideFrq = 3;
			     shiftFreqLine = 1; //Shift line for selection 3rd octave and octave
			 }
			 //Draw the line octave 
			 for (int i=0; i<yValueLine.length-divideFrq; i+=divideFrq) {
				 if (rangeDivision==RangeDivision.OCTAVE3_RANGE) level = yValueLine[i];
				 else {
					 // Three powers are summed back into dB, so three equal levels add about 4.8
					 // dB.
					 level = (float)(10*Math.log10(Math.pow(10.0, yValueLine[i]/10) + 
							 Math.pow(10.0, yValueLine[i+1]/10) + 
							 Math.pow(10.0, yValueLine[i+2]/10)));
				 }
				 
				 // Extremes are tracked from the unclamped level and only on frames that are
				 // actually drawn.
				 if (permissionCalculate) {
					 if (yValueLineMin[i+shiftFreqLine] > level) yValueLineMin[i+shiftFreqLine] = level;
					 if (yValueLineMax[i+shiftFreqLine] < level) yValueLineMax[i+shiftFreqLine] = level;	
				 }
		
				 // The bar height is clamped to the visible range; the stored extremes are not.
				 if (level>yMaxValue) level = yMaxValue;
				 else { 
					 if (level<yMinValue) level = yMinValue;
				 }
				 paint.setColor(Color.GREEN);	
				 r.top = (int) (yMax-scaleY*(level-yMinValue));
				 // Bars are inset by 1 px on each side so neighbouring bars stay apart.
				 r. left = (int) (TEXT_LT_FIELD+xMin + scaleX*(Math.log10(xViewLimitLineFrq[i])-MATH_LOG10_MIN_FREQUENCY));
				 r. right = (int) (-TEXT_LT_FIELD+xMin + scaleX*(Math.log10(xViewLimitLineFrq[i+divideFrq])-MATH_LOG10_MIN_FREQUENCY));
				 r.bottom = (int)yMax;
				 mCanvas.drawRect(r, paint);
				 //Spectrum max level and level min
				 if (permissionCalculate && workMode!=WorkMode.DRAW_CALIBRATION_T && workMode!=WorkMode.DRAW_CALIBRATION_AFC) {
					 //Draw min value
					 paint.setColor(getResources().getColor(R.color.level_min_color));	
					 level = yValueLineMin[i+shiftFreqLine];
					 if (level>yMaxValue) level = yMaxValue;
					 else { 
						 if (level<yMinValue) level = yMinValue;
					 }
					 r.top = (int) (yMax-scaleY*(level-yMinValue));
					 // Min and max marks are 2 px bars across the band's width.
					 r.bottom = r.top+2;
					 mCanvas.drawRect(r, paint);
					 //Draw max value
					 paint.setColor(getResources().getColor(R.color.level_max_color));	
					 level = yValueLineMax[i+shiftFreqLine];
					 if (level>yMaxValue) level = yMaxValue;
					 else { 
						 if (level<yMinValue) level = yMinValue;
					 }
					 r.top = (int) (yMax-scaleY*(level-yMinValue));
					 r.bottom = r.top+2;
					 mCanvas.drawRect(r, paint);
				 }
			 }

			paint.setColor(Color.YELLOW);
			float x = (float) (xMin + scaleX*(Math.log10(xViewLineFrq[marker])-MATH_LOG10_MIN_FREQUENCY));
			mCanvas.drawLine(x, yMin, x, yMax, paint);	
		 }
	 }

	 void drawSpectrumHD() {
		 if (yValueHD==null || stepFrqHD<1) return;
		 paint.setStrokeWidth(2);
		 paint.setColor(Color.WHITE);
		 // First bin above 20 Hz. With a 10.77 Hz step, 20/10.77 truncates to 1, giving bin 2 at
		 // 21.5 Hz.
		 int minPt = (int) (MIN_FREQUENCY/stepFrqHD)+1; //point of 20 Hz
		 float freq = minPt*stepFrqHD;
		 int xPrev = (int) (1+xMin);
		 float maxCrnt = Float.NEGATIVE_INFINITY;
		 float yPrev = yMax;
		 int i=minPt;
		 while (i<yValueHD.length) {
			 // x is computed before freq advances, so it belongs to bin i.
			 float x = xMin + (float) (scaleX*(Math.log10(freq)-MATH_LOG10_MIN_FREQUENCY));
			 freq +=	stepFrqHD;	 
			 if (maxCrnt < yValueHD[i])	maxCrnt = yValueHD[i]; 
			 // Several bins can fall on one pixel column. The loop keeps their maximum and draws a
			 // segment only when x reaches a new whole pixel, so narrow peaks stay visible.
			 if (xPrev<(int)x) {
				float y = (int) (yMax-scaleY*(maxCrnt-yMinValue));
				if (x>=xMax) break;
				 if (y>yMax) y=yMax;
				 if (y<yMin) y=yMin;
				 // The first completed column starts the line instead of joining from the left
				 // edge. xMin holds a whole number, so this equality can match.
				 if (xPrev==(xMin+1)) {
					 xPrev = (int)x; 
					 yPrev=y;
				 }
				 mCanvas.drawLine(xPrev, yPrev, x, y, paint);
				 xPrev = (int)x;
				 yPrev=y;
				 maxCrnt = Float.NEGATIVE_INFINITY;
			 }
			 i++;
		 }

		 paint.setColor(Color.YELLOW);
		 // The marker follows the strongest frequency supplied by setExtraParameters.
		 float x = (float) (xMin + scaleX*(Math.log10(maxLevelFrequency)-MATH_LOG10_MIN_FREQUENCY));
		 mCanvas.drawLine(x, yMin, x, yMax, paint);	
	 }
	 
	 //Oscillogram
	 void drawOscill() {
		 // Without a time width there is no scaleX to place points with.
		 if (scaleTimeSec==0) return;
		 paint.setStrokeWidth(2);
		 paint.setColor(Color.GREEN);
		 float xE=0, yE=0, y;
		 // One point a second from runTimeSec at xMin to runTimeSec+scaleTimeSec at xMax.
		 for (int i=runTimeSec; i<=point && i<=runTimeSec+scaleTimeSec && i<ARRAY_SIZE_LEVEL_BY_TIME; i++) {
			 if (yTotalLevelTime[i]>yMaxValue) y = yMin;      //Draw points over the limit
			 else {
				 if (yTotalLevelTime[i]<yMinValue) y = yMax;
				 else y = yMax-scaleY*(yTotalLevelTime[i]-yMinValue);
			 }
			 float x = xMin + scaleX*(i-runTimeSec);
			 if (i>runTimeSec) mCanvas.drawLine(xE, yE, x, y, paint);
			 xE=x; yE=y;
		 }
	 }

	 
	  //Set max and min Y axis and line spacing 
	  public void setYproperties(float min, float max, float space) {
	      // Takes effect only after a grid rebuild, such as one from reDrawAll.
	      yMinValue = min;
	      yMaxValue = max;
	      yStep = space;
	  } 
      
	  //Set timeScale and runTime oscillogram
	  public void setTimeProperties(int timeScale, int runTime) {
	      // The axis labels change only at the next grid rebuild.
	      scaleTimeSec = timeScale;
	      runTimeSec = runTime;
	  } 
	  
	  //Set values for drawing lines
	  public static void setxViewLineFrq(float[] lineFrq,float[] limitLineFrq) {
		  // Keeps the caller's arrays and allocates matching level, extreme and correction arrays.
		  // Extremes start at 0 until resetValue fills them with infinities. drawSpectrum reads
		  // limitLineFrq as band edges up to index yValueLine.length-1.
		  xViewLineFrq = lineFrq;
		  yValueLine = new float[lineFrq.length]; 
		  yValueLineMax = new float[lineFrq.length]; 
		  yValueLineMin = new float[lineFrq.length]; 
		  yUserCorrection = new float[lineFrq.length]; 
		  for (int i=0; i<yUserCorrection.length; i++) {
			  yUserCorrection[i] = 0;
		  }
		  xViewLimitLineFrq = limitLineFrq;  //Frq limit for different divider of octave
	  }	  
     
	  public RangeDivision getRangeDivision() {
	        return rangeDivision;
	    }
	    
	 public void setRangeDivision(RangeDivision division) {
	 	rangeDivision = division;
	 	// Picks the marker again for the current frequency so it lands on an index valid for the
	 	// new division.
	 	marker = defineSelectLine(xViewLineFrq[marker]);
	 }

	 public WorkMode getWorkMode() {
	        return workMode;
	    }
	    
	 public void setWorkMode(WorkMode mode) {
	 	// Does not set reDrawBack, though the grid differs by mode; it is rebuilt once reDrawAll
	 	// or a size change requests it.
	 	workMode = mode;
	 }

	 public void setPermissionCalculate(boolean mode) {
	 	permissionCalculate = mode;
	 }
	 
	 public void setAutoScaleMode(boolean mode) {
	 	// Starts from the full -50..150 dB envelope.
	 	autoScale = mode;
	 	autoScaleMin = MIN_LEVEL;
		autoScaleMax = MAX_LEVEL;
	 }

	 public void setAutoScaleValues(float min, float max) {
	 	autoScaleMin = min;
	 	autoScaleMax = max;
	 }

	 public void autoScale()
	 {
		 // An infinite bound leaves the axis unchanged.
		 if ( autoScaleMax== Float.NEGATIVE_INFINITY ||  autoScaleMax== Float.POSITIVE_INFINITY ||
		    	autoScaleMin == Float.NEGATIVE_INFINITY || autoScaleMin == Float.POSITIVE_INFINITY) return;
		//calculate yMin and step	
		 float newStep = (autoScaleMax - autoScaleMin)/Y_NUM_STEP;
		 float newYMin = autoScaleMin - newStep;
		 if (newStep<=2) newStep = 2;
		 else if(newStep<=5) newStep = 5;
		 else if(newStep<=10) newStep = 10;
		 else if(newStep<=20) newStep = 20;
		 else newStep = 25;
		 // Java's % keeps the sign of the dividend, so a negative minimum rounds toward zero. For
		 // example, -13 becomes -10.
		 float tmp = (newYMin)%newStep;
		 newYMin -= tmp;
		 float newMaxValue = newYMin + newStep*Y_NUM_STEP;
		 // The view is invalidated only when the range or step actually changes.
		 if (newYMin!=yMinValue || newMaxValue!=yMaxValue || yStep!=newStep) {
			 setYproperties(newYMin, newMaxValue, newStep);
			 reDrawAll();
		 }
	}
	  
	  public void setyValueLine(float[] value) {
	    	// Keeps the caller's array. Its length must match xViewLineFrq, since drawing indexes
	    	// both together.
	    	yValueLine = value;
	  }

	  public void setyValueUserCorection(float[] value) {
		  yUserCorrection = value;
	  }
	  
	  public float[] getyValueUserCorection() {
		  return yUserCorrection;
	  }
	  
	  public void setySpectrumHD(float value[], float stepFrq) {
		  yValueHD = value;
		  stepFrqHD = stepFrq;
	  }
	  
	  /**
	   * Called once per data frame. It stores the header values, updates the auto-scale ring,
	   * records the time trace, and may rescale the axis.
	   */
	  public void setExtraParameters(float total, float totalMax, float totalMin,
			  		float max, float freqMax) {
		  totalLevel = total;
		  totalLevelMax = totalMax;
		  totalLevelMin = totalMin;
		  maxLevel = max;
		  maxLevelFrequency = freqMax;

		  boolean reScale = false;
		  if (workMode==WorkMode.DRAW_SPECTRUM) {
			  // The slot starts inverted, max at -50 and min at 150, so any level replaces it. In
			  // other modes the slot keeps its older values.
			  autoScaleArrayMax[autoScalePt] = MIN_LEVEL;
			  autoScaleArrayMin[autoScalePt] = MAX_LEVEL;
			  if (yValueLine!=null) {
				  for (int i=0; i<yValueLine.length; i++) {
					  if (autoScaleArrayMax[autoScalePt] < yValueLine[i]) autoScaleArrayMax[autoScalePt] = yValueLine[i];
					  if (autoScaleArrayMin[autoScalePt] > yValueLine[i]) autoScaleArrayMin[autoScalePt] = yValueLine[i];
				  }
			  }
		   }
		   else if (workMode==WorkMode.DRAW_SPECTRUM_HD) {
			  autoScaleArrayMax[autoScalePt] = MIN_LEVEL;
			  autoScaleArrayMin[autoScalePt] = MAX_LEVEL;
			  if (yValueHD!=null) {
				  for (int i=0; i<yValueHD.length; i++) {
					  if (autoScaleArrayMax[autoScalePt] < yValueHD[i]) autoScaleArrayMax[autoScalePt] = yValueHD[i];
				      if (autoScaleArrayMin[autoScalePt] > yValueHD[i]) autoScaleArrayMin[autoScalePt] = yValueHD[i];
				  }
			  }
		  }
		  // If this frame leaves the visible range, the pointer jumps to the end so the envelope
		  // is recomputed now instead of after a full ring.
		  if (yMinValue > autoScaleArrayMin[autoScalePt] || yMaxValue < autoScaleArrayMax[autoScalePt]) {
			  autoScalePt = AUTOSCALE_ARRAY_SIZE;
		  }
		  autoScalePt++;
		  // Every 150 frames, or at once after the jump above, the envelope is rebuilt from all
		  // slots and a rescale is requested.
		  if (autoScalePt>=AUTOSCALE_ARRAY_SIZE) {
			  autoScaleMin = MAX_LEVEL;
			  autoScaleMax = MIN_LEVEL;
			  autoScalePt = 0;
			  do
			  {
				  if (autoScaleMax  < autoScaleArrayMax[autoScalePt]) autoScaleMax = autoScaleArrayMax[autoScalePt];
				  if (autoScaleMin  > autoScaleArrayMin[autoScalePt]) autoScaleMin = autoScaleArrayMin[autoScalePt];
			  } while (++autoScalePt<AUTOSCALE_ARRAY_SIZE);
			  autoScalePt = 0;
			  reScale = true;
		  }
			
		  // Level in time keeps the latest total of each second since the clock started, up to one hour.
		  if (workMode==WorkMode.DRAW_OSCILL && point<ARRAY_SIZE_LEVEL_BY_TIME) {
			  if (firstDate) {
				  dateCrnt = new Date();
				  firstDate = false;
			  }
			  // Seconds since the first sample. A new sample in the same second overwrites the
			  // entry for that second.
			  point = (int)((new Date().getTime()-dateCrnt.getTime())/1000);
			  if (point<ARRAY_SIZE_LEVEL_BY_TIME) yTotalLevelTime[point] = total;
			  // Past the end of the time axis the axis moves on by its own width.
			  if (scaleTimeSec>0 && point>runTimeSec+scaleTimeSec) {
				  runTimeSec += scaleTimeSec;
				  reDrawBack = true;
			  }
		  }

		  // Keeps the envelope inside the allowed -50..150 dB levels.
		  if (autoScaleMax > MAX_LEVEL) autoScaleMax = MAX_LEVEL;
		  if (autoScaleMin < MIN_LEVEL) autoScaleMin = MIN_LEVEL;
		  if (reScale && autoScale) autoScale();

	  }

	  
	  /**
	   * Draws with the current paint and returns the text bounds placed on the canvas.
	   * getTextBounds gives a box relative to the baseline, with a negative top, so it is shifted
	   * by the anchor and the alignment. The measured right edge is used as the text width.
	   */
	  Rect DrawString(String s, Canvas c, float x, float y) {
			Rect rect = new Rect();
			paint.getTextBounds(s, 0, s.length(), rect);
			rect.left = (int)x;
			if (paint.getTextAlign()==Align.RIGHT) rect.left = rect.left - rect.right; 
			else if (paint.getTextAlign()==Align.CENTER) rect.left = rect.left - (rect.right/2); 
			rect.bottom = (int)y; 
			rect.top = rect.top + rect.bottom;	 
			rect.right = rect.right + rect.left;
			c.drawText(s, x, y, paint);
			return rect;
		}

	  private class MyGestureListener extends GestureDetector.SimpleOnGestureListener { 
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The frequency characteristic has no drag actions.
				if (workMode == WorkMode.DRAW_FRQ_CHAR) return false;
			    if (workMode == WorkMode.DRAW_CALIBRATION_T) {
			    	// The value is measured from the down event, so it is the total offset of the
			    	// drag. One fifth of the plot height equals 1 dB, and dragging up is positive.
			    	// It is only committed on ACTION_UP; until then it is limited so that every
			    	// point stays within -30..50 dB.
			    	addCorrectionValue = (e1.getY()-e2.getY())/((yMax-yMin)/5);
			    	for (int i=0; i<yUserCorrection.length; i++) {
			    		if (yUserCorrection[i] + addCorrectionValue > MAX_CORRECTION) {
			    			addCorrectionValue = MAX_CORRECTION - yUserCorrection[i];  
			    		} 
					  
			    		if (yUserCorrection[i] + addCorrectionValue < MIN_CORRECTION) { 
			    			addCorrectionValue = MIN_CORRECTION - yUserCorrection[i];  
			    		}
			    	}
			    	// Re-derives the neighbour values from the current control points; the pending
			    	// offset is not included yet.
			    	yUserCorrection = calculateUserCorrection(yUserCorrection);
			    }
			    else if (workMode== WorkMode.DRAW_CALIBRATION_AFC) {
			    	// Same drag mapping as above. Only the selected point moves, limited so it
			    	// stays within -30..50 dB.
			    	addCorrectionValue = (e1.getY()-e2.getY())/((yMax-yMin)/5);
			    	if (yUserCorrection[marker] + addCorrectionValue > CALIBR_AFC_MAX_LEVEL) { 
			    		addCorrectionValue = CALIBR_AFC_MAX_LEVEL-yUserCorrection[marker];
			    	} 
					  
			    	if (yUserCorrection[marker] + addCorrectionValue < CALIBR_AFC_MIN_LEVEL) {
			    		addCorrectionValue = CALIBR_AFC_MIN_LEVEL - yUserCorrection[marker]; 
			    	}
			    	yUserCorrection = calculateUserCorrection(yUserCorrection);
			    }
			    else {
			        // The drag is counted in whole grid steps, rounded down. Dragging up lowers
			        // the range. With yStep 10 and 68.5 px per step, a 150 px upward drag gives 2
			        // steps, moving 0..80 to -20..60.
			        yShiftValue = (float)Math.floor((double)(e1.getY()-e2.getY())/(scaleY*yStep));
			        if (yStep*yShiftValue>=0) {
			            float fTmp = yExMinValue-yStep*yShiftValue;
			            // The shift stops at -50 dB, keeping eight steps above it.
			            if (fTmp < MIN_LEVEL) {
			                yMinValue = MIN_LEVEL;
			                yMaxValue = yMinValue + Y_NUM_STEP*yStep;
			            }
			            else {
			                yMinValue = yExMinValue-yStep*yShiftValue;
			                yMaxValue = yExMaxValue-yStep*yShiftValue;	          
			            }          
			        }
			        else {
			            // The shift stops at 150 dB, keeping eight steps below it.
			            if (yExMaxValue - yStep*yShiftValue > MAX_LEVEL) {
			                yMaxValue = MAX_LEVEL;
			                yMinValue = yMaxValue - Y_NUM_STEP*yStep;
			            }
			            else {
			                yMinValue = yExMinValue-yStep*yShiftValue;
			                yMaxValue = yExMaxValue-yStep*yShiftValue;	            	
			            }
			        }
			        reDrawBack = true;  	
			    }
		    invalidate();
		    return true;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (workMode == WorkMode.DRAW_FRQ_CHAR) return false;
				// Tapping left of the plot runs auto-scale. Inside the plot, the lower half makes
				// the step coarser (2, 5, 10, 25) and the upper half makes it finer. The minimum
				// stays fixed and the maximum follows as eight steps above it.
				if (e.getX()<xMin) autoScale();
				else if (e.getX()<xMax) {
					if (e.getY() > yMin + (yMax-yMin)/2) {
						if (yStep <= 2) yStep = 5;
						else if (yStep <= 5) yStep = 10;
						else   yStep = 25;
						yMaxValue = yMinValue + yStep * Y_NUM_STEP;
					}
					else {
						if (yStep > 10) yStep = 10;
						else if (yStep > 5) yStep = 5;
						else yStep = 2;
						yMaxValue = yMinValue + yStep * Y_NUM_STEP; 	
					}
				}
				else if (e.getX()>xMax && workMode == WorkMode.DRAW_CALIBRATION_T) { 
					addCorrectionValue = 0;
					for (int i=0; i<yUserCorrection.length; i++) {
						yUserCorrection[i] = 0; 
					}
				}
				else if (e.getX()>xMax &&  workMode == WorkMode.DRAW_CALIBRATION_AFC) {
					addCorrectionValue = 0;
					yUserCorrection[marker] =0;
				}
				reDrawBack = true;
				invalidate();
				return true;
			}
	  }

		/**
		 * Returns the first band index whose frequency is at or above frq, stepping one band at a
		 * time. In calibration and octave modes only indices 1, 4, 7 … are returned, and in octave
		 * mode the result stays at or below length-5, so the octave's bands marker-1 to marker+1
		 * are valid indices. If nothing matches, the upper bound is returned.
		 */
		private int defineSelectLine(float frq) {
			int min = 0;
			int max = 0;
			int divideFrq=1;
			int shiftFreqLine=0;
			if (workMode==WorkMode.DRAW_CALIBRATION_AFC || workMode==WorkMode.DRAW_CALIBRATION_T) {
				min = 1;
				max = xViewLineFrq.length-2;
				divideFrq = 3;
				shiftFreqLine=1;
			}
			else {
				if (rangeDivision==RangeDivision.OCTAVE3_RANGE) {
					min = 0;
					max = xViewLineFrq.length-2;
					divideFrq = 1;
				}
				else {
					min = 1;
					max = xViewLineFrq.length-5;
					divideFrq = 3;
					shiftFreqLine=0;
				}
			}

			// In calibration modes each group is tested against the band after it. For example, a
			// frequency above xViewLineFrq[2] and at or below xViewLineFrq[5] returns 4.
			for (int i=min; i<max; i+=divideFrq) {
				if (frq<=xViewLineFrq[i+shiftFreqLine]) return i;
			}
			return max;
		}

		public void reDrawAll() {
			// Forces a grid rebuild as well as a redraw.
			reDrawBack = true;
			invalidate();
		}

		public void resetValue() {
			// Extremes start at infinity so the first drawn level replaces them. Zeroing
			// yValueLine also clears the array a caller passed to setyValueLine.
			yValueLineMax = new float[yValueLine.length];
			yValueLineMin = new float[yValueLine.length];
			for (int i=0; i<yValueLine.length; i++) {
				yValueLine[i] = 0;
				yValueLineMin[i]= Float.POSITIVE_INFINITY;
				yValueLineMax[i]= Float.NEGATIVE_INFINITY;
			}	
			totalLevel = 0;
			totalLevelMax = Float.NEGATIVE_INFINITY;
			totalLevelMin = Float.POSITIVE_INFINITY;	
			maxLevel = 0;
			maxLevelFrequency = 0;

			for (int i=0; i<yTotalLevelTime.length; i++) {
				yTotalLevelTime[i] = 0;
			}
			// Restarts the time trace. The next oscillogram sample takes a new start time.
			point = 0;
			firstDate = true;
			runTimeSec = 0;
			autoScaleMax = MAX_LEVEL;
			autoScaleMin = MIN_LEVEL;
			autoScalePt = 0;

			// Tracking stays off until setPermissionCalculate turns it on again.
			permissionCalculate = false;
		}

		/**
		 * Smooths the correction curve in place and returns the same array. Indices 1, 4, ..., 28
		 * are control points, and each neighbour is set one third of the way toward the next
		 * control point. A non-empty array needs at least 30 entries.
		 */
		public float[] calculateUserCorrection(float src[]) {
	        if (src.length!=0) {
	        	for (int point=1; point<30; point+=3) {
	        		// The end points copy their control point, so index 0 equals index 1 and index
	        		// 29 equals index 28.
	        		if (point==1) {
	        			float dxNext0 = (src[point+3]-src[point])/3;
	        			src[point-1] = src[point];
	        			src[point+1] = src[point] + dxNext0;
	        		}
	        		else if (point==28) {
	        			float dxPrev0 = (src[point]-src[point-3])/3;
	        			src[point-1] = src[point]-dxPrev0;
	        			src[point+1] = src[point];
	        		}
	        		else {
	        			float dxPrev0 = (src[point]-src[point-3])/3;
	        			float dxNext0 = (src[point+3]-src[point])/3;
	        			float kP, kN; //coefficient of multiplication step
	        			// On a run where both sides rise or fall, neighbours lie on straight
	        			// lines. At a peak, a valley or a flat side, half the slope is used. For
	        			// example, control values 0, 6, 0 give neighbours 5 and 5 around the 6.
	        			if (dxPrev0*dxNext0>0) { 
	        				kP = 1;
	        				kN = 1;
	        			}
	        			else {  
	        				kP = (float)0.5;
	        				kN = (float)0.5;
	        			}
	        			src[point-1] = src[point]-dxPrev0*kP;
	        			src[point+1] = src[point]+dxNext0*kN;
	        		}
	        	}
	        }
	        return src;
	    }
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The axis snapshot and pending offset must be set before the detector sees the drag,
			// because onScroll measures from them.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				yShiftValue = 0;
				addCorrectionValue = 0;
				yExMaxValue = yMaxValue;
				yExMinValue = yMinValue;

			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				yShiftValue = 0;

				// Applies the whole-curve offset, clamps each point to -30..50 dB, and re-derives
				// the neighbours.
				if (workMode==WorkMode.DRAW_CALIBRATION_T) {
					for (int i=0; i<yUserCorrection.length; i++) {
						yUserCorrection[i] += addCorrectionValue;
						if (yUserCorrection[i]>MAX_CORRECTION) {
							yUserCorrection[i] = MAX_CORRECTION;
						} 		  
						if (yUserCorrection[i] < MIN_CORRECTION) {
							yUserCorrection[i] = MIN_CORRECTION;
						}
					}
					yUserCorrection = calculateUserCorrection(yUserCorrection);
				}
				else if (workMode==WorkMode.DRAW_CALIBRATION_AFC) {
					// onScroll has already limited this offset to the AFC range.
					yUserCorrection[marker] =  yUserCorrection[marker] + addCorrectionValue;
					//Modifying adjacent values
					yUserCorrection = calculateUserCorrection(yUserCorrection);
				}
				// Clearing the offset keeps the header from adding it twice after it is applied.
				addCorrectionValue = 0; 
				reDrawBack = true;
			}
			detector.onTouchEvent(event);
			float xEvent = event.getX();
			if (xEvent>xMin && xEvent<xMax) {  //Ignore events out parameters graph
				// Inverse of the log mapping. With scaleX 443.3, x=823 gives 10^(1.301+1.699) =
				// 1000 Hz. Every event inside the plot, including moves, selects a band.
				float frq = (float) Math.pow(10, MATH_LOG10_MIN_FREQUENCY + (xEvent - xMin)/scaleX);
				marker = defineSelectLine(frq);
			}
			invalidate();
			return true;
		}
}
