// Stand-in for the camera barcode scanner (a device): the code is typed in. See README.
package com.pelvovik.core.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvovik.core.android.R;
import com.pelvovik.core.android.util.typeclasses.Try;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for the camera barcode scanner: a camera is a device, so this screen takes the code
 * typed in. Callers get their launcher from launcherAndHandler; its input is the screen's title.
 */
public class BarcodeScannerActivity extends SRBaseActivity {
    /**
     * Extra keys for the title going in and the code coming back.
     */
    private static final String TITLE = "title";
    private static final String CODE = "code";

    /**
     * The handler gets the code read, an error when none was read, or null when the scan was
     * cancelled.
     */
    public static ActivityResultLauncher<String> launcherAndHandler(ComponentActivity activity, Function1<Try<String>, Unit> handler) {
        // registerForActivityResult must be called before the activity is started, so callers do
        // this during creation.
        return activity.registerForActivityResult(new ActivityResultContract<String, Try<String>>() {
            @NonNull
            @Override
            public Intent createIntent(@NonNull Context context, String title) {
                return new Intent(context, BarcodeScannerActivity.class).putExtra(TITLE, title);
            }

            @Override
            public Try<String> parseResult(int resultCode, @Nullable Intent intent) {
                // Back, or any result other than RESULT_OK, gives the handler null.
                if (resultCode != RESULT_OK || intent == null) return null;
                String code = intent.getStringExtra(CODE);
                // An empty entry on OK is a failure, not a cancel: pressing OK with nothing typed
                // gives Try.failure.
                if (code == null || code.isEmpty()) return Try.failure(new IllegalArgumentException("No code was read."));
                return Try.success(code);
            }
        }, handler::invoke);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_entry);
        setAppStatePolicy(AppStatePolicy.ALLOW);
        // Back finishes without setResult, which yields RESULT_CANCELED and so null for the
        // handler.
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        String title = getIntent().getStringExtra(TITLE);
        ((TextView) findViewById(R.id.titleTextView)).setText(title == null ? getString(R.string.scanner_title) : title);
        EditText editText = findViewById(R.id.editText);
        Button okButton = findViewById(R.id.okButton);
        okButton.setText(R.string.button_ok);
        okButton.setOnClickListener(v -> {
            // The text goes back as typed, untrimmed; whether it is empty is judged in
            // parseResult.
            setResult(RESULT_OK, new Intent().putExtra(CODE, editText.getText().toString()));
            finish();
        });
    }
}
