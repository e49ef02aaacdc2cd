/*
 * A text field hosted by a Cocos2dxActivity that shows a clear icon on its right while it is
 * focused and non-empty, trims typed text to a weighted length limit, and maps integer codes to
 * Android input types, keyboard return actions and text gravity. Construction captures the left
 * and right compound drawables, hides the right one, and registers the view as its own focus and
 * text listener. onFocusChange records focus, which gates onTextChanged's showing or hiding of the
 * icon, and a touch-up over the icon empties the field. setInputMode and setInputFlag each store
 * half of the input type and apply the combination, so their call order matters.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ClearEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {
    public static final int kEndActionUnknown = 0;
    public static final int kEndActionNext = 1;
    public static final int kEndActionReturn = 3;

    private final static int kTextHorizontalAlignmentLeft = 0;
    private final static int kTextHorizontalAlignmentCenter = 1;
    private final static int kTextHorizontalAlignmentRight = 2;

    private final static int kTextVerticalAlignmentTop = 0;
    private final static int kTextVerticalAlignmentCenter = 1;
    private final static int kTextVerticalAlignmentBottom = 2;

    private final int kEditBoxInputModeAny = 0;
    private final int kEditBoxInputModeEmailAddr = 1;
    private final int kEditBoxInputModeNumeric = 2;
    private final int kEditBoxInputModePhoneNumber = 3;
    private final int kEditBoxInputModeUrl = 4;
    private final int kEditBoxInputModeDecimal = 5;
    private final int kEditBoxInputModeSingleLine = 6;

    private final int kEditBoxInputFlagPassword = 0;
    private final int kEditBoxInputFlagSensitive = 1;
    private final int kEditBoxInputFlagInitialCapsWord = 2;
    private final int kEditBoxInputFlagInitialCapsSentence = 3;
    private final int kEditBoxInputFlagInitialCapsAllCharacters = 4;
    private final int kEditBoxInputFlagLowercaseAllCharacters = 5;


    /**
     * 左侧图标的引用
     */
    private Drawable left;
    /**
     * 删除按钮的引用
     */
    private Drawable right;
    /**
     * 控件是否有焦点
     */
    private boolean hasFocus;
    private float mScaleX;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        // Passing the platform editTextStyle attribute gives this view the same default look and
        // behaviour as a plain EditText.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs after the superclass has applied the XML attributes, so any drawables declared
        // there are already present to be captured.
        initWidgets();
    }

    /**
     * 初始化相关控件
     */
    private void initWidgets() {
        try {
            // getCompoundDrawables returns left, top, right, bottom in that order, so index 0 is
            // the left icon and index 2 the right icon used as the clear button.
            left = getCompoundDrawables()[0];
            right = getCompoundDrawables()[2];
            initDatas();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * replaceAll方法同时也使用了正则表达式，所以需要注意其中所用到的"*"、“|”、“?”等符号，它们都属于正则表达式中的转义符。
     */
    public static String stringFilter(String str) throws PatternSyntaxException {
        // The four backslashes in source become two in the pattern, which match one literal
        // backslash. Each slash, backslash, colon, asterisk, question mark, angle bracket, pipe,
        // double quote, newline or tab is removed wherever it occurs, and other characters are
        // kept in order.
        String regEx = "[/\\\\:*?<>|\"\n\t]"; // 要过滤掉的字符
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }

    /**
     * 初始化相关数据
     */
    private void initDatas() {
        try {
            // Reapplying only the left drawable hides the clear icon and drops any top or bottom
            // drawable. The icon stays hidden until text is typed while the view has focus.
            setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);

            // 添加监听
            addListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加监听
     */
    private void addListeners() {
        try {
            setOnFocusChangeListener(this);
            addTextChangedListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CharSequence temp;// 监听前的文本

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Keeps the sequence as given before the edit. afterTextChanged walks it to find how many
        // characters fit under mMaxLength.
        temp = s;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only a focused field updates the icon. A focus change on its own does not, so the icon
        // keeps whatever state the last focused edit left.
        if (hasFocus) {
            if (TextUtils.isEmpty(s)) {
                setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
            } else {
                if (null == right) {
                    // Recovers the right drawable from the current drawables if none was captured
                    // at construction. This stays null when no right drawable was ever set, and
                    // the icon then cannot appear.
                    right = getCompoundDrawables()[2];
                }
                setCompoundDrawablesWithIntrinsicBounds(left, null, right, null);
            }
        }
    }

    /**
     * 手指抬起时的X坐标
     */
    private int xUp = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                // 有些拖动会触发下面
                case MotionEvent.ACTION_UP:
                    xUp = (int) event.getX();
                    // While the clear icon shows, an up event within the right compound padding is
                    // treated as a tap on it. It empties a non-empty field and hides the icon, and
                    // the event is still passed to the superclass.
                    if (getCompoundDrawables()[2] != null && getWidth() - xUp <= getCompoundPaddingRight()) {
                        if (!TextUtils.isEmpty(getText().toString())) {
                            setText("");
                            setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A limit of zero, the default, turns trimming off entirely.
        if (mMaxLength == 0) {
            return;
        }
        // The cursor position after the edit, which marks where the new characters end.
        editEnd = getSelectionEnd();
        // 先移除监听器，不然会出现栈溢出，因为如果在afterTextChanged中调用s.replace，又会再次触发afterTextChanged，就一直循环了
        this.removeTextChangedListener(this);
        int count = 0;
        int length = 0;
        // ASCII characters weigh one unit and all others two. The loop stops at the end of the
        // text or as soon as the running weight exceeds the limit. For example, with a limit of 5,
        // "abc" followed by two CJK characters weighs 3, then 5, then 7, and the loop stops with
        // length 5.
        while (count <= mMaxLength && length < temp.length()) {
            if (temp.charAt(length++) < 128) {
                count++;
            } else {
                count += 2;
            }
        }
        if (count > mMaxLength) {
            // The last character counted is the one that pushed the weight over the limit, so it
            // is dropped from the fitting prefix. In the example above, length becomes 4.
            length--;
        }
        // Deletes as many characters as lie past the cut point from just before the cursor, where
        // they were typed, so typing in the middle of the text is cut as well.
        int cut = Math.max(0, editEnd - (s.length() - length));
        if (cut < editEnd) {
            s.delete(cut, editEnd);
        }
        // The cursor stays where the user was typing.
        this.setSelection(cut);// 设置新光标所在的位置
        // Re-registering only after the delete and setSelection means those changes do not pass
        // through this method again.
        this.addTextChangedListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        try {
            // Focus is only recorded here. onTextChanged reads it on the next edit.
            this.hasFocus = hasFocus;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    int endAction = 0;

    public void setReturnType(int type) {
        switch (type) {
            case kKeyboardReturnTypeDefault:
                // Every case sets IME_FLAG_NO_EXTRACT_UI, so the input method never switches to
                // its full-screen extract editor. Only the action varies, and unknown codes get no
                // action, the same as the default.
                setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
                break;
            case kKeyboardReturnTypeDone:
                setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
                break;
            case kKeyboardReturnTypeSend:
                setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
                break;
            case kKeyboardReturnTypeSearch:
                setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
                break;
            case kKeyboardReturnTypeGo:
                setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
                break;
            case kKeyboardReturnTypeNext:
                setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
                break;
            default:
                setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
                break;
        }
    }

    /**
     * These are final int fields with constant initializers, so they count as constant expressions
     * and can serve as case labels in setReturnType above, even though they are declared after it.
     */
    private final int kKeyboardReturnTypeDefault = 0;
    private final int kKeyboardReturnTypeDone = 1;
    private final int kKeyboardReturnTypeSend = 2;
    private final int kKeyboardReturnTypeSearch = 3;
    private final int kKeyboardReturnTypeGo = 4;
    private final int kKeyboardReturnTypeNext = 5;

    private int mMaxLength;

    /**
     * The limit is in weighted units: ASCII characters count one and others two, so a limit of 10
     * admits five CJK characters.
     */
    public void setMaxLength(int length) {
        mMaxLength = length;
    }

    private int editEnd;// 记录光标的位置

    @Override
    public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
        switch (pKeyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The context is cast without a check, so this view must be created by a
                // Cocos2dxActivity. Back moves focus to the GL surface view and consumes the key
                // instead of passing it on.
                Cocos2dxActivity _cocos2dxActivity = (Cocos2dxActivity) getContext();
                _cocos2dxActivity.getGLSurfaceView().requestFocus();
                return true;
            default:
                return super.onKeyDown(pKeyCode, pKeyEvent);
        }
    }

    public void setTextHorizontalAlignment(int align) {
        // The earlier horizontal bits are cleared, so the new alignment replaces them.
        int gravity = this.getGravity() & ~Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
        switch (align) {
            case kTextHorizontalAlignmentLeft:
                gravity |= Gravity.LEFT;
                break;
            case kTextHorizontalAlignmentCenter:
                // Gravity.CENTER carries the vertical centre bits as well as the horizontal ones.
                // They are OR'd onto whatever vertical alignment survived the mask.
                gravity |= Gravity.CENTER;
                break;
            case kTextHorizontalAlignmentRight:
                gravity |= Gravity.RIGHT;
                break;
            default:
                gravity |= Gravity.LEFT;
                break;
        }
        this.setGravity(gravity);
    }

    /**
     * Sets the vertical alignment of edit content.
     *
     * @param verticalAlignment The value takes one of the following:<br>
     *                          <ul><li>kTextVerticalAlignmentTop: Vertical top</li></ul>
     *                          <ul><li>kTextVerticalAlignmentCenter: Vertical center</li></ul>
     *                          <ul><li>kTextVerticalAlignmentBottom: Vertical bottom</li></ul>
     */
    public void setTextVerticalAlignment(int verticalAlignment) {
        // Clearing the vertical bits first makes the new vertical alignment replace the old one
        // while the horizontal alignment is kept.
        int gravity = this.getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK;
        switch (verticalAlignment) {
            case kTextVerticalAlignmentTop:
                gravity |= Gravity.TOP;
                break;
            case kTextVerticalAlignmentCenter:
                gravity |= Gravity.CENTER_VERTICAL;
                break;
            case kTextVerticalAlignmentBottom:
                gravity |= Gravity.BOTTOM;
                break;
            default:
                gravity |= Gravity.CENTER_VERTICAL;
                break;
        }
        this.setGravity(gravity);
    }
    private int mInputModeConstraints;
    private int mInputFlagConstraints;
    private InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            //calculate area first
            int totalLength = 0;
            int i = 0;
            while (totalLength <= mMaxLength && i < dest.length()) {
                if (dest.charAt(i++) < 128) {
                    totalLength++;
                } else {
                    totalLength += 2;
                }
            }
            if (totalLength > mMaxLength) {
                //calculate the area in the source and remove the exceed part
                return dest.subSequence(0, i - 1);
            }

            totalLength = 0;
            i = 0;
            while (totalLength <= mMaxLength && i < source.length()) {
                if (source.charAt(i++) < 128) {
                    totalLength++;
                } else {
                    totalLength += 2;
                }
            }
            if (totalLength > mMaxLength) {
                return source.subSequence(0, i - 1);
            } else {
                return source.subSequence(0, i);
            }
        }
    };

    public void setInputMode(int inputMode) {
        // Each call resets alignment to left and vertically centred. The any mode then switches to
        // top because it is multi-line.
        setTextHorizontalAlignment(kTextHorizontalAlignmentLeft);
        setTextVerticalAlignment(kTextVerticalAlignmentCenter);
        switch (inputMode) {
            case kEditBoxInputModeAny:
                setTextVerticalAlignment(kTextVerticalAlignmentTop);
                mInputModeConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
            case kEditBoxInputModeEmailAddr:
                mInputModeConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case kEditBoxInputModeNumeric:
                mInputModeConstraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case kEditBoxInputModePhoneNumber:
                mInputModeConstraints = InputType.TYPE_CLASS_PHONE;
                break;
            case kEditBoxInputModeUrl:
                mInputModeConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case kEditBoxInputModeDecimal:
                mInputModeConstraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case kEditBoxInputModeSingleLine:
                mInputModeConstraints = InputType.TYPE_CLASS_TEXT;
                break;
        }
        // An unknown mode leaves mInputModeConstraints as it was, and the stored flag bits are
        // OR'd back in. For example, the any mode with the password flag gives text class,
        // multi-line and password variation together.
        setInputType(mInputModeConstraints | mInputFlagConstraints);
    }

    public void setInputFlag(int inputFlag) {
        switch (inputFlag) {
            case kEditBoxInputFlagPassword:
                // Password sets the typeface explicitly and masks the text with a transformation,
                // in addition to the password input variation, which a number mode takes from the
                // number class.
                mInputFlagConstraints = (mInputModeConstraints & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
                        ? InputType.TYPE_NUMBER_VARIATION_PASSWORD
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                setTypeface(Typeface.DEFAULT);
                setTransformationMethod(new PasswordTransformationMethod());
                break;
            case kEditBoxInputFlagSensitive:
                // Each flag replaces the previous one rather than adding to it, and an unknown
                // flag keeps the last value. The capitalisation and suggestion flags carry no
                // class bits, so the class always comes from the mode.
                mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                break;
            case kEditBoxInputFlagInitialCapsWord:
                mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                break;
            case kEditBoxInputFlagInitialCapsSentence:
                mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;
            case kEditBoxInputFlagInitialCapsAllCharacters:
                mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                break;
            case kEditBoxInputFlagLowercaseAllCharacters:
                // This contributes only the text class bit. It adds no lowercase transformation to
                // the field.
                mInputFlagConstraints = InputType.TYPE_CLASS_TEXT;
                break;
        }
        setInputType(mInputFlagConstraints | mInputModeConstraints);
    }
}
