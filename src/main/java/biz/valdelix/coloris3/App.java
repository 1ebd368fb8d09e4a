/*
 * Works out the board geometry from the screen once at startup and pre-renders the tile bitmaps
 * that the views draw. onCreate publishes the instance in a static field and derives cell, piece
 * and panel sizes from the display. It then calls buildBitmaps, which needs those sizes, and
 * scales the background to the screen. getHashedDeviceId hashes the device id on first use and
 * caches it.
 */
package biz.valdelix.coloris3;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Random;

public class App extends Application {
	/**
	 * Set in onCreate; the views read geometry and bitmaps through it and skip drawing while it is
	 * null.
	 */
	public static App instance;
	private String deviceId;
	public float density;
	public int minSide;
	public int maxSide;
	
	public int cellSize;
	public int pieceSize;
	public int boardLeft;
	/**
	 * Left x of each of the three piece panels: at the left edge, centred, and at the right edge.
	 */
	public int[] panelOffsets;
	public int boardSize;
	public int panelWidth;
	
	/**
	 * Indexed by cell value 0 to 6, where 0 is the empty cell.
	 */
	public Bitmap[] cellBitmaps;
	public Bitmap[] pieceBitmaps;
	
	public Bitmap background;
	
	private String md5(String s) {
		String code = null;
		if (s != null && s.length() > 0) {
			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(s.getBytes(), 0, s.length());
				// Signum 1 reads the digest as a non-negative number, and %032X left-pads it with
				// zeros to 32 uppercase hex digits.
				BigInteger bi = new BigInteger(1, md5.digest());
				code = String.format("%032X", bi);
			} catch (Exception e) {
				deviceId = deviceId.substring(0, 32);
			}
		}
		return code;
	}
	

	
	private void buildBitmaps() {
		cellBitmaps = new Bitmap[7];
		pieceBitmaps = new Bitmap[7];
		
		int[] cellColors = {0xff222222, 0xffC00000, 0xff00C000, 0xff0000C0, 0xffC0C000, 0xffC0C0C0, 0xffC000C0};
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		for (int i = 0; i < cellBitmaps.length; i++) {
			cellBitmaps[i] = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(cellBitmaps[i]);
			if (i > 0) {
				paint.setColor(cellColors[i]);
				paint.setStyle(Paint.Style.FILL);
				// The fill is inset by one density-scaled pixel on each side, so neighbouring
				// cells show a gap.
				cv.drawRect(1*density, 1*density, cellSize-1*density, cellSize-1*density, paint);
				
				// Sprinkle short dark and light strokes over the cell as texture.
				paint.setStrokeWidth(1*density);
				Random rnd = new Random();
				for (int j = 0; j < 300; j++) {
					paint.setColor(0xff000000);
					paint.setAlpha(12);
					// nextInt needs a positive bound, so cellSize must be greater than 2.
					int x0 = rnd.nextInt(cellSize - 2);
					int y0 = rnd.nextInt(cellSize - 2);
					cv.drawLine(x0, y0, x0 + 2*density, y0 + 2*density, paint);
					
					paint.setColor(0xffffffff);
					paint.setAlpha(36);
					int x1 = rnd.nextInt(cellSize - 2);
					int y1 = rnd.nextInt(cellSize) + 2;
					cv.drawLine(x1, y1, x1 + 2*density, y1 - 2*density, paint);
				}
			} else {
				// The empty cell is a translucent white square instead of a coloured, textured
				// tile.
				paint.setColor(0xffffffff);
				paint.setAlpha(48);
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(1*density);
				cv.drawRect(1*density, 1*density, cellSize-1*density, cellSize-1*density, paint);
			}
		}
		
		// The panel previews are smoothly scaled copies of the cell tiles, so cellSize and
		// pieceSize must be set before this runs.
		pieceBitmaps[0] = Bitmap.createScaledBitmap(cellBitmaps[0], pieceSize, pieceSize, true);
		pieceBitmaps[1] = Bitmap.createScaledBitmap(cellBitmaps[1], pieceSize, pieceSize, true);
		pieceBitmaps[2] = Bitmap.createScaledBitmap(cellBitmaps[2], pieceSize, pieceSize, true);
		pieceBitmaps[3] = Bitmap.createScaledBitmap(cellBitmaps[3], pieceSize, pieceSize, true);
		pieceBitmaps[4] = Bitmap.createScaledBitmap(cellBitmaps[4], pieceSize, pieceSize, true);
		pieceBitmaps[5] = Bitmap.createScaledBitmap(cellBitmaps[5], pieceSize, pieceSize, true);
		pieceBitmaps[6] = Bitmap.createScaledBitmap(cellBitmaps[6], pieceSize, pieceSize, true);
	}
	
	public String getHashedDeviceId() {
		// Computed on the first call only; later calls return the cached hash.
		if (deviceId == null) {
			deviceId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			deviceId = md5("G7*" + deviceId + "p+9");
		}
		return deviceId;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		minSide = Math.min(display.getWidth(), display.getHeight());
		maxSide = Math.max(display.getWidth(), display.getHeight());
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;
		if (minSide * maxSide == 480 * 320) {
			cellSize = minSide / 9;
		} else if (minSide * maxSide == 480 * 160) {
			cellSize = minSide / 10;
		} else {
			cellSize = minSide / 8;
		}
		// On a 480 by 800 screen, min(480/8, 800/15) = min(60, 53) = 53, so the eight-cell board
		// is 424 pixels wide and boardLeft is (480 - 424) / 2 = 28.
		cellSize = Math.min(minSide / 8, maxSide / 15);
		pieceSize = minSide / 10;
		boardLeft = (minSide - cellSize * 8) / 2;
		panelWidth = pieceSize * 3;
		panelOffsets = new int[3];
		panelOffsets[0] = 0;
		// On that screen pieceSize is 48 and panelWidth is 144, so the offsets are 0, 168 and 336.
		panelOffsets[1] = minSide / 2 - panelWidth / 2;
		panelOffsets[2] = minSide - panelWidth;
		boardSize = cellSize * 8;
		buildBitmaps();
		background = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
		// Stretched to minSide by maxSide, which fits a portrait screen.
		background = Bitmap.createScaledBitmap(background, minSide, maxSide, true);
	}

}
