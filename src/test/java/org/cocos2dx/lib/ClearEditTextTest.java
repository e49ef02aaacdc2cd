/*
 * Tests the game's text field. Its max length weighs characters, so a CJK character counts double.
 * Its right-side clear icon shows only with text and focus and clears the text when tapped. Its
 * mode, flag, alignment and return-type setters combine into Android's input type, gravity and IME
 * options. Back hands focus to the GL view.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import com.fennetor.pkcheshy.GameTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ClearEditTextTest extends GameTestBase {

	@Test
	public void typingIsCutAtTheWeightedMaxLength() {
		ClearEditText edit = new ClearEditText(activity);
		edit.setMaxLength(4);
		edit.getText().append("ab中cd");
		// With a max of 4, a and b weigh 1 each and 中 weighs 2, so "ab中" fills the limit and "cd"
		// is dropped.
		assertEquals("ab中", edit.getText().toString());
		edit.getText().clear();
		edit.getText().append("abcde");
		assertEquals("abcd", edit.getText().toString());
		edit.setSelection(2);
		edit.getText().insert(2, "x"); // typed in the middle
		// An insert into a full field is refused whole rather than pushing text off the end.
		assertEquals("abcd", edit.getText().toString());
	}

	@Test
	public void clearIconShowsWithTextAndClearsOnTap() {
		// The attribute supplies the clear icon, which stays hidden until there is text and focus.
		ClearEditText edit = new ClearEditText(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.drawableRight, "@drawable/icon").build());
		assertNull(edit.getCompoundDrawables()[2]);
		edit.onFocusChange(edit, true);
		edit.setText("name");
		assertNotNull(edit.getCompoundDrawables()[2]);

		edit.layout(0, 0, 400, 60);
		// A tap near the left edge keeps the text, while x 395 of a 400-wide view lands on the
		// right-hand icon and clears it.
		edit.onTouchEvent(up(10));
		assertEquals("name", edit.getText().toString());
		edit.onTouchEvent(up(395));
		assertEquals("", edit.getText().toString());
		assertNull(edit.getCompoundDrawables()[2]);
	}

	private static MotionEvent up(float x) {
		long now = SystemClock.uptimeMillis();
		// An ACTION_UP at y 30, the middle of the 60-high layout.
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 30, 0);
	}

	@Test
	public void inputModesFlagsAndReturnTypesCombine() {
		ClearEditText edit = new ClearEditText(activity);
		edit.setInputMode(1);
		// Flag 2 adds word capitalization to email mode. Flag 0 turns it into a password, adding
		// the password variation and the masking transformation.
		edit.setInputFlag(2);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				| InputType.TYPE_TEXT_FLAG_CAP_WORDS, edit.getInputType());
		edit.setInputFlag(0);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				| InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
		assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
		edit.setInputMode(2);
		edit.setInputFlag(0);
		// In number mode (2), flag 0 gives the numeric password variation with signed numbers.
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
				| InputType.TYPE_NUMBER_VARIATION_PASSWORD, edit.getInputType());
		edit.setTextHorizontalAlignment(1);
		assertEquals(Gravity.CENTER_HORIZONTAL, edit.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		edit.setReturnType(1);
		// Return type 1 gives Done and the unknown 99 gives None, with the extract UI turned off
		// in both.
		assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE, edit.getImeOptions());
		edit.setReturnType(99);
		assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE, edit.getImeOptions());
	}

	@Test
	public void backHandsFocusToTheGlView() {
		ClearEditText edit = new ClearEditText(activity);
		// Attached to the activity so it can take focus.
		activity.addContentView(edit, new android.view.ViewGroup.LayoutParams(200, 60));
		assertTrue(edit.requestFocus());
		assertTrue(edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The key is consumed and focus moves to the activity's GL surface view.
		assertTrue(activity.getGLSurfaceView().isFocused());
	}
}
