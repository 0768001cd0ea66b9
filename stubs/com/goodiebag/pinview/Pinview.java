// Replacement for Pinview (com.goodiebag:pinview): a row of one-digit EditText boxes; tells its listener when all are filled.
package com.goodiebag.pinview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

public class Pinview extends LinearLayout {
    /** Number of boxes: the length of the group codes the API server hands out. */
    private static final int PIN_LENGTH = 6;

    public interface PinViewEventListener {
        void onDataEntered(Pinview pinview, boolean fromUser);
    }

    private final EditText[] boxes = new EditText[PIN_LENGTH];
    private PinViewEventListener listener;
    private boolean settingValue;

    public Pinview(Context context) {
        this(context, null);
    }

    public Pinview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < PIN_LENGTH; i++) {
            final int position = i;
            EditText box = new EditText(context);
            box.setGravity(Gravity.CENTER);
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            box.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    if (settingValue) return;
                    if (s.length() > 0 && position + 1 < PIN_LENGTH) boxes[position + 1].requestFocus();
                    if (getValue().length() == PIN_LENGTH && listener != null) listener.onDataEntered(Pinview.this, true);
                }
            });
            // Backspace in an empty box clears and focuses the one before.
            box.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_DEL || event.getAction() != KeyEvent.ACTION_DOWN
                        || boxes[position].length() > 0 || position == 0) return false;
                boxes[position - 1].setText("");
                boxes[position - 1].requestFocus();
                return true;
            });
            boxes[i] = box;
            addView(box, new LayoutParams(size, size));
        }
    }

    public String getValue() {
        StringBuilder value = new StringBuilder();
        for (EditText box : boxes) value.append(box.getText());
        return value.toString();
    }

    /** Puts one character in each box (the rest empty); a full value is reported with fromUser false. */
    public void setValue(String value) {
        settingValue = true;
        for (int i = 0; i < PIN_LENGTH; i++)
            boxes[i].setText(i < value.length() ? value.substring(i, i + 1) : "");
        settingValue = false;
        int next = Math.min(value.length(), PIN_LENGTH - 1);
        boxes[next].requestFocus();
        if (getValue().length() == PIN_LENGTH && listener != null) listener.onDataEntered(this, false);
    }

    public void setPinViewEventListener(PinViewEventListener listener) {
        this.listener = listener;
    }
}
