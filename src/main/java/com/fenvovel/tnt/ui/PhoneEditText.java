/*
 * Phone number field that edits raw text while focused and shows it formatted otherwise. On focus
 * it restores the raw text under a 10-character limit, and a TextWatcher keeps mUserInputString
 * current. On losing focus it saves the raw text and replaces the display with
 * Util.formatPhoneNumber's result. mUserInputString holds the raw value, and SavedState carries it
 * through instance state.
 */
package com.fenvovel.tnt.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.fenvovel.tnt.util.Util;

public class PhoneEditText extends EditText {
  private final int MAX_LEN = 10;
  private final InputFilter[] mMaxLenFilter =
    new InputFilter[] { new InputFilter.LengthFilter(MAX_LEN) };
  private final InputFilter[] mNoFilter = new InputFilter[0];
            
  private String mUserInputString;
  public PhoneEditText(Context context) {
    super(context);
  }
  public PhoneEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public PhoneEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public String getUserInputString() {
    // When the field is focused, the live text is the raw value; otherwise the cached raw value is
    // returned, because the display holds the formatted form. Never returns null: an unset value
    // becomes an empty string.
    if (this.hasFocus()) {
      mUserInputString = getEditableText().toString();
    }
    
    if (mUserInputString == null) {
      mUserInputString = new String();
    }
    
    return mUserInputString;
  }
  
  @Override
  public Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    // The raw value travels with the superclass state so it survives recreation.
    SavedState ss = new SavedState(superState, mUserInputString);
    return ss;
  }
  
  @Override
  public void onRestoreInstanceState(Parcelable state) {
    SavedState ss = (SavedState) state;
 
    super.onRestoreInstanceState(ss.getSuperState());
    
    mUserInputString = ss.mUserInputString;
  }
  
  @Override
  protected void onFocusChanged(boolean gainFocus, int direction,
      Rect previouslyFocusedRect) {
    if (gainFocus) {
      // The limit is applied before setText, so the restored raw text is also cut to MAX_LEN.
      setFilters(mMaxLenFilter);
      setText(mUserInputString);
      addTextChangedListener(mTextWatcher);
    } else {
      // The watcher and the limit are removed first, so writing the formatted text neither
      // overwrites the saved raw value nor gets cut to MAX_LEN.
      removeTextChangedListener(mTextWatcher);
      setFilters(mNoFilter);
      mUserInputString = getEditableText().toString();
      if (mUserInputString != null) {
        setText(Util.formatPhoneNumber(mUserInputString));
      }
    }
    
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
  }
  
  TextWatcher mTextWatcher = new TextWatcher() {

    public void afterTextChanged(Editable s) {
      mUserInputString = s.toString();
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
  };
  
  public void setDefaultText(String string) {
    // Null leaves the field unchanged; any other string becomes the raw value.
    if (string != null) {
      mUserInputString = string;
      // While focused the field shows the raw text, as onFocusChanged does.
      setText(hasFocus() ? mUserInputString : Util.formatPhoneNumber(mUserInputString));
    }
  }
  
  /**
   * Parcelable state holding the raw input. CREATOR rebuilds it by reading the string after the
   * superclass data, in the same order writeToParcel wrote it.
   */
  private static class SavedState extends View.BaseSavedState {
    private String mUserInputString;
    
    SavedState(Parcelable superState, String userInputString) {
        super(superState);
        mUserInputString = userInputString;
    }
    
    private SavedState(Parcel in) {
        super(in);
        mUserInputString = in.readString();
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(mUserInputString);
    }

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }
}
