/*
 * Shows toasts, one loading dialog and confirm dialogs over the activity that GTCore reports as
 * the game activity. Each method looks the activity up on the calling thread and posts the view
 * work with runOnUiThread, which runs it at once when already on the UI thread. showLoading and
 * hideLoading share the static LOADING field, and only UI-thread code touches it, so at most one
 * loading dialog shows at a time.
 */
package com.velvabex.gametools.uitls;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velvabex.gametools.GTCore;
import com.velvabex.gametools.R;

/**
 * Toast, loading and modal dialogs over the game activity. Every call may come from any thread:
 * the work runs on the game activity's UI thread.
 */
public final class UIUtils {

    public interface ShowModalCallback {
        void onResult(boolean isConfirm);
    }

    /**
     * The loading dialog on screen, or null; only read and written inside runOnUiThread blocks.
     */
    private static Dialog LOADING;

    private UIUtils() {
    }

    public static void showToast(String text) {
        showToast(text, 2000);
    }

    /**
     * Android knows two lengths only: up to 2 s is the short one.
     */
    public static void showToast(String text, int durationMs) {
        Activity activity = GTCore.getInstance().getGameActivity();
        // 2000 ms maps to LENGTH_SHORT and 2001 ms to LENGTH_LONG.
        activity.runOnUiThread(() -> Toast.makeText(activity, text,
                durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    public static void showLoading(String title) {
        Activity activity = GTCore.getInstance().getGameActivity();
        activity.runOnUiThread(() -> {
            // A second showLoading replaces the first dialog instead of stacking, so a single
            // hideLoading clears it.
            if (LOADING != null) {
                LOADING.dismiss();
            }
            LOADING = new Dialog(activity, R.style.custom_dialog);
            LOADING.setContentView(R.layout.dialog_loading);
            // The back button cannot close it; only hideLoading does.
            LOADING.setCancelable(false);
            ((TextView) LOADING.findViewById(R.id.title)).setText(title);
            LOADING.show();
        });
    }

    public static void hideLoading() {
        GTCore.getInstance().getGameActivity().runOnUiThread(() -> {
            if (LOADING != null) {
                LOADING.dismiss();
                // Cleared so a later hideLoading with nothing showing does nothing.
                LOADING = null;
            }
        });
    }

    /**
     * A dialog that only its buttons close. An empty cancelText shows the confirm button alone.
     */
    public static void showModal(String title, String content, String cancelText, String confirmText, ShowModalCallback callback) {
        Activity activity = GTCore.getInstance().getGameActivity();
        activity.runOnUiThread(() -> {
            Dialog dialog = new Dialog(activity, R.style.custom_dialog);
            dialog.setContentView(R.layout.dialog_show_modal);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            ((TextView) dialog.findViewById(R.id.title)).setText(title);
            ((TextView) dialog.findViewById(R.id.content)).setText(content);
            TextView cancelButton = dialog.findViewById(R.id.disagree);
            TextView confirmButton = dialog.findViewById(R.id.agree);
            // A null cancelText also hides the cancel button.
            if (cancelText == null || cancelText.isEmpty()) {
                cancelButton.setVisibility(View.GONE);
            } else {
                cancelButton.setText(cancelText);
            }
            confirmButton.setText(confirmText);
            // Each button dismisses the dialog before calling back, and the callback runs on the
            // UI thread.
            cancelButton.setOnClickListener(v -> {
                dialog.dismiss();
                callback.onResult(false);
            });
            confirmButton.setOnClickListener(v -> {
                dialog.dismiss();
                callback.onResult(true);
            });
            dialog.show();
        });
    }
}
