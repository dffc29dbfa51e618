/*
 * Draws a bitmap progress bar as a custom view. The background bitmap is stretched to the view's
 * full width and centred vertically, keeping its aspect ratio. The foreground bitmap is then
 * cropped to the progressP fraction and drawn over it, and an optional icon is drawn last.
 * Attributes are read once in the constructor, and setProgress changes the fraction and redraws.
 * ImageCrop stores the fill's right edge in curX, which drawProgressIcon reads, so the draw order
 * in onDraw matters.
 */
package com.lanrarex.kr;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class MyProgress extends View {

	/**
	 * Decoded in init from the styled attributes, or from the default drawables when these are
	 * unset.
	 */
	private Bitmap mProgressBitmap;
	private Bitmap mBackBitmap;
	// 默认宽度
	private int width = 0;

	// 默认高度
	private int height = 0;
	
	private int max = 100;
	private int orientation;
	private int res_bg;
	private int res_progress;
	/**
	 * The fill fraction; the constructor does not clamp it, while setProgress caps it at 1, e.g.
	 * value 50 and max 100 give 0.5.
	 */
	private float progressP = 0;

	/**
	 * Half sizes of the icon box in pixels, so the icon fills 100 by 108.
	 */
	private int halfProgressWidth = 50;

	private int halfProgressHeight = 54;

	private Drawable leftArrow,rightArrow;

	private Drawable progressIcon;

	/**
	 * Right edge of the drawn fill, written by ImageCrop and read by drawProgressIcon.
	 */
	private int curX;
	
	private static final BitmapFactory.Options options = new BitmapFactory.Options();

	    static {
	        options.inPreferredConfig = Bitmap.Config. RGB_565;
	    }
	    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}
	
	public MyProgress(Context context) {
		this(context, null);
	}
	
	public MyProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MyProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyProgress, defStyle, 0);
		res_bg = ta.getResourceId(R.styleable.MyProgress_progressBackground, 0);
		res_progress = ta.getResourceId(R.styleable.MyProgress_progressImage, 0);
		orientation = ta.getInteger(R.styleable.MyProgress_progressOrientation, 0);
		max = ta.getInteger(R.styleable.MyProgress_progressMax, 100);
		// Multiplying by 1f makes the division floating point; value 30 with max 60 gives 0.5
		// instead of 0.
		progressP = 1f*ta.getInteger(R.styleable.MyProgress_progressValue, 100)/max;
		progressIcon = ta.getDrawable(R.styleable.MyProgress_progressIcon);
		ta.recycle();
		init();
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int width = mBackBitmap.getWidth();
		int height = mBackBitmap.getHeight();
		int fullwidth = getWidth();
		int fullheight = getHeight();
		
		Rect srcRect  = new Rect();
		Rect destRect = new Rect();
	    srcRect.left  = 0;
	    srcRect.top = 0;
	    srcRect.bottom = height;
	    srcRect.right = width;
	    destRect.left = 0;
	    destRect.right = fullwidth;
	    // p is the bitmap height scaled to the view width; e.g. a 400x20 bitmap in an 800 px view
	    // gives p 40, and a 60 px tall view gets top 10 and bottom 50.
	    float p = (height+0f)/(width)*fullwidth;
	    destRect.top = (int)( fullheight- p )/2;
	    destRect.bottom = (int)(fullheight+p)/2;
		canvas.drawBitmap(mBackBitmap, srcRect, destRect, null);//显示进度条背景
		// The fill is drawn after the background so it covers it, and before the icon so curX is
		// current.
		ImageCrop( canvas,mProgressBitmap, progressP);//按照进度显示进度条
		drawProgressIcon( canvas);
	}

	private void drawProgressIcon(Canvas canvas) {
		if(progressIcon!=null){
			// The icon box is centred on the fill's right edge and on the view's vertical middle.
			progressIcon.setBounds(curX-halfProgressWidth,getHeight()/2-halfProgressHeight,curX+halfProgressWidth,getHeight()/2+halfProgressHeight);
			progressIcon.draw(canvas);
		}
	}

	private void init() {
		// A resource id of 0 means the attribute was not set.
		if(res_progress!=0){
			mProgressBitmap = BitmapFactory.decodeResource(getResources(), res_progress);
		}else{
			mProgressBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tsgxjdu);
		}
		if(res_bg!=0){
			mBackBitmap = BitmapFactory.decodeResource(getResources(), res_bg);
		}else{
			mBackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tsgxjddchen);
		}
		width = mProgressBitmap.getWidth();
		height = mProgressBitmap.getHeight();
	}

	
	public void setProgress(int progress){
		progressP = 1f*progress/max;
		// Values above 1 are capped; negative ones pass through unchanged.
		progressP = progressP>1f?1:progressP;
		invalidate();
	}
    
    //图片裁剪
    public void ImageCrop(Canvas canvas,Bitmap bmp,float progress){
          int width = bmp.getWidth();
          int height = bmp.getHeight();
          int fullwidth = getWidth();
          int fullheight = getHeight();
          // Only orientation 0 crops; any other value draws the whole bitmap.
          if(orientation ==0){//水平方向
          	// Source and destination are cropped by the same fraction; e.g. 400 px and 0.25 give
          	// 100 source px drawn into 200 of an 800 px view, so p keeps the background's height.
          	width = (int) (width * progress);
          	fullwidth = (int) (fullwidth * progress);
          }
          Rect srcRect  = new Rect();
          Rect destRect = new Rect();
          srcRect.left  = 0;
          srcRect.top = 0;
          srcRect.bottom = height;
          srcRect.right = width;
          destRect.left = 0;
          destRect.right = fullwidth;
          float p = (height+0f)/(width)*fullwidth;
          destRect.top = (int)( fullheight- p )/2;
          destRect.bottom = (int)(fullheight+p)/2;
          curX = fullwidth;
		  canvas.drawBitmap(bmp, srcRect, destRect, null);//显示进度条
    }

}
