/*
 * Fills the view with the shared background bitmap from App, drawn unscaled at the top-left
 * corner.
 */
package biz.valdelix.coloris3;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class Bg extends View {
	public Bg(Context context) {
		super(context);
	}

	public Bg(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Bg(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until App.onCreate has run.
		if (App.instance != null) {
			canvas.drawBitmap(App.instance.background, 0, 0, null);
		}
	}
	
}
