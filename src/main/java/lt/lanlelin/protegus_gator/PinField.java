/*
 * An EditText that, when the back key is released while the keyboard is up, hands its current text
 * to a PinCallback before the key is passed on.
 */
package lt.lanlelin.protegus_gator;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import app.shortcut.PinCallback;

public class PinField extends EditText
{
	private PinCallback imeBackListener;

	public PinField(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		// Only ACTION_UP triggers the callback, so one back press reports the text once and not
		// twice.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
		{
			if (imeBackListener != null)
				imeBackListener.onPinEntered(this, getText().toString());
		}
		return super.dispatchKeyEvent(event);
	}

	public void setOnEditTextImeBackListener(PinCallback listener)
	{
		imeBackListener = listener;
	}
}
