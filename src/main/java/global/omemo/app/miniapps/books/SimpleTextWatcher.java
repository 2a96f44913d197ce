package global.omemo.app.miniapps.books;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.function.Consumer;

/** A TextWatcher that runs one callback after each edit (used to clear field errors). */
public final class SimpleTextWatcher implements TextWatcher {

    private final Consumer<Editable> afterChange;

    public SimpleTextWatcher(Runnable afterChange) {
        this.afterChange = s -> afterChange.run();
    }

    public SimpleTextWatcher(Consumer<Editable> afterChange) {
        this.afterChange = afterChange;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        afterChange.accept(s);
    }
}
