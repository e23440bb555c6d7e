/*
 * Shows a stream of JPEG frames on a SurfaceView and can also feed them to a recorder and save a
 * still. Callers push each frame through drawBitmap into the inner VideoThread, whose bounded
 * queue keeps only the newest few. That thread decodes each frame, crops it square, applies the
 * optional rotations, flips and circular mask, turns it by 90 degrees and paints it onto the
 * surface. While the VideoModel reports recording, each frame is also scaled and converted to YUV
 * on a pool thread, and a Timer hands the newest buffer to the encoder at a fixed rate. The
 * surface callbacks own the thread: surfaceCreated makes and starts it, and surfaceDestroyed stops
 * and drops it, so settings held only by the thread are lost with the surface.
 */
package com.mitabex.cooleer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mitabex.cooleer.utils.BitmapUtil;
import com.mitabex.cooleer.utils.Dbug;
import com.mitabex.cooleer.utils.ScanFilesHelper;
import com.mitabex.cooleer.utils.VideoModel;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 显示并，保存图片，视频推流
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String tag = "MjpegView";
	private boolean surfaceDone = false;
	private VideoThread mVideoThread;
	/**
	 * Static, so all instances share one options object; each init replaces it, and every
	 * VideoThread decodes with it.
	 */
	private static BitmapFactory.Options bitmapOptions;
	/**
	 * In resizeRect, 0 fits the frame to the surface height; any other value fits it to the width.
	 */
	private int streamType = 1;
	/**
	 * Only 0 turns on the rotateAngle rotation and the circular mask in the draw loop.
	 */
	private int displayMode = 0;
	/**
	 * Adds a further 90 degree turn to each frame before the flips.
	 */
	private boolean isRotate = false;
	private boolean isShrink = false;
	/**
	 * Kept on the view so that a VideoThread created later, after a surface is recreated, starts
	 * with this value.
	 */
	private boolean initIsTurnBitmap = false;

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MjpegView(Context context) {
		super(context);
		init();
	}

	private void init() {
		Dbug.i(tag, "init.........................");
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		setZOrderOnTop(true);
		// With the view on top and a translucent format, the areas the loop clears show what lies
		// behind the view.
		holder.setFormat(PixelFormat.TRANSLUCENT);
		setFocusable(true);
		bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bitmapOptions.inPurgeable = true;

	}

	public boolean isRotate() {
		return isRotate;
	}

	public void setRotate(boolean rotate) {
		isRotate = rotate;
	}

	public void setShrink(boolean shrink) {
		isShrink = shrink;
	}

	public void setStreamType(int type) {
		streamType = type;
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public void drawBitmap(byte[] data) {
		// Frames that arrive before surfaceCreated or after surfaceDestroyed are dropped.
		if (!surfaceDone) return;

		if (mVideoThread != null && data != null)
			mVideoThread.addData(data);

	}

	/**
	 * Only a request: the thread writes the next frame it draws. The request is ignored while one
	 * is pending, and does nothing if there is no thread.
	 */
	public void savePicture(String path, ScanFilesHelper filesHelper) {

		if (mVideoThread != null) {
			mVideoThread.savePicture(path, filesHelper);
		}
	}

	public boolean isSavePicture() {

		if (mVideoThread != null) {

			return mVideoThread.isSavePicture;

		}

		return false;
	}

	public void setTurnBitmap(boolean isTurnBitmap) {
		initIsTurnBitmap = isTurnBitmap;
		if (mVideoThread != null) {
			mVideoThread.setTurnBitmap(isTurnBitmap);
		}
	}

	public void setVerticalMirror() {
		if (mVideoThread != null) {
			mVideoThread.setVerticalMirror();
		}
	}

	public void setMirror() {
		if (mVideoThread != null) {
			mVideoThread.setMirror();
		}
	}

	public boolean isMirror() {
		boolean isMirror = false;

		if (mVideoThread != null) {
			isMirror = mVideoThread.isMirror();
		}

		return isMirror;
	}

	public void setModel(VideoModel videoModel) {
		if (mVideoThread != null) {
			mVideoThread.setModel(videoModel);
		}
	}

	public void setSetResolution() {
		if  (null != mVideoThread ) {
			mVideoThread.setSetResolution();
		}
	}

	public boolean getTurnBitmap() {
		boolean isTurnBitmap = false;

		if (mVideoThread != null) {
			isTurnBitmap = mVideoThread.isTurnBitmap;
		}

		return isTurnBitmap;
	}

	/**
	 * Returns the last size the thread recorded: the decoded frame width, or 720 or 1280 while
	 * recording. Returns 0 when there is no thread.
	 */
	public int getMjpegWidth() {
		int jWidth = 0;
		if (mVideoThread != null)
		{

			jWidth = mVideoThread.getjWidth();
		}
		return jWidth;
	}
	public int getMjpegHeight() {
		int jHeight = 0;
		if (mVideoThread != null)
		{

			jHeight = mVideoThread.getjHeight();
		}
		return jHeight;
	}
	/**
	 * Sets an angle that the loop applies only when displayMode is 0. The boolean setRotate is a
	 * separate 90 degree switch.
	 */
	public void setRotate(float jpgRotate) {
		if (mVideoThread != null) {
			mVideoThread.setRotateAngle(jpgRotate);
		}
	}

	public void release() {
		if (mVideoThread != null) {
			mVideoThread.stopRunning();
			mVideoThread = null;
		}
		if (getHolder() != null && getHolder().getSurface() != null)
			getHolder().getSurface().release();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceDone = true;
		if (mVideoThread == null) {
			mVideoThread = new VideoThread(holder);
		}
		// A Thread can be started only once, so start is called only on a fresh thread.
		if (mVideoThread.getState() == Thread.State.NEW) mVideoThread.start();
    
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Dbug.i(tag, "surfaceChanged--------------w=" + w + ", h=" + h+", width="+getWidth()+", height="+getHeight()+", surfaceDone="+surfaceDone);

		// These sizes drive the target rectangle that resizeRect computes for each frame.
		if (mVideoThread != null) mVideoThread.setSurfaceSize(w, h);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Dbug.w(tag, "surfaceDestroyed------------------------surfaceDone="+surfaceDone);
		surfaceDone = false;
		// Drops the thread, so the next surfaceCreated builds a new one with default mirror, angle
		// and model settings.
		release();
	}

	/**
	 * 从中心裁剪为正方形
	 */
	public static Bitmap ImageCrop(Bitmap bitmap, boolean recycleSource) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int side = Math.min(width, height);
		// Centre offset example: a 640x480 frame gives side 480, x offset (640-480)/2 = 80 and y
		// offset 0.
		Bitmap cropped = Bitmap.createBitmap(bitmap, width > height ? (width - height) / 2 : 0,
				width > height ? 0 : (height - width) / 2, side, side, null, false);
		// Keeps the source from being recycled when createBitmap hands back the same object.
		if (recycleSource && !bitmap.equals(cropped) && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		return cropped;
	}

	private class VideoThread extends Thread {
		private final LinkedBlockingQueue<byte[]> mBufList = new LinkedBlockingQueue<>(5);
		private WeakReference<SurfaceHolder> mWeakRefSurfaceHolder;
		private int dispWidth, jWidth;
		private int dispHeight, jHeight;
		private Paint paint;
		private int fps = 20;
		private Timer timer;
		/**
		 * Set by the consumer just before it waits, so addData takes the monitor to notify only
		 * when needed.
		 */
		private volatile boolean isWaiting = false;
		private boolean isSetResolution = false;
		private boolean isVideoThreadRunning = true;
		private VideoModel videoModel;
		private int[] argb;
		/**
		 * Holds the newest published encoded frame. Written by pool threads and read by the timer
		 * thread, so it is volatile.
		 */
		private volatile byte[] yuv42sp;
		private boolean isSavePicture = false;
		private ScanFilesHelper scanFilesHelper;
		private String photoPath = "";
		private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
		private boolean isVerticalMirror;
		private boolean isMirror;
		private final AtomicInteger encodeTime = new AtomicInteger(1);
		private final AtomicInteger encodeEnd = new AtomicInteger(1);
		private float rotateAngle = 0f;
		private boolean isTurnBitmap;
		
		VideoThread(SurfaceHolder surfaceHolder) {
			this.mWeakRefSurfaceHolder = new WeakReference<>(surfaceHolder);
			isTurnBitmap = initIsTurnBitmap;
		}

		void addData(byte[] data) {
			// Drops the oldest frame when one slot is left, so the queue holds at most 4 of its 5
			// and put does not block for a single producer. With 4 queued, poll leaves 3 and put
			// makes 4 again.
			if (mBufList.remainingCapacity() <= 1) {
				mBufList.poll();
			}
			try {
				mBufList.put(data);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (isWaiting) {
				synchronized (mBufList) {
					mBufList.notify();
				}
			}
		}

		void stopRunning() {
			isVideoThreadRunning = false;
			// The loop holds this monitor except while waiting, so this block runs only once the
			// loop waits or has ended.
			synchronized (mBufList) {
				mBufList.notify();
				mBufList.clear();
			}
		}

		void setSurfaceSize(int width, int height) {
			dispWidth = width;
			dispHeight = height;
		}

		void savePicture(String path, ScanFilesHelper filesHelper) {
			// A pending request is not replaced by a second call.
			if (isSavePicture) return;
			this.photoPath = path;
			this.scanFilesHelper = filesHelper;
			isSavePicture = true;
		}

		public void setRotateAngle(float rotateAngle) {
			this.rotateAngle = rotateAngle;
		}

		void setTurnBitmap(boolean isTurnBitmap) {
			this.isTurnBitmap = isTurnBitmap;
		}

		void setVerticalMirror() {

			isVerticalMirror = !isVerticalMirror;
		}

		void setMirror() {

			isMirror = !isMirror;
		}

		public boolean isMirror() {
			return isMirror;
		}

		void setModel(VideoModel videoModel) {
			this.videoModel = videoModel;
		}

		void setSetResolution() {
			this.isSetResolution = false;
		}

		int getjWidth() {
			return jWidth;
		}
		int getjHeight() {
			return jHeight;
		}

		void openTimer() {
			// With fps 20 the period is 1000/20 = 50 ms, after a 100 ms delay. Each tick offers
			// whatever buffer is newest, so the same buffer can be offered more than once when
			// encoding is slower.
			if (timer == null && fps != 0) {
				Dbug.d("fps=", "" + fps);
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (yuv42sp == null || yuv42sp.length == 0)
							return;
						videoModel.offerEncoder(yuv42sp); // 编码

					}
				}, 100, 1000 / fps);
			}
		}

		void cancelTimer() {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}

		private Rect resizeRect(int width, int height) {
			int w, h, left, right, top, bottom;
			float f, result;
			Rect destRect = null;
			if (streamType == 0) {
				// Height-fitted: width becomes dispHeight. For a 1920x1080 surface and a 720x720
				// frame, w = h = 1080 and left = 960-540 = 420, giving (420,0,1500,1080).
				f = dispHeight / ((float) width / height);
				h = (int) f;
				w = dispHeight;
				if (isShrink) {
					w = w * 3 / 4;
					h = h * 3 / 4;
				}
				left = dispWidth / 2 - w / 2;
				// (h - dispHeight) / 2 is integer division before the float conversion. Top and
				// bottom grow outward by it, so a taller frame overflows the surface evenly.
				result = (h - dispHeight) / 2;
				top = (int) -result;
				bottom = dispHeight + (int) result;

				destRect = new Rect(left, top, left + w, bottom);
			} else {
				// Width-fitted and centred: for a 1080x1920 surface and a 720x720 frame, w = h =
				// 1080 and top = 960-540 = 420. With isShrink, w = h = 810, giving
				// (135,555,945,1365).
				f = dispWidth / ((float) width / height);
				h = (int) f;
				w = dispWidth;
				if (isShrink) {
					w = w * 3 / 4;
					h = h * 3 / 4;
				}
				left = dispWidth / 2 - w / 2;
				top = dispHeight / 2 - h / 2;
				right = left + w;
				bottom = top + h;
				destRect = new Rect(left, top, right, bottom);
			}

			return destRect;
		}

		@Override
		public void run() {
			// The whole loop holds the mBufList monitor; wait() releases it, so addData's notify
			// can get in while this thread sleeps. The running flag starts true, so a stopRunning
			// that comes before this point still ends the loop.
			Bitmap bm;
			synchronized (mBufList) {
				while (isVideoThreadRunning) {
					if (mBufList.isEmpty()) {
						try {
							isWaiting = true;
							// Tests again after raising isWaiting, so a frame put in between is
							// not left waiting for a notify.
							if (mBufList.isEmpty()) mBufList.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Goes back to the running test, so a notify from stopRunning ends the
						// loop.
						continue;
					}
					isWaiting = false;
					byte[] imgData = mBufList.remove();
					bm = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, bitmapOptions);
					if (bm == null) {
						// 跳过无法解码的帧
						continue;
					}
					jWidth = bm.getWidth();
					jHeight = bm.getHeight();

					int rotatedWidth = 0, rotatedHeight = 0;
					int jW = bm.getWidth();
					int jH = bm.getHeight();
					// jWidth holds the decoded width here, so any non-square frame is cropped to
					// its centre square.
					if (jWidth != jH) {
						bm = ImageCrop(bm, false);
						jW = bm.getWidth();
						jH = bm.getHeight();
					}
					if (rotateAngle != 0 && displayMode == 0) {
						bm = BitmapUtil.rotateBitmap(rotateAngle, bm);
						Dbug.i(tag, "jpeg is rotate :" + rotateAngle);
						// These sizes are recorded so that the mask step can take the centred
						// original-size window out of a rotated bitmap that may be larger.
						rotatedWidth = bm.getWidth();
						rotatedHeight = bm.getHeight();
					}

					if (isRotate) {
						bm = BitmapUtil.rotateBitmap(90, bm);
					}

					if (isMirror) {
						Matrix matrix = new Matrix();
						// Scaling y by -1 flips the frame top to bottom. The next block scales x
						// by -1 and flips it left to right.
						matrix.postScale(1, -1);
						bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
					}

					if (isVerticalMirror) {
						Matrix matrix = new Matrix();
						matrix.postScale(-1, 1);
						bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
					}

					// Masks the square frame to a circle: a transparent output with a black disc,
					// then SRC_IN keeps the bitmap's pixels only where the disc is.
					if (displayMode == 0) {
						Bitmap output;
						float radius;
						int width = 0, height = 0;
						if (jW <= jH) {
							radius = jW / 2;
							width = jH;
							height = jW;
						} else {
							radius = jH / 2;
							width = jW;
							height = jH;
						}
						output = Bitmap.createBitmap(jW, jH, Bitmap.Config.ARGB_8888);
						Canvas circleCanvas = new Canvas(output);
						paint = new Paint();
						Rect rect;
						paint.setAntiAlias(true); // 消除混叠
						paint.setFilterBitmap(true); // 对位图进行滤波处理
						paint.setColor(Color.BLACK);
						/** 将rotate转出来的比例缩小，计算偏移矩形 **/
						rect = new Rect(0, 0, width, height);
						if (rotatedWidth != 0 && rotatedHeight != 0) {
							// For a 720 frame rotated into 1020x1020, the offsets are 150, so the
							// source window is (150,150,870,870).
							int xoff = (rotatedWidth - jW) / 2;
							int yoff = (rotatedHeight - jH) / 2;
							rect = new Rect(xoff, yoff, xoff + jW, yoff + jH);
						}

						circleCanvas.drawARGB(0, 0, 0, 0);
						circleCanvas.drawCircle(jW / 2, radius, radius, paint);
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
						circleCanvas.drawBitmap(bm, rect, new Rect(0, 0, width, height), paint);
						paint.setXfermode(null);
						bm = output;
					}

					// The frame is always turned 90 degrees. That turned bitmap is what gets
					// drawn, encoded and saved.
					Bitmap yuvBmp = BitmapUtil.rotateBitmap(90, bm);
					// 推流
					if (videoModel != null && videoModel.isRecording()) {
						int srcW = yuvBmp.getWidth();
						int srcH = yuvBmp.getHeight();
						jWidth = yuvBmp.getWidth();
						jHeight = yuvBmp.getHeight();
						float ratioW = 0f;
						float ratioH = 0f;
						Matrix matrix = new Matrix();

						// A 480 wide frame is scaled to 720x720, a ratio of 1.5. Any other width
						// goes to 1280x1280.
						if (srcW == 480) {
							ratioW = 720f / srcW;
							ratioH = 720f / srcH;
							jWidth = 720;
							jHeight = 720;
						} else {
							ratioW = 1280f / srcW;
							ratioH = 1280f / srcH;
							jWidth = 1280;
							jHeight = 1280;
						}

						if (ratioW != 0 && ratioH != 0) {
							matrix.postScale(ratioW, ratioH);
							yuvBmp = Bitmap.createBitmap(yuvBmp, 0, 0, srcW, srcH, matrix, true);
						}

						argb = videoModel.bitmap2argb(yuvBmp);
						// Encoding runs off this thread, on this frame's pixels and size taken here.
						// encodeTime and encodeEnd are shared atomic counters, and yuv42sp only
						// takes a buffer when the counter check passes.
						final int[] frameArgb = argb;
						final int frameWidth = jWidth, frameHeight = jHeight;
						cachedThreadPool.execute(new Runnable() {
							@Override
							public void run() {

								// Tickets decide whether this result gets published. Both counters
								// start at 1: if A takes 2 and B takes 3 and B finishes first, B
								// sees end 2 <= 3 and publishes; A then sees 3 <= 2 fails and is
								// dropped, so an older frame never replaces a newer one.
								int encodeStart = encodeTime.incrementAndGet();

								// 编码
								byte[] yuv420sp = new byte[frameWidth * frameHeight * 3 / 2];
								byte[] yuv420p = new byte[frameWidth * frameHeight * 3 / 2];
								videoModel.encodeYUV420SP(yuv420sp, yuv420p, frameArgb, frameWidth, frameHeight);

								if (encodeEnd.incrementAndGet() <= encodeStart) {
									if(videoModel.isYUV420P()) {
										yuv42sp = yuv420p;
									}else {
										yuv42sp = yuv420sp;
									}
								}
							}
						});

						// Starts the encoder timer on the first recorded frame. Later calls see it
						// already exists.
						openTimer();
					} else {
						cancelTimer();
					}
					// Takes the request before writing, so a savePicture call made during the
					// write starts a new request.
					if (isSavePicture) {
						isSavePicture = false;
						String savePath = photoPath;
						BitmapUtil.saveBitmap(savePath, BitmapUtil.fakeBitmap(yuvBmp, false, false));

						if (scanFilesHelper != null)
							scanFilesHelper.scanFiles(savePath);
					}


					Canvas canvas = null;
					SurfaceHolder surfaceHolder = mWeakRefSurfaceHolder.get();
					if (surfaceHolder != null) {

						try {
							// Passing null locks the whole surface, which the next steps clear and
							// redraw.
							canvas = surfaceHolder.lockCanvas(null);
							Rect destRect = resizeRect(yuvBmp.getWidth(), yuvBmp.getHeight());

							if (canvas != null) {
								// 设置canvas画布背景为透明
								canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
								canvas.drawColor(0, PorterDuff.Mode.CLEAR);
								// paint is set only on the mask path and may still be null, which
								// drawBitmap accepts.
								canvas.drawBitmap(yuvBmp, null, destRect, paint);
							}
						} finally {
							if (canvas != null) {
								surfaceHolder.unlockCanvasAndPost(canvas);
								// The bitmap is recycled only after posting, and only when a
								// canvas was obtained.
								if (!yuvBmp.isRecycled()) {
                                    yuvBmp.recycle();
                                }
							}
						}
					}
				}
				// The loop has ended (stopRunning), so its recording timer stops with it.
				cancelTimer();
				Dbug.e("stopRunning", "----->");

			}

		}

	}

}
