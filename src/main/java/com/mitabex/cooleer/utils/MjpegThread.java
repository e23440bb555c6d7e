/*
 * Decodes JPEG frames handed in through drawBitmap on a worker thread and turns each into a
 * display bitmap, then hands it to the OnMjpegListener. Frames go into a small bounded queue that
 * drops the oldest frame when full; run() takes them one at a time. Each frame passes through an
 * optional focus zoom, a centre square crop, rotations, flips, a circular mask in display mode 0
 * and a final 90 degree turn. While the VideoModel is recording, frames are also scaled to a
 * square size, converted to YUV on a thread pool, and fed to the encoder at a fixed rate by a
 * Timer. Call release() to end the loop.
 */
package com.mitabex.cooleer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.mitabex.cooleer.interfaces.OnMjpegListener;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class MjpegThread extends Thread{

	private final static String tag="MjpegThread";
	private Context mContext;

	private OnMjpegListener mOnMjpegListener;
	private static BitmapFactory.Options bitmapOptions;

	private int streamType = 1;
	private int displayMode = 0;

	private boolean isRotate = false;
	private boolean isRotate270 = false;
	private boolean isShrink = false;

	/**
	 * Holds at most 4 frames in practice, because addData removes one as soon as only one slot is
	 * left.
	 */
	private final LinkedBlockingQueue<byte[]> mBufList =
			new LinkedBlockingQueue<byte[]>(5);

	private int jWidth,jHeight;
	private int fps = 20;

	/**
	 * Volatile because addData reads it on the producer thread to decide whether the worker needs
	 * a notify.
	 */
	private volatile boolean isWaiting = false;
	private boolean isVideoThreadRunning = false;
	private boolean isSavePicture = false;
	private boolean is1600=false;
	private String photoPath = "";
	private Paint paint;

	private VideoModel videoModel;
	private ExecutorService cachedThreadPool= Executors.newCachedThreadPool();
	private Timer timer;
	private volatile byte[] yuv42sp;
	private int[] argb;
	private int fakeWidth,fakeHeight;
	/**
	 * Ordering counters for encode tasks: each task takes a start ticket from encodeTime and
	 * publishes its YUV only if its finish count from encodeEnd is not past that ticket. If task B
	 * (ticket 3) finishes before task A (ticket 2), B publishes with encodeEnd 2, then A gets 3 >
	 * 2 and is dropped, so an older frame never replaces a newer one.
	 */
	private final AtomicInteger encodeTime=new AtomicInteger(1),encodeEnd=new AtomicInteger(1);
	private boolean isTurnBitmap;
	private boolean isVerticalMirror,isMirror;
	private float rotateAngle = 0;
	private int focusScale = 0;

	public MjpegThread(Context context) {
		this.mContext=context;
		// The options are static, so every new instance replaces the ones that all instances
		// decode with.
		bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bitmapOptions.inPurgeable = true;
	}

	public void setOnMjpegListener(OnMjpegListener listener) {
		mOnMjpegListener = listener;
	}

	public boolean isRotate() {
		return isRotate;
	}

	public void setRotate(boolean rotate) {
		isRotate = rotate;
	}

	public boolean isRotate270() {
		return isRotate270;
	}

	public void setRotate270(boolean rotate270) {
		isRotate270 = rotate270;
	}

	public void setShrink(boolean shrink) {
		isShrink = shrink;
	}

	public void setStreamType(int streamType) {
		this.streamType = streamType;
	}

	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	public void setIs1600(boolean is1600) {
		this.is1600 = is1600;
	}

	public void savePicture(String saveFilePath) {
		// A request made while an earlier save is still pending is ignored; run() clears the flag
		// once it has saved a frame.
		if(isSavePicture){
			
			return;
		}
		photoPath = saveFilePath;
		isSavePicture = true;
	}

	public boolean isSavePicture(){
		return isSavePicture;
	}

	public void setTurnBitmap(boolean turnBitmap) {
		isTurnBitmap = turnBitmap;
	}

	public void setVerticalMirror(){
		// Each call toggles the flag; run() applies it as a left-right flip.
		isVerticalMirror = !isVerticalMirror;
	}

	public void setMirror(){
		isMirror = !isMirror;
	}

	public boolean isMirror(){
		return isMirror;
	}

	public void setModel(VideoModel videoModel) {
		this.videoModel = videoModel;
	}

	public boolean getTurnBitmap() {
		return isTurnBitmap;
	}

	public int getMjpegWidth(){
		return jWidth;
	}

	public int getMjpegHeight(){
		return jHeight;
	}

	public void setFocusScale(int focusScale) {
		this.focusScale = focusScale;
	}

	public void setRotate(float angle) {
		rotateAngle = angle;
	}

	public void drawBitmap(byte[] jpegData) {
		addData(jpegData);
	}

	/**
	 * 添加Bitmap到缓冲区
	 *
	 * @param jpegData
	 */
	void addData(byte[] jpegData) {
		// With size 4 the remaining capacity is 1, so one old frame is dropped before the put and
		// the queue goes back to 4.
		if (mBufList.remainingCapacity() <=  1) {
			// 缓冲区已满，丢弃老的数据
			mBufList.poll();
		}
		try {
			mBufList.put(jpegData);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// notify needs the queue's monitor; it is only sent when the worker has said it is about
		// to wait.
		if (isWaiting) {
			synchronized (mBufList) {
				mBufList.notify();
			}
		}
	}

	@Override
	public void run() {
		super.run();

		isVideoThreadRunning = true;
		// The worker holds the queue monitor for the whole loop; wait() gives it up so addData and
		// release can enter and notify.
		synchronized (mBufList) {
			while (isVideoThreadRunning) {

				if (mBufList.isEmpty()) {
					try {
						isWaiting = true;
						// Checking again after setting isWaiting covers a frame added before the
						// producer could see the flag, which would otherwise get no notify.
						if (mBufList.isEmpty()) mBufList.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Going back to the loop test lets the notify from release end the loop.
					continue;
				}

				isWaiting = false;

				byte[] jpegData = mBufList.remove();
				Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length,bitmapOptions);
				if (bitmap == null) {// 跳过无法解码的帧
					continue;
				}
				// The decoded size, taken before any crop; the square test below uses it.
				jWidth = bitmap.getWidth();
				jHeight = bitmap.getHeight();

				int bgwidth = 0;
				int bgheight = 0;
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				boolean isZoom = false;

				// focusScale is a percentage trimmed from each side. For a 640x480 frame at 20:
				// paddingX = 64, paddingY = 48, and the kept centre is 512x384.
				if (focusScale > 1){
					float scale = focusScale / 100f;
					int paddingX = (int)((w / 2) * scale);
					int paddingY = (int)((h / 2) * scale);
					int focusW = (w / 2 - paddingX) * 2;
					int focusH = (h / 2 - paddingY) * 2;

					paddingX = paddingX > 0 ? paddingX : 0;
					paddingX = (paddingX >= w - focusW ? w - focusW : paddingX);

					paddingY = paddingY > 0 ? paddingY : 0;
					paddingY = (paddingY >= h - focusH ? h - focusH : paddingY);

					isZoom = true;
					bitmap = Bitmap.createBitmap(bitmap, paddingX, paddingY, focusW, focusH);
					w = focusW;
					h = focusH;
				}

				if(jWidth!=jHeight){//如果不是正方形
					bitmap= ImageCrop(bitmap, false);
					w=bitmap.getWidth();
					h=bitmap.getHeight();
				}
				// bgwidth/bgheight record the rotated size so the circle step can take its centre.
				if (rotateAngle != 0 && displayMode == 0) {
					bitmap = BitmapUtil.rotateBitmap(rotateAngle, bitmap);
					Dbug.i(tag,"jpeg is rotate :" + rotateAngle);

					bgwidth = bitmap.getWidth();
					bgheight = bitmap.getHeight();
				}

				if(isRotate){
				  bitmap= BitmapUtil.rotateBitmap(90, bitmap);
				}

				if (isRotate270){
					bitmap = BitmapUtil.rotateBitmap(270, bitmap);
				}

				if(isMirror){//上下翻转
					Matrix matrix = new Matrix();
					matrix.postScale(1, -1); //镜像垂直翻转
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); //翻转的图片
				}

				if(isVerticalMirror){//左右翻转
					Matrix matrix = new Matrix();
					matrix.postScale(-1, 1);   //镜像水平翻转
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); //翻转的图片
				}

				if(displayMode==0){//圆形裁剪画面
					Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bmp);
					paint = new Paint();
					paint.setAntiAlias(true);         // 设置画笔的锯齿效果
					paint.setFilterBitmap(true); //抗锯齿
					paint.setColor(Color.BLACK);
					int radius,width,height;
					// For the square bitmaps made by the crop above, both branches give the same
					// rectangle.
					if(w>h){
						radius=h/2;
						width=w;
						height=h;
					}else{
						radius=w/2;
						width=h;
						height=w;
					}
					Rect r = new Rect(0, 0, width, height);
					Rect srcRect = r;
					// If rotation made the bitmap 680 wide and w is 480, the source starts at x =
					// 100, taking the middle 480 pixels.
					if (bgwidth != 0 && bgheight != 0) {
						// 旋转后的图取中间部分
						int w1 = bgwidth - w;
						int h1 = bgheight - h;
						int pl1 = w1 / 2;
						int pt1 = h1 / 2;
						srcRect = new Rect(pl1, pt1, pl1 + w, pt1 + h);
					}
					canvas.drawARGB(0, 0, 0, 0);
					canvas.drawCircle(w / 2, radius, radius, paint);
					// SRC_IN keeps frame pixels only where the circle was drawn, so everything
					// outside it stays transparent.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(bitmap, srcRect, r, paint);
					paint.setXfermode(null);
					bitmap=bmp;//重新赋值
				}

					// 旋转原地图
					Bitmap mBitmap = BitmapUtil.rotateBitmap(90, bitmap);

					// 是否录制视频
					if (videoModel!=null && videoModel.isRecording()) {
						// Recording uses the size after the final 90 degree turn, and
						// jWidth/jHeight now report that size.
						int oW = mBitmap.getWidth();
						int oH = mBitmap.getHeight();
						w = oW;
						h = oH;

						// 由于显示图是原图旋转90度后的画面，所以录制视频的宽高值颠倒过来
						jWidth = mBitmap.getWidth();
						jHeight = mBitmap.getHeight();

						// 先缩放视频画面的宽高和显示的一样
						if (isZoom) {
							Matrix matScale = new Matrix();
							float scaleX = jWidth / (float) oW;
							float scaleY = jHeight / (float) oH;
							matScale.postScale(scaleX, scaleY);
							mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, oW, oH, matScale, true);
						}

						// 调整多余的宽度或者高度画面
						Matrix mat = new Matrix();
						float scX = 0f, scY = 0f;
						// A 480 wide frame is scaled by 1.5 to 720x720; any other width is scaled
						// to 1280x1280. fakeWidth/fakeHeight store the encoder frame size.
						if (oW == 480){  //应该是720*720
							scX = 720f / oW;
							scY = 720f / oH;

							fakeWidth=720;
							fakeHeight=720;
						}else {  //应该是1280*1280
							scX = 1280f / oW;
							scY = 1280f / oH;

							fakeWidth=1280;
							fakeHeight=1280;
						}

						if (scX != 0 && scY != 0) {
							mat.postScale(scX, scY);
							mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, oW, oH, mat, true);
						}

						// The frame data and size are copied into finals so the pool task keeps
						// this frame's values while later frames change the fields.
						argb = videoModel.bitmap2argb(mBitmap);
						final int[] frameArgb = argb;
						final int frameWidth = fakeWidth, frameHeight = fakeHeight;
						cachedThreadPool.execute(new Runnable() {

							@Override
							public void run() {
								int encodeStart = encodeTime.incrementAndGet();
								// YUV 4:2:0 takes 1.5 bytes per pixel; 720x720 gives 777600 bytes.
								byte[] yuv420sp = new byte[frameWidth * frameHeight * 3 / 2]; //默认SP
								byte[] yuv420p = new byte[frameWidth * frameHeight * 3 / 2];

								videoModel.encodeYUV420SP(yuv420sp,yuv420p,frameArgb,frameWidth,frameHeight);

								if(encodeEnd.incrementAndGet()<=encodeStart){
									if(videoModel.isYUV420P()){
										yuv42sp=yuv420p;
									}else{
										yuv42sp=yuv420sp;
									}
								}

							}
						});

						// Does nothing if the timer is already running, so calling it on every
						// recorded frame is fine.
						openTimer();
					}else {
						cancelTimer();
					}
					if (isSavePicture) {
						// The flag is cleared before saving, so savePicture can accept a new
						// request at once.
						isSavePicture = false;
						String savePath = photoPath;
						int oW = w;
						int oH = h;
						// Scales the zoomed frame by jWidth/w and jHeight/h before saving.
						if (isZoom && mBitmap.getWidth() != jWidth) {
							Matrix matScale = new Matrix();
							float scaleX = jWidth / (float) oW;
							float scaleY = jHeight / (float) oH;
							matScale.postScale(scaleX, scaleY);
							mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, oW, oH, matScale,true);
						}

						BitmapUtil.saveBitmap(savePath, BitmapUtil.fakeBitmap(mBitmap, false, is1600));
						File ifile=new File(savePath);
						// Asks the media scanner to index the new file.
						AppUtils.mediaScanImage(mContext, ifile);
					}

					// The listener runs on this worker thread and gets the rotated frame.
					if (mOnMjpegListener != null) {
						mOnMjpegListener.onFrame(mBitmap);
					}
			}
		}

		// The loop has ended (release), so its recording timer stops with it.
		cancelTimer();
		Dbug.e("stopRunning", "----->");
	}

	/**
	 * At fps 20 the task starts after 100 ms and repeats every 50 ms, resending the latest
	 * published YUV frame. The encoder therefore gets a steady rate however fast frames are
	 * decoded.
	 */
	void openTimer(){
		if(timer!=null || fps==0){//注意帧率不能为0
			return;
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Nothing is sent until the first encode task has published a frame.
				if(yuv42sp==null || yuv42sp.length==0){
					return;
				}
				videoModel.offerEncoder(yuv42sp);
			}
		}, 100, 1000 / fps);
	}

	void cancelTimer(){
		if(timer!=null){
			timer.cancel();
			// Setting the field to null lets openTimer start a new timer later.
			timer=null;
		}
	}

	/**
	 * A frame already being processed is finished first; the loop stops at its next check, and
	 * queued frames are thrown away.
	 */
	public void release(){
		isVideoThreadRunning = false;
		synchronized (mBufList) {
			mBufList.notify();
			mBufList.clear();
		}
	}

	/**
	 * Takes the largest centred square. For 640x480: retX = 80, and the result is 480x480. The
	 * source is recycled only when asked and only when a separate bitmap was returned.
	 */
	public static Bitmap ImageCrop(Bitmap bitmap,boolean isRecycled) {
		int w = bitmap.getWidth(); // 得到图片的宽，高
		int h = bitmap.getHeight();
		int retX = w > h ? (w - h) / 2 : 0;//基于原图，取正方形左上角x坐标
		int retY = w > h ? 0 : (h - w) / 2;
		int length =Math.min(w, h);
		Bitmap cropped = Bitmap.createBitmap(bitmap, retX, retY, length, length, null, false);
		if(isRecycled && !bitmap.equals(cropped) && !bitmap.isRecycled()){
			bitmap.recycle();//自定义回收图片的内存
		}

		return cropped;
	}

}
