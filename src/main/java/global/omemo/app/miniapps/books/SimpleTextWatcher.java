package global.omemo.app.miniapps.books;

import android.text.Editable;
import android.text.TextWatcher;

/** A TextWatcher that runs one action after every change of the text. */
public class SimpleTextWatcher implements TextWatcher {

    private final Runnable afterChange;

    public SimpleTextWatcher(Runnable afterChange) {
        this.afterChange = afterChange;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        afterChange.run();
    }
}
